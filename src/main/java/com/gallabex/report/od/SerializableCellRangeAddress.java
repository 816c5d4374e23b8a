/*
 * Carries the sheet index and start and end column and row of a UNO CellRangeAddress in plain
 * fields, so a cell range can be passed through Java serialization.
 */
package com.gallabex.report.od;

import com.sun.star.table.CellRangeAddress;

import java.io.Serializable;

public class SerializableCellRangeAddress implements Serializable {
	private static final long serialVersionUID = 1L;
	
    private short sheetIdx;
    private int startColumn;
    private int startRow;
    private int endColumn;
    private int endRow;

    public SerializableCellRangeAddress(
		short sheetIdx,
		int startColumn,
		int startRow,
		int endColumn,
		int endRow
	) {
        this.sheetIdx = sheetIdx;
        this.startColumn = startColumn;
        this.startRow = startRow;
    	this.endColumn = endColumn;
    	this.endRow = endRow;
    }
    
    /**
     * Builds a new CellRangeAddress from the stored fields on each call, so callers never share
     * one instance.
     */
    public CellRangeAddress getOriginalCellRangeAddress() {
    	return new CellRangeAddress(
    		sheetIdx,
    		startColumn,
    		startRow,
    		endColumn,
    		endRow
    	);
    }
}
