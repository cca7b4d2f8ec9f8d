// Stand-in for the axhive library's renamed Apache HTTP client (not served by any Maven registry); a
// small replacement over HttpURLConnection with the members the app calls: HttpClientBuilder.
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;

public class HttpClientBuilder {

	private BasicHttpClientConnectionManager connectionManager;
	private RequestConfig requestConfig;
	private LaxRedirectStrategy redirectStrategy;

	public static HttpClientBuilder create() {
		return new HttpClientBuilder();
	}

	public HttpClientBuilder setConnectionManager(BasicHttpClientConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		return this;
	}

	public HttpClientBuilder setDefaultRequestConfig(RequestConfig requestConfig) {
		this.requestConfig = requestConfig;
		return this;
	}

	public HttpClientBuilder setRedirectStrategy(LaxRedirectStrategy redirectStrategy) {
		this.redirectStrategy = redirectStrategy;
		return this;
	}

	public CloseableHttpClient build() {
		// With no manager given this builds a one-connection manager; Apache's builder defaults to
		// a pooling one.
		return new CloseableHttpClient(connectionManager != null ? connectionManager : new BasicHttpClientConnectionManager(),
				requestConfig != null ? requestConfig : RequestConfig.custom().build(), redirectStrategy);
	}
}
