/*
 * Publishes a browsable tree of MediaMenuItem objects to media browser clients and mirrors the
 * app's audio player into a MediaSession. On create it injects its dependencies and restores the
 * cached menu, discarding it when it is older than a day. A missing menu gets a placeholder root
 * holding one wait item while AutoHelper builds a fresh one; a cached menu goes straight to
 * postDataLoaded. That method installs the session callback, refreshes the traffic submenu,
 * publishes the current state and subscribes to player broadcasts and traffic events, each of
 * which re-runs showCurrentPlayerState. Session commands are forwarded to AudioServiceController,
 * and clean undoes the subscriptions and either finalizes or rebuilds the shared object manager.
 */
package com.mirabex.tunekast3.auto;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * The service owns one MediaSession and one menu tree for its lifetime. It implements
 * ClosableEntity, so isClosed reports true once clean has run.
 */
@TargetApi(21)
public class AutoMusicService extends MediaBrowserService implements ClosableEntity {
    /**
     * Compile-time switch read only by log(). When false, the informational messages are skipped,
     * but warnings and errors written straight through LogFactory still appear.
     */
    public static final boolean logging = true;
    /**
     * Key passed to StorageDAO in onCreate to restore the serialized menu tree left by an earlier
     * run.
     */
    public static final String AUTO_MENU_STORAGE = "AUTO_MENU_STORAGE";
    /**
     * Source of the raw context and state integers that drive every published PlaybackState, and
     * the target of every transport command.
     */
    @Inject
    private AudioServiceController audioServiceController;
    /**
     * Builds the full menu and the traffic submenus asynchronously, delivering results through
     * RunnableWithParams callbacks.
     */
    @Inject
    private AutoHelper autoHelper;
    /**
     * Test hooks receive the service and the menu. The value returned by prepareTestData replaces
     * the menu it was given, so a hook can substitute or create a tree.
     */
    @Inject
    private TestingHelper testingHelper;

    /**
     * Shared object manager. Its initialization state is recorded into wasAlreadyInitialized once
     * a menu is ready, and clean uses that record to choose between finalizing and re-preparing
     * it.
     */
    @Inject
    private ObjectManagerHelper objectManager;

    /**
     * Restarted in onCreate and stopped in clean.
     */
    @Inject
    private LocationProvider locationProvider;

    /**
     * Created in onCreate and released in onDestroy. Every playback state and metadata update goes
     * through it, and its callback is installed only after a menu load succeeds or fails.
     */
    private MediaSession mediaSession;
    /**
     * Non-null only while the one-second position ticker runs; read and written only inside the
     * synchronized start and stop methods.
     */
    private Timer positionTimer;

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private UiManager uiManager;

    /**
     * Set by clean and never reset, so a closed instance stays closed.
     */
    private boolean closed;

    /**
     * Root of the menu tree. It is null only between the restore in onCreate and the branch that
     * either builds a placeholder or keeps the cached tree, and it is swapped when a fresh load
     * completes.
     */
    private MediaMenuItem menuRoot = null;

    /**
     * Wraps a Handler on the main looper. Timer ticks and session callbacks post through it so
     * that controller reads and session updates are queued on that looper.
     */
    private HandlerWrapper handlerWrapper = null;

    /**
     * True when isInitialized(2) or isInitialized(0) already held before this service prepared
     * part 3. clean then keeps the manager alive instead of finalizing it.
     */
    private boolean wasAlreadyInitialized = false;

    /**
     * Identifies this service to BroadcastManager under the simple class name "AutoMusicService";
     * handed out through getBroadcastGroupAdapter.
     */
    private BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter = new BroadcastManager.BroadcastGroupAdapter() {
        @Override
        public String getName() {
            return AutoMusicService.class.getSimpleName();
        }
    };

    /**
     * Matches only the player-update action. Used once, when postDataLoaded registers
     * audioServiceReceiver with LocalBroadcastManager.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter i = new IntentFilter();
        i.addAction("com.mirabex.KFNZAMPlayerUi.Update");
        return i;
    }

    /**
     * Schedules a ticker that runs immediately and then every 1000 ms with fixed delay. It
     * republishes the episode position only while context is 1 and state is 1. During buffering
     * (state 2) the timer keeps ticking but publishes nothing until playback actually starts.
     */
    private synchronized void startPositionTimer() {
        // showCurrentPlayerState calls this on every player broadcast while an episode plays.
        // Cancelling the old timer first keeps it to one ticking timer rather than a new one per
        // broadcast.
        if (positionTimer != null) {
            stopPositionTimer();
        }
        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the reads and the session
                // update are posted to the main-looper handler instead of running here.
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        int context = audioServiceController.getRawAudioServiceContext();
                        int state = audioServiceController.getRawAudioServiceState();
                        // episode context, playing
                        if (context == 1 && state == 1) {
                            // Only the position and its elapsedRealtime anchor change on each
                            // tick. Re-anchoring every second keeps the client's extrapolated
                            // progress, at speed 1, close to the player; metadata is left as last
                            // published.
                            PlaybackState.Builder psb = new PlaybackState.Builder()
                                    .setActions(PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                                            | PlaybackState.ACTION_PAUSE)
                                    .setState(PlaybackState.STATE_PLAYING, audioServiceController.getEpisodePosition(), 1, SystemClock.elapsedRealtime());
                            mediaSession.setPlaybackState(psb.build());
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Safe to call repeatedly. cancel stops future ticks, but a tick already posted to the handler
     * can still run once afterwards and publish one more position.
     */
    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    @Override
    public void onCreate() {
        // The steps below are ordered: injection precedes every field use, the handler exists
        // before the test hook receives it, and the session exists before any state is published.
        super.onCreate();

        // Records through the receiver's static helper that the car connection is running, before
        // any other setup.
        AndroidAutoConnectedReceiver.setAndroidAutoRunning(this, true);

        log("Create service");
        // Every @Inject field is null until this call, so nothing earlier in onCreate may touch
        // them.
        RoboGuice.injectMembers(getApplicationContext(), this);

        // Calls dispose on the shared controller before any menu or session work. clean later
        // disposes it again on the path where another user already had the object manager
        // initialized.
        audioServiceController.dispose();

        PlaybackState.Builder psb;

        // Must be created before prepareTestData below, which is handed this wrapper, and before
        // any callback posts work.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);

        // Restores the cached tree. A null result, or a tree that checkReloadMenu discards, takes
        // the loading branch below.
        menuRoot = (MediaMenuItem) storageDAO.restoreSerializableFromFiles(AUTO_MENU_STORAGE);

        checkReloadMenu();

        // Runs after the staleness check, so test data can stand in for a discarded or absent
        // menu.
        menuRoot = testingHelper.prepareTestData(5800, menuRoot, this, handlerWrapper);

        mediaSession = new MediaSession(this, "AutoMusicService");
        // Browser clients obtain the session through this token, so it has to be set before
        // onGetRoot can be answered.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        locationProvider.restart();

        // Loading branch: a placeholder root with a single wait child and a buffering state gives
        // the client something to browse and show until AutoHelper delivers the real tree.
        if (menuRoot == null) {
            log("Menu not loaded - start load menu");

            psb = new PlaybackState.Builder();
            psb.setActions(PlaybackState.ACTION_STOP);
            psb.setState(PlaybackState.STATE_BUFFERING, 0, 1, SystemClock.elapsedRealtime());

            menuRoot = new MediaMenuItem();
            menuRoot.setTitle("");
            // Type 0 makes onLoadChildren list this root's children, which are just the wait item
            // until the load completes.
            menuRoot.setFromMediaId(MediaMenuItem.createId(0, "Root"));
            menuRoot.setIconUrl("android.resource://com.mirabex.KFNZAM/drawable/icon");

            MediaMenuItem waitMenu = createWaitItem(getString(R.string.auto_wait_menu_title), getString(R.string.auto_wait_menu_subtitle));

            menuRoot.addSubItem(waitMenu);
            MediaMetadata meta = waitMenu.createMetadata(false);

            mediaSession.setPlaybackState(psb.build());
            mediaSession.setMetadata(meta);

            // Asynchronous. The callback swaps menuRoot and notifies clients using the
            // placeholder's id.
            loadMenu();
        } else {
            // Cached branch: it performs the same initialization record and part 3 preparation as
            // loadMenu's callback, then finishes setup directly.
            wasAlreadyInitialized = objectManager.manager().isInitialized(2)
                    || objectManager.manager().isInitialized(0);

            log("Menu loaded - show menu. was initialized = " + wasAlreadyInitialized);

            ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, 3)
                    .setStorageDAO(storageDAO)
                    .prepareAll();

            postDataLoaded();
        }
    }

    /**
     * Writes informational messages only when the logging constant is true.
     */
    private static void log(String text) {
        if (logging) {
            LogFactory.get().i(AutoMusicService.class, text);
        }
    }

    /**
     * Tag 20 holds the menu's last update time in milliseconds. getTag(20, 0) defaults to 0, so an
     * untagged menu always counts as stale. The limit is 86400000 ms, which is 24 hours: a menu
     * stamped 25 hours ago is dropped and reloaded, while one stamped 23 hours ago is kept.
     */
    private void checkReloadMenu() {
        if (menuRoot != null) {
            log("Have menu, check reload");

            long update = menuRoot.getTag(20, 0);
            long now = Calendar.getInstance().getTimeInMillis();

            // reload the menu once a day
            if (now - update > 86400000L) {
                log("Menu will be reloaded");
                menuRoot = null;
            }
        }
        testingHelper.test(5820, this, menuRoot);
    }

    /**
     * Replaces the root without notifying clients or re-running postDataLoaded, so callers must
     * trigger any refresh themselves.
     */
    public void setMenuRoot(MediaMenuItem menuRoot) {
        this.menuRoot = menuRoot;
    }

    /**
     * Registered in postDataLoaded and unregistered in clean. Both callbacks hop to the
     * main-looper handler before republishing the player state, and onAudioStopped ignores both of
     * its arguments apart from logging the id.
     */
    private final TrafficHelper.AudioCompleteListener trafficListener = new TrafficHelper.AudioCompleteListener() {
        @Override
        public void onNeedUpdate() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("Traffic - Need update");
                    showCurrentPlayerState();
                }
            });
        }

        @Override
        public void onAudioStopped(final String trafficId, final boolean playAll) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("Traffic - audio stopped, id:" + trafficId);
                    showCurrentPlayerState();
                }
            });
        }
    };

    /**
     * Only an item carrying tag 20 takes part. With a 600000 ms window (ten minutes) and a >=
     * check, an item stamped exactly ten minutes ago reloads. The children are replaced by a wait
     * item and the stamp is advanced before loading starts, so browsing again during the load does
     * not start a second load.
     */
    private void checkUpdateTraffic(final MediaMenuItem trafficMenu) {
        if (trafficMenu != null && trafficMenu.hasTag(20)) {
            log("Traffic - Check need reload");
            long update = trafficMenu.getTag(20);
            long now = Calendar.getInstance().getTimeInMillis();
            // reload traffic after ten minutes
            if (now - update >= 600000L) {
                log("Traffic - reload");
                final MediaMenuItem waitMenu = createWaitItem(getString(R.string.auto_update_traffic_title), getString(R.string.auto_update_traffic_subtitle));
                // Clearing before adding leaves the wait item as the only child a client sees
                // while the request runs.
                trafficMenu.getSubItems().clear();
                trafficMenu.addSubItem(waitMenu);
                trafficMenu.putTag(20, now);
                // On completion the old traffic item is removed from the root's direct children.
                // Fresh data appends a regenerated item at the end of the root list and notifies
                // the old traffic id. No data leaves the entry removed and notifies the root so
                // the client drops it.
                autoHelper.loadTraffic(trafficMenu.getAudioUrl(), handlerWrapper, new RunnableWithParams<TrafficMaster>() {
                    @Override
                    public void run() {
                        log("Traffic - reload cmplete");
                        TrafficMaster master = getParam();
                        menuRoot.getSubItems().remove(trafficMenu);
                        if (master != null) {
                            MediaMenuItem traffic = autoHelper.generateTraffic(trafficMenu.getAudioUrl(), master,
                                    AutoMusicService.this);
                            menuRoot.addSubItem(traffic);
                            log("Traffic - reloaded");
                            notifyChildrenChanged(trafficMenu.getMediaId());
                        } else {
                            log("Traffic reload - no data");
                            notifyChildrenChanged(menuRoot.getMediaId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps the controller's raw context and state to a PlaybackState and metadata and publishes
     * both. The menu item is found by rebuilding its media id from the context. Only the episode
     * context starts or stops the position timer. Returns the matched item, or null when it is
     * absent from the tree.
     */
    private MediaMenuItem showCurrentPlayerState() {
        MediaMenuItem menuPlaying = null;
        MediaMetadata mdt = null;
        PlaybackState.Builder psb;
        int context = audioServiceController.getRawAudioServiceContext();
        int state = audioServiceController.getRawAudioServiceState();

        psb = new PlaybackState.Builder();

        // raw audio states: 0 - stop, 1 - play, 2 - buffering, 3 - pause
        switch (context) {
            // Context 6 is shown with the item whose id is built from type 50 and "Weather".
            // Stopped and paused both publish STATE_STOPPED offering only play.
            case 6: {
                String mediaId = MediaMenuItem.createId(50, "Weather");
                if (menuRoot != null) {
                    menuPlaying = menuRoot.findWithId(mediaId);
                }

                switch (state) {
                    case 1: {
                        log("show state: weather - play");
                        psb.setActions(PlaybackState.ACTION_STOP);
                        psb.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        if (menuPlaying != null) {
                            mdt = menuPlaying.createMetadata();
                        }
                        break;
                    }
                    case 0:
                    case 3: {
                        log("show state: weather - paused / stopped");
                        psb.setActions(PlaybackState.ACTION_PLAY);
                        psb.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        if (menuPlaying != null) {
                            mdt = menuPlaying.createMetadata();
                        }
                        break;
                    }
                    case 2: {
                        psb.setActions(PlaybackState.ACTION_STOP);
                        psb.setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        if (menuPlaying != null) {
                            mdt = menuPlaying.createMetadata();
                        }
                        break;
                    }
                    default: {
                        log("show state: weather - error / invalid = " + state);
                        break;
                    }
                }
                break;
            }
            // The episode item's id is built from type 32 and the facade's current episode audio
            // URL, so metadata appears only if an item with exactly that id exists. Playing and
            // paused carry the real position; stopped and buffering carry an unknown position.
            case 1: {
                String mediaId = MediaMenuItem.createId(32, audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl());
                if (menuRoot != null) {
                    menuPlaying = menuRoot.findWithId(mediaId);
                }

                switch (state) {
                    case 1: {
                        log("show state: podcast - play");
                        psb.setActions(PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                                | PlaybackState.ACTION_PAUSE);
                        psb.setState(PlaybackState.STATE_PLAYING, audioServiceController.getEpisodePosition(), 1, SystemClock.elapsedRealtime());
                        // Adds the controller's episode duration so the client can draw a progress
                        // bar against the position set above.
                        mdt = createMetadataWithDuration(menuPlaying);
                        // Started on play and on buffering, and stopped on stop and pause. An
                        // invalid state leaves the timer as it was.
                        startPositionTimer();
                        break;
                    }
                    case 0: {
                        log("show state: podcast - stopped");
                        psb.setActions(PlaybackState.ACTION_PLAY);
                        psb.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        if (menuPlaying != null) {
                            mdt = menuPlaying.createMetadata();
                        }
                        stopPositionTimer();
                        break;
                    }
                    case 3: {
                        log("show state: podcast - paused");
                        psb.setActions(PlaybackState.ACTION_PLAY);
                        psb.setState(PlaybackState.STATE_PAUSED, audioServiceController.getEpisodePosition(), 1, SystemClock.elapsedRealtime());
                        mdt = createMetadataWithDuration(menuPlaying);
                        stopPositionTimer();
                        break;
                    }
                    case 2: {
                        psb.setActions(PlaybackState.ACTION_STOP);
                        psb.setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        if (menuPlaying != null) {
                            mdt = menuPlaying.createMetadata();
                        }
                        startPositionTimer();
                        break;
                    }
                    default: {
                        log("show state: podcast - error / invalid = " + state);
                        break;
                    }
                }
                break;
            }
            // Contexts 0, 2 and 4 all share the item built from type 10 and "Stream". Paused and
            // stopped both publish STATE_PAUSED offering play and play-from-id, and an invalid
            // state clears the metadata with STATE_NONE.
            case 0:
            case 2:
            case 4: {
                String mediaId = MediaMenuItem.createId(10, "Stream");

                if (menuRoot != null) {
                    menuPlaying = menuRoot.findWithId(mediaId);
                }

                switch (state) {
                    case 1: {
                        log("show state: Stream - playing");
                        psb.setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE);
                        psb.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());

                        if (menuPlaying != null) {
                            mdt = menuPlaying.createMetadata(false);
                        }
                        break;
                    }
                    case 3:
                    case 0: {
                        log("show state: Stream - pause / stop");
                        psb.setActions(PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY);
                        psb.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        if (menuPlaying != null) {
                            mdt = menuPlaying.createMetadata(false);
                        }
                        break;
                    }
                    case 2: {
                        psb.setActions(PlaybackState.ACTION_STOP);
                        psb.setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        if (menuPlaying != null) {
                            mdt = menuPlaying.createMetadata(false);
                        }
                        break;
                    }
                    default: {
                        log("show state: Stream - error / invalid = " + state);
                        psb.setActions(PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY);
                        psb.setState(PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        mdt = null;
                        break;
                    }
                }
                break;
            }
            case 8: {
                // The traffic screen flag is set on every publish in this context, not only when
                // traffic playback starts.
                audioServiceController.getTrafficHelper().setTrafficScreen(true);

                String mediaId;
                // Play-all playback maps to the fixed type 61 item. A single report maps to the
                // type 62 item keyed by the helper's current traffic id.
                if (audioServiceController.getTrafficHelper().isPlayAll()) {
                    mediaId = MediaMenuItem.createId(61, "Traffic: Play All");
                } else {
                    mediaId = MediaMenuItem.createId(62,
                            audioServiceController.getTrafficHelper().getCurrentTrafficId());
                }
                if (menuRoot != null) {
                    menuPlaying = menuRoot.findWithId(mediaId);
                }

                switch (state) {
                    case 1: {
                        log("show state: traffic - play");
                        psb.setActions(PlaybackState.ACTION_STOP);
                        psb.setState(PlaybackState.STATE_PLAYING, audioServiceController.getEpisodePosition(), 1, SystemClock.elapsedRealtime());

                        if (menuPlaying != null) {
                            // Playing traffic adds album art from the item's image URL and the
                            // episode duration; the stopped and buffering cases below add only the
                            // art.
                            mdt = new MediaMetadata.Builder(menuPlaying.createMetadata(false))
                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, menuPlaying.getImageUrl())
                                    .putLong(MediaMetadata.METADATA_KEY_DURATION, audioServiceController.getEpisodeDuration())
                                    .build();
                        }
                        break;
                    }
                    case 3:
                    case 0: {
                        log("show state: traffic - pause / stopped");
                        psb.setActions(PlaybackState.ACTION_PLAY);
                        psb.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());

                        if (menuPlaying != null) {
                            mdt = new MediaMetadata.Builder(menuPlaying.createMetadata(false))
                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, menuPlaying.getImageUrl())
                                    .build();
                        }
                        break;
                    }
                    case 2: {
                        psb.setActions(PlaybackState.ACTION_STOP);
                        psb.setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                        if (menuPlaying != null) {
                            mdt = new MediaMetadata.Builder(menuPlaying.createMetadata(false))
                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, menuPlaying.getImageUrl())
                                    .build();
                        }
                        break;
                    }
                    default: {
                        log("show state: traffic - error / invalid = " + state);
                        break;
                    }
                }
                break;
            }
            // Any other context is shown as a stopped Stream item offering play and play-from-id;
            // without a Stream item in the tree the metadata is cleared.
            default:
                log("show state: unknown context : " + context + ", state : " + state);

                psb.setActions(PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY);
                psb.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());

                menuPlaying = menuRoot.findWithId(MediaMenuItem.createId(10, "Stream"));
                if (menuPlaying != null) {
                    mdt = menuPlaying.createMetadata(false);
                } else {
                    mdt = null;
                }
                break;
        }
        mediaSession.setPlaybackState(psb.build());
        // A null metadata value is passed to the session as is, so a context without a matching
        // item shows no track details.
        mediaSession.setMetadata(mdt);
        return menuPlaying;
    }

    /**
     * Builds metadata from the item's default createMetadata and adds the controller's episode
     * duration; returns null for a null item.
     */
    private MediaMetadata createMetadataWithDuration(MediaMenuItem menuPlaying) {
        MediaMetadata mdt = null;
        if (menuPlaying != null) {
            mdt = new MediaMetadata.Builder(menuPlaying.createMetadata())
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, audioServiceController.getEpisodeDuration())
                    .build();
        }
        return mdt;
    }

    /**
     * Type -2 ids are routed by onLoadChildren to the root listing, so tapping a wait item simply
     * shows the current root again.
     */
    private MediaMenuItem createWaitItem(String title, String subTitle) {
        final MediaMenuItem waitMenu = new MediaMenuItem();
        waitMenu.setTitle(title);
        waitMenu.setSubTitle(subTitle);
        waitMenu.setFromMediaId(MediaMenuItem.createId(-2, "Wait"));
        waitMenu.setIconUrl("android.resource://com.mirabex.KFNZAM/drawable/icon");
        return waitMenu;
    }

    /**
     * Requests a fresh tree. On completion it records the manager's initialization state and
     * prepares part 3, as the cached path does. On success the root is swapped and postDataLoaded
     * runs. On failure an error is shown and only the session callback is installed, so no
     * receiver or traffic listener is registered.
     */
    private void loadMenu() {
        autoHelper.createMenu(this, handlerWrapper, new RunnableWithParams<MediaMenuItem>() {
            @Override
            public void run() {
                log("Menu was (re)loaded");
                wasAlreadyInitialized = objectManager.manager().isInitialized(2)
                        || objectManager.manager().isInitialized(0);
                ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, 3)
                        .setStorageDAO(storageDAO)
                        .prepareAll();
                if (getParam() != null) {
                    // Captured before the swap because clients browsed the placeholder's id, which
                    // is the id that must be notified.
                    String oldMediaId = menuRoot.getMediaId();
                    menuRoot = getParam();
                    postDataLoaded();
                    notifyChildrenChanged(oldMediaId);
                } else {
                    String oldMediaId = menuRoot.getMediaId();
                    showError(getString(R.string.auto_error_menu_title), getString(R.string.auto_error_menu_subtitle));
                    // Transport commands still reach the controller even though no menu is
                    // available and player broadcasts are not followed.
                    mediaSession.setCallback(new MediaSessionCallback());
                    notifyChildrenChanged(oldMediaId);
                }
            }
        });
    }

    /**
     * Completes startup once menuRoot is final. The callback goes first so the session accepts
     * commands, then the traffic submenu is checked, the current state is published, and finally
     * the broadcast receiver and traffic listener are registered for later changes.
     */
    private void postDataLoaded() {
        mediaSession.setCallback(new MediaSessionCallback());

        // A missing traffic item yields null, which checkUpdateTraffic ignores.
        checkUpdateTraffic(menuRoot.findWithId(MediaMenuItem.createId(60, "Traffic")));

        showCurrentPlayerState();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(audioServiceReceiver, getIntentFilter());
        audioServiceController.getTrafficHelper().registerListener(trafficListener);

        log("Complete loading, start work of Service");
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Decodes the category and action from each player-update broadcast and hands them with the
     * extras to UiManager.
     */
    private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int category = UiController.Category.fromIntent(intent);
            int command = UiController.Action.fromIntent(intent);
            uiManager.receiveMessage(category, command, intent.getExtras());
            // The player's state changed: the car's session follows it.
            showCurrentPlayerState();
        }
    };

    /**
     * Every client gets the current root's id with no extras, whatever its package or uid. During
     * loading this is the placeholder's id.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(menuRoot.getMediaId(), null);
    }

    /**
     * Decodes the parent id into a type and value pair. Types 0 and -2 list the root, type -1
     * detaches, and any other type is searched for in the tree and listed only when it is a
     * submenu. A listing is always sent afterwards, and it is empty whenever none was built,
     * including an id that does not decode.
     */
    @Override
    public void onLoadChildren(final String parentId,
                               final Result<List<MediaBrowser.MediaItem>> result) {
        List<MediaBrowser.MediaItem> menu = null;
        Pair<Integer, String> pair = MediaMenuItem.encodeId(parentId);

        if (pair != null) {
            String log = "navigate from : " + parentId;

            switch (pair.getLeftValue()) {
                case 0: {
                    menu = displayMenu(menuRoot, result);
                    break;
                }
                case -2: {
                    menu = displayMenu(menuRoot, result);
                    break;
                }
                case -1: {
                    result.detach();
                    break;
                }
                default: {
                    MediaMenuItem currentItem = menuRoot.findWithId(parentId);
                    if (currentItem != null && currentItem.isSubMenu()) {
                        log += ", menu : " + currentItem.toString();
                        menu = displayMenu(currentItem, result);
                    } else {
                        log("navigate : error, current menu is null");
                        result.detach();
                    }
                    break;
                }
            }
            log(log);
        }
        if (menu == null) {
            menu = new ArrayList<>();
        }
        result.sendResult(menu);
    }

    /**
     * Converts the children of one item into MediaItems, browsable for submenus and playable
     * otherwise. A type 60 item gets its staleness check first, so an outdated traffic list is
     * returned as the wait item right away. The test hook may substitute the item being listed.
     */
    private List<MediaBrowser.MediaItem> displayMenu(MediaMenuItem menuItem, final Result<List<MediaBrowser.MediaItem>> result) {
        if (menuItem.getType() == 60) {
            checkUpdateTraffic(menuItem);
        }

        menuItem = testingHelper.prepareTestData(8012, menuItem);

        List<MediaBrowser.MediaItem> mediaList = new ArrayList<>();

        for (MediaMenuItem menu : menuItem.getSubItems()) {
            MediaDescription.Builder builder =
                    new MediaDescription.Builder()
                            .setMediaId(menu.getMediaId())
                            .setTitle(menu.getTitle())
                    ;

            if (!TextUtils.isEmpty(menu.getIconUrl())) {
                builder.setIconUri(Uri.parse(menu.getIconUrl()));
            }

            // Items of type 32 are listed without a subtitle even when one is set.
            if (!TextUtils.isEmpty(menu.getSubTitle()) && menu.getType() != 32) {
                builder.setSubtitle(menu.getSubTitle());
            }

            mediaList.add(new MediaBrowser.MediaItem(
                    builder.build(),
                    menu.isSubMenu() ? MediaBrowser.MediaItem.FLAG_BROWSABLE :
                            MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }

        return mediaList;
    }

    /**
     * Shows an ongoing media-style notification tied to this session under a fixed id, which clean
     * cancels.
     */
    @SuppressWarnings("deprecation")
    private void addNotification(String title, String text) {
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setStyle(new Notification.MediaStyle().setMediaSession(getSessionToken()));

        notificationBuilder
                .setSmallIcon(R.drawable.icon_notifications)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentInfo(text)
                .setOngoing(true)
                .setUsesChronometer(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.id.android_auto_notification, notificationBuilder.build());
    }

    /**
     * Publishes an explicit state and text without consulting the controller. It is used for the
     * buffering display while a traffic play-all request is pending.
     */
    private void displayPlayerState(int audioState, long audioAction, String title, String subTitle, String imageUri) {
        PlaybackState.Builder psb = new PlaybackState.Builder();
        psb.setActions(audioAction);
        psb.setState(audioState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
        if (TextUtils.isEmpty(title)) {
            // An empty title is replaced by a single space, so the display-title key is always
            // present with a non-empty value; the subtitle is handled the same way.
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, " ");
        } else {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        }
        if (TextUtils.isEmpty(subTitle)) {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, " ");
        } else {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subTitle);
        }
        if (!TextUtils.isEmpty(imageUri)) {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, imageUri);
        }
        MediaMetadata meta = metaBuilder.build();

        mediaSession.setPlaybackState(psb.build());
        mediaSession.setMetadata(meta);
    }

    /**
     * Publishes STATE_STOPPED with no actions set, together with the error title and description,
     * replacing whatever was shown before.
     */
    private void showError(String title, String description) {
        PlaybackState.Builder psb = new PlaybackState.Builder();
        psb.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
        if (TextUtils.isEmpty(title)) {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, " ");
        } else {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        }
        if (TextUtils.isEmpty(description)) {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, " ");
        } else {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, description);
        }
        MediaMetadata meta = metaBuilder.build();

        mediaSession.setPlaybackState(psb.build());
        mediaSession.setMetadata(meta);

        log("error : " + title + ", " + description);
    }

    /**
     * Stops location updates, the receiver, the traffic listener and the timer, and marks the
     * service closed. It then releases or rebuilds the shared object manager and cancels the
     * notification.
     */
    private void clean() {
        log("-----------Clean----------------");

        if (locationProvider != null) {
            locationProvider.stopUpdate();
        }

        // A failing unregister is logged and clean continues, so the remaining teardown still
        // runs.
        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        } catch (Exception e) {
            LogFactory.get().e(AutoMusicService.class, "Fail to unregister receiver", e);
        }

        audioServiceController.getTrafficHelper().unregisterListener(trafficListener);

        stopPositionTimer();

        closed = true;

        // Without a prior user, the whole object manager is finalized. Otherwise the controller is
        // disposed and part 3 is prepared again, which leaves the manager in the state other users
        // expect.
        if (!wasAlreadyInitialized) {
            log("ObjectManager - Finalization");
            LogFactory.get().i(AutoMusicService.class, "Start finalization of object manager");
            objectManager.manager().finalization();
        } else {
            audioServiceController.dispose();
            log("re-create AudioServiceController");
            ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, 3)
                    .setStorageDAO(storageDAO)
                    .prepareAll();
            log("ObjectManager - no Finalization, have another instance");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.id.android_auto_notification);
    }

    @Override
    public void onDestroy() {
        log("Destroy service");
        // clean runs before release so the timer, receiver and listener are stopped before the
        // session disappears.
        clean();
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Also tears down through clean after the superclass unbinds.
        super.unbindService(conn);
        log("Unbind service");
        clean();
    }

    public MediaSession getMediaSession() {
        return mediaSession;
    }

    public HandlerWrapper getHandlerWrapper() {
        return handlerWrapper;
    }

    public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
        return broadcastGroupAdapter;
    }

    /**
     * Always returns null.
     */
    public CurrentMaster getStartCurrentMaster() {
        return null;
    }

    /**
     * Translates session commands into AudioServiceController calls. Fast forward, rewind and
     * generic commands fall through to the default implementation, and search and custom actions
     * are only logged.
     */
    private final class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public void onFastForward() {
            super.onFastForward();
        }

        @Override
        public void onRewind() {
            super.onRewind();
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
        }

        /**
         * Handles only key-down media button events. Play, stop, pause, fast forward and rewind
         * map to the matching callback method, and play/pause toggles according to the raw state.
         * The superclass sees the intent only when nothing here handled it, because of the
         * short-circuit in the return.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            boolean handle = false;
            // check hard keys on android auto
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
                        handle = true;
                        onPlay();
                    } else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
                        handle = true;
                        onStop();
                    } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
                        handle = true;
                        onPause();
                    } else if (KeyEvent.KEYCODE_MEDIA_FAST_FORWARD == event.getKeyCode()) {
                        handle = true;
                        onFastForward();
                    } else if (KeyEvent.KEYCODE_MEDIA_REWIND == event.getKeyCode()) {
                        handle = true;
                        onRewind();
                    } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
                        // An unrecognised state leaves handle false, so the superclass gets the
                        // event after the warning.
                        int audioState = audioServiceController.getRawAudioServiceState();
                        // playing or buffering -> pause, paused or stopped -> play
                        if (audioState == 1 || audioState == 2) {
                            handle = true;
                            onPause();
                        } else if (audioState == 3 || audioState == 0) {
                            handle = true;
                            onPlay();
                        } else {
                            LogFactory.get().w(AutoMusicService.class, "onMediaButtonEvent: Unsupported media service state="
                                    + audioState);
                        }
                    }
                }
            }
            return handle || super.onMediaButtonEvent(mediaButtonIntent);
        }

        @Override
        public void onPlay() {
            LogFactory.get().i(AutoMusicService.class, "On Play");
            // The state check runs inside the posted task, so it reads the state at the time the
            // task runs, not when the command arrived.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("action : on play");
                    // The controller toggles, so it is called only while paused or stopped.
                    int audioState = audioServiceController.getRawAudioServiceState();
                    if (audioState != 1 && audioState != 2) {
                        audioServiceController.onPlayPause();
                    }
                }
            });
        }

        @Override
        public void onSkipToQueueItem(long id) {
            LogFactory.get().i(AutoMusicService.class, "onSkipToQueueItem");
        }

        /**
         * Makes the session active on first use, then toggles the radio between playing and paused
         * according to the controller.
         */
        public void selectRadio() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    if (!mediaSession.isActive()) {
                        mediaSession.setActive(true);
                    }
                    if (audioServiceController.isRadioPlaying()) {
                        log("Select : Pause radio");
                        audioServiceController.pauseRadio();
                    } else {
                        log("Select : Play radio");
                        audioServiceController.playRadio();
                    }
                }
            });
        }

        /**
         * Compares the selected item's id, ignoring case, with the facade's current episode audio
         * URL. Reselecting the episode that is already playing does nothing; any other case
         * switches the URL and starts playback.
         */
        public void playEpisode(String id, String audioUrl) {
            if (audioServiceController.isEpisodePlaying()) {
                if (!id.equalsIgnoreCase(audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl())) {
                    audioServiceController.changeEpisodeUrl(id, audioUrl, null);
                    audioServiceController.playEpisode();
                    log("Select : Play episode id:" + id + ", url:" + audioUrl);
                }
            } else {
                audioServiceController.changeEpisodeUrl(id, audioUrl, null);
                audioServiceController.playEpisode();
                log("Select : Play episode id:" + id + ", url:" + audioUrl);
            }
        }

        /**
         * Both branches mark the traffic screen, stop the current traffic audio and start the
         * chosen report. stopTraffic gets true only when the player is already in traffic context
         * 8.
         */
        public void playTraffic(String id, String audioUrl) {
            log("Select : Play traffic id:" + id + ", url:" + audioUrl);
            int context = audioServiceController.getRawAudioServiceContext();
            audioServiceController.getRawAudioServiceState();
            if (context == 8) {
                audioServiceController.getTrafficHelper().setTrafficScreen(true);
                audioServiceController.stopTraffic(true);
                audioServiceController.playTraffic(false, id, audioUrl);
            } else {
                audioServiceController.getTrafficHelper().setTrafficScreen(true);
                audioServiceController.stopTraffic(false);
                audioServiceController.playTraffic(false, id, audioUrl);
            }
        }

        /**
         * Undecodable ids are ignored. Otherwise the item is looked up and the decoded type
         * selects weather, radio, a single traffic report, traffic play-all, an episode or the
         * test hook. Unlisted types, and types 62, 61 and 32 without a found item, do nothing.
         */
        @Override
        public void onPlayFromMediaId(final String mediaId, Bundle extras) {
            log("action : onPlayFromMediaId: " + mediaId);
            Pair<Integer, String> pair = MediaMenuItem.encodeId(mediaId);
            if (pair != null) {
                MediaMenuItem selectedItem = null;

                if (menuRoot != null) {
                    selectedItem = menuRoot.findWithId(mediaId);
                }

                if (selectedItem != null) {
                    log("PlayFromMediaId : selected menu : " + selectedItem);
                } else {
                    log("PlayFromMediaId : selected menu is null");
                }

                switch (pair.getLeftValue()) {
                    case 50: {
                        log("PlayFromMediaId : weather : request weather");
                        // The controller hands back a snapshot of its state before weather audio
                        // starts. When the weather audio stops, that snapshot is restored and the
                        // state republished, while each failure callback shows a weather error
                        // instead.
                        audioServiceController.startWeatherAudio(new WeatherAudioListener() {
                            // Holds the snapshot passed to setStoredAudioServiceState until
                            // onAudioStopped hands it to restoreCurrent.
                            private Object audioServiceStoreData;

                            @Override
                            public void setStoredAudioServiceState(Object storeData) {
                                audioServiceStoreData = storeData;
                            }

                            @Override
                            public void onFailReceiveWeather() {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showError(getString(R.string.auto_weather_not_available_title),
                                                getString(R.string.auto_weather_not_available_subtitle));
                                    }
                                });
                            }

                            @Override
                            public void onFailReceiveLocation(final int error) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showError(getString(R.string.auto_weather_no_gps_title),
                                                getString(R.string.auto_weather_no_gps_subtitle));
                                    }
                                });
                            }

                            @Override
                            public void onAudioStopped() {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        log("PlayFromMediaId : weather audio was stopped");
                                        audioServiceController.restoreCurrent(audioServiceStoreData);
                                        showCurrentPlayerState();
                                    }
                                });
                            }

                            @Override
                            public void onErrorFromService(String errorText) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showError(getString(R.string.auto_weather_not_available_title),
                                                getString(R.string.auto_weather_not_available_subtitle));
                                    }
                                });
                            }
                        });
                        break;
                    }
                    case 10: {
                        selectRadio();
                        break;
                    }
                    case 62: {
                        if (selectedItem != null) {
                            playTraffic(selectedItem.getId(), selectedItem.getAudioUrl());
                        }
                        break;
                    }
                    // Acts as a toggle. If play-all is already running, the request generator is
                    // refreshed and traffic stopped. Otherwise any single report is stopped,
                    // buffering is shown with the item's titles, and the state is republished once
                    // play-all actually starts.
                    case 61: {
                        log("PlayFromMediaId : traffic playAll");
                        if (selectedItem != null) {
                            if (audioServiceController.isPlayTraffic()
                                    && audioServiceController.getTrafficHelper().isPlayAll()) {
                                log("PlayFromMediaId : traffic is play all -> stop play all");
                                audioServiceController.getTrafficHelper().updateRequestGenerator();
                                audioServiceController.stopTraffic(false);
                                showCurrentPlayerState();
                            } else {
                                if (audioServiceController.isPlayTraffic()) {
                                    audioServiceController.stopTraffic(false);
                                }
                                displayPlayerState(PlaybackState.STATE_BUFFERING, PlaybackState.ACTION_STOP,
                                        selectedItem.getTitle(), selectedItem.getSubTitle(), null);
                                log("PlayFromMediaId : traffic start request play all data");
                                audioServiceController.getTrafficHelper().startPlayAll(handlerWrapper, new Runnable() {
                                    @Override
                                    public void run() {
                                        log("PlayFromMediaId : traffic PlayAll start play");
                                        showCurrentPlayerState();
                                    }
                                });
                            }
                        }
                        break;
                    }
                    case 32: {
                        if (selectedItem != null) {
                            playEpisode(selectedItem.getId(), selectedItem.getAudioUrl());
                        }
                        break;
                    }
                    case -1: {
                        log("PlayFromMediaId : selected error");
                        break;
                    }
                    case 1000: {
                        testingHelper.test(8030, AutoMusicService.this, selectedItem);
                        break;
                    }
                }
            }
        }

        /**
         * Acts only while playing or buffering (states 1 or 2), dispatching by context. Radio
         * contexts pause, episodes pause, traffic refreshes its request generator and stops, and
         * weather stops. In any other state the current state is republished so the client matches
         * the player.
         */
        @Override
        public void onPause() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("action : on pause");
                    int audioState = audioServiceController.getRawAudioServiceState();
                    if (audioState == 1 || audioState == 2) {
                        int context = audioServiceController.getRawAudioServiceContext();
                        switch (context) {
                            case 0:
                            case 2:
                            case 4: {
                                log("action : on pause - pause radio");
                                audioServiceController.pauseRadio();
                                break;
                            }
                            case 1: {
                                log("action : on pause - pause episode");
                                audioServiceController.pauseEpisode();
                                break;
                            }
                            case 8: {
                                log("action : on pause - pause traffic");
                                audioServiceController.getTrafficHelper().updateRequestGenerator();
                                audioServiceController.stopTraffic(false);
                                break;
                            }
                            case 6: {
                                log("action : on pause - pause weather");
                                audioServiceController.stopWeatherAudio();
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        log("action : on pause - unknown context");
                        showCurrentPlayerState();
                    }
                }
            });
        }

        /**
         * Mirrors onPause, except that episodes are stopped rather than paused and traffic stops
         * without refreshing the request generator. Radio contexts are paused here too.
         */
        @Override
        public void onStop() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("action : on stop");
                    int audioState = audioServiceController.getRawAudioServiceState();
                    if (audioState == 1 || audioState == 2) {
                        int context = audioServiceController.getRawAudioServiceContext();
                        switch (context) {
                            case 0:
                            case 2:
                            case 4: {
                                log("action : on stop - stop radio");
                                audioServiceController.pauseRadio();
                                break;
                            }
                            case 1: {
                                log("action : on stop - stop episode");
                                audioServiceController.stopEpisode();
                                break;
                            }
                            case 8: {
                                log("action : on stop - stop radio");
                                audioServiceController.stopTraffic(false);
                                break;
                            }
                            case 6: {
                                log("action : on stop - weather radio");
                                audioServiceController.stopWeatherAudio();
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        log("action : on stop - unknown context");
                        showCurrentPlayerState();
                    }
                }
            });
        }

        /**
         * Seeks 30 seconds ahead, clamped to 5 seconds before the end, and only while an episode
         * plays. Example: position 100000 and duration 120000 give 130000, which exceeds the
         * duration and becomes 115000.
         */
        @Override
        public void onSkipToNext() {
            log("action : on SkipToNext");
            if (audioServiceController.isEpisodePlaying()) {
                int position = audioServiceController.getEpisodePosition();
                position += 30000;
                if (position > audioServiceController.getEpisodeDuration()) {
                    position = audioServiceController.getEpisodeDuration() - 5000;
                }
                audioServiceController.seekPlayingPosition(position);
                log("action : rewind episode to 30 sec forward");
            }
        }

        /**
         * Seeks 30 seconds back and clamps at zero. Example: position 20000 gives -10000, which
         * becomes 0.
         */
        @Override
        public void onSkipToPrevious() {
            log("action : on SkipToPrevious");
            if (audioServiceController.isEpisodePlaying()) {
                int position = audioServiceController.getEpisodePosition();
                position -= 30000;
                if (position < 0) {
                    position = 0;
                }
                audioServiceController.seekPlayingPosition(position);
                log("action : rewind episode to 30 sec back");
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            LogFactory.get().i(AutoMusicService.class, "onCustomAction : " + action);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            LogFactory.get().i(AutoMusicService.class, "onPlayFromSearch : " + query);
        }
    }
}
