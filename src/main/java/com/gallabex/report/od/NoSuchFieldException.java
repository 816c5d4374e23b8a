/*
 * Checked exception that carries the missing field's name as its message; without arguments, it
 * has no message.
 */
package com.gallabex.report.od;

public class NoSuchFieldException extends Exception
{

	private static final long serialVersionUID = 1L;

	public NoSuchFieldException()
	{

	}




	public NoSuchFieldException(String fieldName)
	{
		super(fieldName);
	}

}
