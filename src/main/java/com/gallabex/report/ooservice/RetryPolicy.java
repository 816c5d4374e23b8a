/*
 * Holds three integer settings read from the <retryPolicy> attributes; each is 0 until set, which
 * is also what a missing or malformed attribute leaves.
 */
package com.gallabex.report.ooservice;

public class RetryPolicy {

	private int numberOfRetries;
	private int secondsToWaitUntilTimeout;
	private int unconditionalRestartCount;

	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	/**
	 * The configured numberOfRetries is stored here unchanged as the number of retries.
	 */
	public void setNumberOfRetries(int numberOfRetries) {
		this.numberOfRetries = numberOfRetries;
	}
	public int getSecondsToWaitUntilTimeout() {
		return secondsToWaitUntilTimeout;
	}

	public void setSecondsToWaitUntilTimeout(int secondsToWaitUntilTimeout) {
		this.secondsToWaitUntilTimeout = secondsToWaitUntilTimeout;
	}
	public int getUnconditionalRestartCount() {
		return unconditionalRestartCount;
	}

	public void setUnconditionalRestartCount(int unconditionalRestartCount) {
		this.unconditionalRestartCount = unconditionalRestartCount;
	}

	@Override
	public String toString() {
		// Prints all three fields, so a logged policy shows the values actually parsed.
		return getClass().getName() + "[" + "numberOfTries=" + numberOfRetries
				+ ",secondsToWaitUntilTimeout=" + secondsToWaitUntilTimeout
				+ ",unconditionalRestartCount=" + unconditionalRestartCount
				+ "]";
	}

}
