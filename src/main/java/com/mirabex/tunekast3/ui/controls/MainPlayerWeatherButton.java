/*
 * Handles the main screen weather button. A tap on the icon or its layout posts a runnable to the
 * player's handler, which reads the station profile and, if one is loaded, broadcasts a "Weather"
 * menu-item intent carrying a screen title and the profile's weather URL. The call order matters:
 * setContext must come before initialize, because initialize injects the data manager and helpers
 * through RoboGuice using that context, and requestWeather later relies on both the injected data
 * manager and the stored context. setupView must run before clicks or setBackground have any views
 * to act on.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.RadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

/***
 * Processes listeners for the main screen weather button
 * 
 * 
 */
public class MainPlayerWeatherButton extends UiControl {
    /**
     * Injected in initialize rather than at construction, so these stay null until initialize has
     * run.
     */
    @Inject
    private DataManager      dataManager;
    @Inject
    private WeatherHelper    weatherHelper;
    @Inject
    private LocationProvider locationProvider;
    private Context          context;
    private RelativeLayout   layout;
    private View             button;

    public MainPlayerWeatherButton(UiController player, int id) {
        super(player, id);
    }

    public void setContext(Context context) {
        this.context = context;
    };

    /**
     * Does nothing before setupView has found the button; the cast assumes the view with the
     * weather image id is an ImageView.
     */
    public void setBackground(Drawable drawable) {
        if (button != null) {
            ((ImageView)button).setImageDrawable(drawable);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        RoboGuice.injectMembers(context, this);
    }

    /**
     * Kept in a field so every click posts the same runnable; the weather request runs later from
     * the player's handler queue instead of inside the click callback.
     */
    private Runnable requestWeatherRunnable = new Runnable() {
                                                public void run() {
                                                    requestWeather();
                                                };
                                            };

    @Override
    public void setupView(UiCalculations calculations, View parentView) {
        super.setupView(calculations, parentView);
        layout = (RelativeLayout)parentView.findViewById(R.id.player_weather_layout);
        button = parentView.findViewById(R.id.player_weather_image_view);

        // The player is cast to RadioPlayer to reach its handler, so this control only works when
        // it is owned by a RadioPlayer.
        View.OnClickListener requestClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((RadioPlayer)player).getHandler().post(
                        requestWeatherRunnable);
            }
        };

        button.setOnClickListener(requestClick);
        layout.setOnClickListener(requestClick);
        layout.setVisibility(View.VISIBLE);

        calculations.setup(R.id.ui_main_player_button_layout_width,
                layout);
        calculations.setup(R.id.ui_main_player_button_size, button);
    }

    /**
     * With no station profile loaded the tap is silently ignored. Otherwise the extras tell the
     * receiver to open a screen titled "Weather" at the profile's weather URL. The broadcast uses
     * the stored context, so it depends on setContext having been called.
     */
    private void requestWeather() {
        StationProfile profile = dataManager.getStationProfile();
        if (profile != null) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.KFNZAM.menuItemClicked");
            intent.putExtra(
                    "com.mirabex.KFNZAM.menuItemExtras", "Weather");
            intent.putExtra(
                    "nxt_scrn_title",
                    "Weather");
            intent.putExtra(
                    "nxt_scrn_url",
                    profile.getWeatherUrl());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(
                    intent);
        }
    }

    @Override
    public String getName() {
        return "Weather controller";
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> map = new HashMap<String, View>();
        map.put("layout", this.layout);
        map.put("button", this.button);
        return map;
    }
}
