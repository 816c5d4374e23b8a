/*
 * Checked exception whose optional message is passed unchanged to Exception.
 */
package com.gallabex.report.od;

public class IncompatibleCellTypeException extends Exception
{

	private static final long serialVersionUID = 1L;

	public IncompatibleCellTypeException()
	{

	}




	public IncompatibleCellTypeException(String message)
	{
		super(message);
	}


}
