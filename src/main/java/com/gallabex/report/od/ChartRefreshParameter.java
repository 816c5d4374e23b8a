/*
 * Serializable bean that holds a chart name prefix and the cell ranges to refresh. The ranges are
 * stored in serializable form and converted back to UNO CellRangeAddress objects when asked for.
 */
package com.gallabex.report.od;

import com.sun.star.table.CellRangeAddress;

import java.io.Serializable;

/**
 * This class contains the parameters for the refresh of a chart in an embedded document.
 */
public class ChartRefreshParameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String chartNamePrefix;
	private SerializableCellRangeAddress[] serializableCellRangeAddresses;

	/**
	 * Both fields stay null until the setters are called.
	 */
	public ChartRefreshParameter() {
	}

	public ChartRefreshParameter(String chartNamePrefix, SerializableCellRangeAddress[] serializableCellRangeAddresses)
	{
		this.chartNamePrefix = chartNamePrefix;
		this.serializableCellRangeAddresses = serializableCellRangeAddresses;
	}

	public String getChartNamePrefix() {
		return chartNamePrefix;
	}

	public void setChartNamePrefix(String chartNamePrefix) {
		this.chartNamePrefix = chartNamePrefix;
	}

	/**
	 * Returns the stored array itself, so changes to its elements affect this object.
	 */
	public SerializableCellRangeAddress[] getSerializableCellRangeAddresses() {
		return serializableCellRangeAddresses;
	}

	public void setSerializableCellRangeAddresses(SerializableCellRangeAddress[] serializableCellRangeAddresses) {
		this.serializableCellRangeAddresses = serializableCellRangeAddresses;
	}

	/**
	 * Converts each stored range in order into a new array of the same length; the stored array
	 * must be non-null.
	 */
	public CellRangeAddress[] getOriginalCellRangeAddresses() {
		CellRangeAddress[] cellRangeAddresses = new CellRangeAddress[serializableCellRangeAddresses.length];
		for (int i = 0; i < serializableCellRangeAddresses.length; i++) {
			cellRangeAddresses[i] = serializableCellRangeAddresses[i].getOriginalCellRangeAddress();
		}
		return cellRangeAddresses;
	}
	
}
