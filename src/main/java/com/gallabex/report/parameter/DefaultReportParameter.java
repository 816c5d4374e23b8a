/*
 * Combines format and language access over one request. Both helpers are built on this object's
 * own container, so values set through them land in the same XML. The report is complete only when
 * both a format and a language are set.
 */
package com.gallabex.report.parameter;

import com.gallabex.xml.XMLContainer;

import java.util.List;

/**
 *
 * Basisimplementierung für IReportParameter, in der bereits alle besser per
 * IReportParameter ansprechbaren Parameter vorhanden sind.
 *
 */
public class DefaultReportParameter extends BaseReportParameter implements IReportParameter, IFormatReportParameter,
		ILanguageReportParameter {

	private static final long serialVersionUID = 1L;

	/**
	 * Field initializers run after the superclass constructor, so getXMLContainer() already
	 * returns the container chosen there, including the empty one made for a null request.
	 */
	protected FormatReportParameter formatReportParameter = new FormatReportParameter(getXMLContainer());
	protected LanguageReportParameter languageReportParameter = new LanguageReportParameter(getXMLContainer());

	public DefaultReportParameter() {
	}

	public DefaultReportParameter(XMLContainer xmlRequest) {
		super(xmlRequest);
	}

	public Long getUserReportPK() {
		return getRootAttributeAsLong("userReportPK");
	}

	/**
	 * Stored as a root attribute; the setter takes any Object, and the getter reads the value back
	 * as a Long.
	 */
	public void setUserReportPK(Object userReportPK) {
		setRootAttribute("userReportPK", userReportPK);
	}

	@Override
	public String getFormat() {
		return formatReportParameter.getFormat();
	}

	@Override
	public void setFormat(String format) {
		formatReportParameter.setFormat(format);
	}

	@Override
	public List<String> getAvailableFormats() {
		return formatReportParameter.getAvailableFormats();
	}

	@Override
	public void setAvailableFormats(List<String> formats) {
		formatReportParameter.setAvailableFormats(formats);
	}

	@Override
	public String getLanguage() {
		return languageReportParameter.getLanguage();
	}

	@Override
	public void setLanguage(String language) {
		languageReportParameter.setLanguage(language);
	}

	@Override
	public boolean isComplete() {
		return languageReportParameter.isComplete() && formatReportParameter.isComplete();
	}

}
