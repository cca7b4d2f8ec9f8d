// Stand-in for the axhive library's renamed Apache HTTP client (not served by any Maven registry); a
// small replacement over HttpURLConnection with the members the app calls: StatusLine.
package com.axhive.apachehttp;

public class StatusLine {

	private final int statusCode;

	public StatusLine(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
