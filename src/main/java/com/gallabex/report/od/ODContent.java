package com.gallabex.report.od;

import com.gallabex.report.script.ScriptContext;

import java.io.Serializable;

import org.jdom2.Document;

/**
 * Interface for views on an OD document, or rather a piece of it, with which
 * clients can compose reports from given values.
 */
public interface ODContent extends Serializable {


    /**
     * Sets the values for passing into the template document
     * 
     * @param valueObj
     * @param runGroovy
     * @throws IllegalRowRangeException
     */
	public void setValues(final Object valueObj, boolean runGroovy) throws IllegalRowRangeException;

	/**
	 * @return The document with applied values
	 */
	public Document getDocument();

    /**
     * @return The script context, used for processing when setting the values
     */
    public ScriptContext getScriptContext();
    /**
     * Sets the context that setValues uses for processing, as returned by getScriptContext.
     */
    public void setScriptContext(final ScriptContext scriptContext);

}
