/*
 * Wraps the JDOM element of one row in an OpenDocument table and keeps a list of TableCell
 * wrappers in step with the cell children of that element. The list is built lazily on the first
 * call to getTableCells. That call also rewrites the XML: it expands column repeats into separate
 * cell elements and removes cells repeated more than 100 times. The add and remove methods update
 * both the list and the element's content, so list order follows element order. The script context
 * is given to every cell built here, and clone copies the element so the copy rebuilds its own
 * list.
 */
package com.gallabex.report.od;

import com.gallabex.report.script.ScriptContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Represents a row in a ODF document possibly with several columns.
 */
public class TableRow implements Cloneable {
	/**
	 * Backing element; every cell method edits its children directly, so changes show up in the
	 * document.
	 */
	private Element tableRowElem;

	private ODType odType;

	/** original row number in the table */
	private int originalRowIndex = 0;

	private int currentRowIndex = 0;

	/**
	 * Null until getTableCells first runs; after that, column indexes used by the other methods
	 * are positions in this list.
	 */
	private ArrayList<TableCell> tableCellList;
	private ScriptContext scriptContext = null;

	public TableRow(Element tableRowElement, ODType odType, int originalRowIndex, int currentRowIndex, ScriptContext scriptContext) {
		this.tableRowElem = tableRowElement;
		this.odType = odType;
		this.originalRowIndex = originalRowIndex;
		this.currentRowIndex = currentRowIndex;
		this.scriptContext = scriptContext;
	}

	/**
	 * Only cells already built are updated here; cells built later take the context from the
	 * field.
	 */
	public void setScriptContext(ScriptContext scriptContext) {
		this.scriptContext = scriptContext;

		if (tableCellList != null) {
			for (TableCell tableCell : tableCellList) {
				tableCell.setScriptContext(scriptContext);
			}
		}
	}

	/**
	 * Returns the top Element of the row, the tableRowElement
	 *
	 * @return The top Element of the row, the tableRowElement
	 */
	public Element getTableRowElement() {
		return tableRowElem;
	}

	/**
	 * @return the original index of the Row in the Table
	 */
	public int getOriginalRowIndex() {
		return originalRowIndex;
	}

	/**
	 * Set the index of the processed Row
	 *
	 * @param originalRowIndex original index of the Row
	 */
	public void setOriginalRowIndex(int originalRowIndex) {
		this.originalRowIndex = originalRowIndex;
	}

	/**
	 * Gets the current row index.
	 */
	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public void setCurrentRowIndex(int currentRowIndex) {
		this.currentRowIndex = currentRowIndex;
	}



	/**
	 * A missing attribute means the row appears once; a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public int getNumberRowsRepeated() {
		String value = tableRowElem.getAttributeValue("number-rows-repeated",
				ODConstants.nsTable);
		if (value == null) {
			return 1;
		}
		return Integer.parseInt(value);
	}

	public void setNumberRowsRepeated(int n) {
		// Counts of 1 or less remove the attribute instead of writing it, matching the default of
		// 1 that getNumberRowsRepeated assumes.
		if (n <= 1) {
			tableRowElem.removeAttribute("number-rows-repeated", ODConstants.nsTable);
		} else {
			tableRowElem.setAttribute("number-rows-repeated", String.valueOf(n),
					ODConstants.nsTable);
		}
	}

	/**
	 * @return the list of spreadsheetTableCells in the row
	 */
	public List<TableCell> getTableCells() {
		if (tableCellList == null) {
			List<Element> tableCellElemList = tableRowElem.getChildren();
			List<Element> tableCellElemsToRemove = null;
			tableCellList = new ArrayList<>(
					(int) (tableCellElemList.size() * 1.05));

			// we clone the list because when repeating columns, we add cell
			// elements
			ArrayList<Element> iteratorList = new ArrayList<>(
					tableCellElemList);

			// Loops over a copy because the loop inserts cloned elements into the live row;
			// children other than table-cell or covered-table-cell in the table namespace stay in
			// the element but are never listed.
			for (Element tableCellElem : iteratorList) {
				if ((tableCellElem.getName().equals("table-cell") || tableCellElem
						.getName().equals("covered-table-cell"))
						&& tableCellElem.getNamespace()
						.equals(ODConstants.nsTable)) {
					TableCell tableCell = new TableCell(tableCellElem, odType, scriptContext);
					int numberColumnsRepeated = tableCell
							.getNumberColumnsRepeated();
					if (numberColumnsRepeated == 1) {
						tableCellList.add(tableCell);
					} else if (numberColumnsRepeated <= 100) {
						// For example, a cell repeated 3 times is set to 1 and two clones are
						// inserted at colIdx+1 and colIdx+2, giving three elements and three list
						// entries.
						tableCell.setNumberColumnsRepeated(1);
						tableCellList.add(tableCell);
						// Position is read from the live element, because earlier expansions in
						// this loop have already shifted it.
						int colIdx = tableRowElem.indexOf(tableCellElem);
						// we add more table cell elements in order to have only
						// 1 repeat in the Element
						for (int i = 1; i < numberColumnsRepeated; i++) {
							tableCell = tableCell.clone();
							tableRowElem.addContent(colIdx + i,
									tableCell.getTableCellElement());
							tableCellList.add(tableCell);
						}
					} else {
						// more than 100 repeats: we clear it...
						if (tableCellElemsToRemove == null) {
							tableCellElemsToRemove = new ArrayList<>();
						}
						// Such cells are neither listed nor expanded and are removed from the row
						// after the loop, so the cells after them move left in column numbering.
						tableCellElemsToRemove.add(tableCellElem);
					}
				}
			}
			// we remove the elements to remove
			if (tableCellElemsToRemove != null) {
				for (Iterator it = tableCellElemsToRemove.iterator(); it
						.hasNext(); ) {
					Element tableCellElem = (Element) it.next();
					tableRowElem.removeContent(tableCellElem);
				}
			}
		}
		return tableCellList;
	}

	/**
	 * Gathers all the jexl expressions in the given row
	 *
	 * @return the list of jexl expressions found
	 */
	public List<String> getJexlExpressions() {
		// Joins each cell's script expressions in column order, skipping cells that return null.
		List<String> jexlExpList = new ArrayList<>();
		List<TableCell> tableCellList = getTableCells();


		for (TableCell tableCell : tableCellList) {
			List<String> strList = tableCell.getScriptExpressions();

			if (strList != null) {
				jexlExpList.addAll(strList);
			}
		}

		return jexlExpList;
	}

	/**
	 * True when there are no cells or when every cell reports empty; the loop does not stop early.
	 */
	public boolean isEmpty() {
		boolean empty = true;
		List<TableCell> tableCells = getTableCells();

		if (tableCells == null || tableCells.size() == 0) {
			return empty;
		}

		for (TableCell tableCell : tableCells) {
			if (!tableCell.isEmpty()) {
				empty = false;
			}
		}


		return empty;
	}

	/**
	 * True as soon as any non-null cell asks for the row to be removed.
	 */
	public boolean isRemoveRow() {
		for (TableCell tableCell : getTableCells()) {
			if (tableCell != null && tableCell.isRemoveRow()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An index past the end grows the row with empty cells first, so large indexes do not throw; a
	 * negative index throws from get.
	 */
	public TableCell getTableCell(int columnIdx) {
		fillWithEmptyCells(columnIdx);
		return getTableCells().get(columnIdx);
	}

	/**
	 * For example, with 2 cells and columnIdx 4, this creates cells 2, 3 and 4 and returns 3; they
	 * are appended after all existing children of the element.
	 */
	private int fillWithEmptyCells(int columnIdx) {
		int newCellCount = 0;

		if (getTableCells().size() <= columnIdx) {
			for (int i = getTableCells().size(); i <= columnIdx; i++) {
				Element newCellElem = new Element("table-cell",
						ODConstants.nsTable);

				TableCell spreadsheetTableCell = new TableCell(newCellElem, this.odType, this.scriptContext);
				tableRowElem.addContent(newCellElem);
				getTableCells().add(spreadsheetTableCell);
				newCellCount++;
			}
			return newCellCount;
		}
		return newCellCount;
	}

	public void addCell(TableCell cell) {
		getTableCells().add(cell);
		tableRowElem.addContent(cell.getTableCellElement());
	}

	/**
	 * WARNINNG: Prefere the addCells() method for better performance
	 *
	 * @param columnIndex position in the row to insert the element
	 * @param cell        the TableCell to insert
	 */
	public void addCell(int columnIndex, TableCell cell) {
		List<TableCell> tableCells = getTableCells();
		if (columnIndex >= tableCells.size()) {
			// Pads only up to columnIndex-1, so the appended cell lands at columnIndex; with 2
			// cells and columnIndex 5, padding fills 2 to 4 and the cell becomes 5.
			fillWithEmptyCells(columnIndex - 1);
			addCell(cell);
		} else {
			TableCell cellAtPosition = tableCells.get(columnIndex);
			// The element position comes from the current cell's element, because non-cell
			// children can make it differ from the list index.
			int elemIndex = this.tableRowElem.indexOf(cellAtPosition.getTableCellElement());
			this.tableRowElem.addContent(elemIndex, cell.getTableCellElement());
			tableCells.add(columnIndex, cell);
		}
	}

	public void addCells(Collection<TableCell> spreadsheetTableCells) {
		for (TableCell tableCell : spreadsheetTableCells) {
			addCell(tableCell);
		}
	}

	/**
	 * Inserts the whole batch with one addAll and one addContent call, so each cell needs no index
	 * lookup; positions at or past the end append instead.
	 */
	public void addCells(int position, Collection<TableCell> spreadsheetTableCells) {
		List<TableCell> tableCells = getTableCells();
		if (position < tableCells.size()) {
			TableCell cellAtPosition = tableCells.get(position);
			int elemIndex = this.tableRowElem.indexOf(cellAtPosition.getTableCellElement());
			Collection<Element> cellElems = new ArrayList<>(spreadsheetTableCells.size());
			for (TableCell tableCell : spreadsheetTableCells) {
				cellElems.add(tableCell.getTableCellElement());
			}

			tableCells.addAll(position, spreadsheetTableCells);
			this.tableRowElem.addContent(elemIndex, cellElems);
		} else {
			this.addCells(spreadsheetTableCells);
		}
	}

	public void removeCell(int index) {
		// if row already complete
		List<TableCell> tableCells = getTableCells();
		if (index < tableCells.size()) {
			// Because index is already below size, getTableCell does not pad here.
			TableCell tableCell = getTableCell(index);
			tableCells.remove(index);
			tableRowElem.removeContent(tableCell.getTableCellElement());
		}
	}

	public void removeCell(TableCell tableCell) {
		List<TableCell> tableCells = getTableCells();
		int index = tableCells.indexOf(tableCell);
		// A cell that is not in the list leaves both the list and the element unchanged.
		if (index >= 0) {
			tableCells.remove(index);
			tableRowElem.removeContent(tableCell.getTableCellElement());
		}
	}

	public int indexOf(TableCell tableCell) {
		List<TableCell> tableCells = getTableCells();
		return tableCells.indexOf(tableCell);
	}

	public boolean isTableChild() {
		// Compares only the parent's local name, not its namespace; a row with no parent element
		// throws NullPointerException here.
		return this.tableRowElem.getParentElement().getName().equals("table");
	}

	@Override
	public TableRow clone() {
		TableRow clone = null;
		try {
			clone = (TableRow) super.clone();
			// Deep-copies the element so edits to the copy leave the original alone; clearing the
			// list makes the copy build cells from its own element, while scriptContext stays
			// shared.
			clone.tableRowElem = this.tableRowElem.clone();
			clone.tableCellList = null;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return clone;
	}

	@Override
	public String toString() {
		// Gives output like [[a][b]]; calling it builds the cell list and may rewrite repeated
		// cells in the element.
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		List<TableCell> tableCells = getTableCells();
		if (tableCells != null) {
			for (TableCell tableCell : tableCells) {
				sb.append("[");
				if (tableCell != null) {
					sb.append(tableCell.getValue());
				}
				sb.append("]");
			}
		}
		sb.append("]");
		return sb.toString();
	}

}
