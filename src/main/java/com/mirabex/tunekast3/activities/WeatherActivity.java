package com.mirabex.tunekast3.activities;

/**
 * The weather page for the device's place: content_url carries lat and lon (see the menu's
 * "Weather" item), content_title heads it.
 */
public class WeatherActivity extends WebContentActivity {
}
