/*
 * Wraps one OOJob and a DirectOpenOfficeProxy as a Callable task that converts the job and stores
 * the bytes on it.
 */
package com.gallabex.report.ooservice;

import com.gallabex.report.oo.DirectOpenOfficeProxy;

import java.util.concurrent.Callable;

public class ConverterCallable implements Callable<Void> {

	private DirectOpenOfficeProxy ooProxy;
	private OOJob ooJob;
	
	/**
	 * Constructs a {@link ConverterCallable}
	 * @param ooProxy
	 */
	public ConverterCallable(
			DirectOpenOfficeProxy ooProxy,
			OOJob ooJob) {
		this.ooProxy = ooProxy;
		this.ooJob = ooJob;
	}
	
	@Override
	public Void call() throws Exception {
		// The result travels on the job, since call itself returns nothing.
		ooJob.setResult(ooProxy.prepareDocument(ooJob));
		return null;
	}

}
