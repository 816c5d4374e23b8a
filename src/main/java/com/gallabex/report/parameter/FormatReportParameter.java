/*
 * Keeps the chosen output format in the root attribute format and the offered formats in
 * availableFormats children. The parameter counts as complete once a format is set, whatever its
 * value.
 */
package com.gallabex.report.parameter;

import com.gallabex.xml.XMLContainer;

import java.util.List;

public class FormatReportParameter extends BaseReportParameter implements IFormatReportParameter {

	private static final long serialVersionUID = 1L;

	public FormatReportParameter(XMLContainer xmlRequest) {
		super(xmlRequest);
	}

	@Override
	public String getFormat() {
		return getRootAttribute("format");
	}

	@Override
	public void setFormat(String format) {
		setRootAttribute("format", format);
	}

	@Override
	public List<String> getAvailableFormats() {
		return getRootChildElementValues("availableFormats");
	}

	@Override
	public void setAvailableFormats(List<String> formats) {
		setRootChildElementValues("availableFormats", formats);
	}

	@Override
	public boolean isComplete() {
		return getFormat() != null;
	}

}
