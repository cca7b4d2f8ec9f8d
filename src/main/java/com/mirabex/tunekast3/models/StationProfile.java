package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * The station configuration the server publishes (JSON keys are the field names): names, logo,
 * the addresses of every other feed, the app-version control and the ad settings.
 */
public class StationProfile implements Serializable {

	/**
	 * Every field, this flag included, comes from the JSON key of the same name, so it stays false
	 * unless the server sends it.
	 */
	private boolean loadComplete;

	private String callSign;
	private String multistationCallSign;
	private String groupName;
	private String displayStationName;
	private String iconUrl;
	private String logoUrl;
	/**
	 * Each Md5 field pairs with the Url field before it and is null when no hash is sent.
	 */
	private String logoMd5;
	private String noCoverUrl;
	private String noCoverMd5;
	private String webSiteUrl;
	private String appSharingUrl;

	/**
	 * The versions are text. Compared as strings, "1.10" sorts before "1.9", so compare the
	 * numeric parts instead.
	 */
	private String appVersion;
	private String appVersionCtrl;
	private String appVersionText;
	private String appVersionUrl;

	private String streamUrlSrc;
	private String prerollAudioUrl;
	private String breakingNewsUrl;
	private String streamAlertUrl;
	private String alarmIntro;
	private String alarmUrl;
	private String weatherUrl;
	private String weatherAudioUrl;
	private String trafficUrl;
	private String navigationControlUrl;
	private String pageMasterUrl;
	private String multistationUrl;
	/**
	 * Both counts stay 0 when the server omits them.
	 */
	private int rssHeadlines;
	private int audioMessageDuration;
	private String audioMessageUrl;
	private String youtubeFeedUrl;

	/**
	 * The pre-roll video settings are text and are null when the server omits them.
	 */
	private String adPrerollVideoParameters;
	private String adPrerollVideoPartnerId;
	private String adPrerollVideoSiteId;
	/**
	 * In seconds, like adInerstitialDelay; both stay 0 when absent.
	 */
	private int adPrerollVideoRestartInBackground;
	/**
	 * The field name is also the JSON key, so renaming it stops the value from being read.
	 */
	private int adInerstitialDelay;
	/**
	 * Both skip flags and the audio flag below are false when absent.
	 */
	private boolean adInerstitialSkip;
	private boolean adInerstitialBackgroundSkip;
	private boolean prerollVideoPrerollAudioEnabled;

	public boolean getLoadComplete() {
		return loadComplete;
	}

	public String getCallSign() {
		return callSign;
	}

	public String getMultistationCallSign() {
		return multistationCallSign;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public String getNoCoverUrl() {
		return noCoverUrl;
	}

	public String getNoCoverMd5() {
		return noCoverMd5;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public String getAppSharingUrl() {
		return appSharingUrl;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppVersionCtrl() {
		return appVersionCtrl;
	}

	public String getAppVersionText() {
		return appVersionText;
	}

	public String getAppVersionUrl() {
		return appVersionUrl;
	}

	public String getStreamUrlSrc() {
		return streamUrlSrc;
	}

	public String getPrerollAudioUrl() {
		return prerollAudioUrl;
	}

	public String getBreakingNewsUrl() {
		return breakingNewsUrl;
	}

	public String getStreamAlertUrl() {
		return streamAlertUrl;
	}

	public String getAlarmIntro() {
		return alarmIntro;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	public String getWeatherUrl() {
		return weatherUrl;
	}

	/** The weather audio service, with lat and lon parameters. */
	public String getWeatherAudioUrl() {
		return weatherAudioUrl;
	}

	public String getTrafficUrl() {
		return trafficUrl;
	}

	public String getNavigationControlUrl() {
		return navigationControlUrl;
	}

	/** The address of the main page's layout and banner settings (PageMaster). */
	public String getPageMasterUrl() {
		return pageMasterUrl;
	}

	/** The address of the station list of the group (a NavigationControl: name and station id per item). */
	public String getMultistationUrl() {
		return multistationUrl;
	}

	/** The number of RSS headlines to show. */
	public int getRssHeadlines() {
		return rssHeadlines;
	}

	/** The longest recorded message, in seconds. */
	public int getAudioMessageDuration() {
		return audioMessageDuration;
	}

	/** where a recorded audio message is POSTed */
	public String getAudioMessageUrl() {
		return audioMessageUrl;
	}

	/** the RSS feed of a YouTube channel's videos; its channel_id parameter names the channel */
	public String getYoutubeFeedUrl() {
		return youtubeFeedUrl;
	}

	public String getAdPrerollVideoParameters() {
		return adPrerollVideoParameters;
	}

	public String getAdPrerollVideoPartnerId() {
		return adPrerollVideoPartnerId;
	}

	public String getAdPrerollVideoSiteId() {
		return adPrerollVideoSiteId;
	}

	/** Seconds in background after which the pre-roll video plays again. */
	public int getAdPrerollVideoRestartInBackground() {
		return adPrerollVideoRestartInBackground;
	}

	/** Seconds between interstitials. */
	public int getAdInerstitialDelay() {
		return adInerstitialDelay;
	}

	public boolean getAdInerstitialSkip() {
		return adInerstitialSkip;
	}

	public boolean getAdInerstitialBackgroundSkip() {
		return adInerstitialBackgroundSkip;
	}

	public boolean isPrerollVideoPrerollAudioEnabled() {
		return prerollVideoPrerollAudioEnabled;
	}

	@Override
	public String toString() {
		// Only the call sign, the name and the stream are printed; the other addresses and the ad
		// settings are left out.
		return "StationProfile{callSign=" + callSign + ", name=" + displayStationName + ", stream=" + streamUrlSrc + "}";
	}
}
