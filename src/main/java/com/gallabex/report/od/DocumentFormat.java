package com.gallabex.report.od;

import com.gallabex.util.CollectionsHelper;

import java.util.List;
import java.util.Objects;

/**
 * Enum der unterstuetzten Dokumentformate (NICHT mime)<p>
 *  
 * ODG Open Document Drawing
 * ODS Open Document Spreadsheet
 * ODT Open Document Text
 * 
 * 
 */
public enum DocumentFormat {

	ODS("ods", "ODS (Open Document Spreadsheet)"),
	ODT("odt", "ODT (Open Document Text)"),
	ODG("odg", "ODG (Open Document Drawing)"),
	CSV("csv", "CSV (Comma Separated Values)"),
	PDF("pdf", "PDF (Portable Document Format)"),
	/**
	 * Shares the extension "pdf" with PDF and must stay after it, so fromExtension("pdf") keeps
	 * returning PDF.
	 */
	PDF_A1("pdf", "PDF/A1 (Portable Document Format)"),
	HTML("html", "HTML (Hypertext Markup Language)"),
	XLS_97("xls97", "xls", "XLS (MS Excel 97-2003)"),
	XLSX("xlsx", "XLSX (MS Excel 2007-2016)"),
	DOC_97("doc97", "doc", "DOC (MS Word 97-2003)"),
	DOCX("docx", "DOCX (MS Word 2007-2016)");


	/**
	 * ODG and PDF_A1 are not offered as report formats.
	 */
	public final static List<DocumentFormat> REPORT_FORMATS = CollectionsHelper.createUnmodifiableList(
		ODS,
		XLS_97,
		XLSX,
		CSV,
		ODT,
		DOC_97,
		DOCX,
		PDF,
		HTML
	);

	public final static List<DocumentFormat> ODG_CONVERT_FORMATS = CollectionsHelper.createUnmodifiableList(
		ODG,
		PDF,
		PDF_A1
	);

	public final static List<DocumentFormat> ODS_CONVERT_FORMATS = CollectionsHelper.createUnmodifiableList(
		ODS,
		CSV,
		PDF,
		PDF_A1,
		HTML,
		XLS_97,
		XLSX
	);

	public final static List<DocumentFormat> ODT_CONVERT_FORMATS = CollectionsHelper.createUnmodifiableList(
		ODT,
		PDF,
		PDF_A1,
		HTML,
		DOC_97,
		DOCX
	);


	/**
	 * Is the given DocumentFormat a valid input Format for reporting?
	 *
	 * @param documentFormat
	 * @return
	 */
	public static boolean isInputFormat(DocumentFormat documentFormat){
		// Only the three Open Document formats can be used as input; null returns false.
		if(
			documentFormat == ODS
			|| documentFormat == ODT
			|| documentFormat == ODG
		){
			return true;
		}

		return false;
	}

	/**
	 * Returns first DocumentFormat of this enum with matching file extension.
	 * e.g. since PDF occurs before PDF_A1 in this enum, passing "pdf" will return PDF.
	 *
	 * @param fileExtension file extension of desired target document Format
	 * @return DocumentFormat
	 */
	public static DocumentFormat fromExtension(String fileExtension){
		Objects.requireNonNull(fileExtension);
		for(DocumentFormat documentFormat : values()){
			// Case-insensitive, so "PDF" also matches; no match returns null, and a null argument
			// throws NullPointerException.
			if(documentFormat.getExtension().equalsIgnoreCase(fileExtension)){
				return documentFormat;
			}
		}

		return null;
	}

	/**
	 * Returns first DocumentFormat of this enum whose enum constant name matches (ignoring case).
	 *
	 * @param name targetFormat's name/id
	 * @return DocumentFormat
	 */
	public static DocumentFormat fromName(String name){
		Objects.requireNonNull(name);
		for(DocumentFormat documentFormat : values()){
			// Compares the constant name, so "pdf_a1" gives PDF_A1, while a display name like
			// "PDF/A1 (Portable Document Format)" returns null.
			if(documentFormat.name().equalsIgnoreCase(name)){
				return documentFormat;
			}
		}

		return null;
	}


	private String formatKey;
	private String extension;
	private String displayName;

	/**
	 * The format key, the name of a conversion target, is the extension.
	 */
	DocumentFormat(String extension, String displayName) {
		this(extension, extension, displayName);
	}

	DocumentFormat(String formatKey, String extension, String displayName) {
		this.formatKey = formatKey;
		this.displayName = displayName;
		this.extension = extension;
	}


	public String getFormatKey() {
		return formatKey;
	}


	public String getExtension() {
		return extension;
	}

	public String getName() {
		return displayName;
	}


	@Override
	public String toString() {
		// Returns the display name, which differs from name(); fromName() expects name().
		return displayName;
	}
}
