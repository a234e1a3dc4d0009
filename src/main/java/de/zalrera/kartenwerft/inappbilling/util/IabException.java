/*
 * Checked exception that carries an IabResult; every constructor funnels into the (IabResult,
 * Exception) one, which takes its message from the result and keeps the result for getResult.
 */
package de.zalrera.kartenwerft.inappbilling.util;

public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		// r must not be null, because its message is read before the field is set.
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IabResult (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}
}
