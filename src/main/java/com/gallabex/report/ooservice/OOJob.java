package com.gallabex.report.ooservice;

import com.gallabex.report.od.ChartRefreshParameter;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>This class contains the informations for a conversion job. It is used to
 * handle a conversion process.
 */
public class OOJob implements Serializable {

	private static final long serialVersionUID = 2L;

	
	/**
	 * <p>The <em>input format</em> as string.
	 */
	private String inputFormat;
	
	/**
	 * <p>The desired <em>output format</em> as string.
	 */
	private String outputFormat;
	
	/**
	 * <p>The input document that needs to be converted.
	 */
	private byte[] data;

	/**
	 * <p>The output document that will be returned by the job.
	 */
	private byte[] result;
	
	/**
	 * <p>This is for logging purposes; can be for example a name of a server node or what-ever.
	 */
	private String client;
	
	/**
	 * <p>This is for logging purposes; can be for example the report name being transformed.
	 */
	private String metaInfo;
	
	/**
	 * <p>The start time of execution.
	 */
	private Date startTime;
	
	/**
	 * <p>The end time of execution.
	 */
	private Date endTime;
	
	/**
	 * <p>The number of times the execution failed, this is used for fail and retry mechanism.
	 */
	private int failCount = 0;
	
	/**
	 * <p>The number of the job, assigned when the job arrives for execution.
	 */
	private Integer jobNo;
	
	/**
	 * <p>The parameters for the refreshing of the charts.
	 */
	private ChartRefreshParameter[] chartRefreshParameters;
	
	/**
	 * <p>The table names for database-reports.
	 */
	private String[] tableNames;
	

	/**
	 * <p>Increments the failure counter.
	 */
	public void incFailCount() {
		failCount++;
	}

		
	/**
	 * @return Returns the result of the conversion as an array of bytes.
	 */
	public byte[] getResult() {
		return result;
	}

	/**
	 * <p>Sets the result as an array of bytes; this is the result of the conversion.
	 * @param result array of bytes.
	 */
	public void setResult(byte[] result) {
		this.result = result;
	}

	/**
	 * <p>Returns the chart refresh parameters.
	 * @return Returns the chart refresh parameters.
	 */
	public ChartRefreshParameter[] getChartRefreshParameters() {
		return chartRefreshParameters;
	}

	/**
	 * <p>Returns the input file as an array of bytes.
	 * @return Returns the input file as an array of bytes.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * <p>Returns the input format as a string.
	 * @return Returns the input format as a string.
	 */
	public String getInputFormat() {
		return inputFormat;
	}

	/**
	 * <p>Returns the output format as a string.
	 * @return Returns the output format as a string.
	 */
	public String getOutputFormat() {
		return outputFormat;
	}

	/**
	 * <p>Returns the table names for database-reports.
	 * @return Returns the table names for database-reports.
	 */
	public String[] getTableNames() {
		return tableNames;
	}

	/**
	 * <p>Returns the clients name.
	 * @return Returns the clients name.
	 */
	public String getClient() {
		return client;
	}

	/**
	 * <p>Returns meta information.
	 * @return Returns the meta information.
	 */
	public String getMetaInfo() {
		return metaInfo;
	}

	/**
	 * <p>Sets the chart refresh parameter.
	 * @param chartRefreshParameters
	 */
	public void setChartRefreshParameters(ChartRefreshParameter[] chartRefreshParameters) {
		this.chartRefreshParameters = chartRefreshParameters;
	}

	/**
	 * <p>Sets the client name.
	 * @param client
	 */
	public void setClient(String client) {
		this.client = client;
	}

	/**
	 * <p>Sets the input data as an array of bytes.
	 * @param data as an array of bytes.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * <p>Sets the meta information.
	 * @param metaInfo
	 */
	public void setMetaInfo(String metaInfo) {
		this.metaInfo = metaInfo;
	}

	/**
	 * <p>Sets the input format as string.
	 * @param inputFormat as string.
	 */
	public void setInputFormat(String inputFormat) {
		this.inputFormat = inputFormat;
	}

	/**
	 * <p>Sets the output format as string.
	 * @param outputFormat as string.
	 */
	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * <p>Sets the table names as string array.
	 * @param tableNames as string array.
	 */
	public void setTableNames(String[] tableNames) {
		this.tableNames = tableNames;
	}


	public Date getEndTime() {
		return endTime;
	}


	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}


	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}
	
	
	public Integer getJobNo() {
		return jobNo;
	}


	public void setJobNo(Integer jobNo) {
		this.jobNo = jobNo;
	}


	public Date getStartTime() {
		return startTime;
	}


	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}


	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[inputFormat=" + inputFormat
				+ ",outputFormat=" + outputFormat
				+ ",client=" + client
				+ ",failCount=" + failCount + "]"; 
	}

}
