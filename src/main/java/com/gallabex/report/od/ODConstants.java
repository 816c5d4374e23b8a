/*
 * Gathers the XML namespaces and the element, attribute and value names needed to read and build
 * OpenDocument content with JDOM2. Apart from the svg-prefixed ones, the strings are local names
 * without a prefix, so each is meant to be paired with one of the Namespace fields, as ODHelper
 * does with LINE_BREAK_ELEMENT and nsText. Several constants share the same text, such as "name"
 * and "style-name", and only the namespace they are used with tells them apart.
 */
package com.gallabex.report.od;

import org.jdom2.Namespace;

public class ODConstants {


	/**
	 * A standard Java charset name, so it can be passed to Charset.forName or to string and stream
	 * APIs that take a charset name.
	 */
	public static final String ENCODING = "UTF-8";

	// Namespaces for XML elements

	public static final Namespace nsOffice = Namespace.getNamespace(
			"office",
			"urn:oasis:names:tc:opendocument:xmlns:office:1.0");
	/**
	 * The prefixes given here are the ones JDOM uses when it writes elements in these namespaces,
	 * while JDOM compares Namespace objects by URI alone.
	 */
	public static final Namespace nsTable = Namespace.getNamespace(
			"table",
			"urn:oasis:names:tc:opendocument:xmlns:table:1.0");
	public static final Namespace nsText = Namespace.getNamespace(
			"text",
			"urn:oasis:names:tc:opendocument:xmlns:text:1.0");
	public static final Namespace nsFo = Namespace.getNamespace(
			"fo",
			"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0");
	public static final Namespace nsStyle = Namespace.getNamespace(
			"style",
			"urn:oasis:names:tc:opendocument:xmlns:style:1.0");
	public static final Namespace nsDraw = Namespace.getNamespace(
			"draw",
			"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0");
	public static final Namespace nsSVG = Namespace.getNamespace(
			"svg",
			"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0");
	public static final Namespace nsManifest = Namespace.getNamespace(
			"manifest",
			"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
	/**
	 * Unlike the others this is the W3C XLink namespace; in OpenDocument it carries link
	 * attributes such as href on text:a.
	 */
	public static final Namespace nsXLink = Namespace.getNamespace(
			"xlink",
			"http://www.w3.org/1999/xlink");
    public static final Namespace nsChart = Namespace.getNamespace(
            "chart",
            "urn:oasis:names:tc:opendocument:xmlns:chart:1.0");
    public static final Namespace nsNumber = Namespace.getNamespace(
            "number",
            "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0");

	// element names

    // OpenDocument Body
    public static final String BODY_ELEMENT = "body";

    // Spreadsheet Document
	public static final String SPREADSHEET_ELEMENT = "spreadsheet";

	// Table within a Spreadsheet Document
	public static final String TABLE_ELEMENT = "table";

	// Table Cell
	public static final String TABLE_CELL_ELEMENT = "table-cell";
	/**
	 * In OpenDocument tables, a cell hidden under a spanned neighbour is written with this name
	 * instead of table-cell.
	 */
	public static final String COVERED_TABLE_CELL_ELEMENT = "covered-table-cell";

	// Named Expressions
	public static final String NAMED_EXPRESSIONS_ELEMENT = "named-expressions";
	public static final String NAMED_RANGE_ELEMENT = "named-range";

	public static final String AUTOMATIC_STYLES = "automatic-styles";
	public static final String PARAGRAPH_PROPERTIES = "paragraph-properties";
	public static final String TABLE_PROPERTIES = "table-properties";

	// Text Content
	public static final String TEXT_ELEMENT = "text";
	public static final String FORMS_ELEMENT = "forms";
	public static final String SEQUENCE_DECLS = "sequence-decls";
	/**
	 * ODHelper inserts one of these, in nsText, for each line feed in text and drawing documents.
	 */
	public static final String LINE_BREAK_ELEMENT = "line-break";
	public static final String SOFT_PAGE_BREAK_ELEMENT = "soft-page-break";

	// Objects and Plugins
	public static final String OBJECT_ELEMENT = "object";
	public static final String IMAGE_ELEMENT = "image";

	// Drawing element
	public static final String DRAWING_ELEMENT = "drawing";
	public static final String PAGE_ELEMENT = "page";

	/**
	 * In OpenDocument these page attributes sit in the draw namespace, and master-page-name names
	 * the master page that the page uses.
	 */
	public static final String PAGE_NAME = "name";
    public static final String PAGE_STYLE_NAME = "style-name";
    public static final String MASTER_PAGE_NAME = "master-page-name";

	// a page contains drawings, that are text boxes, images, etc
	// Drawing Frame
	public static final String DRAWING_FRAME_ELEMENT = "frame";

    public static final String DRAWING_STYLE_NAME = "style-name";

    public static final String DRAWING_LAYER = "layer";

    /**
     * These, like DRAWING_VIEWBOX and DRAWING_D below, carry the "svg:" prefix in the string, so they
     * are qualified names rather than local names to pair with nsSVG.
     */
    public static final String DRAWING_WIDTH = "svg:width";

    public static final String DRAWING_HEIGHT = "svg:height";

    public static final String DRAWING_X = "svg:x";

    public static final String DRAWING_Y = "svg:y";

	// Text Box
	public static final String TEXT_BOX_ELEMENT = "text-box";

    public static final String DRAWING_PATH_ELEMENT = "path";

    public static final String DRAWING_VIEWBOX = "svg:viewBox";

    public static final String DRAWING_D = "svg:d";

    public static final String DRAWING_POLYGON_ELEMENT = "polygon";

    public static final String DRAWING_POINTS = "points";

    public static final String HEADING_ELEMENT = "h";

	public static final String PARAGRAPH_ELEMENT = "p";

	// text:style-name can be found in
	// text:h, text:p, text:span
	public static final String TEXT_STYLE_NAME = "style-name";

	/**
	 * Same text as TEXT_STYLE_NAME, PAGE_STYLE_NAME and DRAWING_STYLE_NAME; only the table
	 * namespace makes it the attribute of table elements.
	 */
	public static final String TABLE_STYLE_NAME = "style-name";

	public static final String SPAN_ELEMENT = "span";

	public static final String STYLE = "style";
	public static final String STYLE_NAME = "name";
	public static final String STYLE_FAMILY = "family";
	public static final String STYLE_PARENT_STYLE_NAME = "parent-style-name";

	public static final String A_ELEMENT = "a";
	/**
	 * Paired with nsXLink, not nsText, to form xlink:href.
	 */
	public static final String A_HREF = "href";

	public static final String SECTION_ELEMENT = "section";
	public static final String SECTION_CONDITION = "condition";
	public static final String SECTION_NAME = "name";
	public static final String SECTION_IS_HIDDEN = "is-hidden";

	/**
	 * The condition constants of sections, conditional text and hidden paragraphs all hold
	 * "condition"; the element they sit on decides their meaning.
	 */
	public static final String CONDITIONAL_TEXT_ELEMENT = "conditional-text";
	public static final String CONDITIONAL_TEXT_CONDITION = "condition";
	public static final String CONDITIONAL_TEXT_STRING_VALUE_IF_TRUE = "string-value-if-true";
	public static final String CONDITIONAL_TEXT_STRING_VALUE_IF_FALSE = "string-value-if-false";
	public static final String HIDDEN_PARAGRAPH_ELEMENT = "hidden-paragraph";
	public static final String HIDDEN_PARAGRAPH_CONDITION = "condition";
	public static final String HIDDEN_PARAGRAPH_IS_HIDDEN = "is-hidden";


	public static final String TABLE_ROW_ELEMENT = "table-row";
	public static final String TABLE_HEADER_ROWS_ELEMENT = "table-header-rows";

	public static final String TABLE_BOOKMARK_START = "bookmark-start";
	public static final String TABLE_BOOKMARK_END = "bookmark-end";

	// attributes

	public static final String TABLE_NAME = "name";

    /**
     * A repeated count makes one row or cell element stand for several identical ones, e.g.
     * number-rows-repeated="3" describes three rows, while a spanned count merges one cell over
     * that many rows.
     */
    public static final String TABLE_NUMBER_ROWS_REPEATED = "number-rows-repeated";
    public static final String TABLE_NUMBER_ROWS_SPANNED = "number-rows-spanned";

	public static final String TABLE_NUMBER_COLUMNS_REPEATED = "number-columns-repeated";

	/**
	 * The value-type tells which attribute below holds the typed cell value: float, percentage and
	 * currency use value, date uses date-value, time uses time-value and boolean uses
	 * boolean-value.
	 */
	public static final String OFFICE_VALUE_TYPE = "value-type";
	public static final String OFFICE_VALUE_TYPE_FLOAT = "float";
	public static final String OFFICE_VALUE_TYPE_PERCENTAGE = "percentage";
	public static final String OFFICE_VALUE_TYPE_CURRENCY = "currency";
	public static final String OFFICE_VALUE_TYPE_DATE = "date";
	public static final String OFFICE_VALUE_TYPE_TIME = "time";
	public static final String OFFICE_VALUE_TYPE_BOOLEAN = "boolean";
	public static final String OFFICE_VALUE_TYPE_STRING = "string";

	// actual values of the cell, depending on the value-type
	public static final String OFFICE_VALUE = "value";
	/**
	 * For currency cells this names the currency, while the amount itself is held in value.
	 */
	public static final String OFFICE_CURRENCY = "currency";
	public static final String OFFICE_BOOLEAN_VALUE = "boolean-value";
	/**
	 * Written as the literal strings true and false in boolean-value.
	 */
	public static final String OFFICE_BOOLEAN_VALUE_TRUE = "true";
	public static final String OFFICE_BOOLEAN_VALUE_FALSE = "false";
	public static final String OFFICE_DATE_VALUE = "date-value";
	public static final String OFFICE_TIME_VALUE = "time-value";

	public static final String NAMED_RANGE_NAME = "name";
	public static final String NAMED_RANGE_CELL_RANGE_ADDRESS = "cell-range-address";
	/**
	 * range-usable-as takes values such as repeat-row and repeat-column, which mark a named range
	 * as rows or columns to repeat on printed pages.
	 */
	public static final String NAMED_RANGE_RANGE_USABLE_AS = "range-usable-as";
	public static final String REPEAT_ROW = "repeat-row";
	public static final String REPEAT_COLUMN = "repeat-column";


	/**
	 * Same text as DRAWING_FRAME_ELEMENT; the frame size names below are local names, unlike
	 * DRAWING_WIDTH and DRAWING_HEIGHT, which include the svg prefix.
	 */
	public static final String FRAME_ELEMENT = "frame";

	public static final String FRAME_NAME = "name";
	public static final String FRAME_WIDTH = "width";
	public static final String FRAME_HEIGHT = "height";

}
