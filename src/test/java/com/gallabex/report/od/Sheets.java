/*
 * Builds spreadsheet templates from content.xml fragments for the od tests. cell, row, table and
 * named produce the XML pieces, and spreadsheet wraps them into an ODS package opened as a
 * SpreadsheetDocument. reopen parses again what a document writes, so that asserts see the saved
 * form, and html has the shared LibreOffice convert the result to HTML. record and list build the
 * data passed to setValues.
 */
package com.gallabex.report.od;

import com.gallabex.report.TestDocuments;
import com.gallabex.report.TestOffice;

import java.nio.charset.StandardCharsets;

/**
 * Spreadsheet templates for the tests, written as content.xml pieces.
 */
final class Sheets {

	private Sheets() {
	}

	static String cell(String text) {
		// The text goes in raw, so it may carry markup such as text:span, and the caller must
		// escape "&" itself.
		return "<table:table-cell office:value-type=\"string\"><text:p>" + text + "</text:p></table:table-cell>";
	}

	/**
	 * A cell with no value type; reading it back gives null values.
	 */
	static final String EMPTY = "<table:table-cell/>";

	static String row(String... cells) {
		return "<table:table-row>" + String.join("", cells) + "</table:table-row>";
	}

	static String table(String name, String... rows) {
		// Each table declares six columns through one repeated column element, whatever its rows
		// hold.
		return "<table:table table:name=\"" + name + "\"><table:table-column table:number-columns-repeated=\"6\"/>"
				+ String.join("", rows) + "</table:table>";
	}

	/** A named range; usableAs may be null or a list of usages such as "repeat-row" or "repeat-column". */
	static String named(String name, String address, String usableAs) {
		// address uses LibreOffice's reference form, e.g. "$T.$A$1" for one cell or
		// "$T.$A$4:.$B$4" for a range; the usable-as attribute is left out when usableAs is null.
		return "<table:named-range table:name=\"" + name + "\" table:cell-range-address=\"" + address + "\""
				+ (usableAs == null ? "" : " table:range-usable-as=\"" + usableAs + "\"") + "/>";
	}

	static String named(String name, String address) {
		return named(name, address, null);
	}

	static SpreadsheetDocument spreadsheet(String tables, String namedRanges) throws Exception {
		String body = "<office:spreadsheet>" + tables
				+ "<table:named-expressions>" + namedRanges + "</table:named-expressions></office:spreadsheet>";
		return new SpreadsheetDocument(TestDocuments.document(TestDocuments.SPREADSHEET, "", body), "en");
	}

	/** The document as written, read in again. */
	static SpreadsheetDocument reopen(SpreadsheetDocument doc) throws Exception {
		// Writing with getDocumentData and parsing anew makes asserts check what was written, not
		// the objects in memory.
		return new SpreadsheetDocument(doc.getDocumentData(), "en");
	}

	static ODRecord record(Object... keysAndValues) {
		ODRecord record = new ODRecord();
		// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException, and a
		// non-String key throws ClassCastException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			record.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return record;
	}

	static ODList list(ODRecord... records) {
		ODList list = new ODList();
		for (ODRecord record : records) {
			list.add(record);
		}
		return list;
	}

	/** The document as LibreOffice shows it in HTML. */
	static String html(SpreadsheetDocument doc) throws Exception {
		// The first use starts the LibreOffice shared by this VM through TestOffice.sharedPort.
		return new String(TestOffice.sharedProxy().prepareDocument(TestOffice.job("ods", "html", doc.getDocumentData())),
				StandardCharsets.UTF_8);
	}
}
