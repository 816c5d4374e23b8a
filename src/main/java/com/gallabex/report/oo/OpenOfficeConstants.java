/*
 * Defines the format keys, file extensions and DocumentFormat values used for OpenOffice
 * conversion, together with two lookup maps and, for each template format, the formats it can be
 * converted to. The maps index the formats by upper-cased format key and by upper-cased extension,
 * so every lookup must upper-case its argument first, as OpenOfficeHelper does. The convert arrays
 * are what OpenOfficeHelper.getAvailableDocumentFormats returns for an ODS, ODT or ODG template.
 */
package com.gallabex.report.oo;

import com.gallabex.report.od.DocumentFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds constants used by implementations which integrate with OpenOffice products.
 */
public interface OpenOfficeConstants {

	/**
	 * Format keys match the file extensions except for the two 97 formats, where the key is xls97
	 * or doc97 and the extension is xls or doc.
	 */
	public static final String FORMAT_KEY_ODG = "odg";
	public static final String FORMAT_KEY_ODS = "ods";
	public static final String FORMAT_KEY_ODT = "odt";
	public static final String FORMAT_KEY_PDF = "pdf";
	public static final String FORMAT_KEY_HTML = "html";
	public static final String FORMAT_KEY_XLS_97 = "xls97";
	public static final String FORMAT_KEY_DOC_97 = "doc97";
	public static final String FORMAT_KEY_XLSX = "xlsx";
	public static final String FORMAT_KEY_DOCX = "docx";

	/**
	 * Only the three OpenDocument formats are accepted as inputs, the same three that have a
	 * convert list below.
	 */
	public static final String[] INPUT_FORMAT_KEYS = new String[] { FORMAT_KEY_ODG, FORMAT_KEY_ODS, FORMAT_KEY_ODT };
	/**
	 * Every format key can be an output, including the three input formats themselves.
	 */
	public static final String[] OUTPUT_FORMAT_KEYS = new String[] { FORMAT_KEY_ODG, FORMAT_KEY_ODS, FORMAT_KEY_ODT,
	        FORMAT_KEY_PDF, FORMAT_KEY_HTML, FORMAT_KEY_XLS_97, FORMAT_KEY_DOC_97, FORMAT_KEY_XLSX, FORMAT_KEY_DOCX };

	public static final String FILE_EXTENSION_ODG = "odg";
	public static final String FILE_EXTENSION_ODS = "ods";
	public static final String FILE_EXTENSION_ODT = "odt";
	public static final String FILE_EXTENSION_PDF = "pdf";
	public static final String FILE_EXTENSION_HTML = "html";
	public static final String FILE_EXTENSION_XLS_97 = "xls";
	public static final String FILE_EXTENSION_DOC_97 = "doc";
	public static final String FILE_EXTENSION_XLSX = "xlsx";
	public static final String FILE_EXTENSION_DOCX = "docx";

	/**
	 * These are the same objects as DocumentFormat's own constants, so comparing a format against
	 * them with == works.
	 */
	public static final DocumentFormat DOC_FORMAT_ODG = DocumentFormat.ODG;
	public static final DocumentFormat DOC_FORMAT_ODS = DocumentFormat.ODS;
	public static final DocumentFormat DOC_FORMAT_ODT = DocumentFormat.ODT;
	public static final DocumentFormat DOC_FORMAT_PDF = DocumentFormat.PDF;
	public static final DocumentFormat DOC_FORMAT_HTML = DocumentFormat.HTML;
	public static final DocumentFormat DOC_FORMAT_XLS_97 = DocumentFormat.XLS_97;
	public static final DocumentFormat DOC_FORMAT_DOC_97 = DocumentFormat.DOC_97;
	public static final DocumentFormat DOC_FORMAT_XLSX = DocumentFormat.XLSX;
	public static final DocumentFormat DOC_FORMAT_DOCX = DocumentFormat.DOCX;

	/**
	 * Keys come from each format's own getFormatKey, upper-cased, so a lookup for "Pdf" must first
	 * become "PDF". The anonymous HashMap subclass is filled once by its initializer block, and
	 * the unmodifiable view makes any put on the public map throw.
	 */
	public static final Map<String, DocumentFormat> FORMAT_KEYS_AND_DOCUMENT_FORMAT_MAP = Collections.unmodifiableMap(
	        new HashMap<String, DocumentFormat>() {

		        {
			        put(DOC_FORMAT_ODG.getFormatKey().toUpperCase(), DOC_FORMAT_ODG);
			        put(DOC_FORMAT_ODS.getFormatKey().toUpperCase(), DOC_FORMAT_ODS);
			        put(DOC_FORMAT_ODT.getFormatKey().toUpperCase(), DOC_FORMAT_ODT);
			        put(DOC_FORMAT_PDF.getFormatKey().toUpperCase(), DOC_FORMAT_PDF);
			        put(DOC_FORMAT_HTML.getFormatKey().toUpperCase(), DOC_FORMAT_HTML);
			        put(DOC_FORMAT_XLS_97.getFormatKey().toUpperCase(), DOC_FORMAT_XLS_97);
			        put(DOC_FORMAT_DOC_97.getFormatKey().toUpperCase(), DOC_FORMAT_DOC_97);
			        put(DOC_FORMAT_XLSX.getFormatKey().toUpperCase(), DOC_FORMAT_XLSX);
			        put(DOC_FORMAT_DOCX.getFormatKey().toUpperCase(), DOC_FORMAT_DOCX);
		        }
	        });

	/**
	 * Same scheme, but keyed by upper-cased getExtension; if two formats ever shared an extension,
	 * the later put would replace the earlier one.
	 */
	public static final Map<String, DocumentFormat> EXTENSION_AND_DOCUMENT_FORMAT_MAP = Collections.unmodifiableMap(
	        new HashMap<String, DocumentFormat>() {

		        {
			        put(DOC_FORMAT_ODG.getExtension().toUpperCase(), DOC_FORMAT_ODG);
			        put(DOC_FORMAT_ODS.getExtension().toUpperCase(), DOC_FORMAT_ODS);
			        put(DOC_FORMAT_ODT.getExtension().toUpperCase(), DOC_FORMAT_ODT);
			        put(DOC_FORMAT_PDF.getExtension().toUpperCase(), DOC_FORMAT_PDF);
			        put(DOC_FORMAT_HTML.getExtension().toUpperCase(), DOC_FORMAT_HTML);
			        put(DOC_FORMAT_XLS_97.getExtension().toUpperCase(), DOC_FORMAT_XLS_97);
			        put(DOC_FORMAT_DOC_97.getExtension().toUpperCase(), DOC_FORMAT_DOC_97);
			        put(DOC_FORMAT_XLSX.getExtension().toUpperCase(), DOC_FORMAT_XLSX);
			        put(DOC_FORMAT_DOCX.getExtension().toUpperCase(), DOC_FORMAT_DOCX);
		        }
	        });

	/**
	 * Lists all nine formats, in a different order from the key arrays, starting with ODT.
	 */
	public static final DocumentFormat[] DOC_FORMATS = new DocumentFormat[] { DOC_FORMAT_ODT, DOC_FORMAT_ODS,
	        DOC_FORMAT_ODG, DOC_FORMAT_PDF, DOC_FORMAT_HTML, DOC_FORMAT_XLS_97, DOC_FORMAT_DOC_97, DOC_FORMAT_XLSX,
	        DOC_FORMAT_DOCX };

	/**
	 * Each convert list starts with the template's own format and then lists the formats it can be
	 * exported to; a drawing can only be exported to PDF.
	 */
	public static final DocumentFormat[] ODG_CONVERT_FORMATS = new DocumentFormat[] { DOC_FORMAT_ODG, DOC_FORMAT_PDF };

	/**
	 * A spreadsheet can be exported to the Excel formats but not to the Word formats.
	 */
	public static final DocumentFormat[] ODS_CONVERT_FORMATS = new DocumentFormat[] { DOC_FORMAT_ODS, DOC_FORMAT_PDF,
	        DOC_FORMAT_HTML, DOC_FORMAT_XLS_97, DOC_FORMAT_XLSX };

	/**
	 * A text document can be exported to the Word formats but not to the spreadsheet formats.
	 */
	public static final DocumentFormat[] ODT_CONVERT_FORMATS = new DocumentFormat[] { DOC_FORMAT_ODT, DOC_FORMAT_PDF,
	        DOC_FORMAT_HTML, DOC_FORMAT_DOC_97, DOC_FORMAT_DOCX };
}
