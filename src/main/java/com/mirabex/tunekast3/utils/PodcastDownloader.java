package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.net.Uri;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps podcast episodes on the device: the episode's audio is saved to a file of the app, and the
 * item, with its file and state, is added to the stored DownloadMaster that Downloads lists.
 */
@Singleton
public class PodcastDownloader {

	private final File dir;
	/**
	 * A single thread, so downloads run one at a time in the order requested, and this class's
	 * updates of the stored DownloadMaster never overlap.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Inject
	private StorageDAO storageDAO;

	@Inject
	public PodcastDownloader(Application application) {
		dir = new File(application.getFilesDir(), "podcasts");
	}

	public void download(final DownloadItem item) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The id is URI-encoded so that it always gives one file name directly inside dir.
				// The same id maps to the same file, so a repeated download overwrites it.
				File file = new File(dir, Uri.encode(item.getId()));
				try {
					dir.mkdirs();
					InputStream in = new URL(item.getEpisode().getAudioUrl()).openStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
					} finally {
						in.close();
						out.close();
					}
					item.setFilePath(file.getPath());
					item.setDownloadComplete(true);
				} catch (Exception e) {
					LogFactory.get().e(PodcastDownloader.class, "Can`t download " + item.getEpisode().getAudioUrl(), e);
					// On failure the item is still stored below, flagged with errors and with no
					// file path set by this run.
					item.setDownloadErrors(true);
				}
				// a repeated download replaces the item of the same episode
				DownloadMaster downloads = storageDAO.restoreData(DownloadMaster.class);
				downloads.removeItemWithId(item.getId());
				downloads.getItems().add(item);
				storageDAO.backupData(DownloadMaster.class, downloads);
			}
		});
	}
}
