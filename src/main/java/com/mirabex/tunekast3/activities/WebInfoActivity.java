package com.mirabex.tunekast3.activities;

import com.mirabex.tunekast3.utils.MirabexAppUtils;

/**
 * An information page (menu view type "web"): the page at content_url stays as it is, links
 * tapped on it open in the browser.
 */
public class WebInfoActivity extends WebContentActivity {

	@Override
	protected boolean onLinkClicked(String url) {
		// Returning true keeps the WebView on the current page.
		MirabexAppUtils.openBrowser(this, url);
		return true;
	}
}
