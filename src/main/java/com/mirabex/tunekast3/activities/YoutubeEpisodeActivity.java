/*
 * Plays one YouTube video, named by an intent extra, and can run an interstitial ad video before
 * it. onCreate reads the video id and developer key and sends a local start broadcast. It then
 * either requests an ad, whose status callbacks start the player once the ad fails or closes, or
 * starts the player at once. Player callbacks are posted through handlerWrapper, which wraps a
 * main-looper Handler. paused and needLoadVideo together hold back a video that finishes
 * initializing while the activity is in the background until the next onResume. A finishing
 * onPause releases the player and the web view, marks the activity closed and sends the matching
 * stop broadcast.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

public class YoutubeEpisodeActivity extends YouTubeBaseActivity implements ClosableEntity {

	private static final int RECOVERY_DIALOG_REQUEST = 1;
	/**
	 * Key of the boolean intent extra that asks for the ad first; when it is absent the value read
	 * is false and no ad is requested.
	 */
	public static final String EXTRA_NEED_TO_SHOW_AD_VIDEO = "EXTRA_NEED_TO_SHOW_AD_VIDEO"; 

	@Inject private InterstitialController interstitialController;
	@Inject private TestingHelper testingHelper;

	private YouTubePlayerView playerView;
	private YouTubePlayer youtubePlayer;
	private WebView webView; 
	private HandlerWrapper handlerWrapper;
	/**
	 * True between onPause and the next onResume; read when player initialization completes to
	 * decide whether to load now or later.
	 */
	private boolean paused;
	/**
	 * Set when the player became ready while paused, and cleared in onResume after it triggers the
	 * deferred loadVideo.
	 */
	private boolean needLoadVideo;

	public static final String YOUTUBE_PRE_ROLL_VIDEO_TAG = "YoutubePreRollVideo";

	private String developerKey = null;
	private String videoId = null;

	private boolean showAdBeforeVideo = false; 

	/**
	 * Becomes true only when onPause runs while the activity is finishing, and is reported through
	 * isClosed().
	 */
	private boolean isClosed = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isClosed = false;

		// Uses the main looper so that runnables posted from the player callbacks run on the UI
		// thread, where the views and flags are touched.
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);

		// Injection must happen before testingHelper or interstitialController is used a few lines
		// below.
		RoboGuice.injectMembers(getApplicationContext(), this);

		setContentView(R.layout.youtube_episode_activity);

		// Testing
		testingHelper.test(100, this, savedInstanceState);

		videoId = getIntent().getStringExtra("EXTRA_VIDEO_ID");
		developerKey = YoutubeChannelActivity.loadYoutubeDeveloperKey(this);
		showAdBeforeVideo = getIntent().getBooleanExtra(EXTRA_NEED_TO_SHOW_AD_VIDEO, false);

		playerView = (YouTubePlayerView) findViewById(R.id.youtube_player);
		webView = (WebView) findViewById(R.id.youtube_web_view);

		// Announce that video playback starts
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent("com.mirabex.KFNZAM.VideoActivity.StartAction"); 
		localBroadcastManager.sendBroadcast(intent);

		// Without a video id or a developer key the player cannot be initialized, so the activity
		// closes right after the start broadcast. A finish inside onCreate skips onPause, so the
		// matching stop broadcast is sent here.
		if (videoId == null || developerKey == null) {
			Toast.makeText(this, "Fail to get video id or developer key id", Toast.LENGTH_LONG).show();
			localBroadcastManager.sendBroadcast(new Intent("com.mirabex.KFNZAM.VideoActivity.StopAction"));
			finish();
		} else {

			if (showAdBeforeVideo){

				LogFactory.get().i(YoutubeEpisodeActivity.class, "need to show ad video");

				// Reset before the ad flow so that a later startYoutubeVideo from an ad callback
				// loads the video directly unless onPause has run since.
				paused = false;
				needLoadVideo = false;

				AdInterstitialData pageData = interstitialController.prefs().loadPageMasterAdVideoData();
				if (pageData != null) {
					HashMap<String,Object> params = pageData.mapParameters();

					String siteId = pageData.getSiteId();

					String partnerId = pageData.getPartnerId();

					// The int returned by this listener is the answer the controller acts on:
					// RECEIVED answers ANSWER_DISPLAY, and every other status returns
					// ANSWER_DEFAULT.
					interstitialController.createInterstitial(YOUTUBE_PRE_ROLL_VIDEO_TAG, this, params, partnerId, siteId, new AdStatusListener() {

						@Override
						public int onStatusChanged(int status, Object... parameters) {
							int result = Status.ANSWER_DEFAULT;

							String sStatus = Status.print(status);
							switch (status) {
							case Status.RECEIVED:{
								LogFactory.get().i(InterstitialController.class, sStatus + ": Video Interstitial " + YOUTUBE_PRE_ROLL_VIDEO_TAG + " received, display");
								result = Status.ANSWER_DISPLAY;
							}
							break;
							// The two failure cases and CLOSED all call startYoutubeVideo, so the
							// episode starts whether or not the ad was shown; STARTED and unknown
							// statuses only log.
							case Status.FAIL_TO_RECEIVE:{
								LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + YOUTUBE_PRE_ROLL_VIDEO_TAG + ")");
								startYoutubeVideo();
							}
							break;
							case Status.FAIL_TO_SHOW:{
								LogFactory.get().i(InterstitialController.class, sStatus + ": Fail to show Video Interstitial at " + YOUTUBE_PRE_ROLL_VIDEO_TAG);
								startYoutubeVideo();
							}
							break;
							case Status.STARTED:{
								LogFactory.get().i(InterstitialController.class, sStatus + ": Ad Video Interstitial started at " + YOUTUBE_PRE_ROLL_VIDEO_TAG );
							}
							break;
							case Status.CLOSED:
							{
								startYoutubeVideo();
							}
							break;
							default:{
								LogFactory.get().i(InterstitialController.class, sStatus + ": Video Interstitial " + YOUTUBE_PRE_ROLL_VIDEO_TAG + ", status does not processed");
							}
							}

							return result;
						}
					});

				} else {
					LogFactory.get().w(YoutubeEpisodeActivity.class, "There is no page master ad properties.");
					startYoutubeVideo();
				}
			} else {

				LogFactory.get().i(YoutubeEpisodeActivity.class, "No need to show ad video - show youtube video.");

				startYoutubeVideo();
			}

		}
	}

	@Override
	public boolean isClosed(){
		return isClosed;
	}

	private void startYoutubeVideo(){
		LogFactory.get().i(YoutubeEpisodeActivity.class, "Show youtube video.");
		// Initialization is asynchronous, and exactly one of the two listener methods below
		// reports its outcome.
		playerView.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, final boolean wasRestored) {
				handlerWrapper.post(new Runnable() {
					@Override public void run() {
						youtubePlayer = player;
						// A restored player is stored but given no new loadVideo; only a fresh
						// player loads the id.
						if (!wasRestored){
							// loadVideo() will auto play video
							// Use cueVideo() method, if you don't want to play it automatically
							youtubePlayer = player;

							// Example: the user leaves for the home screen before initialization
							// ends, so onPause sets paused; this branch then sets needLoadVideo,
							// and onResume later calls loadVideo.
							if (paused == false){
								youtubePlayer.loadVideo(videoId);
								needLoadVideo = false;
							} else {
								needLoadVideo = true;
							}
						}
					}
				});
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
				handlerWrapper.post(new Runnable() {
					@Override public void run() {

						// Only a message box is shown on failure; the activity stays open and the
						// start broadcast has no stop until it finishes.
						DialogUtils.showMessageBox(YoutubeEpisodeActivity.this, getString(R.string.youtube_common_error_message));

					}
				});

			}
		});
	}

	/**
	 * Swaps the native player for the web view: it hides playerView, enables JavaScript and
	 * plugins, and loads the video's /v/ URL built from the given id.
	 */
	private void playVideoInWebView(String videoId) {
		playerView.setVisibility(View.GONE);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVisibility(View.VISIBLE);
		webView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = webView.getSettings(); 
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setPluginState(WebSettings.PluginState.ON); 
		webView.loadUrl("http://www.youtube.com/v/" + videoId);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Testing
		testingHelper.test(101, this);

		interstitialController.resume(getApplicationContext());
		paused = false;

		// IF we came back from home screen and we need to play video.
		if (needLoadVideo){
			needLoadVideo = false;
			if (youtubePlayer != null)
				youtubePlayer.loadVideo(videoId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;

		// Playback is paused on every trip to the background, not only when finishing.
		if (youtubePlayer != null && youtubePlayer.isPlaying())
			youtubePlayer.pause();

		// isFinishing separates a final exit from backgrounding, so the player survives an
		// ordinary pause and can be reused on resume.
		if (isFinishing()){
			// Testing
			testingHelper.test(104, this);

			isClosed = true;

			if (youtubePlayer != null) {
				youtubePlayer.release();
				// Nulling the field makes the null checks in onResume and later onPause calls skip
				// the released player.
				youtubePlayer = null;
			}

			webView.stopLoading();
			webView.destroy();


			// Pairs with the start broadcast sent in onCreate, so listeners see a stop for each
			// activity that opened normally.
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
			Intent intent = new Intent("com.mirabex.KFNZAM.VideoActivity.StopAction"); 
			localBroadcastManager.sendBroadcast(intent);

		} else{
			// Testing
			testingHelper.test(103, this);
		}

	}

	@Override
	protected void onDestroy() {
		// Testing
		testingHelper.test(105, this);

		super.onDestroy();
	}
}
