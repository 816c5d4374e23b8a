package com.gallabex.report.od;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

/**
 * This class represents a named range.
 */
public class NamedRange
{
	private String name;
	private String tableName;
	private int topLeftX = -1;
	private int topLeftY = -1;
	private int bottomRightX = -1;
	private int bottomRightY = -1;
	private boolean isArea;
	private boolean isRepeatRow;
	private boolean isRepeatColumn;
	/**
	 * Optional table name (plain or single-quoted, optional $), a dot, column letters, row digits,
	 * then an optional ":" end cell. For "$Sheet1.$A$1:.$C$5", group 2 is "Sheet1", groups 3/4 are
	 * "A"/"1", and groups 8/9 are "C"/"5". The table name is set without the quotes of a quoted name.
	 */
	private static final String regExp = "(\\$?([^\\. ']+|'[^']+'))?\\.\\$?([A-Z]+)\\$?([0-9]+)(:(\\$?([^\\. ']+|'[^']+'))?\\.\\$?([A-Z]+)\\$?([0-9]+))?";
	private static final int letterCount = 26;



	/**
	 * Constructs a new NamedRange object.
	 *
	 * @param namedRangeElem
	 * @throws IllegalArgumentException
	 */
	public NamedRange(Element namedRangeElem) throws IllegalArgumentException
	{
		// 1. check and set name
		this.name = namedRangeElem.getAttributeValue("name", ODConstants.nsTable);

		// Names may end with underscores or dollar signs.
		// So we cut those...
		int length = this.name.length();
		// Trailing '_' and '$' are stripped, so "Total__$" becomes "Total". The name needs at
		// least one other character, otherwise the index runs below zero and charAt throws.
		while (this.name.charAt(length - 1) == '_' || this.name.charAt(length - 1) == '$')
		{
			length--;
		}
		if (length < this.name.length())
		{
			this.name = this.name.substring(0, length);
		}

		// 2. set main variant of cellRangeAddress
		setCellRangeAddress(namedRangeElem.getAttributeValue("cell-range-address", ODConstants.nsTable));

		// check, if this namedRange is used as repeat row or repeat column
		// the attribute lists the usages separated by spaces, e.g. "print-range repeat-row"
		String rangeUsableAs = " " + namedRangeElem.getAttributeValue("range-usable-as", ODConstants.nsTable) + " ";
		this.isRepeatRow = rangeUsableAs.contains(" repeat-row ");
		this.isRepeatColumn = rangeUsableAs.contains(" repeat-column ");

		// A single cell such as "Sheet1.A1" is not an area. An inverted range, where bottom-right
		// comes before top-left, is not an area either.
		this.isArea = (bottomRightX >= topLeftX) && (bottomRightY >= topLeftY) && !((bottomRightX == topLeftX) && (bottomRightY == topLeftY));
	}



	/**
	 * Sets the NamedRange property 'cellRangeAddress'.
	 */
	private void setCellRangeAddress(String cellRangeAddressValue) throws IllegalArgumentException
	{
		// check value for correctness via regex
		Pattern pattern = Pattern.compile(regExp);

		// now retrieve the groups of the parsed string
		Matcher matcher = pattern.matcher(cellRangeAddressValue);
		// find() accepts a match anywhere in the value. Text around the first range is ignored.
		if (matcher.find())
		{
			String topLeftTable = matcher.group(2);
			String strTopLeftX = matcher.group(3);
			String strTopLeftY = matcher.group(4);
			String bottomRightTable = matcher.group(7);
			String strBottomRightX = matcher.group(8);
			String strBottomRightY = matcher.group(9);

			// the tablenames must be the same
			if (bottomRightTable != null && !bottomRightTable.equals(topLeftTable))
			{
				throw new RuntimeException("Invalid range. Tables for top-right and bottom-left are not equal.");
			}

			// set the tablename and the 4 extreme points of our named-range
			if (topLeftTable != null)
			{
				this.tableName = topLeftTable.replace("'", "");
			}
			else
			{
				throw new IllegalArgumentException("NamedRange has no name.");
			}

			// set the four points of the range
			if (strTopLeftX != null)
			{
				this.topLeftX = getXIndex(strTopLeftX);

				// Letters always give an index of 0 or more. Only row "0" reaches these checks,
				// because it becomes -1.
				if (this.topLeftX < 0)
				{
					throw new IllegalArgumentException("No value for the top left column.");
				}
			}
			if (strTopLeftY != null)
			{
				this.topLeftY = getYIndex(strTopLeftY);
				if (this.topLeftY < 0)
				{
					throw new IllegalArgumentException("No value for the top left row.");
				}
			}

			// For a single cell the end equals the start, so "Sheet1.B3" gives 1,2,1,2. End values
			// are not checked for negatives.
			if (strBottomRightX != null)
			{
				this.bottomRightX = getXIndex(strBottomRightX);
			}
			else
			{
				this.bottomRightX = this.topLeftX;
			}
			if (strBottomRightY != null)
			{
				this.bottomRightY = getYIndex(strBottomRightY);
			}
			else
			{
				this.bottomRightY = this.topLeftY;
			}
		}
		else
		{
			throw new IllegalArgumentException("Parameter 'cellRangeAddressValue' (" + cellRangeAddressValue + ") could not be evaluated.");
		}
	}



	/**
	 * Returns the numerical X-value for columns of a spreadsheet.
	 *
	 * @param spreadsheetX Any value for spreadsheet-columns (A, B, C, ...)
	 * @return The numerical solution for the spreadsheet-X-index, starting at 0 for column A.
	 */
	public static int getXIndex(String spreadsheetX)
	{
		// Letters are read as base 26 with digits 1 to 26, and then 1 is subtracted. "A" gives 0,
		// "Z" gives 25, and "AA" gives 1*26+1-1 = 26. Null or empty also gives 0, the same as "A".
		int result;
		if (spreadsheetX == null || spreadsheetX.length() == 0)
		{
			// No name: 0
			result = 0;
		}
		else
		{
			// Characters which are in the range
			char digit;
			// Value of processed character
			int value;

			// Initialize the result
			result = 0;

			// Iterate through the string
			for (int i = 0; i < spreadsheetX.length(); i++)
			{
				digit = spreadsheetX.charAt(i);
				if (digit >= 'A' && digit <= 'Z')
				{
					value = 1 + (digit - 'A');
				}
				else
				{
					throw new IllegalArgumentException("Parameter 'spreadsheetX' contains illegal character '" + digit + "' at position " + i + ". Allowed are upper case letters from 'A' to 'Z'.");
				}

				// Very long strings overflow int without any error.
				result = result * letterCount + value;
			}

			// The string 'A' equals to 0, not one.
			result--;
		}

		return result;
	}




	/**
	 * Returns the numerical Y-value for rows of a spreadsheet.
	 *
	 * @param spreadsheetY Any value for spreadsheet-rows (1, 2, 3, ...)
	 * @return The numerical solution for the spreadsheet-Y-value ("1" equals to "0").
	 */
	public static int getYIndex(String spreadsheetY)
	{
		// Non-digit input throws NumberFormatException. "1" gives 0, and "0" gives -1.
		int result = Integer.parseInt(spreadsheetY);

		// The string '1' equals to the value 0.
		result--;

		return result;
	}



	/**
	 * Returns true, if the given coordinates are within the range.
	 *
	 * @param coordinateX
	 * @param coordinateY
	 * @return
	 */
	public boolean contains(int coordinateX, int coordinateY)
	{
		boolean xInRange = false;
		boolean yInRange = false;

		// Negative coordinates are never contained. If a start corner is unset (-1), that axis
		// never matches.
		if (coordinateX >= 0 && coordinateY >= 0)
		{
			// check for range
			if (topLeftX >= 0)
			{
				// A negative end falls back to an exact match on the start.
				if (bottomRightX >= 0)
				{
					xInRange = coordinateX >= topLeftX && coordinateX <= bottomRightX;
				}
				else
				{
					xInRange = coordinateX == topLeftX;
				}
			}
			if (topLeftY >= 0)
			{
				if (bottomRightY >= 0)
				{
					yInRange = coordinateY >= topLeftY && coordinateY <= bottomRightY;
				}
				else
				{
					yInRange = coordinateY == topLeftY;
				}
			}
		}


		if (xInRange && yInRange)
		{
			return true;
		}
		else
		{
			return false;
		}
	}



	public boolean contains(NamedRange namedRange)
	{
		if (namedRange != null)
		{
			// Only the two corners are tested. The other range's table name is not compared.
			if (this.contains(namedRange.getTopLeftX(), namedRange.getTopLeftY()) && this.contains(namedRange.getBottomRightX(), namedRange.getBottomRightY()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

	}



	public String getName()
	{
		return name;
	}



	public int getBottomRightX()
	{
		return bottomRightX;
	}



	public int getBottomRightY()
	{
		return bottomRightY;
	}



	public String getTableName()
	{
		return tableName;
	}



	public int getTopLeftX()
	{
		return topLeftX;
	}



	public int getTopLeftY()
	{
		return topLeftY;
	}



	public boolean isRepeatRow()
	{
		return isRepeatRow;
	}



	public boolean isRepeatColumn()
	{
		return isRepeatColumn;
	}



	public boolean isArea()
	{
		return isArea;
	}



	/**
	 * An inverted range also counts as a cell, because this is simply the negation of isArea.
	 */
	public boolean isCell()
	{
		return !isArea;
	}



	@Override
	public String toString()
	{
		// For example "Sheet1.[0, 0]:[2, 4]" for A1:C5.
		return this.tableName + ".[" + this.topLeftX + ", " + this.topLeftY + "]:[" + this.bottomRightX + ", " + this.bottomRightY + "]";
	}
}
