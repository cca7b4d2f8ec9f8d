/*
 * Plays one clip or the live stream through a single current MediaPlayer, with an optional second
 * player that pre-buffers a stream address, and reports every change as a local broadcast. Each
 * play command first goes through switchTo, which stops whatever plays with stop_context 2. It
 * then goes through open, which releases the old player, enters state 2 and either adopts the
 * pre-buffered player or creates and prepares a new one. Callbacks count only when they come from
 * the current player: onPrepared starts playback, while completion or an error ends a clip or
 * moves the stream to its next address. The clib flag picks which actions are sent and which stop
 * command applies.
 */
package com.mirabex.media;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the app's audio on android.media.MediaPlayer: one clip ("native": pre-roll, news, episode,
 * weather, alarm intro, traffic) or the live stream ("clib") at a time. Every change is sent as a
 * local broadcast with the int extras "context" (what plays), "stop_context" and "native_position".
 * States: 0 stopped, 1 playing, 2 buffering, 3 paused.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnInfoListener {

	public static String BUFFERING_NATIVE_ACTION;
	public static String START_NATIVE_ACTION;
	public static String STOP_NATIVE_ACTION;
	public static String PAUSE_NATIVE_ACTION;
	public static String RESUME_NATIVE_ACTION;
	public static String BUFFER_UPDATE_ACTION;
	public static String BUFFERING_CLIB_ACTION;
	public static String STREAM_BUFFERING_ACTION;
	public static String START_CLIB_ACTION;
	public static String STOP_CLIB_ACTION;
	public static String RECONNECTED_STREAM_ACTION;
	public static String NEED_RESTART_ACTION;
	public static String METADATA_RECEIVED;
	public static final String BUFFER_PERCENT = "BUFFER_PERCENT";

	/** stop_context of audio that played to its end; callers stop with 0 (stop) or 2 (switch). */
	public static final int STOP_COMPLETED = 1;
	/** stop_context of audio that failed (for the stream: every address failed). */
	public static final int STOP_FAILED = 3;

	/**
	 * The action fields stay null until this runs, so it must run before the service broadcasts or
	 * a receiver builds a filter; for package "p", START_NATIVE_ACTION becomes
	 * "p.media.START_NATIVE".
	 */
	public static void initializeStaticValues(String packageName) {
		String prefix = packageName + ".media.";
		BUFFERING_NATIVE_ACTION = prefix + "BUFFERING_NATIVE";
		START_NATIVE_ACTION = prefix + "START_NATIVE";
		STOP_NATIVE_ACTION = prefix + "STOP_NATIVE";
		PAUSE_NATIVE_ACTION = prefix + "PAUSE_NATIVE";
		RESUME_NATIVE_ACTION = prefix + "RESUME_NATIVE";
		BUFFER_UPDATE_ACTION = prefix + "BUFFER_UPDATE";
		BUFFERING_CLIB_ACTION = prefix + "BUFFERING_CLIB";
		STREAM_BUFFERING_ACTION = prefix + "STREAM_BUFFERING";
		START_CLIB_ACTION = prefix + "START_CLIB";
		STOP_CLIB_ACTION = prefix + "STOP_CLIB";
		RECONNECTED_STREAM_ACTION = prefix + "RECONNECTED_STREAM";
		NEED_RESTART_ACTION = prefix + "NEED_RESTART";
		METADATA_RECEIVED = prefix + "METADATA_RECEIVED";
	}

	/**
	 * Hands bound clients the service object itself, so they call its methods directly instead of
	 * through IPC.
	 */
	public class LocalBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private MediaPlayer player;
	/**
	 * One of 0 to 3 as listed on the class; halt resets it to 0 even when no player exists.
	 */
	private int state = 0;
	/**
	 * The caller's context code, copied into the "context" extra of every broadcast; play() sets
	 * it to 0.
	 */
	private int playContext = 0;
	/**
	 * True while the stream mode is selected; switchTo sets it only after the previous audio has
	 * been finished.
	 */
	private boolean clib = false;
	private String url = "";
	/**
	 * Milliseconds to seek to once a clip is prepared; start ignores it for the stream and when it
	 * is 0 or less.
	 */
	private int startPosition;
	/**
	 * A copy of the caller's list, so later changes to that list do not change the rotation.
	 */
	private List<String> streamUrls = new ArrayList<String>();
	private int streamIndex;
	/**
	 * Failures since the last successful start; it is compared against the number of addresses to
	 * decide when to give up.
	 */
	private int streamFailures;
	/**
	 * Player pre-buffering standbyUrl; it is released unless open adopts it as the current player.
	 */
	private MediaPlayer standby;
	private String standbyUrl;
	private boolean standbyReady;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// halt sends no broadcast, so destroying the service releases both players without a stop
		// action.
		halt();
		releaseStandby();
		super.onDestroy();
	}

	public int getState() {
		return state;
	}

	public int getPlayContext() {
		return playContext;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @param label the session the clip belongs to ("radio" for pre-roll and news), for the log
	 */
	public void playNative(String label, String url, int positionMs, int context) {
		LogFactory.get().i(MediaPlayerService.class, "play native [" + label + "] context " + context + ": " + url);
		// switchTo must run before startPosition changes, because finishing the old clip reads the
		// old player's position.
		switchTo(context, false);
		startPosition = positionMs;
		open(url);
	}

	public void play(List<String> urls, int index) {
		// Throws if index is outside urls, including an empty list; streamFailures is reset so a
		// new list gets its full number of retries.
		switchTo(0, true);
		streamUrls = new ArrayList<String>(urls);
		streamIndex = index;
		streamFailures = 0;
		open(streamUrls.get(index));
	}

	/**
	 * Buffers the first stream address while nothing plays, so a later play of it starts at once.
	 */
	public void prepareStream(List<String> urls) {
		// Only one standby exists: any earlier one is released, and a null or empty list just
		// leaves none.
		releaseStandby();
		if (urls != null && !urls.isEmpty()) {
			standbyUrl = urls.get(0);
			standby = new MediaPlayer();
			standby.setAudioStreamType(AudioManager.STREAM_MUSIC);
			standby.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// open reads this flag to decide whether to start at once or wait for
					// onPrepared.
					standbyReady = true;
				}
			});
			try {
				standby.setDataSource(standbyUrl);
				standby.prepareAsync();
			} catch (Exception e) {
				// A failed prepare drops the standby, so a later play of that address builds a
				// fresh player.
				releaseStandby();
			}
		}
	}

	public void stopNative(int stopContext) {
		// Does nothing in stream mode or when stopped, so a clip stop can never end the stream;
		// stop() is the mirror case.
		if (!clib && state != 0) {
			finish(stopContext);
		}
	}

	public void stop(int stopContext) {
		if (clib && state != 0) {
			finish(stopContext);
		}
	}

	public void pauseNative() {
		// Only a playing clip can pause; the position at the moment of the pause goes out in
		// native_position.
		if (!clib && state == 1) {
			player.pause();
			state = 3;
			send(PAUSE_NATIVE_ACTION, -1, player.getCurrentPosition(), -1);
		}
	}

	public void resumeNative() {
		if (!clib && state == 3) {
			player.start();
			state = 1;
			send(RESUME_NATIVE_ACTION, -1, -1, -1);
		}
	}

	public void seekNative(int positionMs) {
		// Seeking needs a prepared player, so it is skipped while buffering (state 2).
		if (!clib && (state == 1 || state == 3)) {
			player.seekTo(positionMs);
		}
	}

	public int getNativePosition() {
		// Returns 0 for the stream and while stopped or buffering; finish relies on this for the
		// position it reports.
		return !clib && (state == 1 || state == 3) ? player.getCurrentPosition() : 0;
	}

	public int getNativeDuration() {
		return !clib && (state == 1 || state == 3) ? player.getDuration() : 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from any player other than the current one are ignored.
		if (mp == player) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			// A stream that reaches its end counts as a failure and moves on to the next address.
			if (clib) {
				streamFailed();
			} else {
				finish(STOP_COMPLETED);
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogFactory.get().e(MediaPlayerService.class, "player error " + what + "/" + extra + ": " + url);
		if (mp == player) {
			if (clib) {
				streamFailed();
			} else {
				finish(STOP_FAILED);
			}
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion for it.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mp == player) {
			send(clib ? STREAM_BUFFERING_ACTION : BUFFER_UPDATE_ACTION, -1, -1, percent);
		}
	}

	/** New stream metadata (the song changed) is sent as METADATA_RECEIVED. */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (mp == player && clib && what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
			send(METADATA_RECEIVED, -1, -1, -1);
		}
		// Returning false leaves info events with no other effect.
		return false;
	}

	/** What plays now is stopped with stop_context 2 before other audio starts. */
	private void switchTo(int context, boolean stream) {
		if (state != 0) {
			// Sent while playContext and clib still describe the old audio, so the stop broadcast
			// names what was playing.
			finish(2);
		}
		playContext = context;
		clib = stream;
	}

	private void open(String url) {
		this.url = url;
		// Releases the current player without a broadcast; state goes to 0 and then straight to 2.
		halt();
		state = 2;
		send(clib ? BUFFERING_CLIB_ACTION : BUFFERING_NATIVE_ACTION, -1, -1, -1);
		// The standby is used only in stream mode, and only for the exact address it buffered.
		if (clib && url.equals(standbyUrl)) {
			player = standby;
			// Read before releaseStandby, which clears the flag; standby is nulled first so that
			// call does not release the adopted player.
			boolean ready = standbyReady;
			standby = null;
			releaseStandby();
			// This replaces the standby's own prepared listener, so a player that is still
			// preparing is started later by onPrepared.
			listen(player);
			if (ready) {
				start();
			}
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		listen(player);
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			// A setDataSource or prepare failure takes the normal error path: the next address for
			// the stream, or STOP_FAILED for a clip.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void listen(MediaPlayer mp) {
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setOnBufferingUpdateListener(this);
		mp.setOnInfoListener(this);
	}

	private void start() {
		// The seek happens before start, so a clip resumes at its saved position instead of
		// playing from 0 first.
		if (!clib && startPosition > 0) {
			player.seekTo(startPosition);
		}
		player.start();
		state = 1;
		// RECONNECTED is sent only when at least one failure came before this start.
		if (clib && streamFailures > 0) {
			send(RECONNECTED_STREAM_ACTION, -1, -1, -1);
		}
		streamFailures = 0;
		send(clib ? START_CLIB_ACTION : START_NATIVE_ACTION, -1, -1, -1);
	}

	/** Tries the next stream address; each address gets one try before the stream counts as failed. */
	private void streamFailed() {
		streamFailures++;
		// With three addresses starting at index 0, failures 1 to 3 open indexes 1, 2 and 0, and
		// the fourth failure stops with STOP_FAILED.
		if (streamFailures <= streamUrls.size()) {
			streamIndex = (streamIndex + 1) % streamUrls.size();
			open(streamUrls.get(streamIndex));
		} else {
			// After the STOP_CLIB broadcast, a second broadcast with a fixed action carries the
			// context.
			finish(STOP_FAILED);
			Intent intent = new Intent("com.mirabex.tunekast3.errorNotifyStop");
			intent.putExtra("context", playContext);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void finish(int stopContext) {
		// Read before halt, because after halt the state is 0 and the position reads as 0.
		int position = getNativePosition();
		boolean wasClib = clib;
		halt();
		send(wasClib ? STOP_CLIB_ACTION : STOP_NATIVE_ACTION, stopContext, position, -1);
	}

	private void halt() {
		if (player != null) {
			player.release();
			player = null;
		}
		state = 0;
	}

	private void releaseStandby() {
		if (standby != null) {
			standby.release();
			standby = null;
		}
		standbyUrl = null;
		standbyReady = false;
	}

	private void send(String action, int stopContext, int position, int percent) {
		// Every broadcast carries all four extras; -1 marks the ones that do not apply.
		Intent intent = new Intent(action);
		intent.putExtra("context", playContext);
		intent.putExtra("stop_context", stopContext);
		intent.putExtra("native_position", position);
		intent.putExtra(BUFFER_PERCENT, percent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
