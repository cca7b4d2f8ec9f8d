/*
 * Shows the details of one song, fetched from a URL, and lets the user play an audio sample, open
 * a video sample or open a purchase page. onCreate disables the three action buttons, shows a
 * loading indicator and starts the request. When the data arrives, initializeSongInfoUi fills the
 * text views, loads square cover art, lists the album tracks and enables each button whose URL is
 * non-empty. The audio-sample label and playing flag change only through broadcasts from the audio
 * service, not on click. Whether the radio was playing is recorded at creation so it can be
 * resumed when the screen finishes.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

public class SongInfoActivity extends BaseAdActivity {
    /**
     * Intent extra key for the URL the song details are fetched from; onCreate reads it only on a
     * fresh start, not when the activity is recreated.
     */
    public static final String NXT_SCRN_URL="nxt_scrn_url";

    @InjectView(R.id.songinfo_main_layout)
    private ViewGroup mainLayout;

    @InjectView(R.id.songinfo_empty_layout)
    private ViewGroup songinfoEmptyLayout;

    @InjectView(R.id.header_back_button_area)
    private ViewGroup backButtonArea;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.song_info_layout)
    private LinearLayout songInfoLayout;

    @InjectView(R.id.song_info_imageview)
    private ImageView songInfoImageView;

    @InjectView(R.id.song_textview)
    private TextView songTextView;

    @InjectView(R.id.song_title_textview)
    private TextView songTitleTextView;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;

    @InjectView(R.id.artist_textview)
    private TextView artistTextView;

    @InjectView(R.id.artist_title_textview)
    private TextView artistTitleTextView;

    @InjectView(R.id.album_textview)
    private TextView albumTextView;

    @InjectView(R.id.album_title_textview)
    private TextView albumTitleTextView;

    @InjectView(R.id.album_songs_title_textview)
    private TextView albumSongsTitleTextView;

    @InjectView(R.id.audiosample_button)
    private Button audiosampleButton;

    @InjectView(R.id.videosample_button)
    private Button videosampleButton;

    @InjectView(R.id.buy_button)
    private Button buyButton;

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    /**
     * Loads the cover art. onPause cancels its pending work and onResume activates it again.
     */
    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;

    /**
     * Created lazily by getAudioUiControllerReceiver, so the same instance is handed to the
     * broadcast manager.
     */
    private BroadcastReceiver audioUiControllerReceiver;

    /**
     * The injected instance is replaced by the fetched data in onReady, or by the stored copy in
     * onRestore; click handlers always read the current reference.
     */
    @Inject
    private SongInfo songInfo;

    /**
     * Source URL of the song data; it is copied into songInfo so it survives recreation.
     */
    private String url;

    private ShareController shareController;

    /**
     * True while the last handled broadcast reported playing or buffering; the audio-sample click
     * handler uses it to choose between stopping and starting.
     */
    private boolean audioSampleIsPlaying=false;

    /**
     * Captured once in onCreate and checked in onPause when the screen finishes, to restart the
     * radio that a sample interrupted.
     */
    protected boolean radioWasPlaying = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated screen whose storage holds no song data is closed. Because the rest of the
        // setup sits in the else branch, no layout is set and no request is made.
        if(savedInstanceState != null && storageDAO.hasEmptyRestore(SongInfo.class)){
            finish();
        }
        else {
            setContentView(R.layout.songinfo_layout);

            audioSampleIsPlaying=false;
            if(!audioServiceController.isRadioStopped()){
                radioWasPlaying=true;
            }else{
                radioWasPlaying=false;
            }

            // All three buttons start disabled and gray. initializeSongInfoUi enables only those
            // with a non-empty URL, so taps before the data arrives do nothing.
            disableButton(videosampleButton);
            audiosampleButton.setText(R.string.audio_sample_button);
            disableButton(audiosampleButton);
            disableButton(buyButton);

            // A fresh launch takes the URL from the intent. After recreation it comes from the
            // restored songInfo, whose URL was set in onReady.
            if(savedInstanceState == null){
                url = getIntent().getStringExtra(NXT_SCRN_URL);
            }
            else {
                url = songInfo.getUrl();
            }

            // Hidden only in onReady; on an error or a timeout the indicator stays visible.
            showIndicator(indicatorImageView);

            headerBackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SongInfoActivity.this.finish();
                }
            });

            audiosampleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The click does not change the label or the flag itself; both wait for the
                    // audio service broadcast handled in getAudioUiControllerReceiver.
                    if (audioSampleIsPlaying) {
                        audioServiceController.stopEpisode();
                    } else {
                        if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
                            // Points the episode player at the sample URL before starting it. A
                            // sample with an empty URL is ignored.
                            audioServiceController.changeEpisodeUrl(null, songInfo.getAudioUrl(), null);
                            audioServiceController.playEpisode();
                        }
                    }
                }
            });

    		videosampleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
                        Intent mIntent = new Intent();
                        mIntent.putExtra(VideoActivity.URI_PARAMETER, songInfo.getVideoUrl());
                        // Asks the video screen to close itself when playback completes, which
                        // returns the user here.
                        mIntent.putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, true);
                        mIntent.setClass(SongInfoActivity.this, VideoActivity.class);
                        mIntent.setPackage(SongInfoActivity.this.getPackageName());
                        MirabexAppUtils.openActivity(SongInfoActivity.this, VideoActivity.class, mIntent);
                    }
                }
            });

            buyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
                        MirabexAppUtils.openBrowser(SongInfoActivity.this, songInfo.getMercSongUrl());
                    }
                }
            });

            initializeSongInfo();

            expandTouchArea(backButtonArea, headerBackButton);


            initializeAdBanner();

            // Registers the receiver with the single-action filter below, so button-label updates
            // from the audio service reach this screen.
            broadcastManager.getAndRegister(broadcastGroupAdapter, getAudioUiControllerReceiver(), getIntentFilter());
        }
	}

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.mirabex.KFNZAMPlayerUi.Update");
        return intentFilter;
    }

    /**
     * Returns one shared receiver, built on first call.
     */
    public BroadcastReceiver getAudioUiControllerReceiver() {
        if (audioUiControllerReceiver == null) {
            audioUiControllerReceiver = new BroadcastReceiver () {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int category = UiController.Category.fromIntent(intent);
                    int action = UiController.Action.fromIntent(intent);

                    // Only category 20 is handled. Actions 10 and 25 set the playing label, 50
                    // sets the buffering label (and both set the flag), 20 and 30 restore the
                    // default label and clear the flag. Any other action or category is ignored.
                    if(category==20){
                        switch (action) {
                            case 10: {
                                audiosampleButton.setText(R.string.audio_sample_button_playing_text);
                                audioSampleIsPlaying=true;
                                break;
                            }
                            case 20: {
                                audiosampleButton.setText(R.string.audio_sample_button);
                                audioSampleIsPlaying=false;
                                break;
                            }
                            case 25: {
                                audiosampleButton.setText(R.string.audio_sample_button_playing_text);
                                audioSampleIsPlaying=true;
                                break;
                            }
                            case 30: {
                                audiosampleButton.setText(R.string.audio_sample_button);
                                audioSampleIsPlaying=false;
                                break;
                            }
                            case 50: {
                                audiosampleButton.setText(R.string.audio_sample_button_buffering_text);
                                audioSampleIsPlaying=true;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            };
        }
        return audioUiControllerReceiver;
    }

    @Override
	protected void onPause() {
		super.onPause();

        // Runs on every pause, not only when finishing, so image loads stop whenever the screen
        // leaves the foreground.
        oneImageAtlasCache.cancelAll();

        // Only when the screen is really closing: any sample episode is stopped first, then the
        // radio is resumed if needed.
        if(isFinishing()){
            audioServiceController.stopEpisode();
            // a sample stopped the radio that was playing when the screen opened: it plays again
            if(radioWasPlaying && !audioServiceController.isRadioPlaying()) {
                audioServiceController.playRadio();
            }
        }
	}

	@Override
    protected void onResume() {
        super.onResume();
        oneImageAtlasCache.activate();
        // The auto-close timer starts on each resume. The two dispatch overrides below reset it on
        // every key or touch event, so only an idle screen closes.
        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSave() {
        // Saves the current song data, including its URL, so onCreate can rebuild from it after
        // recreation.
        storageDAO.backupData(SongInfo.class, songInfo);
    }

    @Override
    protected void onRestore() {
        super.onRestore();
        // Replaces the injected songInfo with the stored copy before onCreate reads its URL.
        songInfo=storageDAO.restoreData(SongInfo.class);
    }

    @Override
    protected AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }

    @Override
    protected ViewGroup getAdBannerContainer() {
        return adMarvelContainer;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // Ad settings are read as JSON from shared preferences under a fixed key and cast to
        // AdRequestProperties.
        return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
                        AdRequestProperties.class, preferences);
    }

    private void initializeSongInfo() {
        // The request is asynchronous, and its callbacks are delivered through handlerWrapper.
        // Only onReady changes the screen: an error is only logged, and a timeout shows a toast,
        // so in both cases the buttons stay disabled.
        mirabexHttpUtils.getSongInfo(url, handlerWrapper, new DataCallback<SongInfo>() {

            @Override
            public void onReady(SongInfo data) {
                songInfo = data;
                // Stores the URL on the fresh data so onSave keeps it for a later recreation.
                songInfo.setUrl(url);
                hideIndicator(indicatorImageView);
                initializeSongInfoUi();

                GoogleAnalytics.sendScreenName(SongInfoActivity.this, songInfo.getPageName());
            }

            @Override
            public void onError(Exception exception) {
                LogFactory.get().e(SongInfoActivity.class, "getSongInfo(...) error ", exception);
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                Toast.makeText(SongInfoActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                LogFactory.get().e(SongInfoActivity.class, "timeout exception", exception);
            }
        });
    }

    private void initializeSongInfoUi() {
        if(StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
            enableButton(videosampleButton);
        }

        if(StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
            enableButton(audiosampleButton);
        }

        if(StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
            enableButton(buyButton);
        }

        songInfoLayout.setVisibility(View.VISIBLE);

        // The cover art is sized to a square as wide as the screen; for example, a 1080-pixel-wide
        // display gets a 1080×1080 image view.
        final int width = getResources().getDisplayMetrics().widthPixels;

        // set song image
        oneImageAtlasCache.loadOrGetDrawable(songInfo.getCoverArt(), null, null, width, null,
                false, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable drawable, Object view) {
                // A null drawable leaves the image view at its layout size and content.
                if (drawable != null) {
                    ViewGroup.LayoutParams layoutParams = songInfoImageView.getLayoutParams();
                    layoutParams.width = width;
                    layoutParams.height = width;
                    songInfoImageView.setLayoutParams(layoutParams);
                    songInfoImageView.setImageDrawable(drawable);
                }
            };
        }, handlerWrapper.getHandler());
        songTitleTextView.setText(songInfo.getLine1());
        songTextView.setText(songInfo.getLine2());
        // The header repeats the same text as songTextView.
        headerTitleTextView.setText(songInfo.getLine2());
        artistTitleTextView.setText(songInfo.getLine3());
        artistTextView.setText(songInfo.getLine4());
        albumTitleTextView.setText(songInfo.getLine5());
        albumTextView.setText(songInfo.getLine6());
        albumSongsTitleTextView.setText(songInfo.getLine7());

        // Each track is numbered from 1 and appended below the existing content. For example,
        // index 0 with "Intro" becomes "1. Intro".
        if(songInfo.getSize() > 0) {
            for (int i = 0; i < songInfo.getSize(); i++) {
                String song = songInfo.getSong(i);
                final TextView songTextView = (TextView) getLayoutInflater().inflate(R.layout.song_text, null);
                songTextView.setText((i + 1) + ". " + song);
                songInfoLayout.addView(songTextView);
            }
        }
    }

    /**
     * Disabling also grays the text, so the state is visible and not just inert.
     */
    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setTextColor(getResources().getColor(com.mirabex.tunekast3.R.color.color_dark_gray));
    }

    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setTextColor(getResources().getColor(com.mirabex.tunekast3.R.color.color_text_blue));
    }

    /**
     * Builds the share menu only if none exists or the existing one is closed; otherwise it only
     * logs a warning. The station profile supplies the name, sharing URL and logo.
     */
    public void openShareMenu() {
        if(shareController == null || !shareController.isOpen()) {
            final RelativeLayout parent = (RelativeLayout) findViewById(R.id.songinfo_empty_layout);
            final String stationName = dataManager.getStationProfile().getDisplayStationName();
            final String appUrl = dataManager.getStationProfile().getAppSharingUrl();
            String logoUrl = dataManager.getStationProfile().getLogoUrl();
            shareController = uiManager.createShareMenu(this, handlerWrapper, parent,
                    ShareController.SHARE_APP, null, logoUrl, appUrl, null, stationName);
        }
        else {
            LogFactory.get().w(SongInfoActivity.class, "Share menu is open!");
        }
    }

    public void closeShareMenu() {
        uiManager.removeShareMenu();
        // Clearing the reference lets the next openShareMenu build a new menu.
        shareController = null;
    }
}
