package de.zalrera.kartenwerft.inappbilling.util;

/**
 * Result of a billing operation: the response code and a message.
 */
public class IabResult {
	/**
	 * Stores the code and message as given, without checking either.
	 */
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}
}
