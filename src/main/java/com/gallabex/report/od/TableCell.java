/*
 * Wraps one OpenDocument table cell element (table:table-cell, or covered-table-cell when loaded
 * from a document) for template filling. It reads typed values from the office:value-type family
 * of attributes and writes them back, clearing stale attributes whenever the type changes. setData
 * walks the cell's text nodes and evaluates embedded script parts through the ScriptContext. It
 * records row range names from RANGE directives or collection results, and replaces the rest with
 * formatted text. setValue(String) fills the "@@", "@-@" and "@--@" markers and sets the
 * removeCell and removeRow flags, which the caller reads afterwards. A script context must be
 * supplied before setData meets any script text.
 */
package com.gallabex.report.od;

import com.gallabex.i18n.I18NPattern;
import com.gallabex.i18n.I18NString;
import com.gallabex.i18n.LanguageString;
import com.gallabex.report.script.ScriptContext;
import com.gallabex.report.script.ScriptHelper;
import com.gallabex.time.I18NDate;
import com.gallabex.time.I18NDateMinute;
import com.gallabex.time.TimeFormatter;
import com.gallabex.util.CollectionsHelper;
import com.gallabex.util.CurrencyAmount;
import com.gallabex.util.StringHelper;
import com.gallabex.util.TypeHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filter;
import org.jdom2.util.IteratorIterable;

/**
 * Cloneable so a template row can be copied; clone deep-copies the wrapped element, so a copy can
 * be filled without touching the template.
 */
public class TableCell implements Cloneable {

	/**
	 * Shared formatters write the attribute forms that getValue reads back by fixed character
	 * positions. The date form is ten characters and the date-time form nineteen, which is the
	 * length getValue checks to choose LocalDateTime.
	 */
	private static final TimeFormatter DATE_FORMATTER = TimeFormatter.getInstance ("yyyy-MM-dd");
	/**
	 * The time form is duration-like: 13:05:09 is written as PT13H05M09S, with hour, minute and
	 * second at positions 2-3, 5-6 and 8-9, exactly where getValue parses them.
	 */
	private static final TimeFormatter TIME_FORMATTER = TimeFormatter.getInstance ("'PT'HH'H'mm'M'ss'S'");
	private static final TimeFormatter DATE_TIME_FORMATTER = TimeFormatter.getInstance ("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Every read and write goes through this element; the first constructor creates an empty one
	 * and the second rejects null.
	 */
	private Element tableCellElem;
	/**
	 * Only SPREADSHEET changes behaviour, in setData, where a cell whose whole text is a script
	 * can receive a typed numeric or currency result.
	 */
	private ODType odType;
	/**
	 * Set by helper calls from scripts or by setStringData when a null value meets "@--@"; the
	 * cell only records it for the caller.
	 */
	private boolean removeRow = false;
	/**
	 * Set by "@-@" with a null value or by script helpers; setValue(String) clears the whole cell
	 * when it is true.
	 */
	private boolean removeCell = false;

	/**
	 * Only stored and exposed here; nothing in this class reads it.
	 */
	private boolean avoidRepitition = false;

	/**
	 * Null after the first constructor; setData calls it as soon as it finds script text, so it
	 * must be set through the other constructor or setScriptContext first.
	 */
	private ScriptContext scriptContext = null;

	public TableCell(ODType odType) {
		this.odType = odType;
		tableCellElem = new Element ("table-cell", ODConstants.nsTable);
	}

	public TableCell(Element tableCellElement, ODType odType, ScriptContext scriptContext) {
		if (tableCellElement == null)
			throw new IllegalArgumentException ("Parameter tableCellElement is null.");

		this.odType = odType;

		this.tableCellElem = tableCellElement;
		this.scriptContext = scriptContext;
	}

	public void setScriptContext (ScriptContext scriptContext) {
		this.scriptContext = scriptContext;
	}

	public Element getTableCellElement() {
		return tableCellElem;
	}

	public boolean isCovered() {
		// Cells hidden under another cell's span are a differently named element; only the element
		// name is checked.
		return "covered-table-cell".equals (this.tableCellElem.getName());
	}

	/**
	 * A missing attribute means 1; a non-numeric value throws NumberFormatException from parseInt.
	 */
	int getNumberRowsSpanned() {
		String value = tableCellElem.getAttributeValue ("number-rows-spanned", ODConstants.nsTable);
		if (value == null) {
			return 1;
		}
		return Integer.parseInt (value);
	}

	int getNumberColumnsRepeated() {
		String value = tableCellElem.getAttributeValue ("number-columns-repeated", ODConstants.nsTable);
		if (value == null) {
			return 1;
		}
		return Integer.parseInt (value);
	}

	/**
	 * Both 0 and 1 remove the attribute, so reading back after setting 0 gives 1; negative values
	 * throw.
	 */
	void setNumberColumnsRepeated(int n) {
		if (n < 0) {
			throw new IllegalArgumentException ("Parameter 'n' must be positive.");
		}
		if (n <= 1) {
			tableCellElem.removeAttribute ("number-columns-repeated", ODConstants.nsTable);
		}
		else {
			tableCellElem.setAttribute ("number-columns-repeated", String.valueOf (n), ODConstants.nsTable);
		}
	}


	/**
	 * Returns null when the attribute is absent, in which case getValue returns null and
	 * getValueAsString uses the text only.
	 */
	public String getValueType() {
		String valueType = null;
		if (this.tableCellElem != null) {
			valueType = tableCellElem.getAttributeValue ("value-type", ODConstants.nsOffice);
		}
		return valueType;
	}

	/**
	 * Picks the attribute named for the value-type and converts it to a Java value. Float and
	 * percentage give BigDecimal, currency gives CurrencyAmount, date gives LocalDate or
	 * LocalDateTime, time gives LocalTime and boolean gives Boolean. Null comes back for an empty
	 * attribute, an absent type, or a boolean-value other than "true" or "false". Unknown types
	 * are reported on stderr.
	 */
	public Object getValue() {
		Object value = null;

		String valueType = getValueType ();

		if ("float".equals (valueType) || "percentage".equals (valueType)) {
			String officeValue = tableCellElem.getAttributeValue ("value", ODConstants.nsOffice);
			if (StringHelper.isNotEmpty (officeValue)) {
				value = new BigDecimal (officeValue);
			}
		}
		else if ("currency".equals (valueType)) {
			String officeValue = tableCellElem.getAttributeValue ("value", ODConstants.nsOffice);
			if (StringHelper.isNotEmpty (officeValue)) {
				BigDecimal bdValue = new BigDecimal (officeValue);
				String officeCurrency = tableCellElem.getAttributeValue ("currency", ODConstants.nsOffice);
				value = new CurrencyAmount (bdValue, officeCurrency);
			}
		}
		else if ("date".equals (valueType)) {
			String officeDateValue = tableCellElem.getAttributeValue ("date-value", ODConstants.nsOffice);
			if (StringHelper.isNotEmpty (officeDateValue)) {
				// Needs at least ten characters: the year is at 0-3, the month at 5-6 and the day
				// at 8-9. From nineteen characters on, the hour at 11-12, minute at 14-15 and
				// second at 17-18 are added, and anything after position 19 is ignored.
				int year = Integer.parseInt (officeDateValue.substring (0, 4));
				int month = Integer.parseInt (officeDateValue.substring (5, 7));
				int day = Integer.parseInt (officeDateValue.substring (8, 10));
				if (officeDateValue.length () >= 19) {
					int hour = Integer.parseInt (officeDateValue.substring (11, 13));
					int minute = Integer.parseInt (officeDateValue.substring (14, 16));
					int second = Integer.parseInt (officeDateValue.substring (17, 19));
					value = LocalDateTime.of (year, month, day, hour, minute, second);
				}
				else {
					value = LocalDate.of (year, month, day);
				}
			}
		}
		else if ("time".equals (valueType)) {
			String officeTimeValue = tableCellElem.getAttributeValue ("time-value", ODConstants.nsOffice);
			if (StringHelper.isNotEmpty (officeTimeValue)) {
				// Fixed positions: PT13H05M09S gives LocalTime 13:05:09.
				int hour = Integer.parseInt (officeTimeValue.substring (2, 4));
				int minute = Integer.parseInt (officeTimeValue.substring (5, 7));
				int second = Integer.parseInt (officeTimeValue.substring (8, 10));
				value = LocalTime.of (hour, minute, second);
			}
		}
		else if ("boolean".equals (valueType)) {
			String booleanValue = tableCellElem.getAttributeValue ("boolean-value", ODConstants.nsOffice);
			if ("true".equals (booleanValue)) {
				value = Boolean.TRUE;
			}
			else if ("false".equals (booleanValue)) {
				value = Boolean.FALSE;
			}
		}
		else if ("string".equals (valueType)) {
			// String cells have no value attribute; the value is rebuilt from the text, with each
			// paragraph on its own line.
			value = getStringValue ();
		}
		else if (valueType != null) {
			System.err.println ("Unknown value for Attribute value-type: " + valueType + ".");
		}

		return value;
	}

	public String getText() {
		return tableCellElem.getText();
	}

	public String getTextNormalize() {
		return tableCellElem.getTextNormalize();
	}

	public String getTextTrim() {
		return tableCellElem.getTextTrim();
	}

	public String getElemValue() {
		return tableCellElem.getValue();
	}

	/**
	 * String cells use the rebuilt multi-line text. Other types prefer the visible text, trimmed,
	 * and fall back to the raw attribute only when that text is blank.
	 */
	public String getValueAsString() {
		String strValue = null;

		String valueType = getValueType();

		if ("string".equals (valueType)) {
			strValue = getStringValue();
		}
		else {
			// use the trimmed text content; fall back to the office attributes if it is blank
			strValue = tableCellElem.getValue();
			if (strValue != null) {
				strValue = strValue.trim();
			}
			if (strValue.length() == 0) {
				strValue = null;
			}

			if (strValue == null) {
				if ("float".equals (valueType) || "percentage".equals (valueType)) {
					strValue = tableCellElem.getAttributeValue ("value", ODConstants.nsOffice);
				}
				else if ("currency".equals (valueType)) {
					String officeValue = tableCellElem.getAttributeValue ("value", ODConstants.nsOffice);
					String officeCurrency = tableCellElem.getAttributeValue ("currency", ODConstants.nsOffice);
					// Joined with one space: value 12.5 and currency EUR give "12.5 EUR".
					strValue = officeValue + " " + officeCurrency;
				}
				else if ("date".equals (valueType)) {
					strValue = tableCellElem.getAttributeValue ("date-value", ODConstants.nsOffice);
				}
				else if ("time".equals (valueType)) {
					strValue = tableCellElem.getAttributeValue ("time-value", ODConstants.nsOffice);
				}
				else if ("boolean".equals (valueType)) {
					strValue = tableCellElem.getAttributeValue ("boolean-value", ODConstants.nsOffice);
				}
				else if (valueType != null) {
					System.err.println ("Unknown value for Attribute value-type: " + valueType + ".");
				}
			}

		}

		return strValue;
	}

	/**
	 * Returns null rather than an empty string, so a cell with no text counts as empty in isEmpty.
	 */
	public String getStringValue() {
		StringBuilder sb = new StringBuilder();
		extractStringValue (tableCellElem, sb);
		if (sb.length() == 0) {
			return null;
		}
		else {
			return sb.toString();
		}
	}

	/**
	 * This method appends the text of a cell to sb, separating '&lt;p&gt;' elements by line breaks ('\n').
	 */
	private void extractStringValue(Element element, StringBuilder sb) {
		List<?> contentList = element.getContent();

		contentList = new ArrayList<>(contentList);

		for (Iterator<?> it = contentList.iterator(); it.hasNext();) {
			Object contentElement = it.next();
			if (contentElement instanceof Element) {
				Element subElement = (Element) contentElement;
				// a comment on the cell is not its text
				if (subElement.getName().equals ("annotation")) {
					continue;
				}
				// text:s stands for text:c spaces, one by default
				if (subElement.getName().equals ("s")) {
					String count = subElement.getAttributeValue ("c", ODConstants.nsText);
					// The s element is still recursed into below; it normally has no children, so
					// nothing more is appended.
					sb.append (" ".repeat (count == null ? 1 : Integer.parseInt (count)));
				}
				// A line break goes before every text:p except when nothing has been collected
				// yet. Paragraphs "a" and "b" give "a\nb", and leading empty paragraphs add no
				// breaks.
				if (sb.length () > 0
						&& subElement.getNamespacePrefix().equals (ODConstants.nsText.getPrefix())
						&& subElement.getName().equals ("p")) {
					sb.append ('\n');
				}

				extractStringValue (subElement, sb);
			}
			else if (contentElement instanceof Text) {
				Text jdomText = (Text) contentElement;
				String content = jdomText.getValue();
				sb.append (content);
			}
		}
	}

	/**
	 * An absent value gives null instead of an exception; only a ParseException from the
	 * conversion becomes IncompatibleCellTypeException, carrying the cell's actual value-type.
	 */
	public Date getValueAsDate() throws IncompatibleCellTypeException {
		Date result = null;
		Object value = getValue();
		if (value != null) {
			try {
				result = TypeHelper.toDate (value);
			} catch (ParseException e) {
				throw new IncompatibleCellTypeException ("Cell type must be date or time, but is " + getValueType() + ".");
			}
		}
		return result;
	}

	/**
	 * Same pattern as getValueAsDate, with the result converted to I18NDate.
	 */
	public I18NDate getValueAsI18NDate() throws IncompatibleCellTypeException {
		I18NDate result = null;
		Object value = getValue();
		if (value != null) {
			try {
				result = TypeHelper.toI18NDate (value);
			} catch (ParseException e) {
				throw new IncompatibleCellTypeException ("Cell type must be date or time, but is " + getValueType() + ".");
			}
		}
		return result;
	}

	/**
	 * Same pattern, converting to I18NDateMinute.
	 */
	public I18NDateMinute getValueAsI18NDateMinute() throws IncompatibleCellTypeException {
		I18NDateMinute result = null;
		Object value = getValue();
		if (value != null) {
			try {
				result = TypeHelper.toI18NDateMinute (value);
			} catch (ParseException e) {
				throw new IncompatibleCellTypeException ("Cell type must be date or time, but is " + getValueType() + ".");
			}
		}
		return result;
	}

	/**
	 * Same pattern; the message lists the types whose values give a number.
	 */
	public Number getValueAsNumber() throws IncompatibleCellTypeException {
		Number result = null;
		Object value = getValue();
		if (value != null) {
			try {
				result = TypeHelper.toNumber (value);
			}
			catch (ParseException e) {
				throw new IncompatibleCellTypeException ("Cell type must be float, percentage, currency or boolean, but is " + getValueType() + ".");
			}
		}
		return result;
	}

	/**
	 * Same pattern, converting to BigDecimal.
	 */
	public BigDecimal getValueAsBigDecimal() throws IncompatibleCellTypeException {
		BigDecimal result = null;
		Object value = getValue();
		if (value != null) {
			try {
				result = TypeHelper.toBigDecimal (value);
			}
			catch (ParseException e) {
				throw new IncompatibleCellTypeException ("Cell type must be float, percentage, currency or boolean, but is " + getValueType() + ".");
			}
		}
		return result;
	}

	/**
	 * Same pattern, converting to Boolean.
	 */
	public Boolean getValueAsBoolean() throws IncompatibleCellTypeException {
		Boolean result = null;
		Object value = getValue();
		if (value != null) {
			try {
				result = TypeHelper.toBoolean (value);
			} catch (ParseException e) {
				throw new IncompatibleCellTypeException ("Cell type must be float or boolean, but is " + getValueType() + ".");
			}
		}
		return result;
	}

	public String getCurrency() {
		return tableCellElem.getAttributeValue ("currency", ODConstants.nsOffice);
	}

	/**
	 * Goes through getValueAsString, so a float cell with blank text but an office:value attribute
	 * is not empty.
	 */
	public boolean isEmpty() {
		String value = getValueAsString ();
		return StringHelper.isEmpty (value);
	}

	public List<String> getScriptExpressions() {
		// Element.getValue concatenates all descendant text without separators, so a script split
		// across paragraphs is seen joined.
		List<String> strList = ScriptHelper.split (tableCellElem.getValue());

		// remove all non script elements
		for (Iterator<String> iter = strList.iterator(); iter.hasNext();) {
			String strValue = iter.next();
			if (!ScriptHelper.isScript (strValue)) {
				iter.remove();
			}
		}
		return strList;
	}

	/**
	 * Sets a value on the cell, choosing the value setter method by the type of the value.
	 *
	 * @param value the value to set with the most suitable value setter method
	 * @param language the language for {@link LanguageString}s and {@link I18NPattern}s
	 */
	public void setValue(Object value, String language) {
		// Temporal is tested before Date, and language is passed on only for the i18n types. Null
		// goes through setValue(String), so markers still apply: "@@" is deleted and "@-@" flags
		// the cell for removal.
		if (value == null) {
			setValue ((String) null);
		}
		else if (value instanceof Number) {
			setValue ((Number) value);
		}
		else if (value instanceof Temporal) {
			setValue ((Temporal) value);
		}
		else if (value instanceof Date) {
			setValue ((Date) value);
		}
		else if (value instanceof Boolean) {
			setValue ((Boolean) value);
		}
		else if (value instanceof LanguageString) {
			setValue ((LanguageString) value, language);
		}
		else if (value instanceof I18NPattern) {
			setValue ((I18NPattern) value, language);
		}
		else if (value instanceof CurrencyAmount) {
			setValue ((CurrencyAmount) value);
		}
		else {
			setValue (value.toString());
		}
	}

	/**
	 * Removes all children and every typed attribute, leaving a typeless empty cell; style and
	 * span attributes stay. Setters that change the type call it first, so no attribute of the old
	 * type remains.
	 */
	public void setNullValue () {
		tableCellElem.removeContent ();
		tableCellElem.removeAttribute ("value-type", ODConstants.nsOffice);
		tableCellElem.removeAttribute ("value", ODConstants.nsOffice);
		tableCellElem.removeAttribute ("date-value", ODConstants.nsOffice);
		tableCellElem.removeAttribute ("time-value", ODConstants.nsOffice);
		tableCellElem.removeAttribute ("boolean-value", ODConstants.nsOffice);
		tableCellElem.removeAttribute ("currency", ODConstants.nsOffice);
	}

	/**
	 * This method sets the value of this table cell. Numeric and boolean cells keep their value type; any other
	 * cell is turned into a float cell.
	 *
	 * @param value the numeric value
	 */
	public void setValue (Number value) {
		if (value == null) {
			setNullValue ();
		}
		else {
			String valueType = getValueType ();
			// The visible paragraphs are dropped; afterwards the cell holds only attributes.
			tableCellElem.removeContent ();

			// Numeric types keep their type and only the value attribute changes, so a currency
			// cell keeps its currency code.
			if ("float".equals (valueType) || "percentage".equals (valueType) || "currency".equals (valueType)) {
				tableCellElem.setAttribute ("value", value.toString (), ODConstants.nsOffice);
			}
			else if ("boolean".equals (valueType)) {
				// intValue truncates, so 0.5 writes "false" and 2 writes "true".
				if (value.intValue () == 0) {
					tableCellElem.setAttribute ("boolean-value", "false", ODConstants.nsOffice);
				}
				else {
					tableCellElem.setAttribute ("boolean-value", "true", ODConstants.nsOffice);
				}
			}
			else {
				setNullValue ();
				tableCellElem.setAttribute ("value-type", "float", ODConstants.nsOffice);
				tableCellElem.setAttribute ("value", value.toString (), ODConstants.nsOffice);
			}
		}
	}

	/**
	 * This method sets the value of this table cell. Date and time cells keep their value type; any other cell is
	 * turned into a date cell.
	 *
	 * @param value the temporal value
	 */
	public void setValue (Temporal value) {
		if (value == null) {
			setNullValue ();
		}
		else {
			String valueType = getValueType ();
			tableCellElem.removeContent ();

			// Date and time cells keep their type; every other cell is cleared and becomes a date
			// cell.
			if ("date".equals (valueType) || "time".equals (valueType)) {
				// ok
			}
			else {
				setNullValue ();
				valueType = "date";
				tableCellElem.setAttribute ("value-type", valueType, ODConstants.nsOffice);
			}

			if ("date".equals (valueType)) {
				TimeFormatter formatter = null;
				// Chooses the form by the fields the value supports. LocalDate gets the date form
				// and LocalDateTime the date-time form. A LocalTime in a date cell supports
				// neither field used here, so it gets an empty date-value.
				if (value.isSupported (ChronoField.DAY_OF_MONTH)) {
					if (value.isSupported (ChronoField.HOUR_OF_DAY)) {
						formatter = DATE_TIME_FORMATTER;
					}
					else {
						formatter = DATE_FORMATTER;
					}
				}
				String dateValue = "";
				if (formatter != null) {
					dateValue = formatter.format (value);
				}
				tableCellElem.setAttribute ("date-value", dateValue, ODConstants.nsOffice);
			}
			else if ("time".equals (valueType)) {
				String timeValue = "";
				// A value without an hour field, such as LocalDate in a time cell, writes an empty
				// time-value.
				if (value.isSupported (ChronoField.HOUR_OF_DAY)) {
					timeValue = TIME_FORMATTER.format (value);
				}
				tableCellElem.setAttribute ("time-value", timeValue, ODConstants.nsOffice);
			}
		}
	}

	@Deprecated
	public void setValue (Date value) {
		// Delegates, so the same rules apply to the Temporal produced from the Date.
		Temporal temporal = TypeHelper.toZonedDateTime (value);
		setValue (temporal);
	}

	/**
	 * This method sets the value of this table cell. Float cells get 1 or 0; any other cell is turned into a
	 * boolean cell.
	 *
	 * @param value the boolean value
	 */
	public void setValue (Boolean value) {
		if (value == null) {
			setNullValue ();
		}
		else {
			String valueType = getValueType ();
			tableCellElem.removeContent ();

			String booleanValue = null;

			// Float cells take 1 or 0 and keep their type. Boolean cells, and any other cell after
			// being converted to boolean, take "true" or "false".
			if ("float".equals (valueType)) {
				if (value) {
					booleanValue = "1";
				}
				else {
					booleanValue = "0";
				}
				tableCellElem.setAttribute ("value", booleanValue, ODConstants.nsOffice);
			}
			else {
				if (!"boolean".equals (valueType)) {
					setNullValue ();
					tableCellElem.setAttribute ("value-type", "boolean", ODConstants.nsOffice);
				}
				if (value) {
					booleanValue = "true";
				}
				else {
					booleanValue = "false";
				}
				tableCellElem.setAttribute ("boolean-value", booleanValue, ODConstants.nsOffice);
			}
		}
	}

	/**
	 * Null until setData meets a RANGE, RANGE_BEGIN or RANGE_END directive or a collection-valued
	 * script; the caller reads them to find repeatable row ranges.
	 */
	private String rowRangeNameBegin = null;
	private String rowRangeNameEnd = null;

	public String getRowRangeNameBegin () {
		return rowRangeNameBegin;
	}

	public String getRowRangeNameEnd () {
		return rowRangeNameEnd;
	}


	public void setData(Object data, String language) {
		setData (tableCellElem, data, language);
	}

	/**
	 * Lazy cache: null means not yet checked. containsJexl fills it, removeScript sets it to false
	 * and setData sets it to true.
	 */
	private Boolean containsScript = null;

	/**
	 * Placeholders in template text that setStringData replaces with the value; the two longer
	 * ones also say what a null value removes.
	 */
	public static final String CONTENT_MARKER = "@@";
	public static final String CONTENT_MARKER_REMOVE_CELL = "@-@";
	public static final String CONTENT_MARKER_REMOVE_LINE = "@--@";

	/**
	 * Computes once and then returns the cached result; text edited through other paths is not
	 * re-examined.
	 */
	public boolean containsJexl() {
		if (containsScript == null) {
			containsScript = containsJexl (tableCellElem);
		}
		return containsScript;
	}

	/**
	 * Depth-first: returns true at the first text node holding script, anywhere below.
	 */
	private boolean containsJexl(Element element) {
		List<?> contentList = element.getContent();

		for (Iterator<?> it = contentList.iterator(); it.hasNext(); ) {
			Object contentElement = it.next();
			if (contentElement instanceof Element) {
				if (containsJexl ((Element) contentElement)) {
					return true;
				}
			}
			else if (contentElement instanceof Text) {
				Text jdomText = (Text) contentElement;

				String text = jdomText.getValue();
				if (ScriptHelper.containsScript (text)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Skipped entirely when the cache says the cell has no script.
	 */
	public void removeScript() {
		if (containsJexl ()) {
			removeScript (tableCellElem);
		}
	}

	/**
	 * Each text node keeps only its non-script parts, so literal text around a script survives.
	 */
	private void removeScript(Element element) {
		List<?> contentList = element.getContent();

		// iterate over a copy of the content list, because the content is changed while iterating
		contentList = new ArrayList<> (contentList);

		for (Iterator<?> it = contentList.iterator(); it.hasNext(); ) {
			Object contentElement = it.next();
			if (contentElement instanceof Element) {
				removeScript ((Element) contentElement);
			}
			else if (contentElement instanceof Text) {
				Text jdomText = (Text) contentElement;
				String text = jdomText.getValue();
				if (ScriptHelper.containsScript (text)) {
					StringBuilder result = new StringBuilder();

					List<?> parts = ScriptHelper.split (text);

					for (Iterator<?> partIter = parts.iterator(); partIter.hasNext();) {
						String part = (String) partIter.next();
						if (!ScriptHelper.isScript (part)) {
							result.append (part);
						}
					}

					jdomText.setText (result.toString());
				}
			}
		}
		containsScript = Boolean.FALSE;
	}

	private void setData(Element element, Object data, String language) {

		// In spreadsheets, a cell whose entire text is one script may become a typed cell. Number
		// and CurrencyAmount results return early; any other result continues into the text path
		// below, which evaluates the scripts again.
		if (odType == ODType.SPREADSHEET) {
			String elementValue = element.getValue();
			if (ScriptHelper.isScript (elementValue)) {
				// Data is bound as in the text path below: as "data", and a Map's keys by name.
				scriptContext.setVariable (data);
				scriptContext.setVariable ("tc", this);

				Object value = scriptContext.evaluateExpression (elementValue);

				if (value instanceof Number) {
					// setValue clears the cell's content, so the following setStringData finds no
					// text nodes.
					setValue (value, language);
					setStringData (tableCellElem, value.toString());
					return;
				}
				else if (value instanceof CurrencyAmount) {
					CurrencyAmount currencyAmount = (CurrencyAmount) value;

					// The displayed text is formatted for the language and added as a new
					// paragraph after setValue emptied the cell, while the attributes keep the raw
					// amount.
					String strValue = currencyAmount.format (language);

					setValue (currencyAmount, language);

					tableCellElem.setAttribute ("style-name", "RegasusCurrencyAmount", ODConstants.nsTable);

					Element paragraphElement = new Element ("p", ODConstants.nsText);
					paragraphElement.setText (strValue);
					tableCellElem.addContent (paragraphElement);

					return;
				}
			}
		}

		// Local to each recursive call, so data and "tc" are bound again in every element whose
		// text holds script.
		boolean initScriptContext = false;

		List<?> contentList = element.getContent();

		// An element without content has nothing to replace.
		if (contentList == null || !contentList.iterator().hasNext()) {
			return;
		}

		// iterate over a copy of the content list, because the content is changed while iterating
		contentList = new ArrayList<> (contentList);

		for (Iterator<?> it = contentList.iterator(); it.hasNext();) {
			Object contentElement = it.next();
			if (contentElement instanceof Element) {
				setData ((Element) contentElement, data, language);
			}
			else if (contentElement instanceof Text) {
				Text jdomText = (Text) contentElement;
				String text = jdomText.getValue();
				if (ScriptHelper.containsScript (text)) {
					if (!initScriptContext) {
						scriptContext.setVariable (data);
						scriptContext.setVariable ("tc", this);
						initScriptContext = true;
					}

					// Records that scripts were found, so a later removeScript call actually runs.
					containsScript = Boolean.TRUE;

					StringBuilder result = new StringBuilder();

					List<?> parts = ScriptHelper.split (text);

					for (Iterator<?> partIter = parts.iterator(); partIter.hasNext();) {
						String part = (String) partIter.next();
						if (ScriptHelper.isScript (part)) {
							try {
								// Drops the first two characters and the last one. A part whose
								// inner text is "RANGE items" sets both range names to "items" and
								// outputs nothing.
								String scriptContent = part.substring (2, part.length() - 1);
								if (scriptContent.startsWith ("RANGE ")) {
									scriptContent = scriptContent.substring ("RANGE ".length());
									scriptContent = scriptContent.trim ();
									rowRangeNameBegin = scriptContent;
									rowRangeNameEnd = scriptContent;
									part = "";
								}
								else if (scriptContent.startsWith ("RANGE_BEGIN ")) {
									scriptContent = scriptContent.substring ("RANGE_BEGIN ".length());
									scriptContent = scriptContent.trim ();
									rowRangeNameBegin = scriptContent;
									part = "";
								}
								else if (scriptContent.startsWith ("RANGE_END ")) {
									scriptContent = scriptContent.substring ("RANGE_END ".length());
									scriptContent = scriptContent.trim ();
									rowRangeNameEnd = scriptContent;
									part = "";
								}
								else {
									// The whole part, delimiters included, is evaluated, not the
									// inner text.
									Object scriptResult = scriptContext.evaluateExpression (part);
									// A null result leaves the part's original text in the output.
									if (scriptResult != null) {
										// For a collection, the text of the part is appended
										// unchanged and the expression path becomes the range
										// name. An I18NPattern is treated as text even if it is
										// also a collection.
										if ((scriptResult instanceof Collection || scriptResult instanceof ODList)
												&& !(scriptResult instanceof I18NPattern)
												) {
											String rowRangeName = scriptContent;
											// Cuts "data.", so "data.items" becomes "items".
											if (rowRangeName.startsWith ("data.")) {
												rowRangeName = rowRangeName.substring ("data".length() + 1);
											}
											rowRangeNameBegin = rowRangeName;
											rowRangeNameEnd = rowRangeName;
										} else if (scriptResult instanceof CurrencyAmount) {
											CurrencyAmount currencyAmount = (CurrencyAmount) scriptResult;
											// Currency amounts and i18n strings are rendered for
											// the requested language; other results use toString.
											part = currencyAmount.format (language);
										} else if (scriptResult instanceof I18NString) {
											I18NString i18nString = (I18NString) scriptResult;
											part = i18nString.getString (language);
										} else {
											part = scriptResult.toString();
										}
									}
								}
							}
							catch (Throwable t) {
								System.err.println ("Exception in TableCell (data=" + data + ", part=" + part + "): " + t);
							}
						}
						result.append (part);
					}
					jdomText.setText (result.toString());

					ODHelper.manageLineBreaks (jdomText, odType);
				}
			}
		}
	}


	/**
	 * Void forms for scripts, which see this cell as "tc". The Collection form tests for null or
	 * empty, the String form for null or zero length, and the Object form only for null. Which one
	 * runs depends on the argument's static type.
	 */
	public void delRowIfEmpty(Collection<?> col) {
		if (col == null || col.isEmpty()) {
			setRemoveRow (true);
		}
	}

	public void delRowIfEmpty(String value) {
		if (value == null || value.length() == 0) {
			setRemoveRow (true);
		}
	}

	public void delRowIfEmpty(Object value) {
		if (value == null) {
			setRemoveRow (true);
		}
	}

	public void delRow(boolean value) {
		setRemoveRow (value);
	}

	/**
	 * Flags only the cell, for a null value.
	 */
	public void delCellIfEmpty(Object value) {
		if (value == null) {
			setRemoveCell (true);
		}
	}

	/**
	 * These forms return their argument unchanged, so one expression can both print a value and
	 * flag the row or cell.
	 */
	public Collection<?> remRowIfEmpty(Collection<?> col) {
		if (col == null || col.isEmpty()) {
			setRemoveRow (true);
		}
		return col;
	}

	public String remRowIfEmpty(String value) {
		if (value == null || value.length() == 0) {
			setRemoveRow (true);
		}
		return value;
	}

	public Object remRowIfEmpty(Object value) {
		if (value == null) {
			setRemoveRow (true);
		}
		return value;
	}

	public Object remCellIfEmpty(Object value) {
		if (value == null) {
			setRemoveCell (true);
		}
		return value;
	}


	/**
	 * String cells only get their markers filled. Typed cells first try to convert the text, e.g.
	 * "12.5" in a float cell stays float. If that fails, as with "abc", the cell turns into a
	 * string cell and its markers are filled.
	 */
	public void setValue(String value) {

		// An empty string acts like null, so "@@" is deleted and "@-@" or "@--@" set the removal
		// flags.
		if (value != null && value.length() == 0) {
			value = null;
		}

		String valueType = getValueType();

		boolean dataSet = false;
		if ("string".equals (valueType)) {
			dataSet = setStringData (tableCellElem, value);
		}
		else {
			if ("boolean".equals (valueType)) {
				try {
					Boolean bool = TypeHelper.toBoolean (value);
					if (bool != null) {
						setValue (bool);
						dataSet = true;
					}
				}
				catch (Exception e) {
					// ignore
				}
			}
			else if ("float".equals (valueType) || "percentage".equals (valueType) || "currency".equals (valueType)) {
				try {
					BigDecimal bdValue = TypeHelper.toBigDecimal (value);
					if (bdValue != null) {
						setValue (bdValue);
						dataSet = true;
					}
				}
				catch (Exception e) {
					// ignore
				}
			}
			else if ("date".equals (valueType) || "time".equals (valueType)) {
				Date date = null;
				try {
					date = TypeHelper.toDate (value);
				}
				catch (Exception e) {
					// ignore
				}
				if (date != null) {
					// The Date goes through setValue(Date), so a time cell keeps its type and a
					// date cell gets the date-time form.
					setValue (date);
					dataSet = true;
				}
			}

			// Conversion failed or no value was given; the old type and content are cleared before
			// the string fallback.
			if (!dataSet) {
				setNullValue ();
				if (value != null) {
					tableCellElem.setAttribute ("value-type", "string", ODConstants.nsOffice);
					dataSet = setStringData (tableCellElem, value);
				}
			}
		}
		// The flag may have been set by a "@-@" marker just now or earlier by a script; either way
		// the cell ends up empty and typeless.
		if (removeCell) {
			setNullValue ();
		}
		else if (!dataSet) {
			Element newContentElem = new Element ("p", ODConstants.nsText);
			Text text = new Text (value);
			newContentElem.setContent (text);
			tableCellElem.setContent (newContentElem);
		}

	}

	/**
	 * Replaces the first marker kind found in each text node, tested in the order "@@", "@-@",
	 * "@--@". A null value deletes "@@", flags the cell for "@-@" and flags the row for "@--@".
	 */
	private boolean setStringData(Element element, String value) {
		boolean dataSetted = false;

		List<?> contentList = element.getContent();

		// iterate over a copy of the content list, because the content is changed while iterating
		contentList = new ArrayList<> (contentList);

		for (Iterator<?> it = contentList.iterator(); it.hasNext();) {
			Object contentElement = it.next();
			if (contentElement instanceof Element) {
				// The recursive call comes first in the expression, so every subtree is processed
				// even after a marker was already found.
				dataSetted = setStringData ((Element) contentElement, value) || dataSetted;
			}
			else if (contentElement instanceof Text) {
				Text jdomText = (Text) contentElement;
				String textStr = jdomText.getValue();
				// All occurrences of the chosen marker are replaced: text "@@ of @@" with value
				// "5" becomes "5 of 5".
				if (textStr.contains (CONTENT_MARKER)){
					if (value != null) {
						textStr = textStr.replace (CONTENT_MARKER, value);
					}
					else {
						textStr = textStr.replace (CONTENT_MARKER, "");
					}
					dataSetted = true;
				}
				else if (textStr.contains (CONTENT_MARKER_REMOVE_CELL)) {
					if (value != null) {
						textStr = textStr.replace (CONTENT_MARKER_REMOVE_CELL, value);
					}
					else {
						removeCell = true;
					}
					dataSetted = true;
				}
				else if (textStr.contains (CONTENT_MARKER_REMOVE_LINE)) {
					if (value != null) {
						textStr = textStr.replace (CONTENT_MARKER_REMOVE_LINE, value);
					}
					else {
						removeRow = true;
					}
					dataSetted = true;
				}

				// Written back even when unchanged.
				jdomText.setText (textStr);
			}
		}
		return dataSetted;
	}

	/**
	 * A null language falls back to the JVM default language; a null value reaches
	 * setValue(String) and its marker handling.
	 */
	public void setValue(LanguageString value, String language) {
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}

		String stringValue = null;
		if (value != null) {
			stringValue = value.getString (language);
		}

		setValue (stringValue);
	}

	/**
	 * Same as the LanguageString form, rendering the pattern for the language.
	 */
	public void setValue (I18NPattern value, String language) {
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}

		String stringValue = null;
		if (value != null) {
			stringValue = value.getString (language);
		}

		setValue (stringValue);
	}

	public void setValue(CurrencyAmount value) {
		if (value == null) {
			setNullValue ();
		}
		else {
			String valueType = getValueType();
			tableCellElem.removeContent ();

			// A non-currency cell is cleared and retyped; a currency cell only has its value
			// replaced and its currency code updated.
			if (!"currency".equals (valueType)) {
				setNullValue ();
				tableCellElem.setAttribute ("value-type", "currency", ODConstants.nsOffice);
			}
			tableCellElem.setAttribute ("value", String.valueOf (value.getAmount ()), ODConstants.nsOffice);

			// Without a symbol, the currency attribute is removed, so no code from an earlier
			// value remains.
			if (value.getSymbol () != null) {
				tableCellElem.setAttribute ("currency", value.getSymbol (), ODConstants.nsOffice);
			}
			else {
				tableCellElem.removeAttribute ("currency", ODConstants.nsOffice);
			}
		}
	}

	/**
	 * Unlike setValue(Temporal), this ignores the current type: it always resets the cell to a
	 * date cell and writes only the day.
	 */
	public void setDateValue(Date dateValue) {
		setNullValue ();
		tableCellElem.setAttribute ("value-type", "date", ODConstants.nsOffice);
		String dateValueAsString = DATE_FORMATTER.format (dateValue);
		tableCellElem.setAttribute ("date-value", dateValueAsString, ODConstants.nsOffice);
	}

	/**
	 * Always resets the cell to a time cell in the PT..H..M..S form.
	 */
	public void setTimeValue(Date dateValue) {
		setNullValue ();
		tableCellElem.setAttribute ("value-type", "time", ODConstants.nsOffice);
		String dateValueAsString = TIME_FORMATTER.format (dateValue);
		tableCellElem.setAttribute ("time-value", dateValueAsString, ODConstants.nsOffice);
	}

	/**
	 * Stores date and time in a date-typed cell; the nineteen-character form makes getValue return
	 * LocalDateTime.
	 */
	public void setDateTimeValue(Date dateValue) {
		setNullValue ();
		tableCellElem.setAttribute ("value-type", "date", ODConstants.nsOffice);
		String dateValueAsString = DATE_TIME_FORMATTER.format (dateValue);
		tableCellElem.setAttribute ("date-value", dateValueAsString, ODConstants.nsOffice);
	}

	public boolean isRemoveRow() {
		return removeRow;
	}

	public void setRemoveRow(boolean removeRow) {
		this.removeRow = removeRow;
	}

	public boolean isRemoveCell() {
		return removeCell;
	}

	public void setRemoveCell(boolean removeCell) {
		this.removeCell = removeCell;
	}

	public boolean isAvoidRepitition() {
		return avoidRepitition;
	}

	public void setAvoidRepitition(boolean avoidRepitition) {
		this.avoidRepitition = avoidRepitition;
	}

	public void avoidRepitition() {
		this.avoidRepitition = true;
	}


	@Override
	public TableCell clone() {
		TableCell clone = null;

		try {
			// super.clone copies the fields as they are: the flags, range names and script cache
			// are copied and the script context is shared.
			clone = (TableCell) super.clone();
			// Only the element is deep-copied, so filling the clone leaves the original's XML
			// untouched.
			clone.tableCellElem = this.tableCellElem.clone();
			return clone;
		}
		catch (CloneNotSupportedException e) {
			// Cloneable is implemented, so this branch is not expected; it is still rethrown
			// unchecked.
			e.printStackTrace();
			throw new RuntimeException (e);
		}
	}

	@Override
	public String toString() {
		// Empty string for a cell without a typed value; a string cell returns its multi-line
		// text.
		Object value = getValue();
		if (value != null) {
			return value.toString();
		}
		return "";
	}


	/**
	 * Matches text:bookmark-start at any depth below the cell; shared by clones as a field.
	 */
	Filter bookMarkStartFilter = new ElementFilter("bookmark-start", ODConstants.nsText);

	/**
	 * Names in document order; an entry is null when a bookmark has no text:name.
	 */
	public List<String> getBookmarkValues() {
		IteratorIterable descendants = tableCellElem.getDescendants(bookMarkStartFilter);
		List<String> values = new ArrayList<>();
		while (descendants.hasNext()) {
			Object content = descendants.next();
			if (content instanceof Element) {
				Element bookMarkElem = (Element) content;
				values.add (bookMarkElem.getAttributeValue("name", ODConstants.nsText));
			}
		}
		return values;
	}
	
	public void removeBookmarks() {
		// A set, so a paragraph holding several bookmarks is processed only once.
		Set<Element> parentElementList = new HashSet<>();
			
		// Parents are collected first, since removing elements while the descendant iterator runs
		// would disturb it.
		IteratorIterable descendants = tableCellElem.getDescendants(bookMarkStartFilter);
		while (descendants.hasNext()) {
			Element bookMarkElement = (Element) descendants.next();

			parentElementList.add (bookMarkElement.getParentElement());
		}

		List<Element> removeChildren = CollectionsHelper.createArrayList();
		for (Iterator<?> it = parentElementList.iterator(); it.hasNext();) {
			Element parentElement = (Element) it.next();
			// Counts open bookmarks among this parent's element children. Every element from a
			// start through its matching end is removed, e.g. [start, span, end, span2] loses the
			// first three and keeps span2.
			int bookmarkCount = 0;

			/*
			 * determine all child elements that should be removed and add
			 * them to removeChildren
			 */
			removeChildren.clear ();
			for (@SuppressWarnings("rawtypes")
			Iterator iter = parentElement.getChildren ().iterator (); iter.hasNext ();) {
				Element element = (Element) iter.next ();
				String name = element.getName ();
				if (name.equals ("bookmark-start")) {
					bookmarkCount++;
					removeChildren.add (element);
				}
				else if (name.equals ("bookmark-end")) {
					// Nested or overlapping starts keep removal going until as many ends have been
					// seen.
					bookmarkCount--;
					removeChildren.add (element);
				}
				else if (bookmarkCount != 0) {
					removeChildren.add (element);
				}
			}

			/*
			 * remove all child elements that appear in removeChildren
			 */
			for (@SuppressWarnings("rawtypes")
			Iterator iter = removeChildren.iterator (); iter.hasNext ();) {
				Element e = (Element) iter.next ();
				try {
					parentElement.removeContent (e);
				}
				catch (Exception ex) {
					// A failed removal is printed and the remaining elements are still removed.
					System.err.println (ex);
				}
			}
		}
	}
	
}
