/*
 * RMI remote interface returning document bytes prepared from an OOJob.
 */
package com.gallabex.report.oo;

import com.gallabex.report.ooservice.OOJob;

import java.rmi.Remote;

public interface OpenOfficeProxy extends Remote {

	public byte[] prepareDocument(OOJob oooJob) throws Exception;

}
