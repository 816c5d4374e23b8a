/*
 * Exposes two string values, aValue and bValue, as child elements of the request root through the
 * inherited child-element helpers.
 */
package com.gallabex.report.parameter;

import com.gallabex.xml.XMLContainer;

public class CrossTableReportParameter extends BaseReportParameter implements ICrossTableReportParameter {

	private static final long serialVersionUID = 1L;

	public CrossTableReportParameter(XMLContainer xmlRequest) {
		super(xmlRequest);
	}

	@Override
	public String getAValue() {
		return getRootChildElementValue("aValue");
	}

	@Override
	public void setAValue(String aValue) {
		setRootChildElementValue("aValue", aValue);
	}

	@Override
	public String getBValue() {
		return getRootChildElementValue("bValue");
	}

	@Override
	public void setBValue(String bValue) {
		setRootChildElementValue("bValue", bValue);
	}

	

}
