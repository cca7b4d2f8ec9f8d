// Stand-in for the axhive logging library (not served by any Maven registry): ContextGetter.
package com.axhive.logging;

import android.content.Context;

/**
 * Gives the logging library a Context (for its settings and its log file).
 */
public interface ContextGetter {
	Context getContext();
}
