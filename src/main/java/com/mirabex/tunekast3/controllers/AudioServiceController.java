/*
 * Coordinates every kind of audio the app plays through one MediaServiceFacade: the live stream
 * with its start sequence of breaking news, then a pre-roll ad, then the stream; podcast episodes
 * with their own pre-roll; weather, alarm intro and traffic clips; and a separate MediaPlayer for
 * alarm sounds. Player events come back as local broadcasts, and the receiver routes each one by
 * its context extra to MediaServiceFilter objects, each built with a reference to this controller.
 * runNextPlay steps the stream sequence by reading the breaking news and pre-roll states from
 * StateController. Asynchronous HTTP callbacks set a new state and re-enter runNextPlay on the
 * main thread, and request ids make them discard stale replies. configure must supply a
 * ControllerInitializer before initialize wires up the handler, facade and receiver; dispose
 * undoes that, and restartService snapshots playback, disposes, rebuilds and restores it.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceTrafficAudioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.modules.UrbanAirshipHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.mirabex.tunekast3.utils.weather.WeatherState;
import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;
import com.axhive.apachehttp.impl.client.CloseableHttpClient;
import com.axhive.apachehttp.impl.client.HttpClientBuilder;
import com.axhive.apachehttp.impl.client.LaxRedirectStrategy;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;
import roboguice.inject.RoboInjector;

/**
 * Single injected instance that, as a ManagedObject, is driven through configure, then initialize,
 * then dispose; restartService reruns that cycle on itself. Most entry points assume initialize
 * has run, because handlerWrapper, appContext and audioManager are only set there.
 */
@Singleton
public class AudioServiceController implements ClosableEntity, ObjectManager.ManagedObject {

    public static final int NEWS_CONTEXT_START_PLAY = 0;
    public static final int NEWS_CONTEXT_WAS_ERROR = 1;
    public static final int NEWS_CONTEXT_PREVIOUS_ENDS = 2;
    public static final int ADD_PLAYER_TYPE_ASSETS = 0;
    public static final int ADD_PLAYER_TYPE_RESOURCES = 1;
    public static final int ADD_PLAYER_TYPE_FILE = 2;
    public static final int ADD_PLAYER_TYPE_URI = 3;

    /**
     * Minimum gap in milliseconds between two restarts triggered by NEED_RESTART broadcasts.
     * Example: a restart at 10,000 ms and a new request at 11,000 ms gives a gap of 1,000, which
     * is not above 1,300, so the request is only logged. At 11,400 ms the gap is 1,400 and the
     * restart runs.
     */
    public static final int MAX_RESTART_SERVICE_DELAY = 1300;
    /**
     * Wall-clock time of the last restartService call. Because it starts at 0, the first
     * NEED_RESTART always passes the throttle: the current time minus 0 far exceeds 1,300.
     */
    private long lastResetServiceTime = 0;

    /**
     * Values handed to configure as the shared object; initialize copies them into this
     * controller's fields. The URL list is stored as given, but initialize copies its entries, so
     * changes the caller makes to its list after initialize do not reach the stream.
     */
    public static class ControllerInitializer {

        private List<String> streamUrlList;
        private String prerollAudioUrl;
        private String breakingNewsUrl;
        private String streamAlertUrl;


        public String getBreakingNewsUrl() {
            return breakingNewsUrl;
        }

        public String getPrerollAudioUrl() {
            return prerollAudioUrl;
        }

        public String getStreamAlertUrl() {
            return streamAlertUrl;
        }

        public List<String> getStreamUrlList() {
            return streamUrlList;
        }

        public ControllerInitializer(List<String> streamUrlList, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl)  {
            this.streamUrlList = streamUrlList;
            this.prerollAudioUrl = prerollAudioUrl;
            this.breakingNewsUrl = breakingNewsUrl;
            this.streamAlertUrl = streamAlertUrl;
        }
    }

    /**
     * Per-episode playback data plus the pre-roll request state that playEpisode walks through.
     * The usual path is NOT_REQUESTED, then PROCESS while the request runs, then SUCCESS or ERROR,
     * then STARTED while the pre-roll clip plays, then COMPLETE. With no pre-roll URL it jumps
     * from NOT_REQUESTED straight to COMPLETE.
     */
    public static class EpisodeInfo {

        public static final int PREROLL_NOT_REQUESTED = 0;
        public static final int PREROLL_REQUEST_PROCESS = 1;
        public static final int PREROLL_REQUEST_ERROR = 2;
        public static final int PREROLL_REQUEST_SUCCESS = 3;
        public static final int PREROLL_REQUEST_STARTED = 4;
        public static final int PREROLL_REQUEST_COMPLETE = 5;

        private int prerollRequest = PREROLL_NOT_REQUESTED;
        private PrerollAudio prerollAudio;
        private String prerollUrl;
        private String episodeUrl;
        private String episodeId;


        public String getEpisodeUrl() {
            return episodeUrl;
        }

        public String getEpisodeId() {
            return episodeId;
        }

        public void setEpisodeId(String episodeId) {
            this.episodeId = episodeId;
        }

        /**
         * Resets the request state to NOT_REQUESTED and drops any fetched clip, so the next
         * playEpisode issues a fresh pre-roll request for the new URL. A null or empty URL later
         * means no pre-roll is played.
         */
        public void changePrerollStateAndUrl(String prerollUrl) {
            this.prerollUrl = prerollUrl;
            this.prerollRequest = PREROLL_NOT_REQUESTED;
            this.prerollAudio = null;
        }

        /**
         * Private, yet the enclosing controller calls it directly from changeEpisodeUrl and
         * dispose.
         */
        private void changeEpisode(String episodeUrl) {
            this.episodeUrl = episodeUrl;
        }

        public PrerollAudio getPrerollAudio() {
            return prerollAudio;
        }

        public void setPrerollAudio(PrerollAudio prerollAudio) {
            this.prerollAudio = prerollAudio;
        }

        public String getPrerollUrl() {
            return prerollUrl;
        }

        public int getPrerollRequest() {
            return prerollRequest;
        }

        public void setPrerollRequest(int prerollRequest) {
            this.prerollRequest = prerollRequest;
        }


        /**
         * Field-by-field copy used to snapshot the current episode into previousEpisodeInfo. The
         * PrerollAudio object itself is shared between both instances, not duplicated.
         */
        public void copy(EpisodeInfo episodeInfo) {
            this.episodeId = episodeInfo.episodeId;
            this.episodeUrl = episodeInfo.episodeUrl;
            this.prerollRequest = episodeInfo.prerollRequest;
            this.prerollAudio = episodeInfo.prerollAudio;
            this.prerollUrl = episodeInfo.prerollUrl;
        }
    }

    /**
     * Result handed to the callback of switchToNextOrPreviousEpisode: the episode that was current
     * and the one chosen. The chosen one is null when the playlist is empty.
     */
    public static class SwitchEpisodeInfo {

        public DownloadItem currentEpisode;
        public DownloadItem nextEpisode;

        public SwitchEpisodeInfo(DownloadItem currentEpisode, DownloadItem nextEpisode) {
            this.currentEpisode = currentEpisode;
            this.nextEpisode = nextEpisode;
        }
    }

    /**
     * Static so that playClickSound can use it without an instance; it stays null until initialize
     * fetches the system service.
     */
    private static AudioManager audioManager;

    private Context appContext;

    private boolean isClosed;
    /**
     * Working copy of the stream URLs, refilled in initialize and emptied in dispose. An empty
     * list makes runNextPlay stop playback and broadcast the stream error action.
     */
    private List<String> streamUrlList = new ArrayList<String>();
    private String prerollAudioUrl;
    private String breakingNewsUrl;
    private String streamAlertUrl;
    /**
     * Set when a video start paused the stream, so the video stop broadcast knows to resume it
     * through runNextPlay. pauseRadio and dispose clear it.
     */
    private boolean streamInterrupt = false;
    @Inject
    private StateController stateController;

    /**
     * Id of the single breaking news or pre-roll request whose callbacks may still act. Callbacks
     * capture their id and do nothing once it no longer matches. The value -1 set by
     * resetCurrentRequestId matches none, because issued ids start at 1.
     */
    private int currentRequestId;
    /**
     * Counter behind getNextRequestId. It only increases, so each request gets a new id: 1, 2, 3
     * and so on.
     */
    private int nextRequestId = 0;
    /**
     * Round-robin position in the pre-roll tracking URL list, advanced by getNextTrackingUrl.
     */
    private int currentTrackingUrlIndex = 0;
    private BreakingNews breakingNews;

    @Inject
    private MediaServiceFacade mediaServiceFacade;
    /**
     * Posts work to the main looper; it is created in initialize and disposed in dispose. Every
     * asynchronous callback in this class goes back through it before touching playback state.
     */
    private HandlerWrapper handlerWrapper;
    /**
     * Separate MediaPlayer for alarm sounds, independent of mediaServiceFacade. The three flags
     * below track whether it is prepared, whether a stop was requested before preparation, and
     * whether the last play request asked for looping.
     */
    private MediaPlayer additionalMediaPlayer;
    private boolean isMediaPlayerPrepared = false;
    private boolean isMediaPlayerStopping = false;
    private boolean isMediaPlayerLoop = false;

    /**
     * Latest pre-roll response for the stream start sequence, filled by requestPreRollAudio and
     * read by playPreRollAudio.
     */
    private PrerollAudio preRollAudioData;
    /**
     * Index of the next breaking news item to try. After playBreakingNews starts an item, the
     * index points one past it, which is why the UI timer reads the item at this value minus one.
     */
    private int currentBreakingNews = 0;
    private ControllerInitializer audioParams;

    @InjectResource(R.string.default_play_context)
    private String defaultPlayContext;

    private Timer timerForPeriodicallyBreakingNewsUIUpdate;
    BasicHttpClientConnectionManager connectionManager;

    /**
     * previousEpisodeInfo holds a copy of episodeInfo, taken by each changeEpisodeUrl before the
     * new episode is written.
     */
    private EpisodeInfo previousEpisodeInfo = new EpisodeInfo();
    private EpisodeInfo episodeInfo = new EpisodeInfo();

    /**
     * Episode playlist. Items keep insertion order, and episodesSet holds their ids so each id is
     * added only once. episodePlaylistIndex is recomputed by each switch rather than relied on
     * between calls.
     */
    private DownloadMaster episodesPlaylist = new DownloadMaster();
    private HashSet<String> episodesSet = new HashSet<String>();
    private int episodePlaylistIndex = 0;

    /**
     * Episodes offered for the playlist but not yet merged; playEpisode moves them into the
     * playlist when a new episode starts.
     */
    private ArrayList<DownloadItem> episodesPlaylistCandidate = new ArrayList<DownloadItem>();

    private DownloadItem currentEpisode = null;

    /**
     * Locks on the candidate list itself, the same monitor used by addEpisodesPlaylistCandidate
     * and playEpisode.
     */
    public void clearEpisodesPlaylistCandidate() {
        synchronized (episodesPlaylistCandidate) {
            episodesPlaylistCandidate.clear();
        }
    }

    /**
     * Builds one DownloadItem per episode, copying the podcast-level name, description and image
     * fields into each and storing the extra description as the track name. A null container or a
     * null episode list adds nothing. Duplicates are filtered only later, when the candidates are
     * merged into the playlist.
     */
    public void addEpisodesPlaylistCandidate(PodcastEpisode episodes,String podcastAdditionalDescription) {
        synchronized (episodesPlaylistCandidate) {
            if (episodes != null && episodes.getEpisodes() != null) {

                for (Episode episode : episodes.getEpisodes()) {
                    DownloadItem item = new DownloadItem();
                    item.setEpisode(episode);
                    item.setPodcastDescription(episodes.getPodcastDescription());
                    item.setPodcastName(episodes.getPodcastName());
                    item.setPodcastImgUrl(episodes.getImgUrl());
                    item.setPodcastImgMd5(episodes.getImgUrlMd5());
                    item.setPodcastImgHeight(episodes.getImgHeight());
                    item.setPodcastImgWidth(episodes.getImgWidth());
                    item.setTrackName(podcastAdditionalDescription);
                    episodesPlaylistCandidate.add(item);
                }
            }
        }
    }

    /**
     * Appends each item whose id is new. HashSet.add returns false for a known id, so a repeat is
     * skipped and the first position is kept. playEpisode calls this while holding the candidate
     * lock, so the locks are taken in the order candidate list, then this.
     */
    public void addEpisodesToPlayList(ArrayList<DownloadItem> episodes) {
        synchronized (this) {
            for(DownloadItem d : episodes) {
                if(episodesSet.add(d.getId())) {
                    episodesPlaylist.getItems().add(d);
                }
            }
        }
    }

    /**
     * Empties the items and the id set together so the two never disagree. The -1 index is
     * overwritten by the next switch.
     */
    public void clearEpisodesPlaylist() {
        synchronized (this) {
            episodesSet.clear();
            episodesPlaylist.getItems().clear();
            episodePlaylistIndex = -1;
        }
    }

    /**
     * Also removes the id from the set, so the same episode can be added again later.
     */
    public void removeEpisodeFromPlaylist(String id) {
        synchronized (this) {
            episodesPlaylist.removeItemWithId(id);
            episodesSet.remove(id);
        }
    }

    public DownloadItem getCurrentEpisode() {
        return currentEpisode;
    }

    public void setCurrentEpisode(DownloadItem currentEpisode) {
        this.currentEpisode = currentEpisode;
    }

    /**
     * Finds the current episode's position by id, or uses 0 when there is no current episode or it
     * is not in the list, then steps with wrap-around. Example with 3 items: from index 2, next
     * gives 3, which wraps to 0; from index 0, previous gives -1, which wraps to 2. With an empty
     * list the chosen item stays null. The callback is posted to the main thread rather than run
     * inline, and starting playback is left to it.
     */
    public void switchToNextOrPreviousEpisode(final RunnableWithParams<SwitchEpisodeInfo> onComplete, boolean next) {
        DownloadItem toPlay = null;
        synchronized (this) {
            if(currentEpisode != null) {
                episodePlaylistIndex = episodesPlaylist.getItemIndexById(currentEpisode.getId());
                if (episodePlaylistIndex < 0) {
                    episodePlaylistIndex = 0;
                }
            } else {
                episodePlaylistIndex = 0;
            }
            if(next){
                episodePlaylistIndex++;
                if(episodePlaylistIndex >= episodesPlaylist.size()) {
                    episodePlaylistIndex = 0;
                }
            } else {
                episodePlaylistIndex--;
                if(episodePlaylistIndex < 0) {
                    episodePlaylistIndex = episodesPlaylist.size() - 1;
                }
            }
            if (episodePlaylistIndex >= 0 && episodePlaylistIndex < episodesPlaylist.size()) {
                toPlay = episodesPlaylist.getItems().get(episodePlaylistIndex);
            }
        }
        onComplete.setParam(new SwitchEpisodeInfo(currentEpisode, toPlay));
        handlerWrapper.post(onComplete);
    }

    /**
     * Uses the local file only when the download finished without errors and the file still
     * exists; otherwise it streams the episode's remote URL. The null pre-roll URL means
     * playEpisode skips the pre-roll request and goes straight to COMPLETE.
     */
    public void playDownloadItem(DownloadItem item) {
        if (item.isDownloadComplete() && !item.hasDownloadErrors() && item.checkFileExist()) {
            changeEpisodeUrl(item.getId(), item.getFilePath(), null);
        } else {
            changeEpisodeUrl(item.getId(), item.getEpisode().getAudioUrl(), null);
        }
        currentEpisode = item;
        playEpisode();
    }

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private NielsenHelper nielsenHelper;

    @Inject
    private UrbanAirshipHelper airshipHelper;

    @Inject
    private AlarmIntroHelper alarmIntroHelper;

    @Inject
    private EpisodeHistoryController historyController;

    @Inject
    private ObjectManagerHelper managerHelper;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private PrerollAudioHelper prerollAudioHelper;

    public void log(String text) {
        LogFactory.get().i(AudioServiceController.class, text);
    }

    private void log_e(String text) {
        LogFactory.get().e(AudioServiceController.class, text);
    }

    private void log_e(String text, Throwable e) {
        LogFactory.get().e(AudioServiceController.class, text, e);
    }

    /**
     * Formats a playback context for logs: 4 gives News(4), while contexts without a name, such as
     * 6, give Unknown(6).
     */
    public static String contextToStr(int context) {
        String prefix;
        switch (context) {
            case 0:
                prefix = "Stream";
                break;
            case 1:
                prefix = "Episode";
                break;
            case 2:
                prefix = "PreRoll";
                break;
            case 4:
                prefix = "News";
                break;
            default:
                prefix = "Unknown";
                break;
        }
        return prefix + "(" + context + ")";
    }

    @Inject
    private WeatherHelper weatherHelper;

    private void restartService(){
        // The time is recorded first so that NEED_RESTART broadcasts arriving during this restart
        // are throttled by MAX_RESTART_SERVICE_DELAY (1300 ms).
        lastResetServiceTime = Calendar.getInstance().getTimeInMillis();
        // These references are copied to locals before dispose, so the rebuild below uses the same
        // helper, DAO and context.
        ObjectManagerHelper localManagerHelper = managerHelper;
        StorageDAO localStorageDAO = storageDAO;
        Context localContext = appContext;
        // The snapshot must be taken before dispose, because storeCurrent reads
        // mediaServiceFacade, which dispose destroys and sets to null.
        final Object state = storeCurrent();
        dispose();
        ObjectManagerHelper.Builder.create(localContext, localManagerHelper, 3).setStorageDAO(localStorageDAO).prepareAll();
        // The stored playback is replayed only after the rebuild step, so it runs against the
        // rebuilt objects.
        restoreCurrent(state);
        updateUi(20, 30);

    }

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    private String currentUiState = null;

    /**
     * Looks up the device's geo-IP data. Only when the country code is US (case-insensitive) does
     * it request streamAlertUrl, on a new background thread named NotifyStreamAlert, and the
     * response is ignored. Timeouts, errors, null data and other countries are only logged. The
     * stream error handler calls this whether or not a message was shown.
     */
    private void callStreamAlertUrl() {
        mirabexHttpUtils.getGeoIpInfo_telize(handlerWrapper,new DataCallback<GeoIpInfo>() {

            @Override
            public void onTimeout(SocketTimeoutException e) {
                log_e("Try notify StreamAlert: get geiIp Timeout",e);
            }

            @Override
            public void onReady(GeoIpInfo data) {
                if (data != null) {
                    if (data.getCountryCode() != null && "US".equalsIgnoreCase(data.getCountryCode())) {
                        log("Try notify StreamAlert: stream alert url:" + streamAlertUrl + ", info:" + data);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                log("Try notify StreamAlert: call stream alert url");
                                MirabexHttpUtils.downloadString(streamAlertUrl);
                            }
                        }, "NotifyStreamAlert").start();
                    } else {
                        log("Try notify StreamAlert: county code is not US, info:" + data);
                    }
                } else {
                    log_e("Try notify StreamAlert: received data is null");
                }
            }

            @Override
            public void onError(Exception exception) {
                log_e("Try notify StreamAlert: get geiIp Error",exception);
            }
        });
    }

    /**
     * Filters keyed by the context each one reports. The broadcast receiver picks the list using
     * the intent's context extra and offers an event to the filters in registration order until
     * one returns true.
     */
    private HashMap<Integer,ArrayList<MediaServiceFilter>> mediaServiceFilters = new HashMap<Integer, ArrayList<MediaServiceFilter>>();

    /**
     * Creates the list for a context on first use. A null filter is ignored, and nothing prevents
     * the same filter from being added twice.
     */
    public void registerMediaServiceFilter(MediaServiceFilter filter) {
        if (filter != null) {
            Integer context = filter.getFilterContext();
            ArrayList<MediaServiceFilter> l = mediaServiceFilters.get(context);
            if (l == null) {
                l = new ArrayList<MediaServiceFilter>();
                mediaServiceFilters.put(context, l);
            }
            l.add(filter);
        }
    }

    /**
     * Removes one occurrence; an unknown filter or context is a no-op.
     */
    public void unregisterMediaServiceFilter(MediaServiceFilter filter) {
        if (filter != null) {
            Integer filterContext = filter.getFilterContext();
            ArrayList<MediaServiceFilter> l = mediaServiceFilters.get(filterContext);
            if (l != null) {
                l.remove(filter);
            }
        }
    }

    /**
     * Clears the map and registers the seven standard filters, each under its own context and each
     * given this controller. initialize calls it first, so a restart after dispose builds a fresh
     * set. The radio filter also receives nielsenHelper.
     */
    public void initializeMediaServiceFilters(){
        mediaServiceFilters.clear();

        MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
        registerMediaServiceFilter(radioFilter);
        radioFilter.setNielsenHelper(nielsenHelper);

        MediaServiceEpisodeFilter episodeFilter = new MediaServiceEpisodeFilter(this);
        registerMediaServiceFilter(episodeFilter);

        MediaServiceAdBeforeStreamFilter adBeforeStreamFilter = new MediaServiceAdBeforeStreamFilter(this);
        registerMediaServiceFilter(adBeforeStreamFilter);

        MediaServiceBreakingNewsFilter breakingNewsFilter = new MediaServiceBreakingNewsFilter(this);
        registerMediaServiceFilter(breakingNewsFilter);

        MediaServiceWeatherAudioFilter weatherAudioFilter = new MediaServiceWeatherAudioFilter(this);
        registerMediaServiceFilter(weatherAudioFilter);

        MediaServiceAlarmIntroFilter alarmIntroFilter = new MediaServiceAlarmIntroFilter(this);
        registerMediaServiceFilter(alarmIntroFilter);

        MediaServiceTrafficAudioFilter trafficAudioFilter = new MediaServiceTrafficAudioFilter(this);
        registerMediaServiceFilter(trafficAudioFilter);
    }

    /**
     * Tracks registration so that dispose unregisters the receiver only once, and only after
     * initialize registered it.
     */
    private boolean mediaServiceReceiverIsRegister = false;

    /**
     * Every action the receiver below handles. The two VideoActivity actions and the error action
     * are plain strings shared with other components.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MediaPlayerService.BUFFERING_NATIVE_ACTION);
        intentFilter.addAction(MediaPlayerService.START_NATIVE_ACTION);
        intentFilter.addAction(MediaPlayerService.STOP_NATIVE_ACTION);
        intentFilter.addAction(MediaPlayerService.PAUSE_NATIVE_ACTION);
        intentFilter.addAction(MediaPlayerService.RESUME_NATIVE_ACTION);
        intentFilter.addAction(MediaPlayerService.BUFFER_UPDATE_ACTION);
        intentFilter.addAction(MediaPlayerService.BUFFERING_CLIB_ACTION);
        intentFilter.addAction(MediaPlayerService.STREAM_BUFFERING_ACTION);
        intentFilter.addAction(MediaPlayerService.START_CLIB_ACTION);
        intentFilter.addAction(MediaPlayerService.STOP_CLIB_ACTION);
        intentFilter.addAction(MediaPlayerService.RECONNECTED_STREAM_ACTION);
        intentFilter.addAction("com.mirabex.tunekast3.errorNotifyStop");
        intentFilter.addAction(MediaPlayerService.NEED_RESTART_ACTION);
        intentFilter.addAction("com.mirabex.KFNZAM.VideoActivity.StartAction");
        intentFilter.addAction("com.mirabex.KFNZAM.VideoActivity.StopAction");
        return intentFilter;
    }

    /**
     * Dispatches player broadcasts. A missing context extra reads as -1, which has no filter list,
     * so filter-routed actions then do nothing. Stop events also pass the stop_context extra and
     * the native position (-1 when absent) to the filters. Reconnect, error, restart and video
     * actions are handled here directly.
     */
    private BroadcastReceiver mediaServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After dispose the facade is null, so broadcasts that arrive late are ignored.
            if (mediaServiceFacade != null) {
                String action = intent.getAction();
                int serviceContext = intent.getIntExtra("context", -1);
                int stopContext = intent.getIntExtra("stop_context", -1);
                ArrayList<MediaServiceFilter> filters = mediaServiceFilters.get(serviceContext);
                if (MediaPlayerService.BUFFERING_NATIVE_ACTION.equals(action)) {
                    if (filters != null) {
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onBufferingNative()) {
                                log("Buffering native. by:" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.BUFFERING_CLIB_ACTION.equals(action)) {
                    if (filters != null) {
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onBufferingClib()) {
                                log("Buffering clib. by:" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.STREAM_BUFFERING_ACTION.equals(action)) {
                    if (filters != null) {
                        int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onStreamBuffering(percent)) {
                                log("Stream Buffering percent (" + Integer.toString(percent) + ") :" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.START_NATIVE_ACTION.equals(action)) {
                    if (filters != null) {
                        testingHelper.test(6110, filters);
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onStartNative()) {
                                log("Start native. by:" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.STOP_NATIVE_ACTION.equals(action)) {
                    if (filters != null) {
                        int position = intent.getIntExtra("native_position", -1);
                        testingHelper.test(6111, filters, stopContext, position);
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onStopNative(stopContext, position)) {
                                log("Stop native. by:" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.PAUSE_NATIVE_ACTION.equals(action)) {
                    if (filters != null) {
                        int position = intent.getIntExtra("native_position", -1);
                        testingHelper.test(6112, filters, position);
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onPauseNative(position)) {
                                log("Pause native. by:" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.RESUME_NATIVE_ACTION.equals(action)) {
                    if (filters != null) {
                        testingHelper.test(6113, filters);
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onResumeNative()) {
                                log("Resume native. by:" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.BUFFER_UPDATE_ACTION.equals(intent.getAction())) {
                    if (filters != null) {
                        int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onBufferingPercentNative(percent)) {
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.START_CLIB_ACTION.equals(action)) {
                    if (filters != null) {
                        testingHelper.test(6114, filters);
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onStartClib()) {
                                log("Start clib. by:" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.STOP_CLIB_ACTION.equals(action)) {
                    if (filters != null) {
                        testingHelper.test(6115, filters, stopContext);
                        for (MediaServiceFilter filter : filters) {
                            if (filter.onStopClib(stopContext)) {
                                log("Stop clib. by:" + filter.getName());
                                break;
                            }
                        }
                    }
                } else if (MediaPlayerService.RECONNECTED_STREAM_ACTION.equals(action)) {
                    log("Reconnect stream, context=" + contextToStr(serviceContext));
                    testingHelper.test(6116, filters, serviceContext);
                    updateUi(UiController.Category.STREAM, UiController.Action.RECONNECT);
                } else if ("com.mirabex.tunekast3.errorNotifyStop".equals(action)) {
                    log("Error - notify stop action - call stream_error broadcast, context=" + serviceContext);

                    boolean showMessage = intent.getBooleanExtra("SHOW_ERROR_MESSAGE", true);
                    if (showMessage) {
                        log("receive stream error, and show error message");
                        testingHelper.test(6117, filters, serviceContext);
                        Toast.makeText(appContext, appContext.getString(R.string.stream_error_message), Toast.LENGTH_LONG).show();
                        updateUi(UiController.Category.STREAM, UiController.Action.ERROR);
                    } else {
                        log("receive stream error, but no need to show message");
                    }
                    callStreamAlertUrl();
                } else if (MediaPlayerService.NEED_RESTART_ACTION.equals(action)) {
                    long sinceLastRestart = Calendar.getInstance().getTimeInMillis() - lastResetServiceTime;
                    testingHelper.test(6118, filters, sinceLastRestart, serviceContext);
                    if(sinceLastRestart > MAX_RESTART_SERVICE_DELAY) {
                        restartService();
                    } else {
                        log("Need restart service, but the previous restart has been recently ("+sinceLastRestart+")");
                    }
                } else if ("com.mirabex.KFNZAM.VideoActivity.StartAction".equals(action)) {
                    log("video started, context=" + contextToStr(serviceContext));
                    testingHelper.test(6119, filters);
                    if (isEpisodePlaying()) {
                        log("stop episode");
                        stopEpisode();
                    }
                    if (isRadioPlaying()) {
                        log("stop radio");
                        pauseRadio();
                        streamInterrupt = true;
                    }
                } else if ("com.mirabex.KFNZAM.VideoActivity.StopAction".equals(action)) {
                    log("video stopped, context=" + contextToStr(serviceContext));
                    testingHelper.test(6120, filters);
                    if (isStreamInterrupt()) {
                        log("resume radio after video");
                        runNextPlay();
                    }
                }
            }
        }
    };

    /**
     * Sends a local broadcast with the category and action as int extras; any additionalData
     * entries are merged into the same extras. Only receivers registered with
     * LocalBroadcastManager in this process get it.
     */
    public void updateUi(int category,int action, Bundle additionalData) {
        Intent intent = new Intent("com.mirabex.KFNZAMPlayerUi.Update");
        intent.putExtra("UiCategoryExtra", category);
        intent.putExtra("UiActionExtra", action);
        if (additionalData != null) {
            intent.putExtras(additionalData);
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public void updateUi(int category,int action) {
        updateUi(category,action,null);
    }



    /**
     * The state predicates below read the facade's state code, where 0 is stopped, 1 playing, 2
     * buffering and 3 paused. Each returns false when there is no facade, including isStopped.
     */
    public boolean isPlaying() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getState() == 1;
        }
        return false;
    }

    public boolean isBuffering() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getState() == 2;
        }
        return false;
    }

    public boolean isPaused() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getState() == 3;
        }
        return false;
    }

    public boolean isStopped() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getState() == 0;
        }
        return false;
    }

    public boolean isPlayingOrBuffering() {
        if (mediaServiceFacade != null) {
            int state = mediaServiceFacade.getState();
            return state == 1 || state == 2;
        }
        return false;
    }

    public boolean isPausedOrStopped() {
        if (mediaServiceFacade != null) {
            int state = mediaServiceFacade.getState();
            return state == 3 || state == 0;
        }
        return false;
    }

    /**
     * True only while a pre-roll (context 2), a breaking news item (4) or a weather clip (6) plays
     * or buffers. The stream itself, context 0, gives false.
     */
    public boolean isPlayingNotRadio() {
        if (mediaServiceFacade != null) {
            boolean adBeforeStream = mediaServiceFacade.getContext() == 2;
            boolean breakingNews = mediaServiceFacade.getContext() == 4;
            boolean weatherAudio = mediaServiceFacade.getContext() == 6;
            if ((isPlaying() || isBuffering()) && (adBeforeStream || breakingNews || weatherAudio)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean getRawIsMediaServiceAvailable() {
        return mediaServiceFacade != null;
    }

    /**
     * Unlike isStopped, which is false without a facade, this raw value reads 0 when there is no
     * facade.
     */
    public int getRawAudioServiceState() {
        return mediaServiceFacade != null ? mediaServiceFacade.getState() : 0;
    }

    public boolean isEpisode() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getContext() == 1;
        }
        return false;
    }

    /**
     * Returns 0 without a facade, which is the same code as the stream context.
     */
    public int getRawAudioServiceContext() {
        return mediaServiceFacade != null ? mediaServiceFacade.getContext() : 0;
    }

    /**
     * Mirrors isClosed, which initialize clears and dispose sets.
     */
    @Override
    public boolean isInitialized() {
        return !isClosed;
    }

    /**
     * Only stores the initializer and logs its shape. initialize dereferences audioParams without
     * a null check, so configure must run first, with a non-null ControllerInitializer.
     */
    @Override
    public void configure(Context applicationContext, Object sharedObject) {
        audioParams = (ControllerInitializer) sharedObject;
        if(audioParams == null)
            log("configure: audioParams == null");
        else if(audioParams.getStreamUrlList() == null)
            log("configure: audioParams.getStreamUrlList() == null");
        else
            log("configure: audioParams.getStreamUrlList().size() = " + audioParams.getStreamUrlList().size());
    }

    @Override
    public void initialize(Context applicationContext, int level) {
        // Passes applicationContext.getApplicationContext(), whatever context the caller handed
        // in.
        initialize(applicationContext.getApplicationContext(), audioParams.getStreamUrlList(), audioParams.getPrerollAudioUrl(), audioParams.getBreakingNewsUrl(), audioParams.getStreamAlertUrl());
    }

    /**
     * Order matters here. The filters and the main-looper handler exist before the facade is
     * initialized and before the receiver starts delivering events. StateController is loaded
     * before the start-sequence flags are reset, so these four values start fresh whatever load
     * read.
     */
    private void initialize(Context applicationContext, List<String> streamUrls, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl) {

        initializeMediaServiceFilters();
        this.appContext = applicationContext;
        isClosed = false;
        handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
        streamUrlList.clear();
        if(streamUrls != null) {
            log("initialize: streamUrlList.size() = "+streamUrls.size());
            streamUrlList.addAll(streamUrls);
        } else {
            log("initialize: streamUrlList == null");
        }
        this.prerollAudioUrl = prerollAudioUrl;
        this.breakingNewsUrl = breakingNewsUrl;
        this.streamAlertUrl = streamAlertUrl;
        this.breakingNews = null;
        this.preRollAudioData = null;

        stateController.load();
        stateController.setBreakingNewsState(0);
        stateController.setPreRollAudioState(0);
        stateController.setBreakingNewsPlayed(false);
        stateController.setAudioAdPlayed(false);
        stateController.setAppContext(applicationContext);

        // SystemClock.elapsedRealtime restarts from zero at boot, so a stored time larger than now
        // was recorded before a reboot. Example: stored 500,000 ms, now 30,000 ms; the stored
        // value is reset to 0 so it no longer lies in the future.
        if (SystemClock.elapsedRealtime() < stateController.getLastRequestBreakingNewsTime()) {
            stateController.setLastRequestBreakingNewsTime(0);
        }
        if (SystemClock.elapsedRealtime() < stateController.getLastRequestPreRollAudioTime()) {
            stateController.setLastRequestPreRollAudioTime(0);
        }


        // A facade is built and injected by hand when field injection left none, or when dispose
        // cleared it.
        if (mediaServiceFacade == null) {
            mediaServiceFacade = new MediaServiceFacade();
            RoboInjector injector = RoboGuice.getInjector(applicationContext);
            injector.injectMembers(mediaServiceFacade);
        }

        mediaServiceFacade.initialize(applicationContext, handlerWrapper);

        audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
        // The receiver is registered after the filters, handler and facade exist, so events only
        // arrive once all three are in place.
        localBroadcastManager.registerReceiver(mediaServiceReceiver, getIntentFilter());
        mediaServiceReceiverIsRegister = true;
        nielsenHelper.initializeSdk(applicationContext, new NielsenHelper.NielsenEventListener() {
            @Override
            public void onEvent(long millisecondsUtc, int eventCode, String eventMessage) {
                LogFactory.get().i(NielsenHelper.class, "Nielsen (" + eventCode + ") " + eventMessage);
            }
        });
        log("Initialize");
    }

    /**
     * Tears down in order: the UI timer, the handler, the measurement SDK, the facade and the
     * alarm player, then the flags, the receiver and per-session data. The episode playlist and
     * its candidates are kept. appContext is not cleared, so the receiver can still be
     * unregistered here.
     */
    @Override
    public void dispose() {
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        if (handlerWrapper != null) {
            handlerWrapper.dispose();
        }
        if (nielsenHelper != null) {
            nielsenHelper.stop();
        }
        if (mediaServiceFacade != null) {
            mediaServiceFacade.onDestroy();
            mediaServiceFacade = null;
        }
        if (additionalMediaPlayer != null) {
            additionalMediaPlayer.stop();
            additionalMediaPlayer.release();
            additionalMediaPlayer = null;
        }
        isClosed = true;
        isMediaPlayerPrepared = false;
        if (stateController != null) {
            stateController.clearOnResume();
        }
        if (mediaServiceReceiverIsRegister) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mediaServiceReceiver);
            mediaServiceReceiverIsRegister = false;
        }
        if(streamUrlList != null) {
            streamUrlList.clear();
        }
        if(episodeInfo != null) {
            episodeInfo.changeEpisode(null);
            episodeInfo.changePrerollStateAndUrl(null);
        }
        if(previousEpisodeInfo != null) {
            previousEpisodeInfo.changeEpisode(null);
            previousEpisodeInfo.changePrerollStateAndUrl(null);
        }

        prerollAudioUrl = null;
        breakingNewsUrl = null;
        preRollAudioData = null;
        streamInterrupt = false;
        isMediaPlayerPrepared = false;
        isMediaPlayerStopping = false;
        isMediaPlayerLoop = false;
    }

    @Override
    public int getName() {
        return 0;
    }

    /**
     * Snapshots the outgoing episode into previousEpisodeInfo, then installs the new URL, pre-roll
     * URL and id. The pre-roll state returns to NOT_REQUESTED, so the next playEpisode begins the
     * full sequence, unless isEpisodeSame and a paused player make it resume instead.
     */
    public void changeEpisodeUrl(String id, String url, String preroll) {
        previousEpisodeInfo.copy(episodeInfo);
        episodeInfo.changeEpisode(url);
        episodeInfo.changePrerollStateAndUrl(preroll);
        episodeInfo.setEpisodeId(id);
    }

    /**
     * Posts rather than runs, so the start sequence begins on the main thread after the caller
     * returns.
     */
    public void playRadio() {
        callNextPlay();
    }

    private synchronized int getCurrentRequestId() {
        return currentRequestId;
    }

    /**
     * Issues a new id and makes it current; from then on only callbacks holding this id are
     * honoured.
     */
    private synchronized int setNextCurrentRequestId() {
        currentRequestId = getNextRequestId();
        return currentRequestId;
    }

    /**
     * Invalidates every pending request, since no issued id equals -1.
     */
    private synchronized void resetCurrentRequestId() {
        currentRequestId = -1;
    }

    private synchronized int getNextRequestId() {
        nextRequestId++;
        return nextRequestId;
    }

    /**
     * Returns the URL at the current index and advances the index with wrap-around. Example with
     * [A, B, C]: successive calls return A, B, C, then A again. The modulo uses the list size at
     * each call, so if the list shrinks from 3 to 2 while the index is 2, the next call returns
     * the first entry. An empty list returns an empty string and leaves the index unchanged.
     */
    private synchronized String getNextTrackingUrl(List<String> trackingUrls) {
        String trackingUrl = "";
        if (trackingUrls.size() > 0) {
            trackingUrl = trackingUrls.get(Math.abs(currentTrackingUrlIndex) % trackingUrls.size());
            currentTrackingUrlIndex = Math.abs(currentTrackingUrlIndex + 1) % trackingUrls.size();
        }
        return trackingUrl;
    }

    /**
     * Fetches the stream pre-roll. With a URL, it shows the waiting UI and takes a new request id.
     * Each callback checks that id and, if it is still current, posts a state change and
     * runNextPlay to the main thread: state 2 with data, 3 on null, timeout or error. Without a
     * URL it posts state 6 and continues. runNextPlay's logs name these states received, failed
     * and finished.
     */
    private void requestPreRollAudio() {
        log("requestPreRollAudio.");
        boolean urlIsCorrect = StringUtils.isNotEmpty(prerollAudioUrl);
        if (urlIsCorrect) {
            log("request breaking news url=" + prerollAudioUrl);
            updateUi(UiController.Category.STREAM, UiController.Action.WAITING);
            // The id is taken and the request issued under the controller lock. Each callback
            // locks the same monitor before comparing ids, so no callback can run its check in
            // between.
            synchronized (this) {
                final int requestId = setNextCurrentRequestId();
                log("Requesting pre roll");
                mirabexHttpUtils.getPrerollAudio(prerollAudioUrl, handlerWrapper, new DataCallback<PrerollAudio>(){

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        log("Requesting pre-roll - onTimeout");
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                log_e("Preroll audio url timout" + e);
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stateController.setPreRollAudioState(3);
                                        runNextPlay();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onReady(PrerollAudio data) {
                        log("Requesting pre-roll - onReady");
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                if (data != null) {
                                    log("received pre roll audio: " + String.valueOf(preRollAudioData));
                                    preRollAudioData = data;
                                    // The interval arrives in seconds and is stored in
                                    // milliseconds: 300 becomes 300,000.
                                    stateController.setUpdateIntervalForPreRollAudio(preRollAudioData.getAudioInterval() * 1000L);
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stateController.setPreRollAudioState(2);
                                            log("Requesting pre-roll - ready - call play");
                                            runNextPlay();
                                        }
                                    });
                                } else {
                                    log("Pre roll audio: receive null");
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stateController.setPreRollAudioState(3);
                                            runNextPlay();
                                        }
                                    });
                                }
                            } else {
                                log("requestId != getCurrentRequestId(). requestId=" + requestId + ", getCurrentRequestId=" + getCurrentRequestId());
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        log("Requesting pre-roll - onError");
                        synchronized (AudioServiceController.this) {
                            log_e("Preroll audio url error" + e);
                            if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stateController.setPreRollAudioState(3);
                                        runNextPlay();
                                    }
                                });
                            } else {
                                log_e("Preroll audio url error and requests not equals! requestId=" + requestId + ", getCurrentRequestId=" + getCurrentRequestId());
                            }
                        }
                    }

                });
            }
        } else {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("Requesting pre-roll - url is empty, call play");
                    stateController.setPreRollAudioState(6);
                    runNextPlay();
                }
            });
        }
    }

    /**
     * Plays the fetched pre-roll with context argument 2, marks state 4, which runNextPlay treats
     * as playing, and reports one tracking URL chosen round-robin. Without data, a facade or an
     * audio URL, it marks the step finished (6) and posts runNextPlay so the stream still starts.
     */
    private void playPreRollAudio() {
        log("Play pre roll");

        if (mediaServiceFacade != null && preRollAudioData != null) {
            boolean urlIsCorrect = StringUtils.isNotEmpty(preRollAudioData.getAudioUrl());
            if (urlIsCorrect) {
                log("play pre roll url: " + preRollAudioData.getAudioUrl());
                stateController.setPreRollAudioState(4);
                mediaServiceFacade.playNative(defaultPlayContext, preRollAudioData.getAudioUrl(), 0, 2, true);
                callPrerollTrackUrl(getNextTrackingUrl(preRollAudioData.getAudioTrackingUrls()));
            } else {
                log("play pre roll url is null - finish");
                stateController.setPreRollAudioState(6);
                callNextPlay();
            }
        } else {
            log("Play pre roll: no pre roll data or service is null - call finish pre roll");
            stateController.setPreRollAudioState(6);
            callNextPlay();
        }
    }

    /**
     * Clears the start-sequence state through StateController.clearOnResume, the same reset used
     * by the pause and stop paths.
     */
    public void resetStartSequence() {
        log("resetStartSequence");
        stateController.clearOnResume();
    }

    /**
     * Called when the stream pre-roll ends. A finish time of 0 or more becomes the last request
     * time, so the next pre-roll waits a full interval from it; -1 keeps the old time. callNext
     * posts runNextPlay, while runNext calls it at once; passing both would advance the sequence
     * twice.
     */
    public void onPreRollAudioFinished(long finishTime, boolean callNext, boolean runNext) {
        log("onPreRollAudioFinished, will call next: " + callNext + ", will runNext: " + runNext);

        if (finishTime >= 0) {
            log("onPreRollAudioFinished: save time (" + finishTime + ")");
            stateController.setLastRequestPreRollAudioTime(finishTime);
        } else {
            log("onPreRollAudioFinished: don`t save time >= 0 = " + finishTime);
        }
        stateController.setPreRollAudioState(6);


        if (callNext) {
            callNextPlay();
        }

        if (runNext) {
            runNextPlay();
        }

    }

    /**
     * Same shape as onPreRollAudioFinished, but for breaking news. It also drops the fetched news
     * and broadcasts a metadata intent so listeners leave the news display. State 6 lets
     * runNextPlay move on to the pre-roll and the stream.
     */
    public void onBreakingNewsFinishPlaying(long finishTime, boolean callNextPlay, boolean runNextSync) {
        breakingNews = null;
        log("onBreakingNewsFinishPlaying, will call next: " + callNextPlay + ", will runNext: " + runNextSync);

        if (finishTime >= 0) {
            log("onBreakingNewsFinishPlaying: save time (" + finishTime + ")");
            stateController.setLastRequestBreakingNewsTime(finishTime);
        } else {
            log("onBreakingNewsFinishPlaying: don`t save time >= 0 = " + finishTime);
        }
        Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
        intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        stateController.setBreakingNewsState(6);

        if (callNextPlay) {
            callNextPlay();
        }
        if (runNextSync) {
            runNextPlay();
        }

    }

    /**
     * Reports a pre-roll impression on a new thread. The connection manager is created once and
     * reused across calls. The client follows redirects leniently, allows 20 s to connect and 30 s
     * per read, and only logs a non-200 status or an exception. An empty URL sends nothing.
     */
    private void callPrerollTrackUrl(final String trackUrl) {
        if (StringUtils.isNotEmpty(trackUrl)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (connectionManager == null) {
                            connectionManager = new BasicHttpClientConnectionManager();
                        }
                        CloseableHttpClient httpclient = HttpClientBuilder
                                .create()
                                .setConnectionManager(connectionManager)
                                .setDefaultRequestConfig(
                                        RequestConfig.custom()
                                                .setSocketTimeout(30000)
                                                .setConnectTimeout(20000)
                                                .setRedirectsEnabled(true)
                                                .build()).setRedirectStrategy(new LaxRedirectStrategy()).build();
                        HttpGet request = new HttpGet(trackUrl);
                        CloseableHttpResponse response = httpclient.execute(request);
                        if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
                            log_e("callPrerollTrackUrl status != 200");
                        }
                        httpclient.close();
                    } catch (Exception ex) {
                        log_e("callPrerollTrackUrl  error", ex);
                    }
                }
            }).start();
        }
    }

    /**
     * Snapshot produced by storeCurrent and consumed by restoreCurrent; callers outside this class
     * treat it as an opaque Object. For contexts 0, 2, 4, 1 and 6, exactly one of isStream,
     * isPodcast and isWeather is set; other contexts leave all three false.
     */
    private class StoreData {
        private int serviceState;
        private int serviceContext;
        private boolean isPlaying = false;
        private boolean isStream = false;
        private boolean isCurrentPlaying = false;
        private boolean isPodcast = false;
        private boolean isWeather = false;
        private int currentPlayingItemId = -1;
        private WeatherAudioListener weatherAudioListener = null;
        private WeatherState weatherState = null;
        private String podcastUrl = null;
        private String podcastId = null;
        private String episodePrerollUrl = null;
    }

    /**
     * The weather sequence in progress. storeCurrent captures both fields by reference, and
     * restoreCurrent puts them back.
     */
    private WeatherAudioListener weatherAudioListener = null;
    private WeatherState weatherState = new WeatherState();

    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    /**
     * Reads the facade, so a facade must be present. isPlaying also covers buffering. A pre-roll
     * or news item in progress is stored as stream, so restoring restarts the stream start
     * sequence rather than that clip. Contexts such as 7 or 8 set no kind and cannot be restored.
     */
    public Object storeCurrent() {
        int nativeContext = mediaServiceFacade.getContext();
        int state = mediaServiceFacade.getState();
        log("StoreCurrent, context :" + nativeContext + ", state:" + state);
        StoreData stored = new StoreData();

        stored.isPlaying = state == 2 || state == 1;
        stored.currentPlayingItemId = -1;
        stored.weatherState = new WeatherState();
        stored.podcastUrl = null;
        stored.episodePrerollUrl = null;
        stored.podcastId = null;

        switch (nativeContext) {
            case 0:
                stored.isStream = true;
                break;
            case 4:
                stored.isStream = true;
                break;
            case 2:
                stored.isStream = true;
                break;
            case 1:
                stored.isPodcast = true;
                stored.podcastUrl = episodeInfo.getEpisodeUrl();
                stored.episodePrerollUrl = episodeInfo.getPrerollUrl();
                stored.podcastId = episodeInfo.getEpisodeId();
                break;
            case 6:
                stored.isWeather = true;
                stored.weatherState = weatherState;
                stored.weatherAudioListener = weatherAudioListener;
                break;
            default:
                break;
        }
        return stored;
    }

    /**
     * Replays a StoreData snapshot. If it was playing, an episode restarts with its pre-roll state
     * reset to NOT_REQUESTED, the stream restarts through playRadio, and weather resumes with
     * playNextWeatherAudio. If it was stopped, the episode fields or the weather state are put
     * back without playing, and weather is advanced with next(0). Anything that is not StoreData
     * is only logged.
     */
    public void restoreCurrent(Object state) {
        if (state != null && state instanceof StoreData) {
            StoreData stored = (StoreData) state;
            log("RestoreCurrent, state:" + stored.serviceState + ", context:" + stored.serviceContext);
            if (stored.isPlaying) {
                if (stored.isPodcast) {
                    log("Restore Current: start Podcast (url=" + stored.podcastUrl + ").");
                    episodeInfo.episodeUrl = stored.podcastUrl;
                    episodeInfo.prerollAudio = null;
                    episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
                    episodeInfo.prerollUrl = stored.episodePrerollUrl;
                    episodeInfo.episodeId = stored.podcastId;
                    playEpisode();
                } else if (stored.isStream) {
                    log("Restore Current: start Radio.");
                    playRadio();
                } else if (stored.isWeather) {
                    log("Restore Current: start Weather audio.");
                    weatherAudioListener = stored.weatherAudioListener;
                    weatherState = stored.weatherState;
                    playNextWeatherAudio();
                } else {
                    log("Restore Current: can`t restore, unknown play state, state:" + stored.serviceState + ", context:" + stored.serviceContext);
                }
            } else {
                log("Restore Current: audio was stopped.");
                if (stored.isPodcast) {
                    log("Restore Current: start Podcast (url=" + stored.podcastUrl + ").");
                    episodeInfo.episodeUrl = stored.podcastUrl;
                    episodeInfo.prerollAudio = null;
                    episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
                    episodeInfo.prerollUrl = stored.episodePrerollUrl;
                    episodeInfo.episodeId = stored.podcastId;
                } else if (stored.isWeather) {
                    log("Restore Current: start Weather audio.");
                    weatherAudioListener = stored.weatherAudioListener;
                    weatherState = stored.weatherState;
                    weatherState.next(0);
                } else {
                    log("Restore Current: can`t restore, unknown play state, state:" + stored.serviceState + ", context:" + stored.serviceContext);
                }
            }
        } else {
            log("Restore Current: restore data is null.");
        }
    }


    /**
     * Requests weather audio with four callbacks that forward location, weather and service
     * failures to the listener. On success the sequence is reset, loaded and started with next(0).
     * If it is already finished, that is reported as an error. Otherwise the current playback is
     * stored in the listener, so it can be restored when the weather audio ends, and the first
     * clip plays.
     */
    public void startWeatherAudio(WeatherAudioListener listener) {
        weatherAudioListener = listener;
        weatherHelper.requestWeatherAudio(appContext, handlerWrapper, new RunnableWithParams<Integer>() {
                    @Override
                    public void run() {
                        weatherAudioListener.onFailReceiveLocation(getParam());
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        weatherAudioListener.onFailReceiveWeather();
                    }
                }, new RunnableWithParams<String>() {
                    @Override
                    public void run() {
                        weatherAudioListener.onErrorFromService(getParam());
                    }
                }, new RunnableWithParams<WeatherHelper.WeatherDataHolder>() {
                    @Override
                    public void run() {
                        weatherState.reset();
                        weatherState.setWeather(getParam().weather);
                        weatherState.prerollAudio = getParam().prerollAudio;
                        weatherState.next(0);
                        if(weatherState.finished) {
                            weatherAudioListener.onErrorFromService("Fail to start weather sequence");
                        } else {
                            Object storedData = storeCurrent();
                            weatherAudioListener.setStoredAudioServiceState(storedData);
                            playNextWeatherAudio();
                        }
                    }

                }
        );
    }

    private AlarmIntroHelper.AlarmIntroListener alarmIntroListener = null;

    /**
     * Plays the intro with context argument 7. The listener is stored first, so an empty URL,
     * which reports an error right away through continueAlarmIntro, still reaches it.
     */
    public void playAlarmIntro(AlarmIntroHelper.AlarmIntroListener listener) {
        String url = alarmIntroHelper.getAlarmIntroUrl(appContext);
        alarmIntroListener = listener;
        if (!TextUtils.isEmpty(url)) {
            mediaServiceFacade.playNative("", url, 0, 7, false);
        } else {
            continueAlarmIntro(true);
        }
    }

    /**
     * Advances the weather sequence until one of three things happens: a clip with a non-empty URL
     * starts with context argument 6, the sequence finishes, or next reports it cannot continue. A
     * clip with an empty URL is skipped with next(4). When nothing played, the listener is told
     * the audio stopped; the listener built in onPlayPause uses that to restore the earlier
     * playback.
     */
    public void playNextWeatherAudio() {
        boolean played = false;
        boolean canContinue;
        do {
            canContinue = weatherState.next(1);
            if (!weatherState.finished && canContinue) {
                String url = weatherState.currentUrl();
                if (!TextUtils.isEmpty(url)) {
                    mediaServiceFacade.playNative("", url, 0, 6, false);
                    played = true;
                } else {
                    canContinue = weatherState.next(4);
                }
            }
        } while (!played && canContinue && !weatherState.finished);
        if (!played) {
            weatherAudioListener.onAudioStopped();
        }
    }

    /**
     * Reports the intro outcome to the listener stored by playAlarmIntro; without a listener it
     * only logs.
     */
    public void continueAlarmIntro(boolean hasError) {
        if (alarmIntroListener != null) {
            if (hasError) {
                alarmIntroListener.onError();
            } else {
                alarmIntroListener.onComplete();
            }
        } else {
            log_e("Alarm intro : onAlarmIntroFinished is null");
        }
    }

    /**
     * Acts only while weather audio plays or buffers, and bumps the helper's request counter
     * before stopping.
     */
    public void stopWeatherAudio() {
        if (isWeatherAudioPlay()) {
            weatherHelper.incrementRequestCounter();
            mediaServiceFacade.stopNative(0, false);
        }
    }

    /**
     * Stops only while the alarm intro plays or buffers.
     */
    public void stopAlarmIntro() {
        if(isAlarmIntroPlay()) {
            mediaServiceFacade.stopNative(0, false);
        }
    }

    /**
     * Asynchronous form of runNextPlay, posted to the main thread so the caller's own work
     * finishes first.
     */
    public void callNextPlay() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                runNextPlay();
            }
        });
    }

    /**
     * Advances the stream start sequence by one step. It first handles the breaking news state: a
     * due request is started or fetched news is played, and while either is under way the method
     * stops there. Then, if allowed, it handles the pre-roll state the same way. Only when neither
     * step is in progress does the stream start. The asynchronous steps call back into this
     * method, so it runs repeatedly until the stream plays.
     */
    public void runNextPlay() {
        log("--NextPlay--");

        boolean breakingNewsInProgress = false;
        switch (stateController.getBreakingNewsState()) {
            case 0:

                log("Action: not requested news");

                setBreakingNewsPlaying(false);

                // The notification flag is consumed here, so only the first run after a launch
                // from a notification skips the news. The state is set to 6 so later runs in this
                // sequence skip it too.
                boolean startedFromUrbanAirshipNotification = airshipHelper.isStartedFromNotification(appContext);
                if(startedFromUrbanAirshipNotification){
                    airshipHelper.setStartedFromNotification(appContext,false);
                }

                if (!startedFromUrbanAirshipNotification && stateController.isItTimeToBreakingNews()) {
                    log("Action: request news times: ( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime()) + " )" + ", delay = " + stateController.getRequestIntervalForBreakingNews());
                    stateController.setBreakingNewsState(1);
                    loadAndStartBreakingNews();
                    breakingNewsInProgress = true;
                } else {
                    if(startedFromUrbanAirshipNotification){
                        log("Started from UrbanAirship - skip Breaking news!");
                        stateController.setBreakingNewsState(6);
                    } else {
                        log("Action: need`t request news - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime()) + " )" + ", delay = " + stateController.getRequestIntervalForBreakingNews());
                    }

                }
                break;
            // While the news request is pending, breakingNewsInProgress stays false, so this call
            // goes on to the pre-roll and stream steps.
            case 1:
                log("Action: news in process");
                break;
            case 2:
                log("Action: news received - play news");
                breakingNewsInProgress = true;
                playBreakingNews();
                break;
            case 4:
                log("Action: news playing");
                breakingNewsInProgress = true;
                break;
            // A failed fetch is turned into finished, and the same call continues to the pre-roll
            // step.
            case 3:
                log("Action: fail to receive news");
                stateController.setBreakingNewsState(6);
                break;
            case 6:
                log("Action: finish with news");
                break;
            default:
                break;
        }

        log("NextPlay: Breaking news - ok");
        if (!breakingNewsInProgress) {

            log("NextPlay: breaking news - WAS");
            boolean preRollInProgress = false;

            // The pre-roll is considered when no ad video was displayed, or when one was displayed
            // and the breaking news also played. Otherwise this call skips straight to the stream.
            boolean breakingNewsDisplayed = stateController.isAdVideoDisplayed() && stateController.isBreakingNewsPlayed();
            boolean adNotRequired = !stateController.isAdVideoDisplayed();
            boolean hasFirstStart = !StationLoaderHelper.isFirstStart(appContext);

            if (breakingNewsDisplayed || adNotRequired) {
                log("NextPlay: Pre roll audio");
                switch (stateController.getPreRollAudioState()) {
                    case 0:
                        log("Action: audio ad - not requested");
                        if (stateController.isItTimeToPreRollAudio()) {
                            log("Action: audio ad - request times( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollAudioTime()) + " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
                            stateController.setPreRollAudioState(1);
                            requestPreRollAudio();
                            preRollInProgress = true;
                        } else {
                            log("Action: need`t ad audio - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollAudioTime()) + " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
                        }
                        break;
                    // As with news, a pending pre-roll request does not set preRollInProgress, so
                    // the stream step runs in this call.
                    case 1:
                        log("Action: audio ad - in process");
                        break;
                    case 2:
                        log("Action: audio ad - received - play");
                        preRollInProgress = true;
                        playPreRollAudio();
                        break;
                    case 4:
                        log("Action: audio ad is playing");
                        preRollInProgress = true;
                        break;
                    case 3:
                        log("Action: audio ad - fail to receive");
                        stateController.setPreRollAudioState(6);
                        break;
                    case 6:
                        log("Action: audio ad - finished");
                        break;
                    default:
                        break;
                }
            }

            if (preRollInProgress) {
                log("NextPlay: Pre roll audio - not used!");
            } else {
                log("NextPlay: Pre roll audio - was");
                if (mediaServiceFacade != null) {
                    log("Action: play radio!");

                    if(streamUrlList == null)
                        log("runNextPlay: streamUrlList == null");
                    else
                        log("runNextPlay: streamUrlList.size() = "+streamUrlList.size());

                    // With no URLs, both the native and stream players are stopped, measurement
                    // stops, and the error action is broadcast. This controller's own receiver
                    // answers that broadcast with a toast and the stream alert check.
                    if(streamUrlList == null || streamUrlList.isEmpty()){

                        log("Radio url is mepty!");
                        updateUi(UiController.Category.STREAM, UiController.Action.STOPPED);

                        mediaServiceFacade.stopNative(false);
                        mediaServiceFacade.stop(false);
                        nielsenHelper.stop();
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.mirabex.tunekast3.errorNotifyStop"));

                    } else {
                        if (mediaServiceFacade != null) {
                            log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
                            // Waits until the service reports ready, then re-checks the facade,
                            // since dispose may have cleared it in the meantime. The URLs are
                            // copied so that a later clear of streamUrlList does not alter the
                            // list handed to the player.
                            mediaServiceFacade.isReadyAsync(new Runnable() {
                                @Override
                                public void run() {
                                    if (mediaServiceFacade != null) {
                                        log("NextPlay: START PLAY STREAM");
                                        ArrayList<String> list = new ArrayList<String>(streamUrlList.size());
                                        list.addAll(streamUrlList);
                                        mediaServiceFacade.play(list, 0, true);
                                    } else {
                                        log("NextPlay: can`t start stream - facade == null");
                                    }
                                }
                            }, handlerWrapper);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches breaking news much like requestPreRollAudio: it takes a new request id and shows the
     * waiting UI, and its callbacks set state 2 with data or 3 on null, timeout or error before
     * re-entering runNextPlay on the main thread. A stale onReady is dropped without a log. An
     * empty URL sets state 3 at once and posts runNextPlay, which turns it into 6.
     */
    private void loadAndStartBreakingNews() {
        log("loadAndStartBreakingNews");
        boolean urlIsCorrect = StringUtils.isNotEmpty(breakingNewsUrl);
        if (urlIsCorrect) {
            log("breakign news url:" + breakingNewsUrl);
            updateUi(UiController.Category.STREAM, UiController.Action.WAITING);
            synchronized (AudioServiceController.this) {
                final int requestId = setNextCurrentRequestId();
                final OnDataReady<BreakingNews> readyBreakingNews = new OnDataReady<BreakingNews>() {

                    @Override
                    public void onReady(BreakingNews data) {
                        log("receive breaking news: "+data);
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                if (data != null) {
                                    breakingNews = data;
                                    // The interval is given in seconds, so 600 becomes 600,000 ms.
                                    // currentBreakingNews then restarts at the first item.
                                    stateController.setUpdateIntervalForBreakingNews(data.getInterval() * 1000);
                                    currentBreakingNews = 0;
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            log("receive breaking news: call next play");
                                            stateController.setBreakingNewsState(2);
                                            runNextPlay();
                                        }
                                    });
                                } else {
                                    log_e("Breaking news: receive null");
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stateController.setBreakingNewsState(3);
                                            runNextPlay();
                                        }
                                    });
                                }
                            }
                        }
                    }
                };

                mirabexHttpUtils.getBreakingNews(breakingNewsUrl, handlerWrapper, new DataCallback<BreakingNews>(){

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        log_e("Breaking news url timout " + e);
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stateController.setBreakingNewsState(3);
                                        runNextPlay();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onReady(BreakingNews data) {
                        readyBreakingNews.onReady(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        log_e("Breaking news url error " + e);
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stateController.setBreakingNewsState(3);
                                        runNextPlay();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } else {
            log("breaking news url is null");
            stateController.setBreakingNewsState(3);
            callNextPlay();
        }
    }

    public void setBreakingNewsPlaying(boolean playing) {
        stateController.setBreakingNewsPlayed(playing);
    }

    /**
     * Plays the next breaking news item with a non-empty audio URL, starting from
     * currentBreakingNews. The index is incremented after every item tested, including the one
     * played, so the next call continues after it. Example with items A (no URL), B and C: the
     * first call skips A and plays B, leaving the index at 2; the second plays C, leaving 3; the
     * third finds nothing and finishes.
     */
    public void playBreakingNews() {
        log("playBreakingNews");
        if (mediaServiceFacade != null) {
            boolean finish = false;
            boolean playingStarted = false;
            BreakingNewsItem item = null;
            stateController.setBreakingNewsState(4);
            while (!finish) {
                if (breakingNews != null && currentBreakingNews < breakingNews.itemsCount()) {
                    item = breakingNews.itemAt(currentBreakingNews);
                    if (item != null && !TextUtils.isEmpty(item.getAudioUrl())) {
                        finish = true;
                        playingStarted = true;
                        log("play breaking news item: " + item.getAudioUrl());
                        mediaServiceFacade.playNative(defaultPlayContext, item.getAudioUrl(), 0, 4, true);
                        Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
                        intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
                        intent.putExtra("BREAING_NEWS_DATA", item.getJsonData());
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                    }
                } else {
                    finish = true;
                }
                currentBreakingNews++;
            }

            // When nothing played, the sequence ends. With no news the finish time is -1, so the
            // last request time is kept; otherwise the current time is recorded. runNextPlay then
            // runs directly.
            if (playingStarted) {
                log("Play breaking news index=" + (currentBreakingNews - 1) + ", audio url=" + item.getAudioUrl());
            } else {
                if (breakingNews == null) {
                    log("no breaking news");
                    onBreakingNewsFinishPlaying(-1, false, true);
                } else {
                    onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
                }
            }
        }
    }

    /**
     * Once a second, on the timer thread, posts a UI refresh to the main thread for the item
     * currently playing, which sits at currentBreakingNews minus one; for index 2 it re-sends item
     * 1. When StateController reports that no news is processing, the timer cancels itself, though
     * that tick still sends its update if an item is available. Any earlier timer is cancelled
     * first, so only one runs.
     */
    private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate() {
        log("startTimerForPeriodicallyBreakingNewsUIUpdate");
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        log("startTimerForPeriodicallyBreakingNewsUIUpdate#2");

        timerForPeriodicallyBreakingNewsUIUpdate = new Timer("timerForPeriodicallyBreakingNewsUIUpdate");
        timerForPeriodicallyBreakingNewsUIUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        log("updating breaking news UI");
                        if (stateController != null && !stateController.isProcessingBreakingNews()) {
                            log("currently not breaking news - stopping timer");
                            stopTimerForPeriodicallyBreakingNewsUIUpdate();
                        }

                        BreakingNewsItem breakingNewsItem = null;
                        if (breakingNews != null && breakingNews.itemsCount() > currentBreakingNews - 1 && (currentBreakingNews - 1) >= 0) {
                            breakingNewsItem = breakingNews.itemAt(currentBreakingNews - 1);
                        } else {
                            log("breakingNews = null or (currentBreakingNews-1) >= breakingNews.itemsCount or (currentBreakingNews-1) < 0");
                        }

                        if (breakingNewsItem != null && !TextUtils.isEmpty(breakingNewsItem.getAudioUrl())) {
                            Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
                            intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
                            intent.putExtra("BREAING_NEWS_DATA", breakingNewsItem.getJsonData());
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                            log("sending breaking news update UI");
                        } else {
                            log("breakingNewsItem = null or item.audioUrl is empty");
                        }
                    }
                });
            }
        }, BREAKING_NEWS_UI_UPDATE_PERIOD, BREAKING_NEWS_UI_UPDATE_PERIOD);
    }

    /**
     * Used as both the first delay and the repeat period, in milliseconds.
     */
    private static final long BREAKING_NEWS_UI_UPDATE_PERIOD = 1000;

    /**
     * Synchronized with the start method, so a timer is never replaced while it is being
     * cancelled; dispose calls this too.
     */
    public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        log("stopTimerForPeriodicallyBreakingNewsUIUpdate");
        if (timerForPeriodicallyBreakingNewsUIUpdate != null) {
            timerForPeriodicallyBreakingNewsUIUpdate.cancel();
            timerForPeriodicallyBreakingNewsUIUpdate = null;
            log("stopped TimerForPeriodicallyBreakingNewsUIUpdate");

        }
    }

    /**
     * Handles three cases. While the news or pre-roll step is mid-sequence, the sequence is
     * abandoned and the native player stopped. While a pre-roll, news or weather clip plays, it is
     * paused, and a step that was playing (4) is marked finished (6), so the next play skips to
     * the stream. While the stream itself plays, the sequence is cleared and the stream stopped.
     */
    public void pauseRadio() {
        log("pauseRadio");
        if (stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio()) {

            log("stopping (episode / radio / ad) radio.");

            // Setting the id to -1 makes every outstanding news or pre-roll callback stale, so
            // none of them restarts playback after the user paused. The steps they left pending are
            // cleared, so the next play starts the sequence again.
            resetCurrentRequestId();
            stateController.clearOnResume();
            updateUi(UiController.Category.STREAM, UiController.Action.STOPPED);
            streamInterrupt = false;
            mediaServiceFacade.stopNative(0, false);
        } else if (mediaServiceFacade != null && isRadioPlaying()) {
            log("pauseRadio: radio is playing");
            if (isPlayingNotRadio()) {
                log("pauseRadio: radio not stopping.");
                mediaServiceFacade.pauseNative(false);
                if (stateController.getBreakingNewsState() == 4) {
                    stateController.setBreakingNewsState(6);
                }
                if (stateController.getPreRollAudioState() == 4) {
                    stateController.setPreRollAudioState(6);
                }
            } else {
                stateController.clearOnResume();
                mediaServiceFacade.stop(0, false);
            }
        }
    }

    public int getEpisodePreRollState() {
        return episodeInfo.getPrerollRequest();
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    /**
     * COMPLETE and ERROR both count as done; STARTED, while the clip plays, does not.
     */
    public boolean isEpisodeAdComplete() {
        int state = episodeInfo.getPrerollRequest();
        return  state == EpisodeInfo.PREROLL_REQUEST_COMPLETE || state == EpisodeInfo.PREROLL_REQUEST_ERROR;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    /**
     * Drives an episode through its pre-roll states. With an empty URL nothing happens; with the
     * same episode paused, playback resumes. Otherwise pending playlist candidates are merged and
     * the switch acts on the state. NOT_REQUESTED stops current audio and requests the pre-roll;
     * each result sets the next state and posts playEpisodeRunnable, so the method re-enters.
     * SUCCESS plays the clip and moves to STARTED. A later call in STARTED, ERROR or COMPLETE
     * starts the episode itself.
     */
    public void playEpisode() {
        log("playEpisode");
        if (StringUtils.isNotEmpty(episodeInfo.getEpisodeUrl())) {
            log("playEpisode: url = "+episodeInfo.getEpisodeUrl());
            if (mediaServiceFacade != null) {
                stateController.clearOnResume();
                // Resuming applies only when the facade holds this episode's id. A paused pre-roll
                // is resumed the same way, because the facade's id is set before the pre-roll
                // plays.
                if (isEpisodeSame() && isPaused()) {
                    log("playEpisode: resume native");
                    mediaServiceFacade.resumeNative(false);
                } else {
                    synchronized (episodesPlaylistCandidate) {
                        if(episodesPlaylistCandidate.size() > 0) {
                            addEpisodesToPlayList(episodesPlaylistCandidate);
                            episodesPlaylistCandidate.clear();
                        }
                    }
                    switch (episodeInfo.getPrerollRequest()) {
                        case EpisodeInfo.PREROLL_NOT_REQUESTED:
                            final String prerollUrl = episodeInfo.getPrerollUrl();
                            // Stream playback is stopped through stop, with measurement stopped as
                            // well; any other native clip is stopped through stopNative.
                            if (isRadioPlaying()) {
                                mediaServiceFacade.stop(2, false);
                                nielsenHelper.stop();
                            } else {
                                mediaServiceFacade.stopNative(2, false);
                            }
                            // The facade records the episode id, not the URL; isEpisodeSame
                            // compares against this value.
                            mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
                            Bundle notRequestedExtras = new Bundle();
                            notRequestedExtras.putBoolean("EPISODE_HIDE_TRACK", true);
                            updateUi(20, 30, notRequestedExtras);
                            // With no pre-roll URL, the state is marked COMPLETE and playEpisode
                            // re-enters through the handler, so the COMPLETE branch starts the
                            // episode.
                            if (TextUtils.isEmpty(prerollUrl)) {
                                log("playEpisode: request preroll fail - url is null, start episode audio");
                                episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
                                handlerWrapper.post(playEpisodeRunnable);
                            } else {
                                episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_PROCESS);
                                prerollAudioHelper.requestPrerollAudio(appContext, handlerWrapper, new Runnable() {
                                    @Override
                                    public void run() {
                                        log("playEpisode: request preroll fail, start episode audio");
                                        episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_ERROR);
                                        handlerWrapper.post(playEpisodeRunnable);
                                    }
                                }, new RunnableWithParams<PrerollAudio>() {
                                    @Override
                                    public void run() {
                                        log("playEpisode: receive preroll audio, start preroll");
                                        episodeInfo.setPrerollAudio(getParam());
                                        episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_SUCCESS);
                                        handlerWrapper.post(playEpisodeRunnable);
                                    }
                                });
                                updateUi(20, 50);
                            }
                            break;
                        // A request is in flight; its callback will re-enter this method.
                        case EpisodeInfo.PREROLL_REQUEST_PROCESS:
                            log("playEpisode: wait for preroll request");
                            break;
                        // ERROR becomes COMPLETE before the episode plays, so isEpisodeAdComplete
                        // and later calls treat the pre-roll as done.
                        case EpisodeInfo.PREROLL_REQUEST_ERROR:
                            log("playEpisode: fail, to get preroll - play episode");
                            episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
                            doPlayEpisode();
                            Bundle errorExtras = new Bundle();
                            errorExtras.putBoolean("EPISODE_HIDE_TRACK", false);
                            updateUi(20, 30, errorExtras);
                            break;
                        // The state changes to STARTED before the clip plays, so the next call,
                        // made after the clip, starts the episode. An empty clip URL falls back to
                        // playing the episode now.
                        case EpisodeInfo.PREROLL_REQUEST_SUCCESS:
                            log("playEpisode: received preroll - start preroll");
                            episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_STARTED);
                            String url = episodeInfo.getPrerollAudio().getAudioUrl();
                            if(!TextUtils.isEmpty(url)) {
                                mediaServiceFacade.playNative("", url, 0, 1, false);
                            } else {
                                log("playEpisode: preroll url empty - play episode");
                                episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
                                doPlayEpisode();
                                Bundle noPrerollUrlExtras = new Bundle();
                                noPrerollUrlExtras.putBoolean("EPISODE_HIDE_TRACK", false);
                                updateUi(20, 30, noPrerollUrlExtras);
                            }
                            break;
                        // At this point the pre-roll clip has played, so the episode starts; the
                        // state is left at STARTED.
                        case EpisodeInfo.PREROLL_REQUEST_STARTED:
                            log("playEpisode: preroll complete - play preroll");
                            doPlayEpisode();
                            Bundle startedExtras = new Bundle();
                            startedExtras.putBoolean("EPISODE_HIDE_TRACK", true);
                            updateUi(20, 30, startedExtras);
                            break;
                        case EpisodeInfo.PREROLL_REQUEST_COMPLETE:
                            log("playEpisode: preroll complete - play episode");
                            doPlayEpisode();
                            Bundle completeExtras = new Bundle();
                            completeExtras.putBoolean("EPISODE_HIDE_TRACK", false);
                            updateUi(20, 30, completeExtras);
                            break;
                    }
                }
            }
        } else {
            log("playEpisode: url is empty!");
        }
    }

    /**
     * Records the episode as current in the history and resumes it from its saved position; -1,
     * meaning no position is stored, starts from 0. Plays with context argument 1.
     */
    private void doPlayEpisode() {
        historyController.setCurrentPlayingEpisodeId(episodeInfo.getEpisodeId());
        int position = historyController.getEpisodePosition(episodeInfo.getEpisodeId());
        if (position == -1) {
            position = 0;
        }

        mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position, 1, false);
    }

    /**
     * One shared runnable, posted by the pre-roll callbacks, so that playEpisode re-enters on the
     * main thread with the updated state.
     */
    private Runnable playEpisodeRunnable = new Runnable() {
        @Override
        public void run() {
            playEpisode();
        }
    };

    /**
     * A position of -1 is never saved.
     */
    public void saveLastEpisodePosition(int position) {
        if (position != -1) {
            historyController.savePositionForCurrentEpisode(position);
        }
    }

    /**
     * Acts only when the facade holds the current episode's id: a playing episode is paused, while
     * a buffering one is stopped instead. Whenever a facade exists, the start-sequence state is
     * cleared either way.
     */
    public void pauseEpisode() {
        log("pauseEpisode");
        if (mediaServiceFacade != null) {
            if (isEpisodeSame()) {
                log("pauseEpisode: same episode");
                if (isPlaying()) {
                    log("pauseEpisode: pause episode");
                    mediaServiceFacade.pauseNative(false);
                } else if (isBuffering()) {
                    log("pauseEpisode: stop episode");
                    mediaServiceFacade.stopNative(false);
                }
            } else {
                log("pauseEpisode: not same episodes");
            }
            stateController.clearOnResume();
        }
    }

    /**
     * Runs when an episode plays or buffers, or when anything is paused. The episode data is
     * replaced with empty strings, which also snapshots the stopped episode into
     * previousEpisodeInfo. The facade's episode id is cleared too, so isEpisodeSame turns false.
     */
    public void stopEpisode() {
        log("stopEpisode");
        if (isEpisodePlaying() || isPaused()) {
            log("episode palying or pause -> call");
            if (mediaServiceFacade != null) {
                mediaServiceFacade.stopNative(0, false);
                changeEpisodeUrl("", "", "");
                mediaServiceFacade.setEpisodeAudioUrl("");
                stateController.clearOnResume();
            }
        }
    }

    /**
     * Same flag as isStreamInterrupt.
     */
    public boolean isRadioInterrupted() {
        return streamInterrupt;
    }

    /**
     * Checks the context only: true for the stream, pre-roll and news contexts (0, 2, 4), whatever
     * the play state.
     */
    public boolean isRadio() {
        if (mediaServiceFacade != null) {
            boolean radio = mediaServiceFacade.getContext() == 0;
            boolean ad = mediaServiceFacade.getContext() == 2;
            boolean news = mediaServiceFacade.getContext() == 4;
            if ((radio || ad || news)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True when a stream, pre-roll or news context plays or buffers. It is also true whenever
     * StateController reports the news or pre-roll step in progress, even before any audio sounds.
     * Logs on every call.
     */
    public boolean isRadioPlaying() {

        if (mediaServiceFacade != null) {
            boolean radio = mediaServiceFacade.getContext() == 0;
            boolean ad = mediaServiceFacade.getContext() == 2;
            boolean news = mediaServiceFacade.getContext() == 4;
            log("========================= isPlaying="+isPlaying()+" isBuffering="+isBuffering()+" adBeforeStream="+ad+"breakingNews"+news+" stream="+radio);
            if (!((isPlaying() || isBuffering()) && (ad || radio || news)) && !stateController.isProcessingBreakingNews() && !stateController.isProcessingPreRollAudio()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True when context 0, 2 or 4 is paused or stopped.
     */
    public boolean isRadioStopped() {

        if (mediaServiceFacade != null) {
            boolean radio = mediaServiceFacade.getContext() == 0;
            boolean ad = mediaServiceFacade.getContext() == 2;
            boolean news = mediaServiceFacade.getContext() == 4;
            if (!((isPaused() || isStopped()) && (news || ad || radio))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True when context 1 plays or buffers. An episode pre-roll also plays in context 1, so it
     * counts here too.
     */
    public boolean isEpisodePlaying() {
        if (mediaServiceFacade != null) {
            boolean episode = mediaServiceFacade.getContext() == 1;
            if (!(episode && (isPlaying() || isBuffering()))) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isEpisodePlayOrPaused() {
        if (mediaServiceFacade != null) {
            boolean episode = mediaServiceFacade.getContext() == 1;
            if (!((isPlaying() || isBuffering() || isPaused()) && episode)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isEpisodeStopped() {
        if (mediaServiceFacade != null) {
            boolean episode = mediaServiceFacade.getContext() == 1;
            if (!(episode && (isStopped() || isPaused()))) {
                return false;
            }
            return true;
        }
        return false;
    }

    public String getEpisodeAudioUrl() {
        String url = null;
        if (mediaServiceFacade != null) {
            url = mediaServiceFacade.getEpisodeAudioUrl();
        }
        return url;
    }

    /**
     * Compares episodeInfo's id, ignoring case, with the value stored in the facade by
     * setEpisodeAudioUrl. If either side is empty the result is false; after stopEpisode both are
     * empty, so nothing counts as the same episode.
     */
    public boolean isEpisodeSame() {
        boolean result = false;

        String url = "";
        if (mediaServiceFacade != null) {
            url = mediaServiceFacade.getEpisodeAudioUrl();
        }

        String episodeId = episodeInfo.getEpisodeId();

        boolean hasEpisodeId = StringUtils.isNotEmpty(episodeId);
        boolean hasUrl = StringUtils.isNotEmpty(url);

        if (hasEpisodeId && hasUrl) {
            if (episodeInfo.getEpisodeId().equalsIgnoreCase(url)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns an empty string, not null, without a facade; the duration and position getters below
     * return 0 in that case.
     */
    public String getCurrentServiceUrl() {
        return mediaServiceFacade != null ? mediaServiceFacade.getUrl() : "";
    }

    public int getEpisodeDuration() {
        int duration = 0;
        if (mediaServiceFacade != null) {
            duration = mediaServiceFacade.getNativeDuration();
        }
        return duration;
    }

    public int getEpisodePosition() {
        int position = 0;
        if (mediaServiceFacade != null) {
            position = mediaServiceFacade.getNativePosition();
        }
        return position;
    }

    public void seekPlayingPosition(int position) {
        log("Seeking #1 to " + position);
        if (mediaServiceFacade != null) {
            log("Seeking #2 to " + position);
            mediaServiceFacade.seekNative(position);
        }
    }

    /**
     * The volume methods act on the music stream; before initialize sets audioManager they do
     * nothing or return 0.
     */
    public int getMaxVolume() {
        int max = 0;
        if (audioManager != null) {
            max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        }
        return max;
    }

    public int getVolume() {
        int current = 0;

        if (audioManager != null) {
            current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return current;
    }

    /**
     * With flags 0, the volume changes without showing the system volume UI or playing a sound.
     */
    public void setVolume(int volume) {
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    /**
     * Weather clips use context 6, the alarm intro uses context 7.
     */
    public boolean isWeatherAudioPlay() {
        if (mediaServiceFacade != null) {
            boolean weatherAudio = mediaServiceFacade.getContext() == 6;
            if (!((isPlaying() || isBuffering()) && weatherAudio)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isAlarmIntroPlay() {
        if (mediaServiceFacade != null) {
            boolean alarmIntro = mediaServiceFacade.getContext() == 7;
            if (!((isPlaying() || isBuffering()) && alarmIntro)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isWeatherAudioPaused() {
        if (mediaServiceFacade != null) {
            boolean weatherAudio = mediaServiceFacade.getContext() == 6;
            if (isPaused() && weatherAudio) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Static and unguarded: audioManager is set by initialize, so this must not be called before
     * it. A volume of -1 uses the default effect volume.
     */
    public static void playClickSound() {
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1);
    }

    /**
     * Replaces any previous alarm player with a new one on the alarm stream and prepares it
     * asynchronously; onPrepareComplete runs once preparation finishes. Assets are opened as a
     * file descriptor with an offset and length, since they are packed inside the application
     * package. If opening the file or setting the source fails, the player is released and set to
     * null, and the callback never runs.
     */
    public void prepareAlarm(String alarmSound, boolean fromAssets, final Runnable onPrepareComplete) {

        if (additionalMediaPlayer != null) {
            additionalMediaPlayer.release();
        }

        // isMediaPlayerPrepared is reset so play requests wait for the new player's onPrepared.
        additionalMediaPlayer = new MediaPlayer();
        isMediaPlayerPrepared = false;
        AssetFileDescriptor alarmSoundFD = null;

        if (fromAssets) {
            try {
                alarmSoundFD = appContext.getAssets().openFd(alarmSound);
            } catch (IOException e) {
                log_e("prepare alarm : can`t open file from assets.", e);
                additionalMediaPlayer.release();
                additionalMediaPlayer = null;
                return;
            }
        }

        additionalMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        additionalMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isMediaPlayerPrepared = true;
                if (onPrepareComplete != null) {
                    onPrepareComplete.run();
                }
            }
        });

        additionalMediaPlayer.setLooping(false);

        try {
            if (fromAssets) {
                additionalMediaPlayer.setDataSource(alarmSoundFD.getFileDescriptor(), alarmSoundFD.getStartOffset(), alarmSoundFD.getLength());
            } else {
                additionalMediaPlayer.setDataSource(alarmSound);
            }
            additionalMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            log_e("prepare alarm : can`t open play from assets.", ex);
            additionalMediaPlayer.release();
            additionalMediaPlayer = null;
        }
    }

    /**
     * Scales the maximum alarm volume by a fraction from 0 to 1 and truncates the result: with a
     * maximum of 7, 0.5 gives 3.
     */
    public void setAlarmVolume(float volume) {
        int currentVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * volume);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
    }

    /**
     * Retry step for the alarm player. It re-applies loop or once mode after a stop and
     * re-prepare; shutdownAlarm's stop flag, or a player already released, cancels the pending
     * retry.
     */
    private Runnable waitAndRun = new Runnable() {
        @Override
        public void run() {
            // The stop flag is cleared once it is consumed, so a stop cancels just one pending
            // retry.
            if (isMediaPlayerStopping || additionalMediaPlayer == null) {
                isMediaPlayerStopping = false;
            } else {
                if (isMediaPlayerLoop) {
                    playAlarmLoop();
                } else {
                    playAlarmOnce();
                }
            }
        }
    };

    /**
     * Plays the alarm once from the start. If the player is not prepared yet, it retries every 200
     * ms through waitAndRun. If the player was set to loop, looping is turned off and the player
     * is stopped and re-prepared. Example: the player is looping and prepared. The first call
     * stops it, and the retry that runs after preparation finishes finds it prepared and not
     * looping and plays it from 0.
     */
    public void playAlarmOnce() {
        isMediaPlayerLoop = false;
        if (isMediaPlayerPrepared) {
            if (additionalMediaPlayer.isLooping()) {
                additionalMediaPlayer.setLooping(false);
                stopPlayAlarm();
                handlerWrapper.postDelayed(waitAndRun, 200);
            } else {
                additionalMediaPlayer.seekTo(0);
                additionalMediaPlayer.start();
            }
        } else {
            handlerWrapper.postDelayed(waitAndRun, 200);
        }
    }

    /**
     * Mirror of playAlarmOnce for looping. A prepared player that is not looping is switched to
     * looping, stopped and re-prepared, and the retry then starts it. A player that is already
     * looping just starts.
     */
    public void playAlarmLoop() {
        isMediaPlayerLoop = true;
        if (isMediaPlayerPrepared) {
            if (!additionalMediaPlayer.isLooping()) {
                additionalMediaPlayer.setLooping(true);
                stopPlayAlarm();
                handlerWrapper.postDelayed(waitAndRun, 200);
            } else {
                additionalMediaPlayer.start();
            }
        } else {
            handlerWrapper.postDelayed(waitAndRun, 200);
        }
    }

    /**
     * A prepared player is stopped and prepared again so it can be started later. An unprepared
     * one gets the stopping flag instead, which cancels the next waitAndRun retry.
     */
    public void stopPlayAlarm() {
        if (isMediaPlayerPrepared) {
            isMediaPlayerPrepared = false;
            if (additionalMediaPlayer != null) {
                additionalMediaPlayer.stop();
                additionalMediaPlayer.prepareAsync();
            }
        } else {
            isMediaPlayerStopping = true;
        }
    }

    @Inject
    private TrafficHelper trafficHelper;

    /**
     * Plays a traffic clip with context argument 8, but only with a facade, an id and a URL. If
     * traffic is already playing, the same id restarts the clip, stopping the player first when it
     * is paused or stopped; a new id is recorded and played. Otherwise the current playback is
     * first stored in the helper, so it can be resumed after traffic, and then the id is recorded.
     */
    public void playTraffic(boolean isPlayAll, String id, String url) {
        if (mediaServiceFacade != null && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)) {
            trafficHelper.setPlayAll(isPlayAll);
            int nativeContext = mediaServiceFacade.getContext();
            int state = mediaServiceFacade.getState();

            boolean trafficPlay = nativeContext == 8;
            boolean trafficPause = state == 3 || state == 0;

            if (trafficPlay) {
                String currentTrafficId = trafficHelper.getCurrentTrafficId();
                if (id.equalsIgnoreCase(currentTrafficId)) {
                    if (trafficPause) {
                        mediaServiceFacade.stopNative(0, false);
                    }
                    mediaServiceFacade.playNative("", url, 0, 8, false);
                } else {
                    trafficHelper.setCurrentTrafficId(id);
                    mediaServiceFacade.playNative("", url, 0, 8, false);
                }
            } else {
                Object storedData = storeCurrent();
                trafficHelper.setServiceState(storedData);
                trafficHelper.setCurrentTrafficId(id);
                mediaServiceFacade.playNative("", url, 0, 8, false);
            }
        }
    }

    /**
     * True when context 8 plays or buffers.
     */
    public boolean isPlayTraffic() {
        if (mediaServiceFacade != null) {
            int nativeContext = mediaServiceFacade.getContext();
            int state = mediaServiceFacade.getState();

            boolean trafficPlay = nativeContext == 8;
            boolean trafficPause = state == 3 || state == 0;

            if (trafficPlay && !trafficPause) {
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * Like isPlayTraffic, but the current traffic id must also match, ignoring case.
     */
    public boolean isPlayTrafficWithId(String id) {
        if (mediaServiceFacade != null && !TextUtils.isEmpty(id)) {
            int nativeContext = mediaServiceFacade.getContext();
            int state = mediaServiceFacade.getState();

            boolean trafficPlay = nativeContext == 8;
            boolean trafficPause = state == 3 || state == 0;
            String currentId = trafficHelper.getCurrentTrafficId();
            if (trafficPlay && !trafficPause && id.equalsIgnoreCase(currentId)) {
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * Stops traffic only while it plays or buffers; the interrupted flag selects the first
     * argument of stopNative, 2 instead of 0.
     */
    public void stopTraffic(boolean interrupted) {
        if (mediaServiceFacade != null) {
            int nativeContext = mediaServiceFacade.getContext();
            int state = mediaServiceFacade.getState();

            boolean trafficPlay = nativeContext == 8;
            boolean trafficPlaying = state == 2 || state == 1;

            if (trafficPlay && trafficPlaying) {
                if (interrupted) {
                    mediaServiceFacade.stopNative(2, false);
                } else {
                    mediaServiceFacade.stopNative(0, false);
                }
            }
        }
    }

    public TrafficHelper getTrafficHelper() {
        return trafficHelper;
    }

    /**
     * Music volume as a truncated percentage: a maximum of 15 and a current volume of 7 give 46.
     */
    public int getVolumePercent() {
        int volume = 0;
        if (audioManager != null) {
            float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume = (int) ((current / max) * 100);
        }

        return volume;
    }

    public void isReadyAsync(Runnable readyListener, HandlerWrapper handlerWrapper) {
        mediaServiceFacade.isReadyAsync(readyListener, handlerWrapper);
    }

    public void shutdownAlarm() {
        if (additionalMediaPlayer != null) {
            // An unprepared player gets the stopping flag, so a pending waitAndRun retry is
            // cancelled.
            if (isMediaPlayerPrepared) {
                additionalMediaPlayer.stop();
            } else {
                isMediaPlayerStopping = true;
            }
            // The player is released whether or not it was prepared. With the player gone, a
            // pending waitAndRun does nothing.
            additionalMediaPlayer.release();
            additionalMediaPlayer = null;
            isMediaPlayerPrepared = false;
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Calls the facade without a null check, so it needs initialize to have run first.
     */
    public boolean isServiceReady() {
        return mediaServiceFacade.isReady();
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setStreamInterrupt(boolean streamInterrupt) {
        this.streamInterrupt = streamInterrupt;
    }

    public StateController getStateController() {
        return stateController;
    }

    public String getPrerollAudioUrl() {
        return prerollAudioUrl;
    }

    /**
     * Acts only while something plays or buffers, choosing the stop or pause path by context. The
     * alarm intro context 7 falls to the default branch and is only logged.
     */
    public void stopAnyAudio() {
        int serviceState = getRawAudioServiceState();
        if (serviceState == 1 || serviceState == 2) {
            int serviceContext = getRawAudioServiceContext();
            switch (serviceContext) {
                case 0:
                case 2:
                case 4:
                    pauseRadio();
                    break;
                case 1:
                    pauseEpisode();
                    break;
                case 6:
                    stopWeatherAudio();
                    break;
                case 8:
                    trafficHelper.updateRequestGenerator();
                    stopTraffic(false);
                    break;
                default:
                    log_e("Stop-any-audio, unknown context : " + serviceContext + ", playState : " + serviceState);
                    break;
            }
        }
    }

    /**
     * Toggles playback for the current context: while playing or buffering (1, 2) it pauses or
     * stops, and while stopped or paused (0, 3) it starts again. For weather, a new listener keeps
     * the stored playback and restores it when the weather audio stops. For traffic, the current
     * play-all item is preferred; otherwise the current id is looked up in the traffic list.
     */
    public void onPlayPause() {
        int serviceContext = getRawAudioServiceContext();
        int serviceState = getRawAudioServiceState();
        switch (serviceContext) {
            case 0:
            case 2:
            case 4:
                if (serviceState == 1 || serviceState == 2) {
                    pauseRadio();
                } else if (serviceState == 0 || serviceState == 3) {
                    playRadio();
                } else {
                    log_e("Play-Pause, Stream, unknown playState : " + serviceState);
                }
                break;
            case 1:
                if (serviceState == 1 || serviceState == 2) {
                    pauseEpisode();
                } else if (serviceState == 0 || serviceState == 3) {
                    playEpisode();
                } else {
                    log_e("Play-Pause, File, unknown playState : " + serviceState);
                }
                break;
            case 6:
                if (serviceState == 1 || serviceState == 2) {
                    stopWeatherAudio();
                } else if (serviceState == 0 || serviceState == 3) {
                    startWeatherAudio(new WeatherAudioListener() {
                        private Object audioServiceStoreData;

                        @Override
                        public void setStoredAudioServiceState(Object state) {
                            audioServiceStoreData = state;
                        }

                        @Override
                        public void onFailReceiveWeather() {
                            log_e("Play-Pause : weather, get data error");
                        }

                        @Override
                        public void onFailReceiveLocation(int message) {
                            log_e("Play-Pause : weather, get location error");
                        }

                        @Override
                        public void onAudioStopped() {
                            restoreCurrent(audioServiceStoreData);
                        }

                        @Override
                        public void onErrorFromService(String message) {
                            log_e("Play-Pause : weather, get data error : " + message);
                        }
                    });
                } else {
                    log_e("Play-Pause, Weather, unknown playState : " + serviceState);
                }
                break;
            case 8:
                if (serviceState == 1 || serviceState == 2) {
                    trafficHelper.updateRequestGenerator();
                    stopTraffic(false);
                } else if (serviceState == 0 || serviceState == 3) {
                    boolean trafficFound = false;
                    if (trafficHelper.getCurrentPlayAllPlaying() != null) {
                        trafficFound = true;
                        playTraffic(true, trafficHelper.getCurrentPlayAllPlaying().getId(), trafficHelper.getCurrentPlayAllPlaying().getAudioUrl());
                    } else if (!TextUtils.isEmpty(trafficHelper.getCurrentTrafficId()) && trafficHelper.getTrafficMaster() != null) {
                        TrafficItem trafficItem = trafficHelper.getTrafficMaster().getTrafficItem(trafficHelper.getCurrentTrafficId());
                        if (trafficItem != null && !TextUtils.isEmpty(trafficItem.getAudioUrl())) {
                            trafficFound = true;
                            playTraffic(false, trafficItem.getId(), trafficItem.getAudioUrl());
                        }
                    }
                    if (!trafficFound) {
                        log_e("Play-Pause, Traffic, there is no Traffic item to play : " + serviceState);
                    }
                } else {
                    log_e("Play-Pause, Traffic, unknown playState : " + serviceState);
                }
                break;
            default:
                log_e("Play-Pause, unknown context : " + serviceContext + ", playState : " + serviceState);
                break;
        }
    }

    /**
     * Hands the URLs to the facade once it reports ready, running on the given handler.
     */
    public void prepareStream(HandlerWrapper handlerWrapper, final List<String> urls) {
        mediaServiceFacade.isReadyAsync(new Runnable() {
            @Override
            public void run() {
                mediaServiceFacade.prepareStream(urls);
            }
        }, handlerWrapper);
    }

    /**
     * Only the stream pre-roll uses context 2. An episode's pre-roll plays in context 1, so it
     * gives false here.
     */
    public boolean isPrerollAudio() {
        int serviceContext = getRawAudioServiceContext();
        return serviceContext == 2;
    }

    public TestingHelper getTestingHelper(){
        return testingHelper;
    }

    public WeatherState getWeatherState() {
        return weatherState;
    }
}
