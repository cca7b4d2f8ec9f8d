package com.mirabex.tunekast3.utils.ads;

/**
 * Status codes passed to AdStatusListener, and the answers a listener gives.
 */
public class Status {
	public static final int RECEIVED = 1;
	public static final int FAIL_TO_RECEIVE = 2;
	public static final int FAIL_TO_SHOW = 4;
	public static final int STARTED = 5;
	public static final int CLOSED = 6;

	/**
	 * Answers start at 100, apart from the status codes, so an answer never equals a status.
	 */
	public static final int ANSWER_DEFAULT = 100;
	public static final int ANSWER_DISPLAY = 101;

	/** readable name of a status code */
	public static String print(int status) {
		switch (status) {
			case RECEIVED:
				return "RECEIVED";
			case FAIL_TO_RECEIVE:
				return "FAIL_TO_RECEIVE";
			case FAIL_TO_SHOW:
				return "FAIL_TO_SHOW";
			case STARTED:
				return "STARTED";
			case CLOSED:
				return "CLOSED";
			// Any other code, such as 3, prints as UNKNOWN(3).
			default:
				return "UNKNOWN(" + status + ")";
		}
	}
}
