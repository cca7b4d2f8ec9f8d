/*
 * Turns menu selections broadcast inside the app into screen launches and actions on the main
 * activity. onReceive reads a menu item label from the incoming intent and compares it, ignoring
 * case, against a fixed chain of labels; the first match wins. Most branches build an explicit
 * intent for one of the app's screens and copy the broadcast's nxt_scrn_url and nxt_scrn_title
 * extras under the key names that screen reads. Other branches call methods on the MainActivity
 * given to the constructor or show a dialog, and the call and SMS branches send the URL through
 * one shared UriContentController. A label that matches nothing falls through to a view_type
 * extra, which picks a web screen or the external browser.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.NielsenSetupActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.utils.RunnableWithParams;

public class MenuBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used as the Context for every screen launch, dialog and string lookup, and as the source of
     * the station profile, handler wrapper, menu controller and location provider.
     */
    private MainActivity activity;
    
    private OmnitureHelper omnitureHelper;
    private NielsenHelper nielsenHelper;
    private TestingHelper testingHelper;
    /**
     * Built once and shared by the call and SMS branches. Each of them calls clear() before
     * setting its own flags, so options set by one branch do not carry into the other.
     */
    private UriContentController uriResolver;
    
    /**
     * All helpers are stored as given. The call, SMS and Weather branches use testingHelper; call
     * and SMS report to omnitureHelper; the Nielsen branch reads nielsenHelper.
     */
    public MenuBroadcastReceiver(MainActivity activity, OmnitureHelper omnitureHelper, 
    		NielsenHelper nielsenHelper, TestingHelper testingHelper) {
        this.activity = activity;
    	this.omnitureHelper = omnitureHelper;
    	this.nielsenHelper = nielsenHelper;
    	this.testingHelper = testingHelper;
		uriResolver = new UriContentController(true, true, false, WebControlsActivity.class,
				"content_url", null, null);
    }

    @Override
    public void onReceive(Context receiverContext, final Intent intent) {
        // The broadcast must carry this extra. Every comparison below calls equalsIgnoreCase on
        // the value directly, so a broadcast without it cannot be dispatched.
        String menuItem = intent.getStringExtra("com.mirabex.KFNZAM.menuItemExtras");
        
        // Both labels open the same playlist screen. The nested checks only pick which analytics
        // event is sent before the launch.
        if (menuItem.equalsIgnoreCase("Playlist") || menuItem.equalsIgnoreCase("Most Played")) {
            if (menuItem.equalsIgnoreCase("Playlist")) {
                GoogleAnalytics.sendEvent(activity, "playlistRecentlyPlayed_android");
            }
            
            if (menuItem.equalsIgnoreCase("Most Played")) {
                GoogleAnalytics.sendEvent(activity, "playlistMostPopular_android");
            }
            
            Intent activityIntent = new Intent();
            activityIntent.setClass(activity, PlaylistActivity.class);
            activityIntent.setPackage(activity.getPackageName());
            activityIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            activityIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            // Unlike most screens, the playlist also gets the station's display name, taken from
            // the activity's station profile rather than from the broadcast.
            activityIntent.putExtra("station_name", activity.getStationProfile().getDisplayStationName());
            MirabexAppUtils.openActivity(activity, PlaylistActivity.class, activityIntent);
        } else if (menuItem.equalsIgnoreCase("Podcasts") || menuItem.equalsIgnoreCase("podcast_shows")) {
            Intent activityIntent = new Intent();
            activityIntent.setClass(activity, PodcastActivity.class);
            activityIntent.setPackage(activity.getPackageName());
            activityIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            activityIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            activityIntent.putExtra("isVideo", false);
            MirabexAppUtils.openActivity(activity, PodcastActivity.class, activityIntent);
            GoogleAnalytics.sendEvent(activity, "podcasts_android");
        } else if(menuItem.equalsIgnoreCase("Youtube")) {
        	Intent activityIntent = new Intent();
        	activityIntent.setClass(activity, YoutubeChannelActivity.class);
            activityIntent.setPackage(activity.getPackageName());
            
            // With no URL, only a toast is shown and no screen opens.
            String url = intent.getStringExtra("nxt_scrn_url");
            if(TextUtils.isEmpty(url)) {
            	CustomToast.showToast(activity, "Sorry this feature not avalable now");
            } else {
            	// When no channel id can be taken from the URL, the link is shown as a plain web
            	// page instead. The same intent is retargeted to WebContentActivity, with its
            	// content_url/content_title keys.
            	String channelId = YoutubeChannelActivity.getChannelId(url);
            	if(TextUtils.isEmpty(channelId)) {
	        		activityIntent.putExtra("content_url", url);
					activityIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
					activityIntent.setClass(activity, WebContentActivity.class);
            		activityIntent.setPackage(activity.getPackageName());
					MirabexAppUtils.openActivity(activity, WebContentActivity.class, activityIntent);
	        	} else {
	        		// The YouTube screen receives the extracted channel id under nxt_scrn_url, not
	        		// the original URL.
	        		activityIntent.putExtra("nxt_scrn_url", channelId);
		            activityIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
		            MirabexAppUtils.openActivity(activity, YoutubeChannelActivity.class, activityIntent);
	        	}
            }
        } else if (menuItem.equalsIgnoreCase("Videos")) {
            Intent activityIntent = new Intent();
            activityIntent.setClass(activity, PodcastActivity.class);
            activityIntent.setPackage(activity.getPackageName());
            activityIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            activityIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            activityIntent.putExtra("isVideo", true);
            MirabexAppUtils.openActivity(activity, PodcastActivity.class, activityIntent);
            GoogleAnalytics.sendEvent(activity, "videos_android");
        } else if (menuItem.equalsIgnoreCase("Schedule")) {
            Intent activityIntent = new Intent();
            activityIntent.setClass(activity, ScheduleActivity.class);
            activityIntent.setPackage(activity.getPackageName());
            activityIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            activityIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(activity, ScheduleActivity.class, activityIntent);
            GoogleAnalytics.sendEvent(activity, "scheduleStation_android");
        } else if (menuItem.equalsIgnoreCase("Twitter") || menuItem.equalsIgnoreCase("Tweets")) {
            Intent activityIntent = new Intent();
            activityIntent.setClass(activity, WebContentActivity.class);
            activityIntent.setPackage(activity.getPackageName());
            activityIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
            activityIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(activity, WebContentActivity.class, activityIntent);
            GoogleAnalytics.sendEvent(activity, "twitter_android");
        } else if (menuItem.equalsIgnoreCase("Facebook") || menuItem.equalsIgnoreCase("FB")) {
            Intent activityIntent = new Intent();
            activityIntent.setClass(activity, WebContentActivity.class);
            activityIntent.setPackage(activity.getPackageName());
            activityIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
            activityIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(activity, WebContentActivity.class, activityIntent);
            GoogleAnalytics.sendEvent(activity, "facebook_android");
        } else if (menuItem.equalsIgnoreCase("Alarm")) {
            // Alarm, Stations and Exit launch nothing here and hand the request straight to the
            // main activity.
            activity.openAlarmSetup();
        } else if (menuItem.equalsIgnoreCase("Stations")) {
            activity.openMultiStations();
        } else if (menuItem.equalsIgnoreCase("Exit")) {
            activity.showContinueInBackgroundDialog();
        } else if (menuItem.equalsIgnoreCase("call station")) {
        	String serviceUrl = intent.getStringExtra("nxt_scrn_url");
        	// The URL passes through the testing helper with the code 5000 before use. The
        	// prepared value, not the raw extra, is what gets tested and resolved.
        	String preparedUrl = testingHelper.prepareTestData(5000, serviceUrl);
        	
        	testingHelper.test(5000, preparedUrl);
		    // Configured for a phone call: unknown URLs may be opened, no automatic http
		    // completion, and the phone handler forced. Here resolveUrl both resolves and opens.
		    uriResolver
		    	.clear()
		    	.setOpenUnknownUrls(true)
		    	.setAutoCompleteToHttpAndOpen(false)
		    	.forceUsePhone(true);
        	uriResolver.resolveUrl(preparedUrl, activity);
        	
        	// The call is reported to Omniture on the activity's handler after the resolver has
        	// been called, whether or not it opened anything.
        	activity.getHandlerWrapper().post(new Runnable() {
  	  	    	public void run() {
  	  	    		omnitureHelper.onCall(activity);
  	  	    	}
  	  	    });
        } else if (menuItem.equalsIgnoreCase("sms station")) {
			String serviceUrl = intent.getStringExtra("nxt_scrn_url");       	
			String preparedUrl = testingHelper.prepareTestData(5000, serviceUrl);

        	testingHelper.test(5000, preparedUrl);
			// With justResolveUrl set, the resolver only computes the URL and does not open it.
			// The result is read back below and sent through the explicit SENDTO intent.
			uriResolver
			    .clear()
			    .setOpenUnknownUrls(true)
			    .setAutoCompleteToHttpAndOpen(false)
			    .forceUseSms(true)
			    .justResolveUrl(true);
        	
			if(uriResolver.resolveUrl(preparedUrl, activity)) {
				preparedUrl = uriResolver.getResolvedUrl();
			} else {
				// If the resolver cannot handle the value, it is treated as a bare number. For
				// example "5551234" becomes "smsto:5551234", the scheme ACTION_SENDTO needs for an
				// SMS.
				preparedUrl = "smsto:" + preparedUrl;
			}
			
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(preparedUrl));
			// An empty body and compose_mode are given so a messaging app opens its compose screen
			// with no text filled in.
			i.putExtra("sms_body", ""); 
			
			i.putExtra("compose_mode", true); 
			
			// Checked before startActivity because starting an intent that no installed app
			// handles throws ActivityNotFoundException. Devices without SMS support get the dialog
			// below instead.
			final ResolveInfo info = activity.getPackageManager().resolveActivity(i,0);
			if(info != null) {
				activity.startActivity(i);
				
                // Only a successful start is reported as a share. The unsupported-device path
                // sends nothing to Omniture.
                activity.getHandlerWrapper().post(new Runnable() {
                    public void run() {
                        omnitureHelper.onShared(activity);
                    }
                });
			} else {
			    new AlertDialog.Builder(activity)
					.setMessage(activity.getString(R.string.call_device_not_supperted))
			    	.setCancelable(true)
			    	.setPositiveButton(R.string.sms_ok_button,
					    new DialogInterface.OnClickListener() {
			    			// The listener does nothing. The dialog is dismissed by the button
			    			// press itself.
			    			public void onClick(DialogInterface dialog, int id) {
			    			}
			    		}).show();
			}
      	} else if (menuItem.equalsIgnoreCase("Text The Station")) {
        	String serviceUrl = intent.getStringExtra("nxt_scrn_url");
	    	Intent activityIntent = new Intent();
	    	activityIntent.setClass(activity, TextStationActivity.class);
	    	activityIntent.setPackage(activity.getPackageName());
	    	// TextStationActivity uses its own extra names, contentUrl and stationName, which are
	    	// not the content_url keys used elsewhere. Unlike the other screens, it is started
	    	// with startActivity rather than MirabexAppUtils.openActivity.
	    	activityIntent.putExtra("contentUrl", serviceUrl);
	    	activityIntent.putExtra("stationName", activity.getStationProfile().getDisplayStationName());
	    	activityIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
	    	activity.startActivity(activityIntent);
        } else if (menuItem.equalsIgnoreCase("Open menu")) {
        	// Both the handler wrapper and the menu controller may be null. In that case the
        	// toggle is skipped with no message.
        	if(activity.getHandlerWrapper() != null) {
	        	activity.getHandlerWrapper().post(new Runnable() {
	    	  	    public void run() {
	    	  	    	if(activity.getMenuController() != null) {
	    	  	    		activity.getMenuController().openCloseMenu();
	    	  	    	}
	    	  	    }
	    	  	});
        	}
        } else if (menuItem.equalsIgnoreCase("Car Mode")) {
        	// The menu is closed before car mode is shown, so the menu does not stay open over
        	// car mode. Both steps run on the UI thread.
        	activity.runOnUiThread(new Runnable() {
     	  	    public void run() {
     	  	    	if(activity.getMenuController() != null) {
     	  	    		activity.getMenuController().closeMenu();
     	  	    	}
     	  	    	
     	  	    	activity.showCarMode();
     	  	    }
     	  	});
        } else if (menuItem.equalsIgnoreCase("Weather")) {
        	// Kept as a Runnable so it runs only from the location callback below. It reads the
        	// latest location again when it runs instead of using the callback's result.
        	final Runnable openWeather = new Runnable() {
      	        public void run() {
      	        	String url = intent.getStringExtra("nxt_scrn_url");

      	        	// Even after an OK result this can still be null. That case shows the same
      	        	// location-problem message as NO_LOCATION.
      	        	LocationPair current = activity.getLocationProvider().getLatestLocationPair();
			        if(current != null) {
			        	// When the fake-location test feature is on, the helper's fixed
			        	// coordinates replace the device's, but only once a real location exists.
			        	if(testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
			        		url = MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE);
			        		url = MirabexHttpUtils.replaceParameter(url, "lon", TestingHelper.FAKE_LONGITUDE);
			        	} else {
			        		// The lat and lon query parameters of the configured URL are
			        		// overwritten with the device position, so the weather page is always
			        		// for the current location.
			        		url = MirabexHttpUtils.replaceParameter(url, "lat", current.getLat());
			        		url = MirabexHttpUtils.replaceParameter(url, "lon", current.getLon());
			        	}
			        	
			        	Intent activityIntent = new Intent();
			        	activityIntent.putExtra("content_url", url);
			        	activityIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
			        	activityIntent.setClass(activity, WeatherActivity.class);
			        	MirabexAppUtils.openActivity(activity, WeatherActivity.class, activityIntent);
	                } else {
	                    DialogUtils.showMessageBox(
	                            activity,
	                            activity.getString(R.string.gps_get_location_problems));
	                }
      	        }
      	    };
        	
        	// The location request is asynchronous. The weather screen opens only from the OK case
        	// of this callback, with a prompt string explaining why location is needed.
        	activity.getLocationProvider().getLastLocation(
            		activity,
            		null,
            		activity.getString(R.string.use_your_current_location_message), true, new RunnableWithParams<LocationProvider.RequestResult>() {
            	        public void run() {
							// Results other than OK and NO_LOCATION match no case, so nothing
							// opens and no message is shown.
							switch(getParam().result) {
								case LocationProvider.RequestResult.OK:
					        		openWeather.run();
									break;
									
								case LocationProvider.RequestResult.NO_LOCATION:
							        DialogUtils.showMessageBox(
							                activity,
							                activity.getString(R.string.gps_get_location_problems));
									break; 
            		        }
            	        }
            	    });
        	
        } else if (menuItem.equalsIgnoreCase("Share")) {
        	// Like Car Mode, the menu is closed on the UI thread before the share menu opens.
        	activity.runOnUiThread(new Runnable() {
    	  	    public void run() {
    	  	    	if(activity.getMenuController() != null) {
    	  	    		activity.getMenuController().closeMenu();
    	  	    	}
    	  	    	
    	  	    	activity.openShareMenu();
    	  	    }
    	  	});
        } else if (menuItem.equalsIgnoreCase("Downloads")) {
        	Intent activityIntent = new Intent();
        	activityIntent.setClass(activity, DownloadsActivity.class);
        	activityIntent.setPackage(activity.getPackageName());
        	activityIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
        	MirabexAppUtils.openActivity(activity, DownloadsActivity.class, activityIntent);
        } else if(menuItem.equalsIgnoreCase("Nielsen")) {
        	Intent activityIntent = new Intent();
        	// The opt-out URL comes from the Nielsen helper, not from the broadcast, so this
        	// branch ignores nxt_scrn_url and nxt_scrn_title.
        	String optOutUrl = nielsenHelper.getOptOutUrl();
        	
        	// An empty or null URL shows an explanatory dialog instead of opening the setup
        	// screen.
        	if(TextUtils.isEmpty(optOutUrl)) {
        	    new AlertDialog.Builder(activity)
		    		.setMessage(activity.getString(R.string.nielsen_no_opt_out_url))
            		.setCancelable(true)
            		.setPositiveButton(R.string.sms_ok_button,
				        new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int id) {
	                            dialog.cancel();
	                        }
		        		}).show();
        	} else {
		    	activityIntent.putExtra("content_url", optOutUrl);
		    	// The title is a fixed app string, not the menu item's title.
		    	activityIntent.putExtra("content_title", activity.getString(R.string.nielsen_no_opt_out_title));
		    	activityIntent.setClass(activity, NielsenSetupActivity.class);
		    	activityIntent.setPackage(activity.getPackageName());
		    	MirabexAppUtils.openActivity(activity, NielsenSetupActivity.class, activityIntent);
        	}
        } else if (menuItem.equalsIgnoreCase("rss_list_display")) {
        	Intent activityIntent = new Intent();
        	activityIntent.setClass(activity, RssActivity.class);
        	activityIntent.setPackage(activity.getPackageName());
        	activityIntent.putExtra("SHARED_RSS_URL", intent.getStringExtra("nxt_scrn_url"));
        	activityIntent.putExtra("SHARED_RSS_TITLE", intent.getStringExtra("nxt_scrn_title"));
        	activityIntent.putExtra("SHARED_RSS_STATION_NAME", activity.getStationProfile().getDisplayStationName());
        	// The headline count is fixed at 20 for every RSS menu entry.
        	activityIntent.putExtra("SHARED_RSS_HEADLINES", 20);
        	activityIntent.putExtra("SHARED_RSS_NO_COVER_URL", activity.getStationProfile().getNoCoverUrl());
        	// The style object is passed through unchanged from the broadcast's EXTENDED_DATA
        	// serializable extra.
        	activityIntent.putExtra("SHARED_RSS_STYLE", intent.getSerializableExtra("EXTENDED_DATA"));
        	MirabexAppUtils.openActivity(activity, RssActivity.class, activityIntent);
        } else if (menuItem.equalsIgnoreCase("Record message")) {
        	// Devices that do not report a microphone get a dialog and never reach the recorder
        	// screen.
        	if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
        	    new AlertDialog.Builder(activity)
        			.setMessage(activity.getString(R.string.microphone_device_not_supperted))
        	    	.setCancelable(true)
        	    	.setPositiveButton(R.string.sms_ok_button,
        			    new DialogInterface.OnClickListener() {
        		    		public void onClick(DialogInterface dialog, int id) {
        		    			dialog.cancel();
        		    		}
        		    	}).show();
        	
        	} else {
	        	Intent activityIntent = new Intent();
	        	activityIntent.setClass(activity, AudioRecorderActivity.class);
	        	// The maximum recording length comes from the station profile, so it is the same
	        	// for every recording from this menu.
	        	activityIntent.putExtra("SHARED_MAX_RECORD_DURATION", 
	        			activity.getStationProfile().getAudioMessageDuration());
	        	activityIntent.setPackage(activity.getPackageName());
	        	MirabexAppUtils.openActivity(activity, AudioRecorderActivity.class, activityIntent);
        	}        
        } else if(menuItem.equalsIgnoreCase("Traffic")) {
        	// The traffic URL is read from the station profile, not from the broadcast's
        	// nxt_scrn_url.
        	String trafficUrl = activity.getStationProfile().getTrafficUrl();
        	Intent activityIntent = new Intent();
            activityIntent.setClass(activity, TrafficActivity.class);
            activityIntent.putExtra("nxt_scrn_url", trafficUrl);
            activityIntent.setPackage(activity.getPackageName());
            MirabexAppUtils.openActivity(activity, TrafficActivity.class, activityIntent);
        } else if(menuItem.equalsIgnoreCase("Settings")) {
        	Intent activityIntent = new Intent();
            activityIntent.setClass(activity, SettingsActivity.class);
            activityIntent.setPackage(activity.getPackageName());
            MirabexAppUtils.openActivity(activity, SettingsActivity.class, activityIntent);
        } else {
            // For labels not matched above, view_type chooses how the URL is shown. It is compared
            // ignoring case.
            String viewType = intent.getStringExtra("view_type");

            Intent activityIntent = new Intent();
            // With no view_type, the URL and title open in WebContentActivity, the same as web2
            // and as any unknown type.
            if(TextUtils.isEmpty(viewType)) {
	        	activityIntent.setClass(activity, WebContentActivity.class);
	            activityIntent.setPackage(activity.getPackageName());
	            activityIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
	            activityIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
	            MirabexAppUtils.openActivity(activity, WebContentActivity.class, activityIntent);
            } else if("web".equalsIgnoreCase(viewType)) {
	        	activityIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
	            activityIntent.setClass(activity, WebInfoActivity.class);
	            activityIntent.setPackage(activity.getPackageName());
	            MirabexAppUtils.openActivity(activity, WebInfoActivity.class, activityIntent);
            } else if("web1".equalsIgnoreCase(viewType)) {
            	activityIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
				activityIntent.setClass(activity, WebControlsActivity.class);
				activityIntent.setPackage(activity.getPackageName());
				MirabexAppUtils.openActivity(activity, WebControlsActivity.class, activityIntent);
            } else if("web2".equalsIgnoreCase(viewType)) {
            	activityIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
				activityIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
	        	activityIntent.setClass(activity, WebContentActivity.class);
	            activityIntent.setPackage(activity.getPackageName());
	            MirabexAppUtils.openActivity(activity, WebContentActivity.class, activityIntent);
            } else if("web3".equalsIgnoreCase(viewType)) {
            	// web3 hands the URL to the external browser helper and builds no activity intent.
            	MirabexAppUtils.openBrowser(activity, intent.getStringExtra("nxt_scrn_url"));
            } else {
            	// Any other view_type value falls back to WebContentActivity with both URL and
            	// title, so an unknown type still shows the page.
            	activityIntent.setClass(activity, WebContentActivity.class);
	            activityIntent.setPackage(activity.getPackageName());
	            activityIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
	            activityIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
	            MirabexAppUtils.openActivity(activity, WebContentActivity.class, activityIntent);
            }
        }
    }
}
