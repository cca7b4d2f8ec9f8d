/*
 * Builds the Android Auto browse tree from station data that is either fetched over HTTP or
 * restored from storage. createMenu starts a chain of callbacks held in a LoadDataHelper: station
 * profile, then navigation control, then the podcast list and each podcast's episodes, then
 * traffic. A failed podcast or navigation step jumps ahead to traffic, and a failed profile ends
 * the chain. Each loader posts its result through the HandlerWrapper into the next callback, and
 * the helper's fields collect what has loaded. completeLoading then builds the tree on a worker
 * thread with generateMenu, saves it and posts it to the caller's onComplete.
 */
package com.mirabex.tunekast3.auto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/** AutoHelper loads the station data
 *  and generates the menu for Android Auto
 */
@Singleton
public class AutoHelper {
    /**
     * Podcasts are grouped into pages of MAX_PODCAST_ON_PAGE, so at most 3 × 3 = 9 podcasts reach
     * the menu. A podcast on page p (counting from 0) gets up to (MAX_PODCAST_PAGES − p) ×
     * MAX_EPISODES_ON_PAGE episodes, which is 12, 8 or 4.
     */
    public static final int MAX_PODCAST_PAGES = 3;
    public static final int MAX_PODCAST_ON_PAGE = 3;
    public static final int MAX_EPISODES_ON_PAGE = 4;

    /**
     * Holds the state of one menu build. Its RunnableWithParams fields are the steps of the load
     * chain: each reads its input through getParam() and writes into the shared fields before
     * starting the next load. Any part that failed or was skipped stays null, and generateMenu
     * tests for that.
     */
    private class LoadDataHelper {
        public Context context;
        public StationProfile stationProfile;
        public Podcast podcast;
        public HashMap<String, PodcastEpisode> allEpisodes;
        public TrafficMaster traffic;
        public String weatherIcon;

        /**
         * Icon for the podcasts folder, taken from the navigation menu item. It is set to an empty
         * string rather than null when the item has none.
         */
        public String podcastMenuImage;

        public HandlerWrapper handlerWrapper;
        /**
         * First step. A missing or incomplete profile ends the chain at once with stationProfile
         * null, so generateMenu returns null. Otherwise navigation control is loaded next.
         */
        RunnableWithParams<StationProfile> stationProfileLoaded = new RunnableWithParams<StationProfile>() {
            @Override
            public void run() {
                stationProfile = getParam();
                if (getParam() == null || getParam().getLoadComplete() == false) {
                    stationProfile = null;
                    completeLoading();
                    return;
                }

                String navigationUrl = getParam().getNavigationControlUrl();
                loadNavigationControl(navigationUrl, handlerWrapper, navigationControlLoaded);
            }
        };

        /**
         * Reached either after a fresh profile load or directly from createMenu with cached
         * navigation data. In both cases stationProfile is already set, and the traffic fallbacks
         * below depend on it.
         */
        RunnableWithParams<NavigationControl> navigationControlLoaded = new RunnableWithParams<NavigationControl>() {

            @Override
            public void run() {
                if (getParam() == null || getParam().getLoadComplete() == false) {
                    podcast = null;
                    loadTraffic(stationProfile.getTrafficUrl(), handlerWrapper, trafficLoaded);
                    return;
                }

                // Only an entry named exactly "Podcasts" with a non-empty next-screen URL leads to
                // podcast loading. Otherwise podcasts are cleared and the chain goes straight to
                // traffic.
                MenuItem podcastMenu = getParam().findByName("Podcasts");
                if (podcastMenu != null && !TextUtils.isEmpty(podcastMenu.getNextScreenUrl())) {
                    String podcastsUrl = podcastMenu.getNextScreenUrl();

                    podcastMenuImage = podcastMenu.getEnableUrl();
                    if (podcastMenuImage == null)
                        podcastMenuImage = "";

                    loadPodcasts(podcastsUrl, handlerWrapper, podcastControlLoaded);
                } else {
                    LogFactory.get().e(AutoHelper.class, "Load navigatio controls: no podcast item or podcastUrl is empty");
                    podcast = null;
                    loadTraffic(stationProfile.getTrafficUrl(), handlerWrapper, trafficLoaded);
                }

                // The weather icon is read from the same navigation data whichever branch ran
                // above.
                MenuItem weatherMenu = getParam().findByName("Weather");
                if (weatherMenu != null) {
                    weatherIcon = weatherMenu.getEnableUrl();
                } else {
                    weatherIcon = null;
                }
            }
        };

        /**
         * An empty, incomplete or missing podcast list clears podcast and moves on to traffic. A
         * usable list starts parallel episode loading.
         */
        RunnableWithParams<Podcast> podcastControlLoaded = new RunnableWithParams<Podcast>() {

            @Override
            public void run() {
                podcast = getParam();

                if (getParam() == null || !getParam().getLoadComplete() || getParam().getSize() == 0) {
                    podcast = null;
                    loadTraffic(stationProfile.getTrafficUrl(), handlerWrapper, trafficLoaded);
                } else {
                    loadAllPodcastAndEpisodes(getParam(), handlerWrapper, allEpisodesLoaded);
                }
            }
        };

        /**
         * Runs after every episode task has reported. An empty map is stored as null, and traffic
         * is loaded in every case, so episode failures never stop the chain.
         */
        RunnableWithParams<HashMap<String, PodcastEpisode>> allEpisodesLoaded = new RunnableWithParams<HashMap<String, PodcastEpisode>>() {

            @Override
            public void run() {
                allEpisodes = getParam();

                if (getParam() == null || getParam().size() == 0) {
                    allEpisodes = null;
                }

                loadTraffic(stationProfile.getTrafficUrl(), handlerWrapper, trafficLoaded);
            }
        };

        /**
         * Last load step. Traffic with no items is treated as absent, then the menu is built.
         */
        RunnableWithParams<TrafficMaster> trafficLoaded = new RunnableWithParams<TrafficMaster>() {

            @Override
            public void run() {
                traffic = getParam();

                if (getParam() == null || getParam().getItems() == null || getParam().getItems().size() == 0)
                    traffic = null;

                completeLoading();
            }
        };

        private RunnableWithParams<MediaMenuItem> onComplete;

        /**
         * Builds the menu off the handler thread because generateMenu walks all the loaded data.
         * The result is posted back through handlerWrapper, so the caller's onComplete runs there.
         * Only a non-null menu is written under the AUTO_MENU_STORAGE key, so a failed build
         * writes nothing to storage.
         */
        void completeLoading() {


            (new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaMenuItem result = generateMenu(LoadDataHelper.this);
                    onComplete.setParam(result);
                    if (result != null)
                        storageDAO.backupSerializableToFiles("AUTO_MENU_STORAGE", result);
                    handlerWrapper.post(onComplete);
                }
            })).start();
        }

        public LoadDataHelper(Context context, HandlerWrapper handlerWrapper, RunnableWithParams<MediaMenuItem> onComplete) {
            super();
            this.context = context;
            this.onComplete = onComplete;
            this.handlerWrapper = handlerWrapper;
        }
    }

    /**
     * These are injected collaborators of a Guice singleton, so every menu build shares them.
     * Per-build state lives in a separate LoadDataHelper instead.
     */
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private TrafficHelper trafficHelper;


    /**
     * Top-level play entry for the station stream, with its name and icon taken from the profile.
     * Returns null when there is no profile.
     */
    public MediaMenuItem generateStream(StationProfile stationProfile) {
        log("Menu: GenerateStream");
        MediaMenuItem streamMenu = null;
        if (stationProfile != null) {
            streamMenu = new MediaMenuItem().type(10).
                    title(stationProfile.getDisplayStationName()).
                    subTitle(" ").id("Stream").
                    iconUrl(stationProfile.getIconUrl()).
                    imageUrl("");
        }
        return streamMenu;
    }

    /**
     * Returns null unless there are podcast items and at least one loaded episode list. Podcasts
     * without episodes are skipped and do not count toward paging, so a podcast's page comes from
     * its position among the podcasts actually added. For example, the fourth added podcast has
     * itemCounter 3, pageNumber 1 and up to (3 − 1) × 4 = 8 episodes. After nine are added, the
     * next candidate gets pageNumber 3 and the loop stops.
     */
    public MediaMenuItem generatePodcasts(Podcast podcast, HashMap<String, PodcastEpisode> allEpisodes, String podcastMenuImage) {
        log("Menu: GeneratePodcasts");
        MediaMenuItem resultPodcastsMenu = null;
        if (podcast != null && podcast.getPodcastItems() != null && podcast.getPodcastItems().size() > 0
                && allEpisodes != null && allEpisodes.size() > 0) {
            resultPodcastsMenu = new MediaMenuItem().type(30)
                    .title("On Demand")
                    .iconUrl(podcastMenuImage).
                            id("Podcasts");
            int itemCounter = 0;

            log("GeneratePodcasts: total " + podcast.getSize());
            for (PodcastItem podcastItem : podcast.getPodcastItems()) {
                int pageNumber = itemCounter / MAX_PODCAST_ON_PAGE;
                if (pageNumber >= MAX_PODCAST_PAGES) {
                    break;
                }

                MediaMenuItem podcastMenuItem = new MediaMenuItem().type(31)
                        .id(podcastItem.getPodcastId())
                        .title(podcastItem.getPodcastName())
                        .subTitle(podcastItem.getPodcastDescription())
                        .iconUrl(podcastItem.getAnyImageUrl());

                // Episodes are matched by podcast id, the same key the episode loader uses when it
                // fills allEpisodes.
                PodcastEpisode episode = allEpisodes.get(podcastItem.getPodcastId());
                if (episode == null || episode.getEpisodes() == null || episode.getEpisodes().size() == 0) {
                    continue;
                }

                resultPodcastsMenu.addSubItem(podcastMenuItem);
                ++itemCounter;

                int maxEpisodes = (MAX_PODCAST_PAGES - pageNumber) * MAX_EPISODES_ON_PAGE;
                int episodesCounter = 0;
                // Each episode uses its podcast's image as both icon and artwork. The loop stops
                // once maxEpisodes are added, even if more were loaded.
                for (Episode podcastEpisode : episode.getEpisodes()) {

                    MediaMenuItem episodeMenuItem = new MediaMenuItem().type(32)
                            .id(podcastEpisode.getId())
                            .iconUrl(podcastItem.getAnyImageUrl()).
                                    imageUrl(podcastItem.getAnyImageUrl()).
                                    audioUrl(podcastEpisode.getAudioUrl()).
                                    title(podcastEpisode.getEpisodeTitle()).
                                    subTitle(podcastEpisode.getEpisodeDescription());

                    podcastMenuItem.addSubItem(episodeMenuItem);

                    ++episodesCounter;
                    if (episodesCounter >= maxEpisodes) {
                        break;
                    }
                }

            }
        }

        return resultPodcastsMenu;
    }

    /**
     * Returns whatever testingHelper produces for code 5810 from a null starting node.
     * generateMenu adds it only if it is non-null.
     */
    public MediaMenuItem generateTest() {
        MediaMenuItem test = null;
        test = testingHelper.prepareTestData(5810, test);
        return test;
    }

    /**
     * Returns null when traffic has no items. Otherwise it builds a folder whose first child uses
     * the play-all URL, followed by one child per traffic item in list order. The folder and the
     * play-all entry share a fixed drawable resource icon, and the folder is tagged with the
     * current time in milliseconds.
     */
    public MediaMenuItem generateTraffic(String trafficUrl, TrafficMaster traffic, Context context) {

        MediaMenuItem resultTraffic = null;
        log("Menu: GenerateTraffic");
        if (traffic != null && traffic.getItems() != null && traffic.getItems().size() > 0) {
            String icon = "android.resource://com.mirabex.KFNZAM/drawable/ctn_traffic_en";

            resultTraffic = new MediaMenuItem().type(60)
                    .audioUrl(trafficUrl)
                    .title(traffic.getPageTitle())
                    .subTitle(traffic.getCity()).
                            iconUrl(icon)
                    .withTag(20, Calendar.getInstance().getTimeInMillis())
                    .id("Traffic");

            MediaMenuItem playAll = new MediaMenuItem().type(61)
                    .id("Traffic: Play All")
                    .title(context.getString(R.string.traffic_play_all_label)).
                            iconUrl(icon).
                            audioUrl(traffic.getPlayAllUrl());

            resultTraffic.addSubItem(playAll);

            log("GeneratePodcasts: total : " + traffic.getItems().size());
            for (int i = 0; i < traffic.getItems().size(); ++i) {
                TrafficItem trafficItem = traffic.getItems().get(i);

                MediaMenuItem trafficMenuItem = new MediaMenuItem().type(62)
                        .id(trafficItem.getId())
                        .title(trafficItem.getLine1()).
                                iconUrl(trafficItem.getRoadConditionImageUrl()).
                                imageUrl(trafficItem.getImageUrl()).
                                audioUrl(trafficItem.getAudioUrl());

                resultTraffic.addSubItem(trafficMenuItem);
            }
        }

        return resultTraffic;
    }

    public MediaMenuItem generateWeather(String weatherIcon) {
        return null;
    }

    /**
     * Assembles the root in a fixed order: stream, podcasts, traffic, weather, test. Each part is
     * added only when its generator returns non-null. Without a station profile there is no root,
     * and completeLoading posts null without saving it. The finished root is passed through
     * testingHelper with code 5811, and that return value replaces it.
     */
    public MediaMenuItem generateMenu(LoadDataHelper loadData) {
        log("Menu: GenerateMenu");
        MediaMenuItem rootMenu = null;
        if (loadData.stationProfile != null) {
            rootMenu = (new MediaMenuItem()).type(0).id("Root")
                    .withTag(20, Calendar.getInstance().getTimeInMillis());

            MediaMenuItem menu = generateStream(loadData.stationProfile);
            if (menu != null)
                rootMenu.addSubItem(menu);

            menu = generatePodcasts(loadData.podcast, loadData.allEpisodes, loadData.podcastMenuImage);
            if (menu != null)
                rootMenu.addSubItem(menu);

            menu = generateTraffic(loadData.stationProfile.getTrafficUrl(), loadData.traffic, loadData.context);
            if (menu != null)
                rootMenu.addSubItem(menu);


            menu = generateWeather(loadData.weatherIcon);
            if (menu != null)
                rootMenu.addSubItem(menu);


            menu = generateTest();
            if (menu != null)
                rootMenu.addSubItem(menu);


            rootMenu = testingHelper.prepareTestData(5811, rootMenu);
            System.gc();
            log("Menu: generated!");
        } else {
            log("Menu: no station profile - no menu!");
        }

        return rootMenu;
    }

    /**
     * Fetches the profile over HTTP, and every outcome posts onComplete once, with null on
     * timeout, error or incomplete data. A good profile is saved to files under this context's
     * last-profile key, and its ad interstitial data is saved as well, before it is handed on.
     */
    private void loadStationProfile(final Context context, final HandlerWrapper handlerWrapper, final RunnableWithParams<StationProfile> onComplete) {
        log("Load: Station profile");
        mirabexHttpUtils.getStationProfile(handlerWrapper, new DataCallback<StationProfile>() {

            @Override
            public void onTimeout(SocketTimeoutException e) {
                LogFactory.get().e(AutoHelper.class, "Fail to load station profile : timeout", e);
                onComplete.setParam(null);
                handlerWrapper.post(onComplete);
            }

            @Override
            public void onReady(StationProfile data) {
                if (data == null || data.getLoadComplete() == false) {
                    log("Load: Station profile loaded");
                    LogFactory.get().e(AutoHelper.class, "Load station profile: data is null or incorrect");
                    onComplete.setParam(null);

                } else {
                    storageDAO.backupDataToFiles(StationLoaderHelper.getLastStationProfileKey(context), data);
                    storageDAO.backupData(AdInterstitialData.class, new AdInterstitialData(data));
                    onComplete.setParam(data);
                }

                handlerWrapper.post(onComplete);
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().e(AutoHelper.class, "Fail to load station profile : error", e);
                onComplete.setParam(null);
                handlerWrapper.post(onComplete);
            }
        });
    }

    /**
     * An empty URL posts null without making a request. Otherwise each callback outcome posts
     * onComplete once, with data only when it reports a complete load.
     */
    private void loadNavigationControl(String navigationControlUrl, final HandlerWrapper handlerWrapper, final RunnableWithParams<NavigationControl> onComplete) {
        if (TextUtils.isEmpty(navigationControlUrl)) {
            onComplete.setParam(null);
            handlerWrapper.post(onComplete);
            return;
        }
        log("Load: Navigation control");
        mirabexHttpUtils.getNavigationControlUrl(navigationControlUrl, handlerWrapper, new DataCallback<NavigationControl>() {
            @Override
            public void onTimeout(SocketTimeoutException e) {
                LogFactory.get().e(AutoHelper.class, "Fail to load navigation control: timeout", e);

                onComplete.setParam(null);
                handlerWrapper.post(onComplete);
            }

            @Override
            public void onReady(NavigationControl data) {
                if (data == null || data.getLoadComplete() == false) {
                    LogFactory.get().e(AutoHelper.class, "Load navigation control: data is null");
                    onComplete.setParam(null);
                } else {
                    log("Load: Navigation control loaded!");
                    onComplete.setParam(data);
                }

                handlerWrapper.post(onComplete);
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().e(AutoHelper.class, "Fail to load navigation control: timeout", e);

                onComplete.setParam(null);
                handlerWrapper.post(onComplete);
            }
        });
    }

    /**
     * Hands paging to PodcastLoadedDataCallback with a cap of 9, the same as MAX_PODCAST_PAGES ×
     * MAX_PODCAST_ON_PAGE.
     */
    private void loadPodcasts(String podcastUrl, final HandlerWrapper handlerWrapper, final RunnableWithParams<Podcast> onComplete) {
        log("Load: Podcasts");
        int maxPodcasts = 9;
        PodcastLoadedDataCallback loader = new PodcastLoadedDataCallback(mirabexHttpUtils, maxPodcasts, handlerWrapper, onComplete);
        loader.loadNext(podcastUrl);
    }


    /**
     * Loads every podcast's episode lists in parallel. When the last task reports in, it posts one
     * map from podcast id to that podcast's merged episode list.
     */
    private void loadAllPodcastAndEpisodes(final Podcast podcast, final HandlerWrapper handlerWrapper, final RunnableWithParams<HashMap<String, PodcastEpisode>> onComplete) {

        if (podcast == null) {
            onComplete.setParam(null);
            handlerWrapper.post(onComplete);
            return;
        }

        // counter starts at the number of podcasts, and each task decrements it once in
        // checkComplete, whether it succeeded or failed. The task that brings it to zero triggers
        // delivery.
        final AtomicInteger counter = new AtomicInteger();
        final int total = podcast.getSize();
        counter.set(podcast.getSize());
        // Shared by all tasks, so each write to it is synchronized on the map itself.
        final HashMap<String, PodcastEpisode> resultData = new HashMap<>();

        // A cached pool creates threads on demand. Raising the core size to 3 keeps three threads
        // from timing out while idle. loadComplete shuts the pool down once all results are in.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        executor.setCorePoolSize(3);

        final Runnable loadComplete = new Runnable() {
            @Override
            public void run() {
                log("Load: All podcasts loaded!");
                executor.shutdown();
                onComplete.setParam(resultData);
                handlerWrapper.post(onComplete);
            }
        };

        for (int i = 0; i < podcast.getSize(); ++i) {

            RunnableWithParams<Pair<String, Integer>> r = new RunnableWithParams<Pair<String, Integer>>() {

                // Holds this podcast's episode pages in arrival order. loadedItems is the running
                // episode count, checked against the podcast's cap in getParam().second.
                private ArrayList<PodcastEpisode> loadedEpisodes = new ArrayList<>();
                private int loadedItems = 0;

                // Each submitted task reaches this once, on whichever path ends it: empty URL,
                // timeout, error, bad data, cap reached or end of list. Only then does its share
                // of the counter go down.
                private void checkComplete() {

                    collect();

                    int complete = counter.decrementAndGet();
                    if (complete == 0) {
                        handlerWrapper.post(loadComplete);
                    }

                    // Used only for logging progress. With 6 podcasts and 2 still pending, (6 − 2)
                    // / 6 × 100 ≈ 66.7%.
                    float percent = (float) (total - complete) / total * 100.0f;
                    LogFactory.get().i(AutoHelper.class, "Load episodes with (" + Thread.currentThread().getName() + ")complete..." + percent + "%");
                }

                // Appends later pages into the first page's object until the running total reaches
                // the cap, then stores the result under its podcast id. The first page is kept
                // whole even if it is larger than the cap. With cap 8 and two pages of 5, three
                // episodes from the second page are appended, giving 8. If no page loaded, nothing
                // is stored, so that podcast is missing from the map.
                private PodcastEpisode collect() {
                    PodcastEpisode podcastData = null;

                    if (loadedEpisodes.size() > 0) {
                        podcastData = loadedEpisodes.get(0);
                        int total = podcastData.getSize();

                        for (int i = 1; i < loadedEpisodes.size() && total < getParam().second; ++i) {

                            PodcastEpisode episodes = loadedEpisodes.get(i);
                            for (int j = 0; j < episodes.getSize() && total < getParam().second; ++j, ++total) {
                                podcastData.addEpisode(episodes.getEpisode(j));
                            }
                        }

                        synchronized (resultData) {
                            resultData.put(podcastData.getPodcastId(), podcastData);
                        }
                    }

                    System.gc();
                    return podcastData;
                }

                // Follows the chain of next-list URLs one page at a time. An empty URL means there
                // are no more pages.
                private void loadNext(String podcastEpisodesUrl) {
                    if (TextUtils.isEmpty(podcastEpisodesUrl)) {
                        checkComplete();
                    } else {
                        LogFactory.get().e(AutoHelper.class, "Load episodes for : " + podcastEpisodesUrl);
                        mirabexHttpUtils.getPodcastEpisodes(podcastEpisodesUrl, handlerWrapper, new DataCallback<PodcastEpisode>() {

                            @Override
                            public void onTimeout(SocketTimeoutException e) {
                                LogFactory.get().e(AutoHelper.class, "Load episodes timeout, url :" + podcastEpisodesUrl, e);
                                checkComplete();
                            }

                            @Override
                            public void onReady(PodcastEpisode data) {
                                if (data == null || data.getLoadComplete() == false) {
                                    checkComplete();
                                    return;
                                }


                                synchronized (loadedEpisodes) {
                                    loadedEpisodes.add(data);
                                }

                                loadedItems += data.getSize();
                                // Stops paging once the cap is met or the server marks the end of
                                // the list. Otherwise it requests the next page URL.
                                if (loadedItems >= getParam().second || data.isEol()) {
                                    checkComplete();
                                    return;
                                }

                                String nextListUrl = data.getNextListUrl();
                                loadNext(nextListUrl);
                            }

                            @Override
                            public void onError(Exception e) {
                                LogFactory.get().e(AutoHelper.class, "Load episodes error, url :" + podcastEpisodesUrl, e);
                                checkComplete();
                            }
                        });
                    }
                }

                @Override
                public void run() {
                    loadNext(getParam().first);
                }
            };

            // The episode cap depends on the podcast's index. Index 4 is on page 1, giving (3 − 1)
            // × 4 = 8. Indexes 0–2 get 12 and indexes 6–8 get 4.
            int pageNumber = i / MAX_PODCAST_ON_PAGE;
            int maxEpisodes = (MAX_PODCAST_PAGES - pageNumber) * MAX_EPISODES_ON_PAGE;

            if (maxEpisodes > 0) {
                // Each task receives a Pair: the podcast's next-screen URL as its first episode
                // page, and its cap.
                r.setParam(new Pair<String, Integer>(podcast.getPodcastItem(i).getNxtScrnUrl(), maxEpisodes));
                executor.submit(r);
            }
        }
    }

    /**
     * Follows the same single-post rule as the other loaders. A complete result goes through
     * trafficHelper.trafficMasterPostLoad, and that method's return value is what gets delivered.
     */
    public void loadTraffic(String trafficUrl, final HandlerWrapper handlerWrapper, final RunnableWithParams<TrafficMaster> onComplete) {
        if (TextUtils.isEmpty(trafficUrl)) {
            onComplete.setParam(null);
            handlerWrapper.post(onComplete);
            return;
        }

        log("Load: traffic");
        mirabexHttpUtils.getTrafficMaster(trafficUrl, handlerWrapper, new DataCallback<TrafficMaster>() {
            @Override
            public void onTimeout(SocketTimeoutException e) {
                LogFactory.get().e(AutoHelper.class, "Fail to load traffic: timeout", e);
                onComplete.setParam(null);
                handlerWrapper.post(onComplete);
            }

            @Override
            public void onReady(TrafficMaster data) {
                if (data == null || data.getLoadComplete() == false) {
                    LogFactory.get().e(AutoHelper.class, "Load traffic: data is null");
                    onComplete.setParam(null);
                } else {
                    log("Load: traffic loaded!");
                    TrafficMaster result = trafficHelper.trafficMasterPostLoad(data);
                    onComplete.setParam(result);
                }

                handlerWrapper.post(onComplete);
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().e(AutoHelper.class, "Fail to load traffic: error", e);

                onComplete.setParam(null);
                handlerWrapper.post(onComplete);
            }
        });
    }

    /**
     * Entry point. It runs on a new thread so the storage reads do not block the caller. A
     * complete cached profile skips the profile download: if cached navigation control is also
     * complete, the chain resumes at navigationControlLoaded, otherwise at stationProfileLoaded,
     * which then downloads navigation control. Without a usable cached profile, the last-profile
     * key and URL are reset before downloading, so loadStationProfile saves the new profile under
     * that key.
     */
    public void createMenu(final Context context, final HandlerWrapper handlerWrapper, final RunnableWithParams<MediaMenuItem> onComplete) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                log("Menu: Start loading menu!");
                final LoadDataHelper loadData = new LoadDataHelper(context, handlerWrapper, onComplete);

                loadData.stationProfile = storageDAO.restoreDataWithParam(StationProfile.class, false);
                if (loadData.stationProfile != null && loadData.stationProfile.getLoadComplete()) {
                    NavigationControl navigationControl = storageDAO.restoreData(NavigationControl.class);
                    if (navigationControl == null || navigationControl.getLoadComplete() == false) {
                        loadData.stationProfileLoaded.setParam(loadData.stationProfile);
                        handlerWrapper.post(loadData.stationProfileLoaded);
                    } else {
                        loadData.navigationControlLoaded.setParam(navigationControl);
                        handlerWrapper.post(loadData.navigationControlLoaded);
                    }

                } else {

                    StationLoaderHelper.setLastStationProfileKey(context, "StationProfile_Master");
                    StationLoaderHelper.setLastStationProfileUrl(context, "");

                    loadStationProfile(context, handlerWrapper, loadData.stationProfileLoaded);
                }
            }
        })).

                start();

    }


    /**
     * Pages through the podcast list by following next-list URLs. It stops when maxPodcasts items
     * are counted, the server marks the end, the next URL is empty, or a request fails. Each of
     * those ends posts onComplete with what has been merged so far, which is null if no page
     * arrived. It passes itself as the callback for every page request, so its counters carry over
     * from page to page.
     */
    private static class PodcastLoadedDataCallback implements DataCallback<Podcast> {

        private int podcastsLoaded = 0;
        private int maxPodcasts = 0;

        private ArrayList<Podcast> loadedPodcasts = new ArrayList<>();
        private HandlerWrapper handler;
        private RunnableWithParams<Podcast> onComplete;

        private MirabexHttpUtils mirabexHttpUtils;

        public PodcastLoadedDataCallback
                (MirabexHttpUtils mirabexHttpUtils, int maxPodcasts, HandlerWrapper handler, RunnableWithParams<Podcast> onComplete) {
            this.maxPodcasts = maxPodcasts;
            this.handler = handler;
            this.onComplete = onComplete;
            this.mirabexHttpUtils = mirabexHttpUtils;
        }

        /**
         * Appends items from later pages to the first page object while the count is below
         * maxPodcasts. It then drops items from the end until fewer than maxPodcasts remain.
         */
        private Podcast collectPodcasts() {
            Podcast podcastData = null;

            if (loadedPodcasts.size() > 0) {
                podcastData = loadedPodcasts.get(0);
                int podcastsCount = podcastData.getSize();

                for (int i = 1; i < loadedPodcasts.size() && podcastsCount < maxPodcasts; ++i) {

                    Podcast nextPodcast = loadedPodcasts.get(i);
                    for (int j = 0; j < nextPodcast.getSize() && podcastsCount < maxPodcasts; ++j, ++podcastsCount) {
                        podcastData.addPodcastItem(nextPodcast.getPodcastItem(j));
                    }
                }

                List<PodcastItem> list = podcastData.getPodcastItems();

                while (list.size() > 0 && list.size() >= maxPodcasts) {
                    list.remove(list.size() - 1);
                }
            }

            System.gc();
            return podcastData;
        }

        @Override
        public void onTimeout(SocketTimeoutException e) {
            LogFactory.get().e(AutoHelper.class, "Fail to load podcasts: ", e);
            onComplete.setParam(collectPodcasts());
            handler.post(onComplete);
        }

        @Override
        public void onReady(Podcast data) {

            if (data == null || data.getLoadComplete() == false) {
                LogFactory.get().e(AutoHelper.class, "Load podcasts: data is null");
                onComplete.setParam(collectPodcasts());
                handler.post(onComplete);
                return;
            }

            // podcastsLoaded counts items across all pages, not pages. A page is kept even when it
            // overshoots the cap, and collectPodcasts trims the surplus.
            podcastsLoaded += data.getSize();
            loadedPodcasts.add(data);

            if (podcastsLoaded >= maxPodcasts || data.isEol()) {
                onComplete.setParam(collectPodcasts());
                handler.post(onComplete);
            } else {
                String url = data.getNextListUrl();
                loadNext(url);
            }
        }

        @Override
        public void onError(Exception e) {
            LogFactory.get().e(AutoHelper.class, "Fail to load podcasts: ", e);

            onComplete.setParam(collectPodcasts());
            handler.post(onComplete);
        }

        /**
         * Starts or continues paging. The first call comes from loadPodcasts with the podcasts URL
         * from the navigation menu.
         */
        public void loadNext(String url) {
            {
                if (TextUtils.isEmpty(url)) {
                    onComplete.setParam(collectPodcasts());
                    handler.post(onComplete);
                    return;
                }

                mirabexHttpUtils.getPodcast(url, handler, this);
            }
        }
    }


    /**
     * Info-level log tagged with this class, used for progress messages. Failures are logged at
     * error level directly instead.
     */
    private void log(String message) {
        LogFactory.get().i(AutoHelper.class, message);
    }

}
