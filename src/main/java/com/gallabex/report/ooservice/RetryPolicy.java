package com.gallabex.report.ooservice;

/**
 * Plain holder; each value is 0 until set, which is what readRetryPolicy leaves for missing or
 * malformed attributes.
 */
public class RetryPolicy {

	private int numberOfTries;
	private int secondsToWaitUntilTimeout;
	private int unconditionalRestartCount;

	public int getNumberOfTries() {
		return numberOfTries;
	}

	/**
	 * The configured numberOfRetries is stored here unchanged as the number of tries.
	 */
	public void setNumberOfTries(int numberOfRetries) {
		this.numberOfTries = numberOfRetries;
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
		return getClass().getName() + "[" + "numberOfTries=" + numberOfTries
				+ ",secondsToWaitUntilTimeout=" + secondsToWaitUntilTimeout
				+ ",unconditionalRestartCount=" + unconditionalRestartCount
				+ "]";
	}

}
