// Stand-in for the axhive library's renamed Apache HTTP client (not served by any Maven registry); a
// small replacement over HttpURLConnection with the members the app calls: CloseableHttpClient.
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.StatusLine;
import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CloseableHttpClient {

	private static final int MAX_REDIRECTS = 10;

	private final BasicHttpClientConnectionManager connectionManager;
	private final RequestConfig config;
	private final LaxRedirectStrategy redirectStrategy;

	CloseableHttpClient(BasicHttpClientConnectionManager connectionManager, RequestConfig config,
			LaxRedirectStrategy redirectStrategy) {
		this.connectionManager = connectionManager;
		this.config = config;
		this.redirectStrategy = redirectStrategy;
	}

	/**
	 * Sends the GET and answers its status once the headers are in; the body is not read.
	 */
	public CloseableHttpResponse execute(HttpGet request) throws IOException {
		URL url = request.getURI().toURL();
		for (int hop = 0; ; hop++) {
			HttpURLConnection connection = connectionManager.open(url);
			connection.setConnectTimeout(config.getConnectTimeout());
			connection.setReadTimeout(config.getSocketTimeout());
			connection.setInstanceFollowRedirects(config.isRedirectsEnabled() && redirectStrategy == null);
			final int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// After 10 hops the redirect response itself is returned; Apache HttpClient allows 50
			// and then throws.
			if (config.isRedirectsEnabled() && redirectStrategy != null && redirectStrategy.isRedirected(status)
					&& location != null && hop < MAX_REDIRECTS) {
				url = new URL(url, location);
				continue;
			}
			return new CloseableHttpResponse() {
				@Override
				public StatusLine getStatusLine() {
					return new StatusLine(status);
				}
			};
		}
	}

	public void close() {
		connectionManager.shutdown();
	}
}
