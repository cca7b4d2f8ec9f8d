// Stand-in for the axhive library's renamed Apache HTTP client (not served by any Maven registry); a
// small replacement over HttpURLConnection with the members the app calls: RequestConfig.
package com.axhive.apachehttp.client.config;

/**
 * Timeouts in milliseconds and whether redirects are followed.
 */
public class RequestConfig {

	private final int socketTimeout;
	private final int connectTimeout;
	private final boolean redirectsEnabled;

	private RequestConfig(int socketTimeout, int connectTimeout, boolean redirectsEnabled) {
		this.socketTimeout = socketTimeout;
		this.connectTimeout = connectTimeout;
		this.redirectsEnabled = redirectsEnabled;
	}

	public static Builder custom() {
		return new Builder();
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public boolean isRedirectsEnabled() {
		return redirectsEnabled;
	}

	public static class Builder {
		/**
		 * Timeouts start at 0, which HttpURLConnection reads as no limit; Apache's builder starts
		 * them at -1.
		 */
		private int socketTimeout;
		private int connectTimeout;
		private boolean redirectsEnabled = true;

		public Builder setSocketTimeout(int socketTimeout) {
			this.socketTimeout = socketTimeout;
			return this;
		}

		public Builder setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public Builder setRedirectsEnabled(boolean redirectsEnabled) {
			this.redirectsEnabled = redirectsEnabled;
			return this;
		}

		public RequestConfig build() {
			return new RequestConfig(socketTimeout, connectTimeout, redirectsEnabled);
		}
	}
}
