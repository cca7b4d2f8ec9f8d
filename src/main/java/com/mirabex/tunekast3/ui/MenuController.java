/*
 * Runs a slide-out side menu by moving the main content layout's margins so that the menu beneath
 * it shows, using translate animations for taps and margin updates for finger drags. setupView
 * must run before anything else: it finds the views, registers their sizes with UiCalculations,
 * builds the header, footer and items controls, and lays everything out closed. The state field
 * tracks OPEN, CLOSE, OPENING and CLOSING. Animations only move pixels, so each ends in setAsOpen
 * or setAsClose, which set the real margins and the final state. A tapped menu item becomes a
 * local broadcast that carries the item's name and next-screen details.
 */
package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.controls.MenuFooterControl;
import com.mirabex.tunekast3.ui.controls.MenuHeadControl;
import com.mirabex.tunekast3.ui.controls.MenuItemsControl;
import com.mirabex.tunekast3.ui.utils.MenuDownloadImageHelper;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.utils.animation.EmptyAnimationAdapter;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.Iterator;

public class MenuController extends UiController {

    /**
     * Key under which sendClick stores the tapped item's name in the ACTION_MENU_ITEM_CLICKED
     * broadcast.
     */
    public static final String EXTRAS_MENU_ITEM = "com.mirabex.KFNZAM.menuItemExtras";
    public static final String ACTION_MENU_ITEM_CLICKED = "com.mirabex.KFNZAM.menuItemClicked";

    /**
     * Ids under which setupView stores the three child controls in the inherited controls map.
     */
    public static class Controls {
        public static final int HEADER = 7000;
        public static final int ITEMS = 7001;
        public static final int FOOTER = 7002;
    }


    /**
     * The code only compares these with ==, so they just need to be distinct; OPENING is 2 and
     * CLOSING is 3.
     */
    public static class MenuState {
        public static final int OPEN = 0;
        public static final int CLOSE = 1;
        public static final int CLOSING = 3;
        public static final int OPENING = 2;
    }

    public static class MenuActions {

        public static final String OPEN_MENU = "Open menu";
        public static final String DO_SHARE = "Share";
        public static final String RECORD_MESSAGE_NAME = "Record message";
        public static final String VIDEOS_MENU_NAME = "Videos";
                public static final String YOUTUBE_MENU_NAME = "Youtube";
                public static final String FB_MENU_NAME = "FB";
                public static final String FACEBOOK_MENU_NAME = "Facebook";
                public static final String TWEETS_MENU_NAME = "Tweets";
                public static final String TWITTER_MENU_NAME = "Twitter";
                public static final String NIELSEN_MENU_NAME = "Nielsen";
        public static final String PLAYLIST_MENU_NAME = "Playlist";
        public static final String ALARM_MENU_NAME = "Alarm";
        public static final String WEATHER_MENU_NAME = "Weather";
        public static final String SCHEDULE_MENU_NAME = "Schedule";
        public static final String PODCAST_MENU_NAME = "Podcasts";
        public static final String MOSTPLAYED_MENU_NAME = "Most Played";
        public static final String MULTI_STATION_MENU_NAME = "Stations";
        public static final String SETTINGS_MENU_NAME = "Settings";
        public static final String DOWNLOADS_MENU_NAME = "Downloads";
        public static final String TEXT_STATION = "Text The Station";
        public static final String RSS_ITEMS = "rss_list_display";
        public static final String CALL_STATION = "call station";
        public static final String SMS_STATION = "sms station";
        public static final String CAR_MODE = "Car Mode";
        public static final String TRAFFIC_NAME = "Traffic";
        public static final String EXIT = "Exit";
        public static final String PODCAST_SHOWS_MENU_NAME = "podcast_shows";
    }

    private View mainRoot;
    private View menuView;
    /**
     * The sliding content layout, whose margins hold the menu position: leftMargin 0 when closed
     * and -menuWidth when open.
     */
    private View verticalUiAndPlayerView;
    /**
     * Overlay shown only in the fully open state; a tap on it closes the menu.
     */
    private View verticalUiAntiScrollView;
    /**
     * setAsOpen and setAsClose set the final states, and openMenu and closeMenu set the
     * transitional ones.
     */
    private int state = MenuState.CLOSE;

    @Inject
    private TestingHelper testingHelper;

    private MenuImagesDownloader imagesDownloader;

    /**
     * Ten seconds in milliseconds, compared by checkAutoCloseTimer.
     */
    public static final long AUTO_CLOSE_DELAY = 10 * 1000;

    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;
    @Inject
    private UiCalculations uiCalculations;
    @Inject
    private DataManager dataManager;
    /**
     * Set from outside; getMenuItemWithPosition reads its items, so it must be set before a
     * non-empty position is looked up.
     */
    private NavigationControl navigationControl;

    @Override
    public void setView(View view) {
        mainRoot = view;
    }

    @Override
    public View getView() {
        return mainRoot;
    }

    @Override
    public void setupView() {
        super.setupView();

        menuView = mainRoot.findViewById(R.id.main_menu);
        verticalUiAndPlayerView = mainRoot.findViewById(R.id.mainLayout);
        // Registers the menu view so later calls can read its width through
        // CalculationTypes.Width.
        uiCalculations.setup(R.id.main_menu, menuView);

        verticalUiAntiScrollView = mainRoot.findViewById(R.id.vertical_anti_scroll);
        uiCalculations.setup(R.id.vertical_anti_scroll, verticalUiAntiScrollView);
        verticalUiAntiScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        imagesDownloader = new MenuImagesDownloader(menuView.getContext(), MenuController.this);

        {
            // Each child control is initialized, bound to the menu view, then stored by its id;
            // the same three steps repeat for the footer and items.
            MenuHeadControl control = new MenuHeadControl(this, Controls.HEADER);
            control.initialize();
            control.setupView(uiCalculations, menuView);

            controls.put(control.getId(), control);
        }

        {
            MenuFooterControl control = new MenuFooterControl(this, Controls.FOOTER);
            control.initialize();
            control.setupView(uiCalculations, menuView);

            controls.put(control.getId(), control);
        }

        {
            MenuItemsControl control = new MenuItemsControl(this, Controls.ITEMS);
            control.initialize();
            control.setupView(uiCalculations, menuView);

            controls.put(control.getId(), control);
        }



        // Brings the layout in line with the initial CLOSE state: zero margins, with the menu and
        // overlay hidden.
        setAsClose();

    }

    /**
     * Snaps to fully open from any state. With a menu width of 300, leftMargin becomes -300 and
     * rightMargin 300, so the content shifts 300 pixels left and shows the menu.
     */
    public void setAsOpen(){
        verticalUiAndPlayerView.clearAnimation();
        int menuWidth = uiCalculations.get(R.id.main_menu, CalculationTypes.Width);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalUiAndPlayerView.getLayoutParams();
        params.leftMargin = -menuWidth;
        params.rightMargin = menuWidth;

        state = MenuState.OPEN;

        menuView.setVisibility(View.VISIBLE);
        verticalUiAntiScrollView.setVisibility(View.VISIBLE);
        verticalUiAndPlayerView.setLayoutParams(params);
        verticalUiAndPlayerView.invalidate();
    }

    /**
     * Snaps to fully closed from any state, cancelling any running slide first.
     */
    public void setAsClose(){
        verticalUiAndPlayerView.clearAnimation();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalUiAndPlayerView.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;

        state = MenuState.CLOSE;

        verticalUiAndPlayerView.setLayoutParams(params);
        verticalUiAndPlayerView.invalidate();
        verticalUiAntiScrollView.setVisibility(View.GONE);
        menuView.setVisibility(View.GONE);
    }


    /**
     * Positive dx pushes the content further left, toward open, and the result is clamped to
     * [-menuWidth, 0]. With width 300 and leftMargin -100: dx 50 gives -150, dx 400 gives -500
     * clamped to -300, and dx -200 gives 100 clamped to 0. State is not changed while dragging.
     */
    public void updateSwipe(float dx) {

        int menuWidth = uiCalculations.get(R.id.main_menu, CalculationTypes.Width);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalUiAndPlayerView.getLayoutParams();
        float shift = params.leftMargin - dx;
        if (shift < -menuWidth) {
            shift = -menuWidth;
        } else if (shift > 0) {
            shift = 0;
        }

        verticalUiAntiScrollView.setVisibility(View.GONE);
        menuView.setVisibility(View.VISIBLE);

        params.leftMargin = (int) (shift);
        params.rightMargin = -(int) (shift);
        verticalUiAndPlayerView.setLayoutParams(params);
        verticalUiAndPlayerView.invalidate();

    }


    /**
     * Finishes a drag by animating to one end. The threshold is half the width, raised to 70% when
     * vel is positive and lowered to 30% when it is negative. Example with width 300 and
     * leftMargin -120: at vel 0 the threshold is 150, so 120 closes, sliding 120 pixels right over
     * 200 ms. At negative vel the threshold is 90, so it opens, sliding 180 pixels left over 300
     * ms.
     */
    public void completeSwipe(int vel) {
        verticalUiAntiScrollView.setVisibility(View.GONE);
        menuView.setVisibility(View.VISIBLE);
        float menuWidth = uiCalculations.get(R.id.main_menu, CalculationTypes.Width);
        float threshold = menuWidth * 0.5f;

        if (vel > 0) {
            threshold = menuWidth * 0.7f;
        } else if (vel < 0) {
            threshold = menuWidth * 0.3f;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalUiAndPlayerView.getLayoutParams();
        float dist = params.leftMargin;

        // The fraction of the width already travelled. The remaining distance and duration are
        // scaled from it, so a drag half done takes half the time to finish.
        float time = Math.abs(dist / menuWidth);

        if (Math.abs(dist) > threshold) {

            verticalUiAndPlayerView.clearAnimation();
            verticalUiAndPlayerView.startAnimation(createAnimation(-menuWidth, 1.0f - time, hideAnimationListener));
        } else {

            verticalUiAndPlayerView.clearAnimation();
            verticalUiAndPlayerView.startAnimation(createAnimation(menuWidth, time, showAnimationListener));
        }

    }

    public void closeMenu() {

        // An opening slide is cut short and snapped open, so the close always starts from full
        // width.
        if (state == MenuState.OPENING) {
            verticalUiAndPlayerView.clearAnimation();
            setAsOpen();
        }

        if (state == MenuState.OPEN) {

            state = MenuState.CLOSING;

            verticalUiAntiScrollView.setVisibility(View.GONE);

            verticalUiAndPlayerView.clearAnimation();

            int menuWidth = uiCalculations.get(R.id.main_menu, CalculationTypes.Width);

            // Slides right by the full width over 500 ms; the listener then calls setAsClose to
            // reset the margins.
            verticalUiAndPlayerView.startAnimation(createAnimation(menuWidth, 1, showAnimationListener));
        }
    }

    public void openMenu() {

        // A closing slide is snapped closed so the open starts from zero margins.
        if (state == MenuState.CLOSING) {
            setAsClose();
        }

        if (state == MenuState.CLOSE) {

            state = MenuState.OPENING;

            verticalUiAntiScrollView.setVisibility(View.GONE);

            verticalUiAndPlayerView.clearAnimation();

            int menuWidth = uiCalculations.get(R.id.main_menu, CalculationTypes.Width);

            // Slides left by the full width over 500 ms; the listener then calls setAsOpen.
            verticalUiAndPlayerView.startAnimation(createAnimation(-menuWidth, 1, hideAnimationListener));

        }

    }

    /**
     * Transitional states count as the state they are heading toward, so a toggle during OPENING
     * closes the menu.
     */
    public void openCloseMenu() {

        if (state == MenuState.OPEN || state == MenuState.OPENING) {
            closeMenu();
            return;
        } else if (state == MenuState.CLOSE || state == MenuState.CLOSING) {
            openMenu();
            return;
        }

    }

    public boolean isOpen() {
        return state == MenuState.OPEN;
    }

    public boolean isOpenOrOpening() {
        return state == MenuState.OPEN || state == MenuState.OPENING;
    }

    public boolean isClose() {
        return state == MenuState.CLOSE;
    }

    public boolean isCloseOrClosing() {
        return state == MenuState.CLOSE || state == MenuState.CLOSING;
    }


    /**
     * With a null context or item, nothing is sent and the menu stays as it is. Otherwise the menu
     * starts closing before the broadcast goes out.
     */
    public void sendClick(Context context, MenuItem item) {

        if (context == null || item == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_MENU_ITEM_CLICKED);
        intent.putExtra(EXTRAS_MENU_ITEM, item.getName());
        intent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
        intent.putExtra("nxt_scrn_title", item.getNextScreenTitle());
        intent.putExtra("view_type", item.getViewType());
        closeMenu();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Returns true once at least AUTO_CLOSE_DELAY ms have passed since sourceTime. A value 10000
     * ms old gives true and 9999 gives false; a future sourceTime gives a negative delta and so
     * false.
     */
    public boolean checkAutoCloseTimer(long sourceTime){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long delta = currentTime - sourceTime;
        if (delta >= AUTO_CLOSE_DELAY){
            return true;
        }
        return false;
    }

    public View getMenuView() {
        return menuView;
    }

    /**
     * Moves only along x, from 0 to dist*time, over 500*time ms truncated to int. Layout params
     * are not touched, so the listener must apply the final margins.
     */
    private TranslateAnimation createAnimation(float dist, float time, Animation.AnimationListener listener) {
        TranslateAnimation translate = new TranslateAnimation(0, dist * time, 0, 0);
        translate.setDuration((int) (500 * time));
        translate.setAnimationListener(listener);
        return translate;
    }

    private Animation.AnimationListener showAnimationListener = new EmptyAnimationAdapter() {

        @Override
        public void onAnimationEnd(Animation animation) {
            setAsClose();
        }
    };

    private Animation.AnimationListener hideAnimationListener = new EmptyAnimationAdapter() {

        @Override
        public void onAnimationEnd(Animation animation) {
            setAsOpen();
        }
    };

    /**
     * Views whose tag is null are ignored; a tagged view sends its item through sendClick.
     */
    private View.OnClickListener onMenuItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuDownloadImageHelper info = (MenuDownloadImageHelper) v.getTag();
            if (info != null) {
                sendClick(v.getContext(), info.item);
            }
        }
    };


    public View.OnClickListener getOnMenuItemClickListener() {
        return onMenuItemClickListener;
    }

    @Override
    public int getCategory() {
        return 70;
    }

    public MenuImagesDownloader getImagesDownloader() {
        return imagesDownloader;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ImageDecoder getImageDecoder() {
        return imageDecoder;
    }

    public NavigationControl getNavigationControl() {
        return navigationControl;
    }

    public void setNavigationControl(NavigationControl control) {
        this.navigationControl = control;
    }

    /**
     * Compares base menu positions without regard to case and returns the first match, or null. An
     * empty or null position returns null without reading navigationControl.
     */
    public MenuItem getMenuItemWithPosition(String position) {
        MenuItem result = null;

        if (TextUtils.isEmpty(position) == false) {

            for (MenuItem item : navigationControl.getMenuItems()) {
                if (position.equalsIgnoreCase(item.getBaseMenuPosition())) {
                    result = item;
                    break;
                }
            }

        }

        return result;
    }


}
