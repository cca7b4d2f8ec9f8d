package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.logging.LogFactory;

/**
 * Opens a link that the server gives: http(s) pages in the in-app web screen, tel: in the dialler,
 * sms:/smsto: in the messaging app, other schemes through the system when openUnknownUrls is set.
 * A bare phone number is dialled with fourceUsePhone or messaged with fourceUseSms; other text
 * without a scheme becomes an http address with autoCompleteToHttpAndOpen. With justReslobeUrl
 * nothing opens and getReslovedUrl gives the address.
 */
public class UriContentController {
	private final boolean defaultOpenUnknownUrls;
	private final boolean defaultAutoCompleteToHttpAndOpen;
	private final boolean defaultJustResolve;
	private final Class<? extends Activity> webActivity;
	private final String urlExtraName;
	private final String titleExtraName;
	private final String title;

	private boolean openUnknownUrls;
	private boolean autoCompleteToHttpAndOpen;
	private boolean justResolve;
	private boolean usePhone;
	private boolean useSms;
	private String reslovedUrl;

	/**
	 * @param webActivity the screen for http(s) addresses, which gets the address as urlExtraName
	 *        and, when titleExtraName is not null, title as titleExtraName
	 */
	public UriContentController(boolean openUnknownUrls, boolean autoCompleteToHttpAndOpen, boolean justResolve,
			Class<? extends Activity> webActivity, String urlExtraName, String titleExtraName, String title) {
		this.defaultOpenUnknownUrls = openUnknownUrls;
		this.defaultAutoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		this.defaultJustResolve = justResolve;
		this.webActivity = webActivity;
		this.urlExtraName = urlExtraName;
		this.titleExtraName = titleExtraName;
		this.title = title;
		clear();
	}

	/** back to the constructor's options, nothing forced */
	public UriContentController clear() {
		openUnknownUrls = defaultOpenUnknownUrls;
		autoCompleteToHttpAndOpen = defaultAutoCompleteToHttpAndOpen;
		justResolve = defaultJustResolve;
		usePhone = false;
		useSms = false;
		reslovedUrl = null;
		return this;
	}

	public UriContentController setOpenUnknownUrls(boolean openUnknownUrls) {
		this.openUnknownUrls = openUnknownUrls;
		return this;
	}

	public UriContentController setAutoCompleteToHttpAndOpen(boolean autoCompleteToHttpAndOpen) {
		this.autoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		return this;
	}

	public UriContentController fourceUsePhone(boolean usePhone) {
		this.usePhone = usePhone;
		return this;
	}

	public UriContentController fourceUseSms(boolean useSms) {
		this.useSms = useSms;
		return this;
	}

	public UriContentController justReslobeUrl(boolean justResolve) {
		this.justResolve = justResolve;
		return this;
	}

	public String getReslovedUrl() {
		return reslovedUrl;
	}

	/**
	 * @return false when the text is no address these options handle, or nothing can open it
	 */
	public boolean resloverUrl(String url, Context context) {
		reslovedUrl = null;
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		url = url.trim();
		String scheme = Uri.parse(url).getScheme();
		scheme = scheme == null ? "" : scheme.toLowerCase();
		String number = null;
		if (scheme.equals("tel") || scheme.equals("sms") || scheme.equals("smsto")) {
			number = url.substring(url.indexOf(':') + 1);
		} else if (scheme.length() == 0 && url.matches("\\+?[0-9 ()\\-]{3,}")) {
			number = url;
		}

		if (number != null) {
			if (useSms || (!usePhone && scheme.startsWith("sms"))) {
				reslovedUrl = "smsto:" + number;
			} else if (usePhone || scheme.equals("tel")) {
				reslovedUrl = "tel:" + number;
			} else {
				return false;
			}
		} else if (scheme.equals("http") || scheme.equals("https")) {
			reslovedUrl = url;
		} else if (scheme.length() == 0) {
			if (!autoCompleteToHttpAndOpen) {
				return false;
			}
			reslovedUrl = "http://" + url;
		} else {
			if (!openUnknownUrls) {
				return false;
			}
			reslovedUrl = url;
		}

		if (justResolve) {
			return true;
		}
		return open(context);
	}

	private boolean open(Context context) {
		Intent intent;
		if (reslovedUrl.startsWith("http")) {
			intent = new Intent();
			intent.setClass(context, webActivity);
			intent.setPackage(context.getPackageName());
			intent.putExtra(urlExtraName, reslovedUrl);
			if (titleExtraName != null) {
				intent.putExtra(titleExtraName, title);
			}
			MirabexAppUtils.openActivity(context, webActivity, intent);
			return true;
		}
		if (reslovedUrl.startsWith("tel:")) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(reslovedUrl));
		} else if (reslovedUrl.startsWith("smsto:")) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(reslovedUrl));
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reslovedUrl));
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogFactory.get().w(UriContentController.class, "Nothing opens " + reslovedUrl);
			return false;
		}
	}
}
