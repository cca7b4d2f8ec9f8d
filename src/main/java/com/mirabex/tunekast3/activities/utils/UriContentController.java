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
 * A bare phone number is dialled with forceUsePhone or messaged with forceUseSms; other text
 * without a scheme becomes an http address with autoCompleteToHttpAndOpen. With justResolveUrl
 * nothing opens and getResolvedUrl gives the address.
 */
public class UriContentController {
	/**
	 * The constructor's options are kept apart from the current ones so clear() can bring back the
	 * latter after per-call setters.
	 */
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
	private String resolvedUrl;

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
		resolvedUrl = null;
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

	public UriContentController forceUsePhone(boolean usePhone) {
		this.usePhone = usePhone;
		return this;
	}

	public UriContentController forceUseSms(boolean useSms) {
		this.useSms = useSms;
		return this;
	}

	public UriContentController justResolveUrl(boolean justResolve) {
		this.justResolve = justResolve;
		return this;
	}

	public String getResolvedUrl() {
		return resolvedUrl;
	}

	/**
	 * @return false when the text is no address these options handle, or nothing can open it
	 */
	public boolean resolveUrl(String url, Context context) {
		// Reset first, so a false return before an address is chosen leaves getResolvedUrl null. A
		// failed open still leaves it set.
		resolvedUrl = null;
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		// Trimmed before parsing, so surrounding spaces are not taken into the scheme or the
		// number.
		url = url.trim();
		String scheme = Uri.parse(url).getScheme();
		// No scheme becomes "" so the comparisons below need no null check. Lower case lets "TEL:"
		// match "tel".
		scheme = scheme == null ? "" : scheme.toLowerCase();
		String number = null;
		if (scheme.equals("tel") || scheme.equals("sms") || scheme.equals("smsto")) {
			// Everything after the first colon: "smsto:+1 555" gives "+1 555".
			number = url.substring(url.indexOf(':') + 1);
		} else if (scheme.length() == 0 && url.matches("\\+?[0-9 ()\\-]{3,}")) {
			number = url;
		}

		if (number != null) {
			// Forced SMS wins over forced phone. Without forcing, sms and smsto message and tel
			// dials, and a bare number returns false.
			if (useSms || (!usePhone && scheme.startsWith("sms"))) {
				resolvedUrl = "smsto:" + number;
			} else if (usePhone || scheme.equals("tel")) {
				resolvedUrl = "tel:" + number;
			} else {
				return false;
			}
		} else if (scheme.equals("http") || scheme.equals("https")) {
			resolvedUrl = url;
		} else if (scheme.length() == 0) {
			if (!autoCompleteToHttpAndOpen) {
				return false;
			}
			resolvedUrl = "http://" + url;
		} else {
			if (!openUnknownUrls) {
				return false;
			}
			resolvedUrl = url;
		}

		// Only the address is kept. Nothing opens, and true is returned.
		if (justResolve) {
			return true;
		}
		return open(context);
	}

	private boolean open(Context context) {
		Intent intent;
		// Both http and https go to the in-app web screen, not to the system.
		if (resolvedUrl.startsWith("http")) {
			intent = new Intent();
			intent.setClass(context, webActivity);
			// The package keeps this intent inside the app.
			intent.setPackage(context.getPackageName());
			intent.putExtra(urlExtraName, resolvedUrl);
			if (titleExtraName != null) {
				intent.putExtra(titleExtraName, title);
			}
			MirabexAppUtils.openActivity(context, webActivity, intent);
			// The web screen is reported as opened without any check.
			return true;
		}
		if (resolvedUrl.startsWith("tel:")) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(resolvedUrl));
		} else if (resolvedUrl.startsWith("smsto:")) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(resolvedUrl));
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl));
		}
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogFactory.get().w(UriContentController.class, "Nothing opens " + resolvedUrl);
			return false;
		}
	}
}
