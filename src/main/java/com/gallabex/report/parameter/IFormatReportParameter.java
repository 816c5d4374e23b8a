package com.gallabex.report.parameter;

import java.util.List;

public interface IFormatReportParameter extends IReportParameter {

	/**
	 * DefaultReportParameter implements both this and ILanguageReportParameter, which both declare
	 * DESCRIPTION_ID. Inside it the name must be qualified by interface.
	 */
	public static final String DESCRIPTION_ID = "format";

	/**
	 * Gewünschtes Ausgabeformat oder null, wenn keine Anngabe vorhanden ist oder eine Format Auswahl notwendig ist.
	 */
	public String getFormat();

	/**
	 * Setzt gewünschtes Ausgabeformat.
	 */
	public void setFormat(String format);

	/**
	 * Liste verfügbarere Ausgabeformate bzw. null, wenn keine Angabe vorhanden ist.
	 */
	public List<String> getAvailableFormats();

	/**
	 * Setzt Liste der verfügbaren Ausgabeformate.
	 */
	public void setAvailableFormats(List<String> formats);

}
