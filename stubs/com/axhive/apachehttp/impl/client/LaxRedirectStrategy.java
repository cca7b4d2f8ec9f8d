// Stand-in for the axhive library's renamed Apache HTTP client (not served by any Maven registry); a
// small replacement over HttpURLConnection with the members the app calls: LaxRedirectStrategy.
package com.axhive.apachehttp.impl.client;

/**
 * Follows every redirect status, also from http to https and back (which HttpURLConnection does
 * not do on its own).
 */
public class LaxRedirectStrategy {

	public boolean isRedirected(int statusCode) {
		return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308;
	}
}
