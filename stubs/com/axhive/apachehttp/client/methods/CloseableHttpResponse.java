// Stand-in for the axhive library's renamed Apache HTTP client (not served by any Maven registry); a
// small replacement over HttpURLConnection with the members the app calls: CloseableHttpResponse.
package com.axhive.apachehttp.client.methods;

import com.axhive.apachehttp.StatusLine;

/**
 * No close() here, whereas Apache's response is Closeable.
 */
public interface CloseableHttpResponse {
	StatusLine getStatusLine();
}
