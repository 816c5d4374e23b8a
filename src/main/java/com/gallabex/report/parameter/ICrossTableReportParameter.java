package com.gallabex.report.parameter;

/**
 * Accessors for the two string values of a cross-table report.
 */
public interface ICrossTableReportParameter {
	public String getAValue();
	public void setAValue(String aValue);

	public String getBValue();

	public void setBValue(String bValue);
}
