/*
 * Builds the screen from the intent extras CONTENT_URL and CONTENT_TITLE. A WebViewClient drives
 * the loading indicator from page start and finish, and routes every link through onLinkClicked
 * and every finished page through onPageLoaded, the two hooks subclasses override. The banner
 * comes from BaseAdActivity, which reads the banner views through getAdMarvelView and
 * getAdBannerContainer once initializeAdBanner runs.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

/**
 * An in-app web page: the page at the extra content_url under a header titled content_title, with
 * the banner below. Back goes back in the page's history before it closes the screen.
 */
public class WebContentActivity extends BaseAdActivity {
	public static final String CONTENT_URL = "content_url";
	public static final String CONTENT_TITLE = "content_title";

	@InjectView(R.id.header_back_button)
	private Button backButton;

	@InjectView(R.id.header_back_button_area)
	private View backButtonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.web_content_webview)
	protected WebView webView;

	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_content_activity);

		String title = getIntent().getStringExtra(CONTENT_TITLE);
		titleTextView.setText(title == null ? "" : title);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		expandTouchArea(backButtonArea, backButton);

		// JavaScript is on for every page this screen and its subclasses load.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false leaves the WebView to load the link itself. A subclass returning
				// true keeps the current page in place.
				return onLinkClicked(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showIndicator(indicatorImageView);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideIndicator(indicatorImageView);
				// Runs after every finished page, including pages reached by links, back and
				// forward, so subclasses can refresh state tied to the history.
				onPageLoaded();
			}
		});

		String url = getIntent().getStringExtra(CONTENT_URL);
		// With no url extra nothing loads and the page stays blank, while the header and banner
		// still show.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}

		// Called last, after setContentView has bound the injected banner views that the two
		// getters below hand to the superclass.
		initializeAdBanner();
	}

	/**
	 * @return true when the link is handled here; false lets the page open it
	 */
	protected boolean onLinkClicked(String url) {
		return false;
	}

	/** a page finished loading */
	protected void onPageLoaded() {
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Destroys the WebView as the screen goes away; it must not be touched after this point.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}
}
