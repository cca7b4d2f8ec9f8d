// Stand-in for the axhive library's renamed Apache HTTP client (not served by any Maven registry); a
// small replacement over HttpURLConnection with the members the app calls: HttpGet.
package com.axhive.apachehttp.client.methods;

import java.net.URI;

public class HttpGet {

	private final URI uri;

	public HttpGet(String uri) {
		this.uri = URI.create(uri);
	}

	public URI getURI() {
		return uri;
	}
}
