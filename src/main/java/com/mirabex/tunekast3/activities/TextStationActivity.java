package com.mirabex.tunekast3.activities;

/**
 * The menu's "Text The Station" screen: a text message to the station (see SmsStationActivity),
 * with the extras contentUrl, stationName and nxt_scrn_title.
 */
public class TextStationActivity extends SmsStationActivity {
}
