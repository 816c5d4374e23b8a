package com.gallabex.report.parameter;

public interface ILanguageReportParameter extends IReportParameter {

	/**
	 * Same name as IFormatReportParameter.DESCRIPTION_ID; classes implementing both must qualify
	 * it.
	 */
	public static final String DESCRIPTION_ID = "language";

	/**
	 * Gewünschte Sprache bzw. null, wenn keine Angabe vorhanden ist oder eine Sprachauswahl notwendig ist.
	 */
	public String getLanguage();

	/**
	 * Setzt gewünschte Sprache.
	 */
	public void setLanguage(String language);

}
