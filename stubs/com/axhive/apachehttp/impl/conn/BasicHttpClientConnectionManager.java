// Stand-in for the axhive library's renamed Apache HTTP client (not served by any Maven registry); a
// small replacement over HttpURLConnection with the members the app calls: BasicHttpClientConnectionManager.
package com.axhive.apachehttp.impl.conn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds one connection at a time: opening a new one releases the previous; shutdown() releases it.
 */
public class BasicHttpClientConnectionManager {

	private HttpURLConnection connection;

	public synchronized HttpURLConnection open(URL url) throws IOException {
		shutdown();
		connection = (HttpURLConnection) url.openConnection();
		return connection;
	}

	public synchronized void shutdown() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
