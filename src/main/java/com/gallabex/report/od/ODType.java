package com.gallabex.report.od;

/**
 * Enum for storing the OpenDocument types.
 * Either Spreadsheet documents, text documents or (Draw) Drawing documents
 */
public enum ODType {
    /**
     * Text document.
     */
    TEXT,
    /**
     * Spreadsheet document.
     */
    SPREADSHEET,
    /**
     * Drawing document.
     */
    DRAWING
}
