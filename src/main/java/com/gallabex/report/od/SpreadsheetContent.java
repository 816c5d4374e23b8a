/*
 * Loads the spreadsheet body of an OpenDocument content part and fills its sheets with report
 * data. The constructor wraps each table:table element in a Table, turns each named cell into a
 * table field and each named area into a row range, and appends three currency styles. A lazily
 * created ScriptContext receives the document and any Groovy text found between beginGroovy and
 * endGroovy paragraphs. setValues publishes the data to that context, optionally runs the scripts,
 * fills the tables, expands sheets whose data is a collection and then derives chart refresh
 * ranges from the filled row ranges. setCrossTableValues separately expands a pivot-like block
 * around named repeat cells and returns its cell range.
 */
package com.gallabex.report.od;

import com.gallabex.report.script.ScriptContext;
import com.gallabex.report.script.ScriptHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpreadsheetContent extends AbstractContent {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Cell style appended by addDefaultStyles; its data style is the negative currency format,
	 * which switches to the positive one for values of zero or more.
	 */
	public static final String REGASUS_CURRENCY_AMOUNT_STYLE_NAME = "RegasusCurrencyAmount";

	/**
	 * Referenced only from the style:map of the negative style, never directly by a cell style.
	 */
	private static final String REGASUS_CURRENCY_POSITIVE_STYLE_NAME = "RegasusCurrencyPositive";
	private static final String REGASUS_CURRENCY_NEGATIVE_STYLE_NAME = "RegasusCurrencyNegative";

	private Element spreadsheetElem = null;

	/**
	 * Named ranges by name, filled in the constructor after their cell or area has been registered
	 * with its table; read by the chart and cross-table code and emptied by removeNamedRanges.
	 */
	private Map<String, NamedRange> name2namedRangeMap = new HashMap<>();
	/**
	 * Lookup by sheet name; setValues adds the clones it creates here and drops the collection
	 * templates.
	 */
	private Map<String, Table> tableName2TableMap = new HashMap<>();
	/**
	 * Tables in document order, so a position here is the sheet index used by getTableIndex and in
	 * the cell range addresses.
	 */
	private List<Table> tableList = new ArrayList<>();

	/**
	 * Stays null until setValues has run with non-null data.
	 */
	private List<ChartRefreshParameter> chartRefreshParameterList;
	/**
	 * The same extractor is handed to every Table and is used here to read per-table collections
	 * and sheet names from the data object.
	 */
	ValueExtractor valueExtractor = new CachedValueExtractor();

	/**
	 * Created on the first call of getScriptContext unless a context is set from outside.
	 */
	private ScriptContext scriptContext = null;

	/**
	 * A named range called this prefix plus the repeat column name marks the column-sum row, and
	 * this prefix plus the repeat row name marks the row-sum column.
	 */
	private static final String SUM_RANGE_PREFIX = "sum.";

	public SpreadsheetContent(InputStream inputStream, String language, AbstractODDocument odDocument)
			throws JDOMException, IOException, IllegalRowRangeException {

		super(inputStream, language, odDocument);

		// Precondition: office:body and office:spreadsheet must be present in the document the
		// parent constructor has parsed, as both are dereferenced without a check.
		Element rootElem = document.getRootElement();

		Element bodyElem = rootElem.getChild("body", ODConstants.nsOffice);
		spreadsheetElem = bodyElem.getChild("spreadsheet", ODConstants.nsOffice);

		// Tables are created before the named ranges are read, because named cells and areas are
		// attached to the Table they name. The getScriptContext argument is evaluated before the
		// first Table is constructed, so the Groovy paragraphs are already emptied by then.
		List<Element> tableElementList = spreadsheetElem.getChildren("table", ODConstants.nsTable);
		for (Element tableElement : tableElementList) {
			Table table = new Table(tableElement, ODType.SPREADSHEET, getValueExtractor(), getScriptContext());

			tableName2TableMap.put(table.getName(), table);
			tableList.add(table);
		}

		// Each named-range element becomes a field (single cell) or a row range (area); entries
		// rejected with IllegalArgumentException are printed and skipped, so one bad entry does
		// not abort loading.
		Element namedExpressionsElem = spreadsheetElem.getChild("named-expressions", ODConstants.nsTable);
		if (namedExpressionsElem != null) {
			List<Element> namedRangeElemList = namedExpressionsElem.getChildren("named-range", ODConstants.nsTable);

			for (Element namedRangeElem : namedRangeElemList) {
				try {
					NamedRange namedRange = new NamedRange(namedRangeElem);

					if (namedRange.isCell()) {
						initNamedRangeField(namedRange);
					} else if (namedRange.isArea()) {
						initNamedRangeArea(namedRange);
					} else {
						throw new RuntimeException(
								"Invalid status of NamedRange. Objects of type NamedRange must be either cells or areas if they are valid.");
					}

					// Registered even when its table was not found, so chart and cross-table
					// lookups still see it.
					name2namedRangeMap.put(namedRange.getName(), namedRange);

				} catch (IllegalArgumentException e) {
					// skip NamedRanges that are no cell references
					System.err.println(e);
				}
			}
		}

		// Style elements are appended to automatic-styles on every construction.
		addDefaultStyles();
	}

	@Override
	public ScriptContext getScriptContext() {
		// Created with the document's class loader; initScriptContext runs once for this lazily
		// created context.
		if (scriptContext == null) {
			scriptContext = new ScriptContext(language, odDocument.getClassLoader());

			initScriptContext(scriptContext);
		}

		return scriptContext;
	}

	@Override
	public void setScriptContext(ScriptContext scriptContext) {
		// A null argument leaves the current context in place. The new one is prepared like a
		// lazily created one and pushed to every table in tableList so that all evaluate against
		// the same variables.
		if (scriptContext != null) {
			this.scriptContext = scriptContext;

			initScriptContext(scriptContext);

			for (Table table : tableList) {
				table.setScriptContext(scriptContext);
			}
		}
	}

	private void initScriptContext(ScriptContext scriptContext) {
		// Exposes the document to scripts under the name doc.
		scriptContext.setVariable("doc", odDocument);

		boolean inGroovyScript = false;

		// All text:p descendants are collected first and changed afterwards, so the tree is not
		// modified while getDescendants walks it.
		List<Element> textElementList = new ArrayList<>();
		Filter filter = new ElementFilter("p", ODConstants.nsText);

		for (Iterator<Element> it = spreadsheetElem.getDescendants(filter); it.hasNext(); ) {
			Element childElement = it.next();
			textElementList.add(childElement);
		}

		StringBuilder groovyScript = new StringBuilder();
		for (Iterator<Element> it = textElementList.iterator(); it.hasNext(); ) {
			Element textElem = it.next();
			// Markers are matched on the trimmed direct text of a paragraph; script lines use
			// getValue instead, so text inside nested spans is kept.
			String text = textElem.getTextTrim();

			// Example: paragraphs beginGroovy, a, b, endGroovy add the script "a", newline, "b"
			// and leave all four paragraphs empty. A begin with no matching end collects its lines
			// but never adds them, yet those paragraphs are still emptied.
			if (!inGroovyScript && "beginGroovy".equals(text)) {
				inGroovyScript = true;
				textElem.setText(null);
			} else if (inGroovyScript && "endGroovy".equals(text)) {
				log.debug("Groovy-Script found.");

				inGroovyScript = false;

				scriptContext.addGroovyScript(groovyScript.toString());
				// Reset so that each begin/end pair yields a separate script.
				groovyScript.setLength(0);

				textElem.setText(null);
			} else if (inGroovyScript) {
				text = textElem.getValue();
				if (groovyScript.length() > 0) {
					groovyScript.append('\n');
				}
				groovyScript.append(text);

				textElem.setText(null);
			}
			else {
				it.remove();
			}
		}

	}

	private void initNamedRangeField(NamedRange namedRange) {
		// A cell whose table is unknown is ignored silently, unlike an area, which is reported.
		String tableName = namedRange.getTableName();
		Table table = getTable(tableName);

		if (table != null) {
			table.addNewField(namedRange.getName(), namedRange.getTopLeftX(), namedRange.getTopLeftY());
		}
	}

	private void initNamedRangeArea(NamedRange namedRange) throws IllegalRowRangeException {
		String tableName = namedRange.getTableName();
		Table table = getTable(tableName);

		if (table != null) {
			// Only the area's top and bottom rows are passed; its columns play no part in the row
			// range.
			table.createRowRange(namedRange.getName(), namedRange.getTopLeftY(), namedRange.getBottomRightY());
		} else {
			System.err.println("NamedRange with undefined table name: \"" + tableName + "\"");
		}
	}

	public int getTableCount() {
		return tableList.size();
	}

	public int getTableIndex(String tableName) {
		// Linear search by name over tableList in document order; returns -1 for a null name or a
		// name not in that list.
		int result = -1;

		if (tableName != null) {
			int idx = 0;
			for (Table spreadsheetTable : tableList) {
				if (spreadsheetTable.getName().equals(tableName)) {
					result = idx;
					break;
				}
				idx++;
			}
		}

		return result;
	}

	public Table getTable(String tableName) {
		return tableName2TableMap.get(tableName);
	}

	public Table getTable(int index) {
		// The index is the document-order position; out-of-range values throw from List.get.
		return tableList.get(index);
	}

	public void removeTable(String tableName) {
		// Removing the element from the spreadsheet and from both lookups shifts the index of
		// every later sheet down by one.
		Table spreadsheetTable = getTable(tableName);

		if (spreadsheetTable != null) {
			Element tableElem = spreadsheetTable.getTableElem();
			
			spreadsheetElem.removeContent(spreadsheetElem.indexOf(tableElem));

			tableName2TableMap.remove(tableName);
			tableList.remove(spreadsheetTable);
		}
	}

	public void removeNamedRanges() {
		// After this no chart parameters or cross tables can be produced, as both rely on the
		// named-range map.
		spreadsheetElem.removeChild("named-expressions", ODConstants.nsTable);
		name2namedRangeMap.clear();
	}

	private NamedRange getNamedRange(String name) {
		return name2namedRangeMap.get(name);
	}

	@Override
	public void setValues(Object data, boolean runGroovy) throws IllegalRowRangeException {
		// Passing null as the table name fills every table.
		setValues(null, data, runGroovy);
	}

	public void setValues(String tableName, Object data, boolean runGroovy) throws IllegalRowRangeException {
		// Null data leaves the document and the chart parameters untouched.
		if (data != null) {
            // The data object is published before the scripts run, so scripts can read and prepare
            // it before any cell is filled.
            getScriptContext().setVariable(data);

			if (runGroovy) {
				getScriptContext().runGroovyScripts();
			}

			// With a name, only that table is filled; the collection expansion below still checks
			// every table.
			Table[] tables = null;
			if (tableName != null) {
				Table table = getTable(tableName);
				tables = new Table[] { table };
			} else {
				tables = tableList.toArray(new Table[] {});
			}

			for (int i = 0; i < tables.length; i++) {
				tables[i].setData(data, language);
			}

			// A table whose name is also a property of the data holding a Collection acts as a
			// template: it is cloned once per element, each clone is filled with its element and
			// appended as a new sheet, and the template is removed. Example: a table Items with
			// three elements and no sheetName gives sheets Items 1, Items 2 and Items 3.
			for (Table table : tableList) {
				Object tableData = null;

				try {
					// A missing property means the table is not a template.
					tableData = valueExtractor.getValue(data, table.getName());
				} catch (NoSuchFieldException e) {
				}

				if (tableData != null) {
					if (tableData instanceof Collection) {
						Iterator<?> iterator = ((Collection<?>) tableData).iterator();
						// The counter only advances for elements without a sheetName. Example:
						// elements without, with and without a sheetName give Items 1, the given
						// name, and Items 2.
						int i = 1;
						while (iterator.hasNext()) {
							Object dataForTable = iterator.next();

							Table tableClone = (Table) table.clone();

							Object sheetName = null;
							try {
								// An element's own non-null sheetName property names its sheet.
								sheetName = valueExtractor.getValue(dataForTable, "sheetName");
							} catch (NoSuchFieldException e) {
							}

							String cloneTableName = null;

							if (sheetName == null) {
								cloneTableName = tableClone.getName();
								cloneTableName += " " + i++;
							} else {
								cloneTableName = sheetName.toString();
							}

							tableClone.setName(cloneTableName);

							tableName2TableMap.put(cloneTableName, tableClone);
							Element tableElemClone = tableClone.getTableElem();
							// The clone's element is detached before being appended at the end of
							// the spreadsheet, since a JDOM element can have only one parent.
							tableElemClone.detach();
							spreadsheetElem.addContent(tableElemClone);

							tableClone.setData(dataForTable, language);
						}
					}

					// Any non-null value, whether a collection or not, removes the template from
					// the name map and from the document.
					tableName2TableMap.remove(table.getName());
					Element tableElem = table.getTableElem();
					spreadsheetElem.removeContent(tableElem);
				}
			}
			// remove scripts after generating the output
			ScriptHelper.removeScript(spreadsheetElem);
			
			// Computed last, from the row counts the filled tables now report.
			setChartRefreshParameters();
		}
	}

	public ChartRefreshParameter[] getChartRefreshParameters() {
		// Null until setValues has run; otherwise a new array on each call.
		if (chartRefreshParameterList != null) {
			return chartRefreshParameterList.toArray(new ChartRefreshParameter[] {});
		}

		return null;
	}

	private void setChartRefreshParameters() {
		// Rebuilt from scratch on each setValues run, with one parameter per row range that has a
		// named area of the same name.
		chartRefreshParameterList = new ArrayList<>();

		for (Table table : tableList) {
			for (RowRange rowRange : table.getRowRanges()) {
				NamedRange namedRange = getNamedRange(rowRange.getName());

				if (namedRange != null) {
					// The sheet index is the table's position in tableList, narrowed to short for
					// the address.
					int sheetIdx = getTableIndex(table.getName());

					int startColumn = namedRange.getTopLeftX();
					// Example: an area with top row 5 whose row range was filled with 3 data items gives startRow 4
					// and endRow 7. Only row ranges backed by a named area produce a parameter.
					int startRow = namedRange.getTopLeftY() - 1;
					int endColumn = namedRange.getBottomRightX();
					int endRow = startRow + rowRange.getCount();

					SerializableCellRangeAddress serializableCellRangeAddress = new SerializableCellRangeAddress(
							(short) sheetIdx, startColumn, startRow, endColumn, endRow);

					ChartRefreshParameter chartRefreshParameter = new ChartRefreshParameter();

					chartRefreshParameter.setSerializableCellRangeAddresses(
							new SerializableCellRangeAddress[] { serializableCellRangeAddress });
					// The area name is the prefix by which the charts to refresh are matched.
					chartRefreshParameter.setChartNamePrefix(namedRange.getName());

					chartRefreshParameterList.add(chartRefreshParameter);
				}
			}
		}
	}
	
/**
 * Fills the cross table of the document.
 *
 * @param data A List of Maps, each Map holding the values of one cross table cell:
 *  		   the entry with the cross cell's name as key holds the content of the cell,
 *  		   the entries with the repeatColumn and repeatRow names as keys hold the
 *  		   column and row the cell belongs to.
 * @return the cell range of the cross table
 * @throws ReportGenerationException
 */
	public SerializableCellRangeAddress setCrossTableValues(List<Map<String, Object>> data)
			throws ReportGenerationException {
		// Cell values are formatted with the document language, falling back to the JVM default
		// language.
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}

	
		// The first named range flagged repeat-column and the first flagged repeat-row met in map
		// iteration order are used; with several of either, the choice follows HashMap order.
		NamedRange repeatColumnNamedRange = null;
		NamedRange repeatRowNamedRange = null;
		String repeatColumnName = null;
		String repeatRowName = null;

		// find area for repeat column and row
		for (Map.Entry<String, NamedRange> entry : name2namedRangeMap.entrySet()) {

			String name = entry.getKey();
			NamedRange namedRange = entry.getValue();

			if (repeatColumnNamedRange == null && namedRange.isRepeatColumn()) {
				repeatColumnNamedRange = namedRange;
				repeatColumnName = name;
			}

			if (repeatRowNamedRange == null && namedRange.isRepeatRow()) {
				repeatRowNamedRange = namedRange;
				repeatRowName = name;
			}
		}

		// Layout rules checked below: both ranges in one table, the repeat column a single cell,
		// and the repeat-row area starting left of that cell and below it. Example: a repeat
		// column cell at x 3, y 2 and a repeat row area at x 1..2, y 4 pass, and the cross cell is
		// then expected at x 3, y 4.
		if (repeatColumnNamedRange == null) {
			throw new ReportGenerationException("Es ist kein RepeatColumn-Bereich angegeben.");
		} else if (repeatRowNamedRange == null) {
			throw new ReportGenerationException("Es ist kein RepeatRow-Bereich angegeben.");
		} else {
			String tableName = repeatColumnNamedRange.getTableName();
			// the table in the ods- document
			if (!tableName.equals(repeatRowNamedRange.getTableName())) {
				throw new ReportGenerationException(
						"RepeatColumn-Bereich und RepeatRow-Bereich befinden sich nicht in der gleichen Tabelle.");
			} else if (repeatColumnNamedRange.isArea()) {
				throw new ReportGenerationException("RepeatColumn-Bereich darf nur eine Zelle umfassen.");
			} else {
						
				// Width of the repeat-row area in cells; x 1..2 gives 2, so each row value must
				// then supply two labels.
				int repeatRangeWidth = repeatRowNamedRange.getBottomRightX() - repeatRowNamedRange.getTopLeftX() + 1;
				
				// top-left position of the repeatRow area
				int repeatRowX = repeatRowNamedRange.getTopLeftX();
				int repeatRowY = repeatRowNamedRange.getTopLeftY();
				
				// position of the repeatColumn cell
				int repeatColX = repeatColumnNamedRange.getTopLeftX();
				int repeatColY = repeatColumnNamedRange.getTopLeftY();
								
				if (repeatRowX >= repeatColX) {
					throw new ReportGenerationException("RepeatColumn-Bereich muss sich rechts vom RepeatRow-Bereich befinden.");
				} else if (repeatRowNamedRange.getTopLeftY() <= repeatColumnNamedRange.getTopLeftY()) {
					throw new ReportGenerationException("RepeatColumn-Bereich muss sich oberhalb vom RepeatRow-Bereich befinden.");
				} else {
					Table table = getTable(tableName);

					// The cross cell is the named single cell at the repeat column's x and the
					// repeat row's y; its name is the record key holding each cell's content.
					NamedRange crossNamedRange = null;
					String crossName = null;

					for (Map.Entry<String, NamedRange> entry : name2namedRangeMap.entrySet()) {
						String name = entry.getKey();
						NamedRange namedRange = entry.getValue();

						if (namedRange.isCell() && namedRange.getTopLeftX() == repeatColX
								&& namedRange.getTopLeftY() == repeatRowY) {
							crossNamedRange = namedRange;
							crossName = name;
							break;
						}
					}

					if (crossNamedRange == null) {
						throw new ReportGenerationException("Es ist kein Schnittbereich angegeben.");
					} else {
						// get the position for the cross-table
						int crossY = crossNamedRange.getTopLeftY();
						int crossX = crossNamedRange.getTopLeftX();

						// collect the distinct row and column values, each mapped to its row or column index
						boolean allValuesAreNumbers = true;
						Map<Object, Integer> repeatRowValues = new LinkedHashMap<>();
						Map<Object, Integer> repeatColumnValues = new LinkedHashMap<>();

						// Indices are handed out in first-seen order starting at the template
						// positions. Example: column values A, B, A, C map A to repeatColX, B to
						// repeatColX+1 and C to repeatColX+2; null values get no column or row.
						int rowIndex = repeatRowY;
						int colIndex = repeatColX;
						for (Map<String,Object> record : data) {
							Object repeatRowValue = rowKey(record.get(repeatRowName));
							if (repeatRowValue != null && !repeatRowValues.containsKey(repeatRowValue)) {
								repeatRowValues.put(repeatRowValue, rowIndex++);
							}

							Object repeatColumnValue = record.get(repeatColumnName);
							if (repeatColumnValue != null && !repeatColumnValues.containsKey(repeatColumnValue)) {
								repeatColumnValues.put(repeatColumnValue, colIndex++);
							}

							// the content of the cross-table  as entry in the map-entry with the key = crossName;
							Object crossValue = record.get(crossName);
							// A single non-numeric cross value turns off all sum rows, sum columns
							// and the total.
							if (crossValue != null && !( crossValue instanceof Number)) {
								allValuesAreNumbers = false;
							}
						}
						
						// Sum cells are zeroed only when all values are numbers; otherwise
						// colSumRowY stays -1, which also keeps it from being shifted below.
						NamedRange colSumRowNamedRange = name2namedRangeMap.get(SUM_RANGE_PREFIX + repeatColumnName);
						int colSumRowY = -1;
						if (colSumRowNamedRange != null && allValuesAreNumbers) {

							int x = colSumRowNamedRange.getTopLeftX();
							colSumRowY = colSumRowNamedRange.getTopLeftY(); /// der  y-WErt wird weiter unten genutzt
							setValue(table, x, colSumRowY, new BigDecimal(0));
						}

						NamedRange rowSumColNamedRange = name2namedRangeMap.get(SUM_RANGE_PREFIX + repeatRowName);
						int rowSumColX = -1;
						if (rowSumColNamedRange != null && allValuesAreNumbers) {

							rowSumColX = rowSumColNamedRange.getTopLeftX();
							int y = rowSumColNamedRange.getTopLeftY();
							setValue(table, rowSumColX, y, new BigDecimal(0));
						}
						
						// The repeat column row is the header row that receives one label per
						// distinct column value.
						TableRow repeatColumnRow = table.getTableRow(repeatColY);
						TableCell repeatColumnCell = repeatColumnRow.getTableCell(repeatColX);

						// crossY equals repeatRowY by the search above, so the cells added to this
						// row belong to the repeat-row template and are copied into every cloned
						// row.
						TableRow crossValueRow = table.getTableRow(crossY);
						TableCell crossValueCell = crossValueRow.getTableCell(crossX);

						TableRow colSumRow = null;
						TableCell colSumCell = null;

						if (colSumRowNamedRange != null) {
							colSumRow = table.getTableRow(colSumRowNamedRange.getTopLeftY());
							colSumCell = colSumRow.getTableCell(colSumRowNamedRange.getTopLeftX());
						}

						// The template cell stays and size minus one clones are passed to addCells
						// at the template column, so that with the template there is one cell per
						// distinct value; with no column values nothing is added.
						if (repeatColumnValues.size() > 0) {
							int cloneCount = repeatColumnValues.size() - 1;

							List<TableCell> repeatColumnCellList = new ArrayList<>(cloneCount);
							List<TableCell> crossCellList = new ArrayList<>(cloneCount);
							List<TableCell> colSumCellList = new ArrayList<>(cloneCount);

							for (int n = 0; n < cloneCount; n++) {
								repeatColumnCellList.add(repeatColumnCell.clone());
								crossCellList.add(crossValueCell.clone());

								if (colSumRow != null) {
									colSumCellList.add(colSumCell.clone());
								}
							}

							repeatColumnRow.addCells(repeatColX, repeatColumnCellList);
							crossValueRow.addCells(crossX, crossCellList);

							if (colSumRow != null) {
								// The column-sum row, when named, is widened the same way so each
								// column has its own sum cell.
								colSumRow.addCells(repeatColX, colSumCellList);
							}
						}

						{
							int columnIndex = repeatColX;
							// write the column values into the repeatColumn row
							for (Object repeatColumnValue : repeatColumnValues.keySet()) {
								TableCell cell = repeatColumnRow.getTableCell(columnIndex++);
								cell.setValue(repeatColumnValue, language);
							}
						}

						// clone "repeatRow"
						List<TableRow> repeatRows = new ArrayList<>(repeatRowValues.size());
						TableRow repeatRow = table.getTableRow(repeatRowNamedRange.getTopLeftY());

						// One copy of the template row is made per distinct row value, in
						// first-seen order, and each copy is labelled in the repeat-row area.
						for (Object repeatRowValue : repeatRowValues.keySet()) {
							TableRow row = repeatRow.clone();
							repeatRows.add(row);
							List<TableCell> cells = row.getTableCells();

							// A one-cell area takes the value as it is; wider areas spread the
							// list of labels over consecutive cells.
							if (repeatRangeWidth == 1) {
								TableCell repeatRowCell = cells.get(repeatRowX);
								repeatRowCell.setValue(repeatRowValue, language);
							} else {
								// With a repeat-row area wider than one cell, each row value must
								// be a String[] with at least as many entries as the area is wide;
								// rowKey holds it as a list.
								String[] repeatRowStringValues = ((List<?>) repeatRowValue).toArray(new String[0]);

								if (repeatRowStringValues.length < repeatRangeWidth) {	
									throw new ReportGenerationException(
											"Für RepeatRow-Area sind nicht genug Daten vorhanden.");
								}

								for (int offset = 0; offset < repeatRangeWidth; offset++) {
									TableCell repeatRowCell = cells.get(repeatRowX + offset);
									repeatRowCell.setValue(repeatRowStringValues[offset], language);
								}
							}
						}

						// The template row is replaced by its copies, so every row below it moves
						// down by the count minus one.
						table.removeTableRow(repeatRowNamedRange.getTopLeftY());
						table.addTableRows(repeatRowNamedRange.getTopLeftY(), repeatRows);

						// The sum row and sum column positions are adjusted for that growth only
						// when they lie after the template. Example: a sum row at y 6, the
						// template at y 4 and three row values move the sum row to y 8.
						if (colSumRowY > repeatRowY) {
							colSumRowY += repeatRowValues.keySet().size() - 1;
						}

						if (rowSumColX > repeatColX) {
							rowSumColX += repeatColumnValues.keySet().size() - 1;
						}

						// Accumulated only when all values are numbers and a sum row or column
						// exists; otherwise the total stays zero.
						BigDecimal totalCount = new BigDecimal(0);

						for (Map<String, Object> record : data) {
							
							// set the values of the cross-table-cells
							Object crossValue = record.get(crossName);

							if (crossValue != null) {

								Object repeatRowValue = rowKey(record.get(repeatRowName));
								Object repeatColumnValue = record.get(repeatColumnName);

								// Positions come from the index maps, which already match the
								// expanded layout because their indices start at the template
								// cell.
								int x = repeatColumnValues.get(repeatColumnValue);												
								int y = repeatRowValues.get(repeatRowValue);

								setValue(table, x, y, crossValue);

								if (allValuesAreNumbers && (colSumRowNamedRange != null || rowSumColNamedRange != null)) {

									// The decimal value as the number writes it, so a cross value
									// of 0.1 adds exactly 0.1 to the sums.
									BigDecimal crossValueDecimal = new BigDecimal(crossValue.toString());

									if (colSumRowNamedRange != null) {
										// Several records for the same cell each overwrite it, the
										// last one staying, while every one of them is added to
										// its column sum and row sum.
										addValueAt(table, colSumRowY, x, crossValueDecimal);
									}

									if (rowSumColNamedRange != null) {
										addValueAt(table, y, rowSumColX, crossValueDecimal);
									}

									totalCount = totalCount.add(crossValueDecimal);
								}
							}
						}

						// An optional totalCount cell receives the sum of all numeric cross
						// values, shifted like the sum cells; x is taken from its top-left and y
						// from its bottom-right corner.
						NamedRange namedRange = getNamedRange("totalCount");

						if (namedRange != null) {
							int x = namedRange.getTopLeftX();
							if (x > repeatColX) {
								x += repeatColumnValues.keySet().size() - 1;
							}

							int y = namedRange.getBottomRightY();
							if (y > repeatRowY) {
								y += repeatRowValues.keySet().size() - 1;
							}

							setValue(table, x, y, totalCount);
						}

						int sheetIdx = getTableIndex(tableName);

						// The returned range starts one before the cross cell and spans as many
						// columns and rows as there are distinct values. Example: a cross cell at
						// x 3, y 4 with four column values and two row values gives columns 2 to 6
						// and rows 3 to 5.
						int startColumn = crossX - 1;
						int startRow = crossY - 1;

						int endColumn = startColumn + repeatColumnValues.size();
						int endRow = startRow + repeatRowValues.size();

						return new SerializableCellRangeAddress(
								(short) sheetIdx, startColumn, startRow, endColumn, endRow);
					}
				}
			}
		}
	}

	/**
	 * A row value of several cells, a String[], as a list, so that equal values make one row.
	 */
	private static Object rowKey(Object repeatRowValue) {
		// Arrays.asList gives element-wise equals and hashCode, whereas a raw array compares by
		// identity; it is applied both when indexing and when looking up, so both steps find the
		// same key.
		return repeatRowValue instanceof String[] ? Arrays.asList((String[]) repeatRowValue) : repeatRowValue;
	}

	private void addValueAt(Table table, int y, int x, BigDecimal crossValueDecimal) {
		// Reads the current cell value as a BigDecimal; an empty cell receives the value itself,
		// otherwise the sum. Note the y, x argument order, unlike setValue and getValue.
		BigDecimal value = (BigDecimal) getValue(table, x, y);
		if (value == null) {
			setValue(table, x, y, crossValueDecimal);
		} else {
			BigDecimal newValue = value.add(crossValueDecimal);
			setValue(table, x, y, newValue);
		}
	}

	private void setValue(Table table, int x, int y, Object value) {
		// Row y first, then cell x; coordinates are passed on to Table and TableRow unchanged.
		table.getTableRow(y).getTableCell(x).setValue(value, language);
	}

	private Object getValue(Table table, int x, int y) {
		return table.getTableRow(y).getTableCell(x).getValue();
	}

	public ValueExtractor getValueExtractor() {
		return valueExtractor;
	}

	private void addDefaultStyles() {
		// Precondition: office:automatic-styles must exist in the content document.
		Element rootElem = document.getRootElement();
		Element autoStylesElem = rootElem.getChild("automatic-styles", ODConstants.nsOffice);

		autoStylesElem.addContent(buildRegasusCurrencyPositiveElement());

		autoStylesElem.addContent(buildRegasusCurrencyNegativeElement());

		autoStylesElem.addContent(buildRegasusCurrencyAmountElement());
	}

	private Element buildRegasusCurrencyPositiveElement() {
		// Positive format: a grouped number with two decimals and at least one integer digit, a
		// space, then the euro sign.
		Element currencyStyleElement = new Element("currency-style", ODConstants.nsNumber);
		currencyStyleElement.setAttribute("name", REGASUS_CURRENCY_POSITIVE_STYLE_NAME, ODConstants.nsStyle);
		currencyStyleElement.setAttribute("language", language, ODConstants.nsNumber);
		currencyStyleElement.setAttribute("volatile", "true", ODConstants.nsStyle);

		{ // NUMBER
			Element numberElem = new Element("number", ODConstants.nsNumber);
			currencyStyleElement.addContent(numberElem);

			numberElem.setAttribute("decimal-places", "2", ODConstants.nsNumber);
			numberElem.setAttribute("min-integer-digits", "1", ODConstants.nsNumber);
			numberElem.setAttribute("grouping", "true", ODConstants.nsNumber);
		}

		{ // SPACE
			Element spaceTextElem = new Element("text", ODConstants.nsNumber);
			currencyStyleElement.addContent(spaceTextElem);

			spaceTextElem.setText(" ");
		}

		{ // CURRENCY SYMBOL
			Element currencySymbolElem = new Element("currency-symbol", ODConstants.nsNumber);
			currencyStyleElement.addContent(currencySymbolElem);

			currencySymbolElem.setAttribute("language", language, ODConstants.nsNumber);
			currencySymbolElem.setText("\u20ac");
		}

		return currencyStyleElement;
	}

	private Element buildRegasusCurrencyNegativeElement() {
		Element currencyStyleElement = new Element("currency-style", ODConstants.nsNumber);
		currencyStyleElement.setAttribute("name", REGASUS_CURRENCY_NEGATIVE_STYLE_NAME, ODConstants.nsStyle);
		currencyStyleElement.setAttribute("language", language, ODConstants.nsNumber);

		{ // TEXT PROPERTIES
			Element textPropertiesElem = new Element("text-properties", ODConstants.nsStyle);
			currencyStyleElement.addContent(textPropertiesElem);

			// Negative values are shown in red with a leading minus sign.
			textPropertiesElem.setAttribute("color", "#ff0000", ODConstants.nsFo);
		}

		{ // MINUS-TEXT
			Element minusTextElem = new Element("text", ODConstants.nsNumber);
			currencyStyleElement.addContent(minusTextElem);

			minusTextElem.setText("-");
		}

		{ // NUMBER
			Element numberElem = new Element("number", ODConstants.nsNumber);
			currencyStyleElement.addContent(numberElem);

			numberElem.setAttribute("decimal-places", "2", ODConstants.nsNumber);
			numberElem.setAttribute("min-integer-digits", "1", ODConstants.nsNumber);
			numberElem.setAttribute("grouping", "true", ODConstants.nsNumber);
		}

		{ // SPACE
			Element spaceTextElem = new Element("text", ODConstants.nsNumber);
			currencyStyleElement.addContent(spaceTextElem);

			spaceTextElem.setText(" ");
		}

		{ // CURRENCY SYMBOL
			Element currencySymbolElem = new Element("currency-symbol", ODConstants.nsNumber);
			currencyStyleElement.addContent(currencySymbolElem);

			currencySymbolElem.setAttribute("language", language, ODConstants.nsNumber);
			currencySymbolElem.setText("\u20ac");
		}

		{ // MAP
			Element mapElem = new Element("map", ODConstants.nsStyle);
			currencyStyleElement.addContent(mapElem);

			// For values of zero or more the positive style replaces this one, so only negative
			// amounts keep the red minus form.
			mapElem.setAttribute("condition", "value()>=0", ODConstants.nsStyle);
			mapElem.setAttribute("apply-style-name", REGASUS_CURRENCY_POSITIVE_STYLE_NAME, ODConstants.nsStyle);
		}

		return currencyStyleElement;
	}

	private Element buildRegasusCurrencyAmountElement() {
		Element cellStyleElement = new Element("style", ODConstants.nsStyle);
		cellStyleElement.setAttribute("name", REGASUS_CURRENCY_AMOUNT_STYLE_NAME, ODConstants.nsStyle);
		cellStyleElement.setAttribute("family", "table-cell", ODConstants.nsStyle);
		cellStyleElement.setAttribute("parent-style-name", "Default", ODConstants.nsStyle);
		// Links the cell style to the negative currency format, which selects the positive one by
		// itself through its map.
		cellStyleElement.setAttribute("data-style-name", REGASUS_CURRENCY_NEGATIVE_STYLE_NAME, ODConstants.nsStyle);

		return cellStyleElement;
	}
}
