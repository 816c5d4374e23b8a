/*
 * Keeps the requested language in the root attribute language. The parameter is complete as soon
 * as getLanguage returns a non-null value.
 */
package com.gallabex.report.parameter;

import com.gallabex.xml.XMLContainer;

/**
 * 
 * Querschnitts-XE-Report-Parameter, wenn ein Report nur eine Sprachauswahl besitzt.
 * 
 */
public class LanguageReportParameter extends BaseReportParameter implements ILanguageReportParameter {

	private static final long serialVersionUID = 1L;

	public LanguageReportParameter(XMLContainer xmlRequest) {
		super(xmlRequest);
	}

	@Override
	public String getLanguage() {
		return getRootAttribute("language");
	}

	@Override
	public void setLanguage(String language) {
		setRootAttribute("language", language);
	}

	@Override
	public boolean isComplete() {
		return getLanguage() != null;
	}

}
