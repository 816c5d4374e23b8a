package com.gallabex.report.ooservice;

import com.gallabex.report.oo.DirectOpenOfficeProxy;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link IOOServiceManager} that executes {@link OOJob}s on the
 * {@link DirectOpenOfficeProxy}s given in the constructor, retrying according to a {@link RetryPolicy}.
 */
public class OOServiceManager implements IOOServiceManager {
	
	private static final Logger log = Logger.getLogger("global");
	
	private static DBLogger dbLogger = DBLogger.getInstance();
	
	protected static AtomicInteger jobNoCounter = new AtomicInteger();
	
	protected ExecutorService executorService = Executors.newCachedThreadPool();
	
	protected BlockingQueue<DirectOpenOfficeProxy> ooProxyQueue;
	
	protected RetryPolicy retryPolicy;
	
	public OOServiceManager(BlockingQueue<DirectOpenOfficeProxy> ooProxyQueue, RetryPolicy retryPolicy) throws Exception {
		this.ooProxyQueue = ooProxyQueue;
		this.retryPolicy = retryPolicy;
	}
	
	/**
	 * This method takes a {@link OOJob}, waits for a free {@link DirectOpenOfficeProxy} and executes the job on it
	 * with a timeout. Failed executions are retried as allowed by the {@link RetryPolicy}.
	 */
	@Override
	public byte[] prepareDocument(OOJob ooJob) throws Exception {
		log.info("Call to prepare document for ooJob:\n" + ooJob);
		int jobNo = jobNoCounter.getAndIncrement();
		ooJob.setJobNo(jobNo);
		ooJob.setStartTime(new Date());
		DirectOpenOfficeProxy ooProxy = ooProxyQueue.take();
		
		try {
			 ConverterCallable converterCallable = new ConverterCallable(ooProxy, ooJob);
			 while(ooJob.getFailCount() <= retryPolicy.getNumberOfRetries()) {
				 log.info("Submitting OOJob #" + jobNo + " within converterCallable to executorService");
				 Future<?> task = executorService.submit(converterCallable);
				 try {
					 int secondsToWait = retryPolicy.getSecondsToWaitUntilTimeout();
					 log.info("Waiting at most " + secondsToWait + " seconds, otherwise timeouting");
					 task.get(secondsToWait, TimeUnit.SECONDS);
					 log.info("Successful execution of OOJob #" + jobNo);
					 ooJob.setEndTime(new Date());
					 dbLogger.log(ooJob);
					 return ooJob.getResult();
				 } catch(Exception e) {
					 log.log(Level.SEVERE, "Exception for OOJob #" + jobNo, e);
					 ooJob.incFailCount();
					 task.cancel(true);
					 ooProxy.fail();
				 }
			 }
		} finally {
			ooProxyQueue.put(ooProxy);
		}
		throw new Exception("Execution of job failed " + ooJob.getFailCount() + " times");
	}
}
