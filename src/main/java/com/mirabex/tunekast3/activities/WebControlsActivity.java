/*
 * Shows the web_controls_layout bar and wires its three buttons to the WebView's goBack, goForward
 * and reload. The enabled state of back and forward follows the WebView history: onPageLoaded
 * recomputes it, once at creation and again after each page the parent's WebViewClient sees
 * finish.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

/**
 * A web page with back, forward and reload buttons (menu view type "web1", and the page of an
 * address UriContentController opens).
 */
public class WebControlsActivity extends WebContentActivity {

	@InjectView(R.id.web_controls_layout)
	private View controlsLayout;

	@InjectView(R.id.web_controls_back)
	private Button goBackButton;

	@InjectView(R.id.web_controls_forward)
	private Button goForwardButton;

	@InjectView(R.id.web_controls_reload)
	private Button reloadButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controls bar belongs to the layout WebContentActivity sets; this screen makes it
		// visible.
		controlsLayout.setVisibility(View.VISIBLE);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		goForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		// Sets the initial button states before the first page finishes, since the parent calls
		// onPageLoaded only from onPageFinished.
		onPageLoaded();
	}

	@Override
	protected void onPageLoaded() {
		goBackButton.setEnabled(webView.canGoBack());
		goForwardButton.setEnabled(webView.canGoForward());
	}
}
