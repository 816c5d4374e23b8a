package com.gallabex.report.od;

import com.gallabex.report.script.ScriptContext;
import com.gallabex.util.CloneHelper;
import com.gallabex.util.CollectionsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filter;

/**
 * A block of table rows with two sets of inclusive row indices. Original indices refer to the
 * template and current indices to the rows as expanded. It also holds the XML elements of the
 * block and a lazily built list of TableRow objects.
 */
public class RowRange implements Cloneable {
	private ODType odType;
	private String name;
	private int originalFirstRowIdx = 0;
	private int originalLastRowIdx = 0;
	private int currentFirstRowIdx = 0;
	private int currentLastRowIdx = 0;
	private int count = 0;
	private ArrayList<TableRow> tableRows;
	protected ArrayList<Element> elements;
	private HashSet<RowRange> containingRowRanges;
	
	// ScriptContext, der an die TableRows dieses RowRange weitergegeben wird
	private ScriptContext scriptContext = null;
	
	public RowRange(
		ODType odType,
		String name, 
		int originalFirstRowIdx, 
		int originalLastRowIdx, 
		int currentFirstRowIdx, 
		int currentLastRowIdx, 
		ArrayList<TableRow> tableRows, 
		ArrayList<Element> elements,
		HashSet<RowRange> containingRowRanges,
		ScriptContext scriptContext
	) {
		this.odType = odType;
		this.name = name;
		this.originalFirstRowIdx = originalFirstRowIdx;
		this.originalLastRowIdx = originalLastRowIdx;
		this.currentFirstRowIdx = currentFirstRowIdx;
		this.currentLastRowIdx = currentLastRowIdx;
		this.tableRows = tableRows;
		this.elements = elements;
		this.containingRowRanges = containingRowRanges;
		this.scriptContext = scriptContext;
	}
	
	public void setScriptContext(ScriptContext scriptContext) {
		this.scriptContext = scriptContext;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOriginalFirstRowIdx() {
		return originalFirstRowIdx;
	}

	public int getOriginalLastRowIdx() {
		return originalLastRowIdx;
	}

	public int getCurrentFirstRowIdx() {
		return currentFirstRowIdx;
	}

	public void setCurrentFirstRowIdx(int firstRowIdx) {
		this.currentFirstRowIdx = firstRowIdx;
	}

	public int getCurrentLastRowIdx() {
		return currentLastRowIdx;
	}

	public void setCurrentLastRowIdx(int lastRowIdx) {
		this.currentLastRowIdx = lastRowIdx;
	}

	/**
	 * Compares only against the original indices, with both bounds inclusive. The current indices
	 * play no part.
	 */
	public boolean contains(int firstRowIdx, int lastRowIdx) {
		if(firstRowIdx >= getOriginalFirstRowIdx() && lastRowIdx <= getOriginalLastRowIdx()) {
			return true;
		}
		return false;
	}
	
	public String toString() {
		return name;
	}
	
	public int getRowCount() {
		int rowCount = 0;
		if(tableRows != null) {
			rowCount = tableRows.size();
		}
		return rowCount;
	}
	
	public int getCount() {
		return count;
	}

	public void incCount() {
		count++;
	}

	/**
	 * The first call changes elements. Rows repeated up to 100 times get clones inserted, and rows
	 * repeated more often are removed. The result is cached until setTableRows or clone resets it.
	 */
	public ArrayList<TableRow> getTableRows() {
		// TableRows sind extra dafuer da, dass man mit O(1) Zugriff ueber die Zeilen-Nummer auf
		// das zugehoerige TableRow-Objekt und damit auf die XML-Elemente des Zeilen-Range kommt
		if(tableRows == null) {
			/*
			Zuerst alle eventuellen table-row-Elemente sammeln, bevor von 
			elements unterschiedliche Elemente entfernt wurden
			*/
			Filter<Element> tableRowFilter = new ElementFilter("table-row", ODConstants.nsTable);
			List<Element> tableRowElemList = new ArrayList<Element>();

			for(Element element : elements) {
				if(element.getName().equals("table-row")) {
					tableRowElemList.add(element);
				}
				else {
					for(Element tableRowElement : element.getDescendants(tableRowFilter)) {
						tableRowElemList.add(tableRowElement);
					}
				}
			}
			
			List<Element> tableRowElemsToRemove = null;
			
			// etwas mehr Platz (5%) reservieren, da durch die folgende Schleife
			// unter Umstaenden doch noch mehr Elemente in der Liste landen
			tableRows = new ArrayList<TableRow>((int)(tableRowElemList.size() * 1.05));
			
			/*
			Auf einer Kopie der Liste verarbeiten
			*/
			ArrayList<Element> iteratorList = new ArrayList<Element>(tableRowElemList);
			
			// The original index advances once for every row kept, including each cloned repetition (a row
			// repeated more than 100 times counts once). The current index advances once per table-row element.
			int originalRowIndex = originalFirstRowIdx;
			int currentRowIndex = currentFirstRowIdx; 
			
			for(Element tableRowElem : iteratorList) {
				// Jedes table-row-Element wird um ein TableRow-Objekt erweitert
				
				TableRow tableRow = new TableRow(
					tableRowElem, 
					odType,
					originalRowIndex++,
					currentRowIndex++,
					scriptContext
				);
				
				int numberRowsRepeated = tableRow.getNumberRowsRepeated();
				
				// Example: a row repeated 3 times keeps repeat 1, and two clones follow it.
				// tableRows grows by 3 and the original indices run n, n+1, n+2.
				if(numberRowsRepeated == 1) {
					/*
					eine einfache Zeile, die nicht wiederholt wird
					*/
					tableRows.add(tableRow);
				}
				else if(numberRowsRepeated <= 100) {
					/*
					Zeilen, die 100 mal oder weniger oft wiederholt werden,
					so oft in die Zeilenliste aufnehmen, wie sie wiederholt 
					werden sollen
					
					Die Wiederholungen muessen geklont werden, da es nicht moeglich ist
					die gleiche Zeile mehrfach als untergeordnetes Element an unterschiedliche
					Elternelemente zu haengen bzw. an verschiedenen Stellen in einem Elternelement
					mit einer Darstellung zu haengen.
					*/
					tableRow.setNumberRowsRepeated(1);
					tableRows.add(tableRow);
					
					// Each clone goes directly after the previous copy (rowIdx+1, rowIdx+2, ...).
					// This keeps elements in the same order as tableRows. A row inside another
					// element, such as a row group, gets its clones in that element.
					int rowIdx = elements.indexOf(tableRowElem);
					Element parentElem = tableRowElem.getParentElement();
					
					for(int i = 1; i < numberRowsRepeated; i++) {
						tableRow = tableRow.clone();
						tableRow.setOriginalRowIndex(originalRowIndex++);
						if(rowIdx < 0) {
							parentElem.addContent(parentElem.indexOf(tableRowElem) + i, tableRow.getTableRowElement());
						}
						else {
							elements.add(rowIdx + i, tableRow.getTableRowElement());
						}
						tableRows.add(tableRow);
					}
				}
				else {
					// Zeilen, die mehr als 100 mal wiederholt werden, werden entfernt
					if(tableRowElemsToRemove == null) {
						tableRowElemsToRemove = CollectionsHelper.createArrayList();
					}
					tableRowElemsToRemove.add(tableRowElem);
				}
			}
			
			/*
			Alle großen Zeilenwiederholungen entfernen
			*/
			if(tableRowElemsToRemove != null) {
				for(Element tableRowElem : tableRowElemsToRemove) {
					if(!elements.remove(tableRowElem)) {
						tableRowElem.detach();
					}
				}
			}
		}
		return tableRows;
	}
	
	public void setTableRows(ArrayList<TableRow> tableRows) {
		this.tableRows = tableRows;
	}

	public List<Element> getElements() {
		return elements;
	}

	public void setElements(ArrayList<Element> elements) {
		this.elements = elements;
	}

	/**
	 * tableRows is cleared so the clone rebuilds its rows from its own cloned elements instead of
	 * pointing at the original's. Returns null only if super.clone fails.
	 */
	public RowRange clone() {
		RowRange clone = null;
		
		try {
			clone = (RowRange)super.clone();
			// Um Aenderungen am Clon nicht an Objekten zu halten, die auch von 
			// seinem Original referenziert werden, werden die Elemente und
			// die enthaltenden RowRanges tief geklont
			clone.elements = CloneHelper.<Element>deepCloneArrayList(elements);
			clone.tableRows = null;
			clone.containingRowRanges = CloneHelper.<RowRange>deepCloneHashSet(containingRowRanges);
		}
		catch(CloneNotSupportedException e) {
			System.err.println("CloneNotSupportedException in RowRange.clone(): " + e.getMessage());
		}
		
		return clone;
	} 

	/**
	 * currentRowIndex is absolute. Example: with currentFirstRowIdx 10, row 12 is list position 2.
	 */
	private TableRow getTableRow(int currentRowIndex) {
		int localIndex = currentRowIndex - currentFirstRowIdx;
		return getTableRows().get(localIndex);
	}
	
	/**
	 * firstRowIdx and lastRowIdx are current indices, inclusive, and must lie within this range
	 * with first <= last. The TableRow objects are shared, not copied. The new elements run from
	 * the first row's element to the last row's, including any non-row elements in between.
	 */
	public RowRange createSubRowRange(
		String name, 
		int firstRowIdx, 
		int lastRowIdx, 
		int originalFirstRowIdx, 
		int originalLastRowIdx
	){
		// Example: rows 5 to 7 give capacity 3.
		ArrayList<TableRow> tableRows = CollectionsHelper.createArrayList(lastRowIdx - firstRowIdx + 1);
		
		TableRow firstTableRow = null, lastTableRow = null;
		
		for(int i = firstRowIdx; i <= lastRowIdx; i++) {
			TableRow tableRow = this.getTableRow(i);
			tableRows.add(tableRow);
			
			if(i == firstRowIdx) {
				firstTableRow = tableRow;
			}
			
			if(i == lastRowIdx) {
				lastTableRow = tableRow;
			}
		}

		ArrayList<Element> newElements = CollectionsHelper.createArrayList();
		
		Element firstElement = firstTableRow.getTableRowElement();
		Element lastElement = lastTableRow.getTableRowElement();
		
		boolean copy = false;
		
		for(Element element : elements) {
			if(element.equals(firstElement)) {
				copy = true;
			}
			if(copy) {
				newElements.add(element);
			}
			if(element.equals(lastElement)) {
				break;
			}
		}

		RowRange rowRange = new RowRange(
			odType,
			name, 
			originalFirstRowIdx, 
			originalLastRowIdx, 
			firstRowIdx, 
			lastRowIdx, 
			tableRows, 
			newElements,
			null,
			scriptContext
		);

		// Only containing ranges whose original span lies inside the new range are passed on,
		// excluding a range with the same name.
		for(RowRange containingRowRange : getContainingRowRanges()) {
			if(rowRange.contains(
						containingRowRange.getOriginalFirstRowIdx(), 
						containingRowRange.getOriginalLastRowIdx()
			)) {
				if(!rowRange.getName().equals(containingRowRange.getName())) {
					rowRange.addContainingRowRange(containingRowRange);
				}
			}
		}
		return rowRange;
	}
	
	/**
	 * Swaps the current rows firstRowIndex..lastRowIndex (inclusive) for the rows and elements of
	 * rowRangeList, in list order. The current index fields are left unchanged.
	 */
	public void replace(List<RowRange> rowRangeList, int firstRowIndex, int lastRowIndex) {
		List<TableRow> newTableRows = CollectionsHelper.createArrayList();
		List<Element> newElements = CollectionsHelper.createArrayList();
		
		for(RowRange rowRange : rowRangeList) {
			newTableRows.addAll(rowRange.getTableRows());
			newElements.addAll(rowRange.getElements());
		}
		
		TableRow firstTableRow = null, lastTableRow = null;
		
		// The index stays fixed because each remove shifts the next row into this position.
		int index = firstRowIndex - currentFirstRowIdx;
		for(int i = firstRowIndex; i <= lastRowIndex; i++) {
			TableRow tableRow = getTableRows().get(index);
			getTableRows().remove(index);
			
			if(i == firstRowIndex) {
				firstTableRow = tableRow;
			}
			
			if(i == lastRowIndex) {
				lastTableRow = tableRow;
			}
		}
		
		getTableRows().addAll(index, newTableRows);
		
		Element firstElement = firstTableRow.getTableRowElement();
		Element lastElement = lastTableRow.getTableRowElement();
		
		boolean delete = false;

		// After the loop, index counts the elements kept before firstElement, which is the
		// insertion point for newElements. Elements after lastElement are never visited and stay.
		index = 0;
		Iterator<Element> it = this.elements.iterator();
		while(it.hasNext()) {
			Element element = it.next();

			if(element.equals(firstElement)) {
				delete = true;
			}
			if(delete) {
				it.remove();
			}
			else {
				index++;
			}
			if(element.equals(lastElement)) {
				break;
			}
		}
		
		getElements().addAll(index, newElements);
	}
	
	/**
	 * Created on demand, so this never returns null.
	 */
	public HashSet<RowRange> getContainingRowRanges() {
		if(containingRowRanges == null) {
			containingRowRanges = new HashSet<RowRange>();
		}
		return containingRowRanges;
	}
	
	/**
	 * Unlike getContainingRowRanges, this does not create the set.
	 */
	public boolean hasContainingRowRanges() {
		if(containingRowRanges == null || containingRowRanges.isEmpty()) {
			return false;
		}
		return true;
	}
	
	public void addContainingRowRange(RowRange rowRange) {
		this.getContainingRowRanges().add(rowRange);
	}
}
