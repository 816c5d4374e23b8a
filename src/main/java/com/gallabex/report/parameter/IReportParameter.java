/*
 * Common contract for report parameters backed by an XMLContainer, with a completeness check and
 * description texts keyed by id.
 */
package com.gallabex.report.parameter;

import com.gallabex.xml.XMLContainer;

/**
 * 
 * Basisinterface für XEReportServer-Parameter.
 * 
 */
public interface IReportParameter {

	public XMLContainer getXMLContainer();

	public boolean isComplete();

	public String getDescription();

	public String getDescription(String id);

	public void setDescription(String id, String description);

}
