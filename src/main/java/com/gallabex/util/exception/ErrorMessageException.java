package com.gallabex.util.exception;

/**
 * A checked exception whose message is meant for the user.
 */
public class ErrorMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public ErrorMessageException(String message) {
		super(message);
	}
}
