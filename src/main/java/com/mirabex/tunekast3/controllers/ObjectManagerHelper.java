package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

/**
 * The handle on the ObjectManager. Its Builder brings the managed objects up for a level: every
 * level (3 a screen or service, 2 the alarm, 1 the main screen) gets the player UI controller and,
 * once the chosen station's profile is stored, the audio controller and the traffic address set up
 * from it; level 1 also gets the vertical main list, set up from the builder's list, page and
 * handler.
 */
@Singleton
public class ObjectManagerHelper {

	@Inject
	private ObjectManager objectManager;

	public ObjectManager manager() {
		return objectManager;
	}

	/**
	 * Collects what prepareAll hands out. The vertical list gets this builder itself as its shared
	 * object and reads the list, page, handler and headline count through the getters.
	 */
	public static class Builder {

		private final Context context;
		private final ObjectManagerHelper helper;
		private final int level;
		private StorageDAO storageDAO;
		private HandlerWrapper handlerWrapper;
		private ListView listView;
		private PageMaster pageMaster;
		private int rssHeadlines;

		private Builder(Context context, ObjectManagerHelper helper, int level) {
			this.context = context;
			this.helper = helper;
			this.level = level;
		}

		public static Builder create(Context context, ObjectManagerHelper helper, int level) {
			return new Builder(context, helper, level);
		}

		/**
		 * Required before prepareAll, which reads the stored profile through it without a null
		 * check.
		 */
		public Builder setStorageDAO(StorageDAO storageDAO) {
			this.storageDAO = storageDAO;
			return this;
		}

		/**
		 * The main screen's multistation helper and its temporary and hidden-ad layouts: the
		 * managed objects take none of them (the vertical list injects its own helper).
		 */
		public Builder setChangeMultistationHelper(ChangeMultistationHelper changeMultistationHelper) {
			return this;
		}

		public Builder setHandlerWrapper(HandlerWrapper handlerWrapper) {
			this.handlerWrapper = handlerWrapper;
			return this;
		}

		public Builder setListView(ListView listView) {
			this.listView = listView;
			return this;
		}

		public Builder setTempViewHolder(ViewGroup tempViewHolder) {
			return this;
		}

		public Builder setAdMarvelHidedLayout(ViewGroup adMarvelHidedLayout) {
			return this;
		}

		public Builder setPageMaster(PageMaster pageMaster) {
			this.pageMaster = pageMaster;
			return this;
		}

		public Builder setRssHeadlines(int rssHeadlines) {
			this.rssHeadlines = rssHeadlines;
			return this;
		}

		public HandlerWrapper getHandlerWrapper() {
			return handlerWrapper;
		}

		public ListView getListView() {
			return listView;
		}

		public PageMaster getPageMaster() {
			return pageMaster;
		}

		public int getRssHeadlines() {
			return rssHeadlines;
		}

		/**
		 * The audio controller and the traffic address come only from a profile whose load
		 * completed. Otherwise this pass skips them, and a later prepareAll with a complete
		 * profile sets them up.
		 */
		public void prepareAll() {
			RoboInjector injector = RoboGuice.getInjector(context);
			ObjectManager manager = helper.manager();
			Context appContext = context.getApplicationContext();
			// Read under the key of the last chosen station; the result is used without a null
			// check.
			StationProfile profile = storageDAO.restoreDataFromFiles(StationProfile.class,
					StationLoaderHelper.getLastStationProfileKey(context));
			if (profile.getLoadComplete()) {
				// The long-lived controllers get the application context, so they hold no
				// activity.
				manager.prepare(appContext, injector.getInstance(AudioServiceController.class), createControllerInitializer(profile), level);
				injector.getInstance(TrafficHelper.class).setTrafficUrl(profile.getTrafficUrl());
			}
			manager.prepare(appContext, injector.getInstance(AudioUiController.class), null, level);
			if (level == 1) {
				// Unlike the others, the vertical list is configured with the given context, which
				// may be an activity.
				manager.prepare(context, injector.getInstance(VerticalUiController.class), this, level);
			}
		}

		/**
		 * The audio addresses of the station profile; its stream address may list
		 * several streams, separated by commas or spaces, tried in turn.
		 */
		private AudioServiceController.ControllerInitializer createControllerInitializer(StationProfile profile) {
			List<String> streamUrls = new ArrayList<String>();
			if (!TextUtils.isEmpty(profile.getStreamUrlSrc())) {
				// trim keeps leading spaces from giving an empty first entry: " a.mp3, b.mp3
				// c.mp3 " gives [a.mp3, b.mp3, c.mp3]. A null or empty source gives an empty list.
				for (String url : profile.getStreamUrlSrc().trim().split("[,\\s]+")) {
					streamUrls.add(url);
				}
			}
			return new AudioServiceController.ControllerInitializer(streamUrls, profile.getPrerollAudioUrl(),
					profile.getBreakingNewsUrl(), profile.getStreamAlertUrl());
		}
	}
}
