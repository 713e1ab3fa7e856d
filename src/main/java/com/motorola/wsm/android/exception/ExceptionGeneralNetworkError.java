/*
 * Checked exception for a network failure: a transport that cannot listen, or no way to reach a
 * remote end.
 */
package com.motorola.wsm.android.exception;

public class ExceptionGeneralNetworkError extends Exception {

	private static final long serialVersionUID = 1L;

	public ExceptionGeneralNetworkError(String errorMessage) {
		super(errorMessage);
	}
}
