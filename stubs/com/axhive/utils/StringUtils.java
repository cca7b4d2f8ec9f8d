// Stand-in for the axhive utils library (not served by any Maven registry): StringUtils.
package com.axhive.utils;

public class StringUtils {

	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
