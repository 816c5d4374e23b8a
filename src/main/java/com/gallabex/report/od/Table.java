/*
 * Binds a table element from a document tree to row, cell, field and row-range models, and fills
 * that template from a data object. getTableRows builds the row list lazily from the element's
 * table-row children, including those inside table-header-rows, and expands repeated rows into
 * separate DOM copies. Fields are registered per original row index, and named RowRanges mark row
 * spans that repeat once per element of a collection. setData runs the pipeline: it gets the
 * "full" range, fills fields and expands nested ranges recursively, drops marked rows and blanks
 * repeated cells. It then swaps the old row elements in the DOM and in the row list for the
 * generated ones, keeping both in the same order.
 */
package com.gallabex.report.od;

import com.gallabex.i18n.I18NPattern;
import com.gallabex.report.script.ScriptContext;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields must be registered through addNewField or initBookMarks before setData, because
 * setFieldValues only fills cells that have a registered field or carry their own data
 * expressions.
 */
public class Table implements Cloneable {

	private static final Logger log = LoggerFactory.getLogger(MethodHandles
			.lookup().lookupClass());

	/**
	 * Matched against normalized field names: a name ending in insert or overwrite, or starting
	 * with asterisk, is deferred until the plain fields of its row have been set.
	 */
	private static final String ASTERISK = "asterisk";
	private static final String INSERT = "insert";
	private static final String OVERWRITE = "overwrite";

	/**
	 * Passed unchanged to every TableRow and RowRange this table builds.
	 */
	private ODType odType;
	/**
	 * Resolves normalized field names against the data object in setFieldValues and throws
	 * NoSuchFieldException when a name has no match.
	 */
	private ValueExtractor valueExtractor;

    /**
     * The table element that this object modifies in place; the row and range models hold elements
     * among its descendants.
     */
    private Element tableElem;
    /**
     * Cached by getName on first read and replaced by setName.
     */
    private String name;

    /**
     * Handed to rows as they are built and used directly by setAreaValues, which dereferences it
     * without a null check, so it must be set before setData reaches a nested range.
     */
    private ScriptContext scriptContext = null;
    /**
     * Indexed by original row index; entries stay null for rows without fields, so every reader
     * has to check for null.
     */
    private ArrayList<List<Field>> fieldLists = new ArrayList<>();
    /**
     * Every range created on this table, in creation order, including the "full" range once
     * getFullRowRange has built it.
     */
    private List<RowRange> rowRanges = new ArrayList<>();

	/**
	 * Name of the range spanning all rows after the leading header rows; createRowRange excludes
	 * it from being nested into other ranges.
	 */
	private static final String FULL_ROW_RANGE_NAME = "full";
	// alle <table-row> innerhalb des <table>
	private ArrayList<TableRow> tableRows;


    /**
     * Rows are not read here; they are built from the element on the first call to getTableRows.
     */
    public Table(Element tableElement, ODType odType, ValueExtractor valueExtractor, ScriptContext scriptContext) {
		tableElem = tableElement;
		this.odType = odType;
		this.valueExtractor = valueExtractor;
    	this.scriptContext = scriptContext;
	}

	public Element getTableElem() {
		return tableElem;
	}

	/**
	 * Rows and ranges built after this call receive the context through their constructors, so
	 * only the models that already exist need updating here.
	 */
	public void setScriptContext(ScriptContext scriptContext) {
		this.scriptContext = scriptContext;

		// setze den Kontext bei TableRow's und TableCell's
		if (tableRows != null) {
		    for (TableRow tableRow : tableRows) {
		        tableRow.setScriptContext(scriptContext);
		    }
		}

		// setze den Kontext bei RowRange's
		if (rowRanges != null) {
		    for (RowRange rowRange : rowRanges) {
		        rowRange.setScriptContext(scriptContext);
		    }
		}
    }


    /**
     * Alle im {@code <table>} enthaltenen {@code <table-row>}. Es sind im Unterschied zum Namen sowohl die
     * Zeilen des Content als auch des Headers enthalten. Sie wurden in der Reihenfolge ihres Auftretens als linearer
     * Strom in die Liste gefuellt und die Erkenntnis, in welchem Teil (Header oder Content) sie sich befinden,
     * geht dabei verloren. Diese Erkenntnis ist ab jetzt nur noch durch Exploration des Modells (DOM) ueber den Parent
     * erhaeltlich.
     *
     * @return alle im {@code <table>} enthaltene {@code <table-row>}
     */
    public ArrayList<TableRow> getTableRows() {
        // Built once and then cached, so later changes to the DOM are only seen through this list
        // after replaceTableRows swaps it or clone resets it to null.
        if (tableRows == null) {

        	// Alle Kinder <table-row> einsammeln - unabhaengig von ihrer
        	// Einbettung in ein <table-header-rows>
        	List<Element> tableRowElemList = new ArrayList<Element>();

    		// Only direct children and children of table-header-rows are searched; table-row
    		// elements nested any deeper are not collected.
    		List<Element> tableChildren = tableElem.getChildren();
    		for (Element tableChild : tableChildren) {

    			// first level
				if (tableChild.getName().equals("table-row")) {
                    tableRowElemList.add(tableChild);
				}
				// second level
				else if (tableChild.getName().equals("table-header-rows")) {
		    		List<Element> tableHeaderRowsChildren = tableChild.getChildren();
		    		for (Element tableHeaderRowsChild : tableHeaderRowsChildren) {
	    				if (tableHeaderRowsChild.getName().equals("table-row")) {
	                        tableRowElemList.add(tableHeaderRowsChild);
	    				}
		    		}

				}
    		}

			// create TableRow objects from Element
			tableRows = new ArrayList<TableRow>((int)(tableRowElemList.size() * 1.05));

			// Counts original row positions, with a repeated row taking as many positions as it
			// repeats. For rows repeated 1, 3 and 1 times, the original indices are 0, 1 to 3 and 4,
			// and the list holds A, B, B', B'', C.
			int rowIndexCounter = 0;
			for (Iterator<Element> it = tableRowElemList.iterator(); it.hasNext();) {
				Element tableRowElem = it.next();
				// Original and current index start equal here; they diverge only when ranges later
				// move rows around.
				TableRow tableRow = new TableRow(tableRowElem, odType,
						rowIndexCounter, rowIndexCounter, scriptContext);
				// The row reports its repeat count from its element; the counter advances by that
				// count whether or not the row is kept.
				int numberRowsRepeated = tableRow.getNumberRowsRepeated();
				rowIndexCounter += numberRowsRepeated;

				// Repeated rows are expanded up to 100 repetitions.
				if (numberRowsRepeated == 1) {
					// A row that is not repeated is kept as it is, with no DOM change.
					tableRows.add(tableRow);
				} else if (numberRowsRepeated <= 100) {
					// Each repetition gets a clone of its own, with the next original index, inserted
					// after the previous copy, as in RowRange.getTableRows.
					tableRow.setNumberRowsRepeated(1);
					tableRows.add(tableRow);
					// The parent may be the table or a table-header-rows element, and the copies
					// go into that same parent.
					Element parentElem = tableRowElem.getParentElement();
					// Read once before the loop, so copy i lands at position rowElemIdx + i. For
					// example, a row at parent index 4 repeated 3 times gets its copies at 5 and
					// 6, directly after it.
					int rowElemIdx = parentElem.indexOf(tableRowElem);
					for (int i = 1; i < numberRowsRepeated; i++) {
						// Each copy is cloned from the previous one, so its indices are one higher
						// than that row's and the repeat count stays 1.
						tableRow = tableRow.clone();
						tableRow.setOriginalRowIndex(tableRow.getOriginalRowIndex() + 1);
						tableRow.setCurrentRowIndex(tableRow.getCurrentRowIndex() + 1);
						parentElem.addContent(rowElemIdx + i, tableRow.getTableRowElement());
						tableRows.add(tableRow);
					}
				} else {
					// Rows repeated more than 100 times are skipped.
					it.remove();
				}
			}
		}
        // Rows repeated more than 100 times are missing from this list, but their elements stay in
        // the DOM and their repetitions still advance the index counter.
        return tableRows;
    }

    /**
     * Pads the table so that the index exists: with 3 rows, getTableRow(5) creates rows 3, 4 and 5
     * before returning row 5. A negative index creates nothing and returns null.
     */
    public TableRow getTableRow(int rowIdx) {
    	TableRow tableRow = null;
		// Tabellenzeile wird nur erzeugt, wenn der rowIdx hinter dem
		// Anfangswert liegt. Gibt getTableRow(0) zurueck, wird nur dann eine
		// Zeile erzeugt, wenn explizit keine vorhanden ist.
    	if (getTableRows().size() <= rowIdx) {
    		// The size is read again on each pass, so the loop stops once the list reaches rowIdx
    		// + 1 rows.
    		for (int i = getTableRows().size(); i <= rowIdx; i++) {
    			createTableRow();
    		}
    	}
    	if (rowIdx >= 0) {
    		tableRow = getTableRows().get(rowIdx);
    	}
        return tableRow;
    }

    /**
     * Erzeugt mit korrektem NS ein neues table-row-Modell und haengt dieses
     * an das &lt;table&gt;-Element an.
     */
    private void createTableRow() {
        // Goes through getTableRows so that the list exists before a row is appended to it.
        List<TableRow> tableRows = getTableRows();

        // The new row takes the current list size as both its original and current index, so it is
        // treated as the next position after the last row in the list.
        int originalRowIndex = tableRows.size();

        // The element must be in the table namespace, because createRowRange checks parents
        // against that namespace and readers compare names within it.
        Element newRowElem = new Element("table-row", ODConstants.nsTable);
        TableRow tableRow = new TableRow(newRowElem, odType, originalRowIndex, originalRowIndex, scriptContext);
        addTableRow(tableRow);
    }

    /**
     * Fuegt die Elemente einer TableRow in das DOM-Modell des Table ein.
     */
    private void addTableRow(TableRow row) {
        // The element is appended as the last child of the table, after any other children it
        // already has.
        tableRows.add(row);
        tableElem.addContent(row.getTableRowElement());
    }

    /**
     * Fuegt die Elemente der uebergebenen Liste von TableRow im DOM-Modell ein.
     */
    private void addTableRows(Collection<TableRow> tableRows) {
        // Appends in the collection's iteration order, each row after the previous one.
        for (TableRow tableRow : tableRows) {
            addTableRow(tableRow);
        }
    }

    /**
     * An index at or past the end pads the table and then appends. For example, with 2 rows and
     * index 4, rows 2 and 3 are created empty and the new rows follow them. A smaller index
     * inserts the new rows before the row that is currently at that index.
     */
    public void addTableRows(int index, Collection<TableRow> tableRowsToAdd) {
        // elements have to be created up to the point
        if (index >= tableRows.size()) {
    		for (int i = getTableRows().size(); i < index; i++) {
    			createTableRow();
    		}
            addTableRows(tableRowsToAdd);
            return;
        }

        // get the element index of the row at the given index
        TableRow rowAtIndex = tableRows.get(index);
        // The row's element position among the table's children, which can differ from its list
        // index because other children may come before the rows.
        int elemIndex = tableElem.indexOf(rowAtIndex.getTableRowElement());
        Collection<Element> rowElems = new ArrayList<>(tableRowsToAdd.size());
        for (TableRow tableRow : tableRowsToAdd) {
            rowElems.add(tableRow.getTableRowElement());
        }

        // insert everything at the position
        tableRows.addAll(index, tableRowsToAdd);
        // Inserts at the same point in the DOM as in the list so that the two stay in the same
        // order; all given rows go in as a block before rowAtIndex.
        tableElem.addContent(elemIndex, rowElems);
    }

    /**
     * Removes the row from both the table element and the list so they stay aligned; a negative
     * index makes getTableRow return null and nothing changes.
     */
    public void removeTableRow(int index) {
        TableRow tableRow = getTableRow(index);
        if (tableRow != null) {
            Element rowElem = tableRow.getTableRowElement();
            tableElem.removeContent(rowElem);
            tableRows.remove(index);
        }
    }

    /**
     * Removes the first list occurrence of the row.
     */
    public void removeTableRow(TableRow tableRow) {
        if (tableRow != null) {
            Element rowElem = tableRow.getTableRowElement();
            tableElem.removeContent(rowElem);
            tableRows.remove(tableRow);
        }
    }

    /**
     * Returns null for a row index beyond the registered fields and for a row that has no fields.
     */
    private List<Field> getFields(int originalRowIdx) {
    	List<Field> fieldList = null;
    	if (originalRowIdx < fieldLists.size()) {
    		fieldList = fieldLists.get(originalRowIdx);
    	}
        return fieldList;
    }

    /**
     * Compares against the raw, unnormalized names of all rows. setFieldValues uses this to leave
     * record keys that are already bound as fields out of the generated cells.
     */
    private boolean isExistingFieldName(String fieldName) {
		Objects.requireNonNull(fieldName);
		boolean exist = false;
		for (Iterator<List<Field>> it = fieldLists.iterator(); it.hasNext();) {
			List<Field> fieldList = it.next();
			if (fieldList != null) {
				for (Field field : fieldList) {
					if (fieldName.equals(field.getName())) {
						exist = true;
					}
				}
			}
		}
		return exist;
	}

    /**
     * Registers a new field at the given column and row.
     */
    public Field addNewField(String name, int columnIndex, int rowIndex) {
    	// The field keeps the given indices; getFields later looks it up by a row's original
    	// index, so rows cloned from this row inherit its fields.
    	Field field = new Field(name, columnIndex, rowIndex);
    	// Pads with null up to the row index. For example, with 2 entries and row index 4, nulls
    	// go at 2, 3 and 4 and the new list then replaces the null at 4.
    	if (field.getRowIndex() >= fieldLists.size()) {
    		fieldLists.ensureCapacity(field.getRowIndex() + 1);
    		for (int i = fieldLists.size(); i <= field.getRowIndex(); i++) {
    			fieldLists.add(null);
    		}
    	}
    	// Fields of the same row share one list in registration order, which is the order
    	// setFieldValues processes them.
    	List<Field> fieldList = fieldLists.get(field.getRowIndex());
        if (fieldList == null) {
        	fieldList = new ArrayList<Field>();
        	fieldLists.set(field.getRowIndex(), fieldList);
        }
    	fieldList.add(field);

        // make sure the row exists
        getTableRow(field.getRowIndex());
        // The row at the field's index now exists, because getTableRow was called for it above.
        return field;
    }

    /**
     * Returns the live list, so changes made by callers affect nesting and the lookups in
     * existRowRange and getFullRowRange.
     */
    public List<RowRange> getRowRanges() {
        return rowRanges;
    }

    /**
     * Compares names exactly; the first match ends the search.
     */
    public boolean existRowRange(String rowRangeName) {
        for (RowRange rowRange : getRowRanges()) {
        	if (rowRange.getName().equals(rowRangeName)) {
        		return true;
        	}
        }
        return false;
    }

    /**
     * The public path always applies the parent check, so a range that touches header rows throws
     * IllegalRowRangeException.
     */
    public RowRange createRowRange(String name, int firstRowIdx, int lastRowIdx)
            throws IllegalRowRangeException {
    	return createRowRange(name, firstRowIdx, lastRowIdx, false);
    }

    /**
     * Leading rows that are not direct table children, the header rows, are left out of the full
     * range. A table of header rows alone has no full range: null.
     */
    private RowRange createFullRowRange() throws IllegalRowRangeException {
     	// Counts the leading rows whose element is not a direct table child. For example, 2 header
     	// rows followed by 5 body rows give a full range from 2 to 6.
     	int firstTableRowIdx = 0;
     	for (TableRow tableRow : getTableRows()) {
     		if (tableRow.isTableChild()) {
     			break;
     		}
     		firstTableRowIdx++;
     	}
     	if (firstTableRowIdx >= getTableRows().size()) {
     		// Returning null keeps the range out of rowRanges, so later calls to getFullRowRange
     		// scan again.
     		System.err.println("The whole table is a table header.");
     		return null;
     	}
    	return createRowRange(FULL_ROW_RANGE_NAME, firstTableRowIdx, getTableRows().size() - 1, true);
    }

    /**
     * Expects 0 <= firstRowIdx <= lastRowIdx; otherwise the list capacity or the null first row
     * fails. Rows up to lastRowIdx are created through getTableRow if they are missing.
     */
    private RowRange createRowRange(String name, int firstRowIdx, int lastRowIdx, boolean ignoreIllegalRowRangeException)
            throws IllegalRowRangeException {

    	ArrayList<TableRow> tableRows = new ArrayList<>((lastRowIdx - firstRowIdx + 1));
        TableRow firstTableRow = null;
        TableRow lastTableRow = null;

        // Each index is resolved through getTableRow, so a range past the end of the table pads it
        // with empty rows.
        for (int i = firstRowIdx; i <= lastRowIdx; i++) {
            TableRow tableRow = getTableRow(i);
            Element parent = tableRow.getTableRowElement().getParentElement();
			// A row whose parent is anything other than the table element in the table namespace,
			// for example a header-rows wrapper, is rejected unless the caller asks to ignore it;
			// a row with no parent passes.
			if (!ignoreIllegalRowRangeException &&
			        parent != null &&
			        (!parent.getName().equals("table") ||
			         !parent.getNamespace().equals(ODConstants.nsTable)))
			{
				throw new IllegalRowRangeException("Illegal parent element: " + parent.getQualifiedName());
			}
			tableRows.add(tableRow);

            if (i == firstRowIdx) {
                firstTableRow = tableRow;
            }
            if (i == lastRowIdx) {
                lastTableRow = tableRow;
            }
        }

        // Collects the table's direct children from the first row element through the last row
        // element, including any non-row children between them. If the first row is not a direct
        // child, nothing is collected.
        ArrayList<Element> elementList = new ArrayList<>();
        Element firstElement = firstTableRow.getTableRowElement();
        Element lastElement = lastTableRow.getTableRowElement();
        for (Element element : tableElem.getChildren()) {
            if (!elementList.isEmpty() || element.equals(firstElement)) {
                elementList.add(element);
            }
            if (element.equals(lastElement))
                break;
        }

        // Current indices start equal to the original ones; setAreaValues shifts the current ones
        // as rows are inserted.
        RowRange rowRange = new RowRange(odType, name, firstRowIdx, lastRowIdx, firstRowIdx, lastRowIdx, tableRows, elementList, null, scriptContext);

    	// Links nesting both ways by original indices: a range that covers the new one lists it,
    	// and the new one lists every range it covers. A new "full" range is never listed inside
    	// another range.
    	for (RowRange existingRowRange : rowRanges) {
            if (!name.equals(FULL_ROW_RANGE_NAME) && existingRowRange.contains(rowRange.getOriginalFirstRowIdx(),
                    rowRange.getOriginalLastRowIdx()))
            {
            	existingRowRange.addContainingRowRange(rowRange);
        	}
            if (rowRange.contains(existingRowRange.getOriginalFirstRowIdx(),
                    existingRowRange.getOriginalLastRowIdx()))
            {
        		rowRange.addContainingRowRange(existingRowRange);
        	}
    	}

    	// Added after the nesting loop, so a range is never compared with itself.
    	rowRanges.add(rowRange);

        // make sure the last row exists
        getTableRow(rowRange.getCurrentLastRowIdx());

        return rowRange;
    }

	/**
	 * Does nothing for a table made only of header rows. Otherwise the rows of the full range are
	 * rebuilt from data, and the DOM and the row list are both updated.
	 */
	public void setData(Object data, String language)
            throws IllegalRowRangeException {
		// The same full range is reused on later calls, because the first call stores it in
		// rowRanges.
		RowRange fullRowRange = getFullRowRange();
		// a table of header rows alone has no range to fill
		if (fullRowRange == null) {
			return;
		}

		// generate fills the range it receives and returns it, so newRowRange is the full range
		// itself after filling.
		RowRange newRowRange = generate(fullRowRange, data, language);

		// Marked rows are dropped before blanking repeated cells, so a removed row does not take
		// part in the comparison between neighbouring rows.
		removeContentThatIsMarkedToBeDeleted(newRowRange);

		avoidRepeatingTableCells(newRowRange);

		// Alte <table-row> aus dem Modell ausfindig machen
        TableRow firstTableRow = getTableRow(fullRowRange.getOriginalFirstRowIdx());

        // The old rows are found through the row list, which still holds the pre-generation rows
        // because replaceTableRows runs last.
        Element firstTableRowElement = firstTableRow.getTableRowElement();
        int firstIdx = -2;
        // A row inside table-header-rows is not a direct child, so the whole header-rows element
        // marks the boundary instead.
        if (firstTableRowElement.getParentElement().getName().equals("table-header-rows")) {
            Element tableHeaderRowsElement = tableElem.getChild("table-header-rows", ODConstants.nsTable);
            firstIdx = tableElem.indexOf(tableHeaderRowsElement);
        } else {
            firstIdx = tableElem.indexOf(firstTableRowElement);
        }
        if (firstIdx < 0) {
            throw new RuntimeException("First table-row-Element not found in table-Element");
        }

        // Falls back to the first row if no row is found, so that a span of one element is
        // replaced.
        TableRow lastTableRow = getTableRow(fullRowRange.getOriginalLastRowIdx());
        if (lastTableRow == null) {
            lastTableRow = firstTableRow;
        }
        Element lastTableRowElement = lastTableRow.getTableRowElement();
        int lastIdx = -2;
        if (lastTableRowElement.getParentElement().getName().equals("table-header-rows")) {
            Element tableHeaderRowsElement = tableElem.getChild("table-header-rows", ODConstants.nsTable);
            lastIdx = tableElem.indexOf(tableHeaderRowsElement);
        } else {
            lastIdx = tableElem.indexOf(lastTableRowElement);
        }
        if (lastIdx < 0) {
            throw new RuntimeException("Last table-row-Element not found in table-Element");
        }

		// Counts child positions, not rows. For example, a first index of 3 and a last index of 7
		// remove 5 children, including any non-row children between them.
		final int elementCount = lastIdx - firstIdx + 1;

		// remove old elements
		for (int i = 0; i < elementCount; i++) {
            // Removing at the same index each time removes the next child as the following ones
            // shift down.
            tableElem.removeContent(firstIdx);
        }

		// detach, if not already done
		for (Element element : newRowRange.getElements()) {
			// JDOM refuses to add content that still has a parent, so elements that remain
			// attached to the table or to other parents are detached first.
			element.detach();
		}

		// add new elements
		tableElem.addContent(firstIdx, newRowRange.getElements());

		// The context is applied again to the generated rows before replaceTableRows puts them
		// into the row list.
		newRowRange.setScriptContext(scriptContext);

		// <table-row> modellieren
		replaceTableRows(firstTableRow, lastTableRow, newRowRange);
	}

	/**
	 * Swaps the span from firstTableRow to lastTableRow, matched by identity, for the range's
	 * rows. For example, rows A B C D E with first B and last D and range rows X Y give A X Y E.
	 */
	private void replaceTableRows(TableRow firstTableRow, TableRow lastTableRow, RowRange rowRange) {
		ArrayList<TableRow> newTableRowList = new ArrayList<TableRow>(getTableRows().size() + rowRange.getTableRows().size());
		for (TableRow tableRow : tableRows) {
			if (tableRow == firstTableRow) {
				break;
			}
			newTableRowList.add(tableRow);
		}
		newTableRowList.addAll(rowRange.getTableRows());
		boolean copy = false;
		for (TableRow tableRow : tableRows) {
			if (copy) {
				newTableRowList.add(tableRow);
			}
			if (tableRow == lastTableRow) {
				copy = true;
			}
		}
		tableRows = newTableRowList;
	}

    /**
     * @param rowRange
     */
	private void avoidRepeatingTableCells(RowRange rowRange) {
		// Entferne nachfolgende identische Zellen, d.h. setze die Zelle auf null.
		ArrayList<TableRow> tableRows = rowRange.getTableRows();
        // Walks rows in range order; a flagged cell blanks equal values below it in the same
        // column.
        for (int tableRowIdx = 0; tableRowIdx < tableRows.size(); tableRowIdx++) {

            TableRow tableRow = tableRows.get(tableRowIdx);
			List<TableCell> tableCells = tableRow.getTableCells();

            for (int tableCellIdx = 0; tableCellIdx < tableCells.size(); tableCellIdx++) {

                TableCell tableCell = tableCells.get(tableCellIdx);
                // Only cells flagged for avoiding repetition start a scan.
                if (tableCell.isAvoidRepitition()) {

                    // Suche Vorkommen in naechsten Zeilen
                    for (int nextRowIdx = tableRowIdx+1; nextRowIdx < tableRows.size(); nextRowIdx++) {

                        TableRow nextTableRow = tableRows.get(nextRowIdx);
                        // Looks up the same column index in the next row; if that row has no cell
                        // there, the scan continues to the row after it.
                        TableCell nextTableCell = nextTableRow.getTableCell(tableCellIdx);

                        if (nextTableCell != null) {
                            String nextValue = nextTableCell.getStringValue();
                            // A null string value ends the scan, as does any differing value.
                            if (nextValue == null) {
                                break;
                            }

                            // A chain of equal values is blanked until the first different value.
                            // For example, a column holding A, A, A, B with the first cell flagged
                            // leaves A, blank, blank, B.
                            if (nextValue.equals(tableCell.getValueAsString())) {
                                nextTableCell.setNullValue();
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
	    }
    }

	/**
	 * Takes the last range named "full" if there are several, and otherwise builds it. The result
	 * is null when only header rows exist.
	 */
	private RowRange getFullRowRange() throws IllegalRowRangeException {
	    RowRange fullRowRange = null;
	    for (RowRange rowRange : getRowRanges()) {
	    	if (rowRange.getName().equals(FULL_ROW_RANGE_NAME)) {
	    		fullRowRange = rowRange;
	    	}
	    }
	    if (fullRowRange == null) {
			fullRowRange = createFullRowRange();
		}
		return fullRowRange;
    }

	/**
     * Removes rows marked for deletion and clears cells marked for removal.
     *
     * @param rowRange
     */
	private void removeContentThatIsMarkedToBeDeleted(RowRange rowRange) {
        // Remove table row (<table-row>)
        for (Iterator<TableRow> it = rowRange.getTableRows().iterator(); it.hasNext();) {
            // Removes rows through the iterator, which changes the range's own row list, and also
            // removes their elements from the range's element list.
            TableRow tableRow = it.next();
            if (tableRow.isRemoveRow()) {
                Element tableRowElement = tableRow.getTableRowElement();
                List<Element> elements = rowRange.getElements();
                // Logs to standard error if the element is missing from the range's element list;
                // the row is still removed.
                boolean removed = elements.remove(tableRowElement);
                if (!removed) {
                    System.err.println("<table-row>-Element " + tableRowElement.toString() + " not removed.");
                }
                it.remove();
            } else {
            	// Clear table cell (<table-cell>)
            	for (TableCell tableCell : tableRow.getTableCells()) {
            		// Cells of kept rows that are marked for removal are emptied but keep their
            		// place in the row.
            		if (tableCell.isRemoveCell()) {
            			tableCell.setNullValue();
            		}
            	}
            }
		}
	
	}


	/**
	 * workRowRange existiert nur als Kopie, so dass sie "vor Ort" manipuliert werden kann.
	 * Es wird die um die Daten ergaenzte workRowRange zurueckgegeben.
	 *
	 * @param workRowRange
	 * @param data
	 * @return
	 * @throws IllegalRowRangeException
	 */
	private RowRange generate(RowRange workRowRange, Object data, String language)
			throws IllegalRowRangeException {

        // Fields are set first because they can create new row ranges, from collection values and
        // from begin and end markers. Each new range is linked into the ranges that cover it, so
        // setAreaValues then finds it among the nested ranges and expands it.
        setFieldValues(workRowRange, data, language);
        // Expands the nested ranges against the same data and recurses into each expansion.
        setAreaValues(workRowRange, data, language);

		return workRowRange;
	}


    /**
     * Fills every row of the range. Plain fields come first, then deferred insert, overwrite and
     * asterisk fields, then the cells' own data and range markers. Collection-valued plain fields
     * become single-row ranges that setAreaValues expands later.
     */
    private void setFieldValues(RowRange workRowRange, Object data, String language) throws IllegalRowRangeException {
    	// The loop runs over a copy of the range's rows, so changes to the range's own row list
    	// during filling do not affect the loop.
    	List<TableRow> tableRowsCopy = new ArrayList<>(workRowRange.getTableRows());
    	List<Field> deferredFields = new ArrayList<>();
        // Holds the row where a begin marker was seen until the matching end marker appears in a
        // later row.
        Map<String, Integer> rangeBeginRowIndexMap = new HashMap<>();
		for (TableRow tableRow : tableRowsCopy) {
			if (tableRow != null) {

                // Fields are looked up by original index, so every clone of a template row gets
                // the fields of that template row.
                List<Field> fields = getFields(tableRow.getOriginalRowIndex());
				if (fields != null) {
					deferredFields.clear();
					for (Field field : fields) {

                        // normalize field name
                        String fieldName = field.getName();
                        // Underscores and dollar signs are stripped before matching and lookup.
                        // For example, "$my_items" is looked up as "myitems".
                        fieldName = fieldName.replaceAll("_", "");
                        fieldName = fieldName.replaceAll("\\$", "");
                        if (fieldName.endsWith(INSERT) || fieldName.endsWith(OVERWRITE) || fieldName.startsWith(ASTERISK)) {
                            deferredFields.add(field);
                        } else {

                            // find property to fill with data
                            Object value;
                            try {
                                // The data object is searched under the normalized name; a missing
                                // name is logged at debug level and the cell stays as it is.
                                value = valueExtractor.getValue(data, fieldName);

                                // collections become row ranges
                                if ((value instanceof Collection) && !(value instanceof I18NPattern)) {
                                    // The range takes the raw field name, not the normalized one,
                                    // and covers only this row, so this row becomes the template
                                    // that setAreaValues repeats once per element.
                                    createRowRange(field.getName(), tableRow.getOriginalRowIndex(), tableRow.getOriginalRowIndex());

                                // set cell value
                                } else {
                                    // Any other value, including null and I18NPattern, goes into
                                    // the cell at the field's column with the language applied.
                                    TableCell tableCell = tableRow.getTableCell(field.getColumnIndex());
                                    tableCell.setValue(value, language);
                                }
                            }
                            catch(NoSuchFieldException e) {
                                String contextInfo = null;
                                if (scriptContext != null) {
                                    contextInfo = scriptContext.getContextInfo();
                                }
                                // Logs twice at debug level: first with the context info alone,
                                // then with the data appended and the stack trace.
                                String msg = "NoSuchFieldException in com.gallabex.report.od.Table.generate(RowRange, Object, String): "+e.getMessage();
                                log.debug(msg+" (contextInfo: "+contextInfo+")");
                                if (contextInfo == null) {
                                    contextInfo = "";
                                } else {
                                    contextInfo += ", ";
                                }
                                contextInfo += "data: "+data;
                                log.debug(msg+" (contextInfo: "+contextInfo+")", e);
                            }
                        }
					}

                    // handle list generation
                    if (!deferredFields.isEmpty()) {
                        // Deferred fields run only after all plain fields of the row are set; the
                        // list is cleared for each row that has fields.
                        for (Field field : deferredFields) {
                            String fieldName = field.getName();

                            fieldName = fieldName.replaceAll("_", "");
                            fieldName = fieldName.replaceAll("\\$", "");

                            // insert map entries
                            if (fieldName.endsWith(INSERT)) {
                                Object insertValue = null;
                                // A bare "insert", or one qualified with this range's name,
                                // inserts the current data object itself.
                                if (fieldName.equals(INSERT) || fieldName.equals(workRowRange.getName() + "." + INSERT)) {
                                    insertValue = data;
                                } else {
                                    // Strips the suffix together with its separating dot. For
                                    // example, "positions.insert" is looked up as "positions".
                                    fieldName = fieldName.substring(0, fieldName.length()-INSERT.length()-1);
                                    try {
                                        insertValue = valueExtractor.getValue(data, fieldName);
                                    }catch(NoSuchFieldException e) {
                                    }
                                }
                                if (insertValue != null) {
                                    // A record is expanded into one cell per key, in key-list
                                    // order, each cell cloned from the template cell at the
                                    // field's column.
                                    if (insertValue instanceof ODRecord) {
                                        ODRecord insertRecord = (ODRecord) insertValue;

                                        TableCell insertTableCell = tableRow.getTableCell(field.getColumnIndex());
                                        List<TableCell> newTableCells = new ArrayList<>(insertRecord.size());

                                        for (Object key : insertRecord.getKeyList()) {
                                            // skip keys that are real fields or row ranges
                                            if (!isExistingFieldName(key.toString()) && !isRowRange(key.toString())) {
                                                // create a table cell for each map entry
                                                TableCell newTableCell = insertTableCell.clone();

                                                Object value = insertRecord.get(key);
                                                newTableCell.setValue(value, language);
                                                newTableCells.add(newTableCell);
                                            }
                                        }

                                        // The template cell's position is looked up again in case
                                        // earlier cells changed the row; the clones then take its
                                        // place.
                                        int insertIndex = tableRow.indexOf(insertTableCell);

                                        // replace the template cell by the new cells
                                        tableRow.removeCell(insertIndex);
                                        tableRow.addCells(insertIndex, newTableCells);

                                    } else if (insertValue instanceof Collection && !(insertValue instanceof ODList)) {
                                        // A plain collection, but not an ODList, gives one cloned
                                        // cell per element in iteration order, replacing the
                                        // template cell.
                                        Collection insertCol = (Collection) insertValue;

                                        TableCell insertTableCell = tableRow.getTableCell(field.getColumnIndex());
                                        List<TableCell> newTableCells = new ArrayList<>(insertCol.size());

                                        for (Object value : insertCol) {
                                            // create a table cell for each collection element
                                            TableCell newTableCell = insertTableCell.clone();

                                            newTableCell.setValue(value, language);
                                            newTableCells.add(newTableCell);
                                        }

                                        int insertIndex = tableRow.indexOf(insertTableCell);

                                        // replace the template cell by the new cells
                                        tableRow.removeCell(insertIndex);
                                        tableRow.addCells(insertIndex, newTableCells);
                                    }
                                }
                            }

                            // overwrite map entries
                            else if (fieldName.endsWith(OVERWRITE)) {
                                Object overwriteValue = null;
                                if (fieldName.equals(OVERWRITE) || fieldName.equals(workRowRange.getName() + "." + OVERWRITE)) {
                                    overwriteValue = data;
                                } else {
                                    // Strips ".overwrite" from the end, as the insert branch does
                                    // for its suffix.
                                    fieldName = fieldName.substring(0, fieldName.length()-OVERWRITE.length()-1);
                                    try {
                                        overwriteValue = valueExtractor.getValue(data, fieldName);
                                    }catch(NoSuchFieldException e) {
                                    }
                                }
                                if (overwriteValue != null) {
                                    if (overwriteValue instanceof ODRecord) {
                                        ODRecord overwriteRecord = (ODRecord) overwriteValue;

                                        int columnIndex = field.getColumnIndex();
                                        TableCell overwriteTableCell = tableRow.getTableCell(columnIndex);
                                        // The template is cloned before any value is written, so
                                        // cells appended later start from the template's unfilled
                                        // state.
                                        overwriteTableCell = overwriteTableCell.clone();
                                        List<TableCell> newTableCells = new ArrayList<>(overwriteRecord.size());

                                        for (Object key : overwriteRecord.getKeyList()) {
                                            // skip keys that are real fields or row ranges
                                            if (!isExistingFieldName(key.toString()) && !isRowRange(key.toString())) {
                                                // create a table cell for each map entry if necessary
                                                TableCell tableCell = null;
                                                // Writes to the existing cells to the right and
                                                // appends clones only when the row runs out. For
                                                // example, with 4 cells, a field at column 2 and 5
                                                // entries, cells 2 and 3 are overwritten and 3
                                                // clones are appended.
                                                if (columnIndex < tableRow.getTableCells().size()) {
                                                    tableCell = tableRow.getTableCell(columnIndex);
                                                } else {
                                                    tableCell = overwriteTableCell.clone();
                                                    newTableCells.add(tableCell);
                                                }
                                                Object value = overwriteRecord.get(key);

                                                tableCell.setValue(value, language);
                                                columnIndex++;
                                            }
                                        }

                                        // Clones are added after the row's last cell, not at the
                                        // field position.
                                        tableRow.addCells(newTableCells);

                                    } else if (overwriteValue instanceof Collection && !(overwriteValue instanceof ODList)) {
                                        Collection overwriteCol = (Collection) overwriteValue;

                                        // Same placement as for records, with one cell per
                                        // collection element.
                                        int columnIndex = field.getColumnIndex();
                                        TableCell overwriteTableCell = tableRow.getTableCell(columnIndex);
                                        overwriteTableCell = overwriteTableCell.clone();
                                        List<TableCell> newTableCells = new ArrayList<>(overwriteCol.size());

                                        for (Object value: overwriteCol) {
                                            // create a table cell for each collection element if necessary
                                            TableCell tableCell = null;
                                            if (columnIndex < tableRow.getTableCells().size()) {
                                                tableCell = tableRow.getTableCell(columnIndex);
                                            } else {
                                                tableCell = overwriteTableCell.clone();
                                                newTableCells.add(tableCell);
                                            }
                                            tableCell.setValue(value, language);
                                            columnIndex++;
                                        }

                                        tableRow.addCells(newTableCells);
                                    }
                                }
                            }

                            // asterisk inserts
                            else if (fieldName.startsWith(ASTERISK)) {
                                // Unlike insert, the range name follows the prefix here
                                // ("asterisk.<range>"), and only record values produce cells.
                                Object asteriskValue = null;
                                if (fieldName.equals(ASTERISK) || fieldName.equals(ASTERISK + "." + workRowRange.getName())) {
                                    asteriskValue = data;
                                } else {
                                    // Praefix "asterisk." wird entfernt
                                    fieldName = fieldName.substring(ASTERISK.length()+1);
                                    try {
                                        asteriskValue = valueExtractor.getValue(data, fieldName);
                                    } catch(NoSuchFieldException e) {
                                    }
                                }
                                if (asteriskValue != null) {
                                    if (asteriskValue instanceof ODRecord) {
                                        ODRecord asteriskRecord = (ODRecord) asteriskValue;

                                        TableCell asteriskTableCell = tableRow.getTableCell(field.getColumnIndex());
                                        List<TableCell> newTableCells = new ArrayList<>(asteriskRecord.size());

                                        for (Object key : asteriskRecord.getKeyList()) {
                                            // skip keys that are real fields or row ranges
                                            if (!isExistingFieldName(key.toString()) && !isRowRange(key.toString())) {
                                                // create a table cell for each map entry
                                                TableCell newTableCell = asteriskTableCell.clone();

                                                Object value = asteriskRecord.get(key);
                                                newTableCell.setValue(value, language);
                                                newTableCells.add(newTableCell);
                                            }
                                        }

                                        int asteriskIndex = tableRow.indexOf(asteriskTableCell);

                                        // replace the template cell by the new cells
                                        tableRow.removeCell(asteriskIndex);
                                        tableRow.addCells(asteriskIndex, newTableCells);
                                    }
                                }
                            }
                        }
                    }
                }

                // set cell values
                List<TableCell> tableCells = tableRow.getTableCells();
                // Runs over the row's cells after the deferred fields have changed them, so
                // generated cells get the data as well.
                for (final TableCell tableCell : tableCells) {
                    tableCell.setData(data, language);

                    // create empty row-ranges
                    String rowRangeNameBegin = tableCell.getRowRangeNameBegin();
                    String rowRangeNameEnd = tableCell.getRowRangeNameEnd();
                    // The existence check uses the table-wide range list, so markers met again in
                    // cloned template rows during recursion do not create a second range.
                    if (rowRangeNameBegin != null && rowRangeNameEnd != null && rowRangeNameBegin.equals(rowRangeNameEnd) && !existRowRange(rowRangeNameBegin)) {
                        createRowRange(rowRangeNameBegin, tableRow.getOriginalRowIndex(), tableRow.getOriginalRowIndex());
                    } else if (rowRangeNameBegin != null && rowRangeNameEnd == null && !existRowRange(rowRangeNameBegin)) {
                        // rangeBeginRowIndexMap lives for the whole call, so a range can begin and end
                        // in different rows.
                        rangeBeginRowIndexMap.put(rowRangeNameBegin, tableRow.getOriginalRowIndex());
                    } else if (rowRangeNameBegin == null && rowRangeNameEnd != null && !existRowRange(rowRangeNameEnd)) {
                        // An end marker without a recorded begin is ignored, and an unmatched
                        // begin marker creates no range.
                        Integer beginRowIndex = rangeBeginRowIndexMap.get(rowRangeNameEnd);
                        if (beginRowIndex != null) {
                            createRowRange(rowRangeNameEnd, beginRowIndex, tableRow.getOriginalRowIndex());
                            rangeBeginRowIndexMap.remove(rowRangeNameEnd);
                        }
                    }
                }
			}
        }
	}

    /**
     * For each nested range, evaluates "data.<name>" in the script context. If the result is a
     * collection, the range's rows are replaced by one generated copy per element, and the current
     * indices of the other nested ranges are shifted by the change in row count.
     */
    private void setAreaValues(RowRange workRowRange, Object data, String language) throws IllegalRowRangeException {

		for (RowRange currentRowRange : workRowRange.getContainingRowRanges()) {
			Iterator dataIterator = null;

			try {

			    // The expression below reads the data through this variable, so it has to be set
			    // before each evaluation.
			    scriptContext.setVariable(data);

                // Capacity is the name length plus 8, the seven characters of "&{data." and the
                // closing brace.
                String groovyExpression =
                    new StringBuilder(currentRowRange.getName().length() + 8)
                        .append("&{data.")
                        .append(currentRowRange.getName())
                        .append("}")
                        .toString();
                Object value = scriptContext.evaluateExpression(groovyExpression);

				// Non-collection results leave dataIterator null and the range's rows unchanged;
				// only NoSuchFieldError is absorbed, and other failures propagate.
				if (value instanceof Collection) {
					dataIterator = ((Collection) value).iterator();
                }

			} catch(NoSuchFieldError e) {
			}

            if (dataIterator != null) {

                // The rows of the current row range are used as a template which gets cloned and filled
                // for each collection element in data.
                RowRange cloneTemplateRowRange = workRowRange.createSubRowRange(currentRowRange.getName(),
				        currentRowRange.getCurrentFirstRowIdx(), currentRowRange.getCurrentLastRowIdx(),
						currentRowRange.getOriginalFirstRowIdx(), currentRowRange.getOriginalLastRowIdx());

				// Each element gets its own clone of the template, filled through generate, so
				// ranges nested inside the template are expanded again for each element.
				List<RowRange> newRowRangeList = new ArrayList<RowRange>();
				while (dataIterator.hasNext()) {
					Object element = dataIterator.next();

					// Das für die Iteration verwendete RowRange ist ein Klon
					// des urspruenglichen.
					RowRange rowRangeClone = cloneTemplateRowRange.clone();

					// Setzen aller Daten
					RowRange newSubRowRange = generate(rowRangeClone, element, language);

					// Counter fuer naechste Iteration hochzaehlen
					currentRowRange.incCount();

					// Count is raised once per element, after that element's rows have been
					// generated.
					newRowRangeList.add(newSubRowRange);
				}

				// Zeilenanzahl vor dem Ersetzen
				int newRowCount = workRowRange.getRowCount();
				// The template rows are replaced by all generated rows at once; an empty
				// collection leaves none.
				workRowRange.replace(newRowRangeList, cloneTemplateRowRange.getCurrentFirstRowIdx(), cloneTemplateRowRange.getCurrentLastRowIdx());
				// The delta can be negative. For example, a 2-row template with 3 elements may
				// give +4, and with no elements -2.
				newRowCount = workRowRange.getRowCount() - newRowCount;

				// Aktualisiere currentLastRowIndex (wegen Zeileneinfuegungen)
				workRowRange.setCurrentLastRowIdx(workRowRange.getCurrentLastRowIdx() + newRowCount);

				// Read after the replace. Ranges that start at or after this row move by the
				// delta, and ranges that start earlier but reach it only grow.
				int untereGrenze = currentRowRange.getCurrentLastRowIdx();

				// Adjusts every nested range of workRowRange, including the one just expanded.
				for (RowRange rowRange : workRowRange.getContainingRowRanges()) {
					// RowRanges hinter der Grenze werden verschoben, ueberlappende verlaengert
					if (rowRange.getCurrentFirstRowIdx() >= untereGrenze) {
						rowRange.setCurrentFirstRowIdx(rowRange.getCurrentFirstRowIdx() + newRowCount);
						rowRange.setCurrentLastRowIdx(rowRange.getCurrentLastRowIdx() + newRowCount);
					}

					else if (rowRange.getCurrentLastRowIdx() >= untereGrenze) {
						rowRange.setCurrentLastRowIdx(rowRange.getCurrentLastRowIdx() + newRowCount);
					}
				}
			}
        }
	}

    /**
     * Same check as existRowRange, reading the field directly.
     */
    private boolean isRowRange(String name) {
        for (RowRange rowRange : rowRanges) {
            if (rowRange.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Deep-copies the table element, but the clone shares fieldLists, odType, valueExtractor and
	 * scriptContext with this table.
	 */
	@Override
	public Object clone() {
	    Table clone = null;
	    try {
			clone = (Table) super.clone();
			clone.tableElem = tableElem.clone();
			// Rows are rebuilt lazily from the cloned element the first time createRowRange below
			// needs them.
			clone.tableRows = null;
			clone.rowRanges = new ArrayList<RowRange>();
			for (RowRange rowRange : rowRanges) {
		        try {
					// Ranges are recreated by name and original indices with the parent check off,
					// and their nesting is recomputed as they are added.
					clone.createRowRange(rowRange.getName(), rowRange.getOriginalFirstRowIdx(), rowRange.getOriginalLastRowIdx(), true);
				} catch (IllegalRowRangeException e) {
					// This code should be unreachable, because it occurs only when
					// the parent element is not a <table> element.
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return clone;
	}


	/**
     * @return Name der Table
     */
    public String getName() {
    	// Read once from the name attribute in the table namespace; a missing attribute leaves it
    	// null, so it is read again on the next call.
    	if (name == null)
    		name = tableElem.getAttributeValue("name", ODConstants.nsTable);
        return name;
    }

    /**
     * Updates the attribute and the cache together so that getName and the DOM agree.
     */
    public void setName(String tableName) {
    	tableElem.setAttribute("name", tableName, ODConstants.nsTable);
    	name = tableName;
    }

    /**
     * @param columnIdx
     * @param rowIdx
     * @return TableCell an entsprechender Stelle.
     */
    public TableCell getTableCell(int columnIdx, int rowIdx) {
        // Rows are created as needed through getTableRow; cells are resolved by the row.
        return getTableRow(rowIdx).getTableCell(columnIdx);
    }

    /**
     * Null content counts as found. Values are compared with equals, so the string "5" does not
     * match an Integer 5.
     */
    public boolean existCellValue(String content) {
        if (content == null) {
            return true;
        }

        List<TableRow> rows = getTableRows();
        for (TableRow row : rows) {
            if (row != null) {
                for (TableCell cell : row.getTableCells()) {
                    if (cell != null) {
                        Object value = cell.getValue();
                        if (content.equals(value)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Registers each bookmark as a field at its cell's column and its row's position in the list,
     * which is the way bookmarks in the template become fillable fields.
     */
    public void initBookMarks() {
        List<TableRow> tableRows = getTableRows();
        int rowIndex = -1;
        int columnIndex = -1;
        // Positions count rows in list order, header rows included, with each expanded repetition
        // counted separately.
        for (TableRow tableRow : tableRows) {
            rowIndex++;
            List<TableCell> tableCells = tableRow.getTableCells();
            columnIndex = -1;
            for (TableCell tableCell : tableCells) {
                columnIndex++;
                List<String> bookMarks = tableCell.getBookmarkValues();
                for (String bookmark : bookMarks) {
                    addNewField(bookmark, columnIndex, rowIndex);
                }
            }
        }
    }

    /**
     * Gathers the rows' expression lists in row order; rows that return null add nothing.
     */
    public List<String> getScriptExpressions() {
        List<String> scriptExpList = new ArrayList<String>();

        // TableRows
        List<TableRow> tableRowList = getTableRows();
        for (TableRow tableRow : tableRowList) {
        	List<String> strList = tableRow.getJexlExpressions();
        	if (strList != null) {
                scriptExpList.addAll(strList);
        	}
        }

        return scriptExpList;
    }

    /**
     * Builds the rows if needed, then asks every cell to strip its script.
     */
    public void removeScript() {
        for (TableRow tableRow : getTableRows()) {
            List<TableCell> tableCells = tableRow.getTableCells();
            for (TableCell tableCell : tableCells) {
                tableCell.removeScript();
            }
        }
    }

    @Override
    public String toString() {
        // Calling this builds the row list, which can insert copies of repeated rows into the DOM.
        StringBuffer sb = new StringBuffer();
        sb.append(getName())
        	.append(" [");
        Collection<TableRow> tableRows = getTableRows();
        if (tableRows != null) {
            for (TableRow tableRow : tableRows) {
                sb.append("  ");
                if (tableRow != null) {
                    sb.append(tableRow.toString());
                    sb.append('\n');
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
