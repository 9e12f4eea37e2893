// Stand-in for the maker's platform (com.dranenex.myqdp), which no registry serves: only what this engine calls.
package com.dranenex.myqdp.server.utils.exception;

/**
 * Checked error of the platform: a key that callers can test, and a message for the user.
 */
public class CustomException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String key;

	public CustomException(String key, String message) {
		super(message);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
