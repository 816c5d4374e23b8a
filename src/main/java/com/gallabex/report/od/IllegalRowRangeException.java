package com.gallabex.report.od;

/**
 * Checked exception thrown while filling content and tables.
 */
public class IllegalRowRangeException extends Exception
{

	private static final long serialVersionUID = 1L;

	public IllegalRowRangeException()
	{

	}




	/**
	 * The given text becomes the exception message.
	 */
	public IllegalRowRangeException(String message)
	{
		super(message);
	}

}
