package com.mirabex.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The client of MediaPlayerService: binds it and hands it the commands. The last argument of the
 * play, stop, pause and resume commands tells whether a command given before the service is bound
 * waits for it (true) or is dropped (false, there is nothing to act on yet).
 */
public class MediaServiceFacade {

	private Context context;
	private MediaPlayerService service;
	private boolean bound = false;
	private String episodeAudioUrl = "";
	/**
	 * Commands given before the service is bound. They run in order once it connects.
	 */
	private final List<Runnable> pending = new ArrayList<Runnable>();

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder is ignored, and waiting commands keep waiting.
			if (binder instanceof MediaPlayerService.LocalBinder) {
				service = ((MediaPlayerService.LocalBinder) binder).getService();
				// The list is copied and cleared before running, so each waiting command runs
				// once.
				List<Runnable> toRun = new ArrayList<Runnable>(pending);
				pending.clear();
				for (Runnable runnable : toRun) {
					runnable.run();
				}
			}
		}

		/** The service process went away: the audio controller rebuilds itself. */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MediaPlayerService.NEED_RESTART_ACTION));
		}
	};

	public MediaServiceFacade() {
	}

	public void initialize(Context context, HandlerWrapper handlerWrapper) {
		this.context = context.getApplicationContext();
		// bound records whether bindService succeeded. Only then does onDestroy unbind.
		bound = this.context.bindService(new Intent(this.context, MediaPlayerService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void onDestroy() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
		service = null;
		// Waiting commands are dropped so that none runs on a later connection.
		pending.clear();
	}

	public boolean isReady() {
		return service != null;
	}

	/**
	 * Posts the runnable on the handler once the service is bound (at once when it already is).
	 */
	public void isReadyAsync(final Runnable readyListener, final HandlerWrapper handlerWrapper) {
		command(new Runnable() {
			@Override
			public void run() {
				handlerWrapper.post(readyListener);
			}
		}, true);
	}

	private void command(Runnable runnable, boolean waitForService) {
		if (service != null) {
			runnable.run();
		} else if (waitForService) {
			pending.add(runnable);
		}
	}

	public int getState() {
		// Reports 0 (stopped) while unbound.
		return service != null ? service.getState() : 0;
	}

	public int getContext() {
		return service != null ? service.getPlayContext() : 0;
	}

	public String getUrl() {
		return service != null ? service.getUrl() : "";
	}

	/**
	 * playContext is the session label for the log. context is the play context passed on to the
	 * service.
	 */
	public void playNative(final String playContext, final String url, final int positionMs, final int context, boolean waitForService) {
		command(new Runnable() {
			@Override
			public void run() {
				service.playNative(playContext, url, positionMs, context);
			}
		}, waitForService);
	}

	public void play(final List<String> urls, final int index, boolean waitForService) {
		command(new Runnable() {
			@Override
			public void run() {
				service.play(urls, index);
			}
		}, waitForService);
	}

	public void prepareStream(final List<String> urls) {
		command(new Runnable() {
			@Override
			public void run() {
				service.prepareStream(urls);
			}
		}, true);
	}

	public void stopNative(boolean waitForService) {
		stopNative(0, waitForService);
	}

	public void stopNative(final int stopContext, boolean waitForService) {
		command(new Runnable() {
			@Override
			public void run() {
				service.stopNative(stopContext);
			}
		}, waitForService);
	}

	public void stop(boolean waitForService) {
		stop(0, waitForService);
	}

	public void stop(final int stopContext, boolean waitForService) {
		command(new Runnable() {
			@Override
			public void run() {
				service.stop(stopContext);
			}
		}, waitForService);
	}

	public void pauseNative(boolean waitForService) {
		command(new Runnable() {
			@Override
			public void run() {
				service.pauseNative();
			}
		}, waitForService);
	}

	public void resumeNative(boolean waitForService) {
		command(new Runnable() {
			@Override
			public void run() {
				service.resumeNative();
			}
		}, waitForService);
	}

	/**
	 * Never waits for the service. A seek given while unbound is dropped.
	 */
	public void seekNative(int positionMs) {
		if (service != null) {
			service.seekNative(positionMs);
		}
	}

	public int getNativeDuration() {
		return service != null ? service.getNativeDuration() : 0;
	}

	public int getNativePosition() {
		return service != null ? service.getNativePosition() : 0;
	}

	/** Holds the id of the episode the player was given (the callers store the id here). */
	public void setEpisodeAudioUrl(String episodeAudioUrl) {
		this.episodeAudioUrl = episodeAudioUrl;
	}

	public String getEpisodeAudioUrl() {
		return episodeAudioUrl;
	}
}
