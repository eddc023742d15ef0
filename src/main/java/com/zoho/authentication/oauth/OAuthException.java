/*
 * Callers and tests tell failures apart by getErrorCode; for example, ProvidersAndFeaturesTest
 * expects 27 when a deleted feature's ID is looked up.
 */
package com.zoho.authentication.oauth;

/**
 * A failure in an OAuth operation, with the error code that tells which.
 * The code is 0 where none is given.
 */
public class OAuthException extends Exception {

	private final int errorCode;

	public OAuthException(String message) {
		this(message, 0);
	}

	public OAuthException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * A wrapped cause gets code 0, the same as a failure with only a message.
	 */
	public OAuthException(Throwable cause) {
		super(cause);
		this.errorCode = 0;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
