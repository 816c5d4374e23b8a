/*
 * Holds a field name with its column and row index; the constructor sets all three and plain
 * getters and setters read or change them.
 */
package com.gallabex.report.od;

public class Field
{
	private String name = null;

	private int columnIdx = 0;
	private int rowIdx = 0;


	public Field(String name, int columnIndex, int rowIndex)
	{
		this.name = name;
		this.columnIdx = columnIndex;
		this.rowIdx = rowIndex;
	}



	/**
	 * Gets the field name.
	 **/
	public String getName()
	{
		return name;
	}



	public void setName(String name)
	{
		this.name = name;
	}



	public int getColumnIndex()
	{
		return columnIdx;
	}



	public void setColumnIndex(int columnIndex)
	{
		this.columnIdx = columnIndex;
	}



	public int getRowIndex()
	{
		return rowIdx;
	}



	public void setRowIndex(int rowIndex)
	{
		this.rowIdx = rowIndex;
	}



	@Override
	public String toString()
	{
		// Renders as name@[column, row], e.g. name "total", column 2, row 5 gives "total@[2, 5]".
		return name + "@[" + columnIdx + ", " + rowIdx + "]";
	}

}
