/*
 * Opens a spreadsheet document from a stream, file, byte array or DocumentContainer, or from an
 * empty template bundled as a class resource. The base class gets its content through
 * createODContent, which here creates a SpreadsheetContent. The value, chart, cross-table,
 * table-removal and named-range methods all fetch that content by casting odContent. If it is
 * null, they do nothing and return null.
 */
package com.gallabex.report.od;

import com.gallabex.report.DocumentContainer;
import com.gallabex.util.StreamHelper;
import com.gallabex.util.exception.ErrorMessageException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom2.JDOMException;

public class SpreadsheetDocument extends AbstractODDocument {
	
	
	/**
	 * The resource name is resolved relative to this class's package, because it is loaded through
	 * the class's getResourceAsStream.
	 */
	private static final String EMPTY_FILE = "EMPTY.ods";

	/**
	 * The whole resource is read into a byte array and then parsed. Any exception is printed and
	 * rethrown wrapped in a RuntimeException, so the method either returns a document or throws.
	 */
	public static SpreadsheetDocument getEmptyInstance(String lang) {
        SpreadsheetDocument doc = null;
        try {
    		InputStream inputStream = SpreadsheetDocument.class.getResourceAsStream(EMPTY_FILE);
    		doc = new SpreadsheetDocument(StreamHelper.getByteArray(inputStream), lang, null);
    		inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return doc;
    }

	/**
	 * Uses the language code of the JVM default locale, for example "de" for a German locale.
	 */
	public static SpreadsheetDocument getEmptyInstance() {
        String lang = Locale.getDefault().getLanguage();
        return getEmptyInstance(lang);
    }

    public SpreadsheetDocument(
    	InputStream inputStream, String language, ClassLoader classLoader
    ) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
    	super(inputStream, language, classLoader);
    }

    public SpreadsheetDocument(
    	File file, String language, ClassLoader classLoader
    ) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
    	super(file, language, classLoader);
    }

    /**
     * Passes a null class loader to the three-argument file constructor.
     */
    public SpreadsheetDocument(
        	File file, String language
        ) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
    	this(file, language, null);
    }

    public SpreadsheetDocument(
    	byte[] data, String language, ClassLoader classLoader
    ) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
        super(data, language, classLoader);
    }

    /**
     * Passes a null class loader to the three-argument byte array constructor.
     */
    public SpreadsheetDocument(
    	byte[] data, String language
    ) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
    	this(data, language, null);
    }

    public SpreadsheetDocument(
    	DocumentContainer documentContainer, String language, ClassLoader classLoader
    ) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
    	super(documentContainer, language, classLoader);
    }

    /**
     * Passes a null class loader to the three-argument container constructor.
     */
    public SpreadsheetDocument(
            DocumentContainer documentContainer, String language
        ) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
    	this(documentContainer, language, null);
    }
    
	/**
	 * Supplies a SpreadsheetContent built with this document and its language.
	 * getSpreadsheetContent depends on this type when it casts odContent.
	 */
	@Override
    protected ODContent createODContent(InputStream inputStream) throws JDOMException, IOException, IllegalRowRangeException {
		return new SpreadsheetContent(inputStream, language, this);
	}

	/**
	 * Returns null when odContent is null. It throws ClassCastException if odContent holds any
	 * other content type.
	 */
	public SpreadsheetContent getSpreadsheetContent() {
		return (SpreadsheetContent)odContent;
	}

    /**
     * Passes null as the table name to the two-argument form.
     */
    public void setValues(Object data) throws IllegalRowRangeException {
        setValues(null, data);
    }

    /**
     * Does nothing when no content is present.
     */
    public void setValues(String tableName, Object data) throws IllegalRowRangeException {
    	SpreadsheetContent spreadsheetContent = this.getSpreadsheetContent();
    	if(spreadsheetContent != null) {
    		spreadsheetContent.setValues(tableName, data, true);
    	}
    }

    /**
     * Returns null both when no content exists and when the content itself returns null.
     */
    public ChartRefreshParameter[] getChartRefreshParameters() {
    	ChartRefreshParameter[] chartRefreshParameters = null;
    	SpreadsheetContent spreadsheetContent = this.getSpreadsheetContent();
    	if(spreadsheetContent != null) {
    		chartRefreshParameters = spreadsheetContent.getChartRefreshParameters();
    	}
    	return chartRefreshParameters;
    }

    /**
     * Returns null without touching the data when no content exists.
     */
    public SerializableCellRangeAddress setCrossTableValues(List<Map<String, Object>> data) throws ReportGenerationException {
		SerializableCellRangeAddress cellRangeAddress = null;
    	SpreadsheetContent spreadsheetContent = this.getSpreadsheetContent();
    	if(spreadsheetContent != null) {
    		cellRangeAddress = spreadsheetContent.setCrossTableValues(data);
    	}
    	return cellRangeAddress; 
    }

    /**
     * Does nothing when no content is present.
     */
    public void removeTable(String tableName) {
    	SpreadsheetContent spreadsheetContent = this.getSpreadsheetContent();
    	if(spreadsheetContent != null) {
    		spreadsheetContent.removeTable(tableName);
    	}
    }

    /**
     * Does nothing when no content is present.
     */
    public void removeNamedRanges() {
        SpreadsheetContent spreadsheetContent = this.getSpreadsheetContent();
        if(spreadsheetContent != null) {
            spreadsheetContent.removeNamedRanges();
        }
    }

	/**
	 * Always returns false and ignores both arguments, so no image is replaced in a spreadsheet.
	 */
	@Override
    public boolean replaceImage(String imageName, byte[] imageData) {
    	return false;
    }
}
