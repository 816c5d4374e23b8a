package com.gallabex.report.oo;

import com.gallabex.report.od.ChartRefreshParameter;
import com.gallabex.report.ooservice.DBLogger;
import com.gallabex.report.ooservice.OOJob;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XNamed;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.io.XInputStream;
import com.sun.star.lang.IllegalArgumentException;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.XTableChart;
import com.sun.star.table.XTableCharts;
import com.sun.star.table.XTableChartsSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts direct to OpenOffice
 */
public class DirectOpenOfficeProxy implements OpenOfficeProxy {

	private static final Logger log = Logger.getLogger("global");

	public final static String DEFAULT_HOST = "localhost";
	public final static String DEFAULT_PORT = "8100";

	private String host = DEFAULT_HOST;
	private String port = DEFAULT_PORT;
	/**
	 * Both in milliseconds; see startOO for how they bound the readiness polling.
	 */
	private int minStartupTime = 5000;
	private int maxStartupTime = 20000;
	private String startOOCommand = null;
	private String endOOCommand = null;
	/**
	 * Reset only after a restart in fail(), so failures count whether or not conversions succeed
	 * in between.
	 */
	private int failCount = 0;
	/**
	 * Zero, the default, or a negative value disables restarts by count.
	 */
	private int unconditionalRestartCount;
	private int conversionCount;
	private String connectionString;
	private DBLogger dbLogger = DBLogger.getInstance();


	/**
	 * Default Constructor
	 */
	public DirectOpenOfficeProxy() {

	}

	/**
	 * Constructor which takes all relevant parameter for configuring
	 * and starting OpenOffice
	 * @param host
	 * @param port
	 * @param startOOCommand
	 * @param endOOCommand
	 * @param minStartupTime time to wait until first check if OpenOffice has been started
	 * @param maxStartupTime maximum time to wait until OpenOffice has been started
	 */
	public DirectOpenOfficeProxy(
		String host, String port, String startOOCommand,
		String endOOCommand, Integer minStartupTime, Integer maxStartupTime
		) {
		setHost(host);
		setPort(port);
		this.startOOCommand = startOOCommand;
		this.endOOCommand = endOOCommand;
		if (minStartupTime != null) {
			this.minStartupTime = minStartupTime.intValue();
		}
		if (maxStartupTime != null) {
			this.maxStartupTime = maxStartupTime.intValue();
		}
	}


	/**
	 * Prepare a report with OpenOffice and returns the generated document.
	 * It contains all parameters which are necessary (data to transform)
	 * @param ooJob Contains input- and output-format, data and additional config-parameter
	 * @return byte-array of the report
	 */
	@Override
	public byte[] prepareDocument(OOJob ooJob) throws Exception {
		// Do we have to restart OpenOffice before doing new conversion?
		if ((unconditionalRestartCount > 0) && (conversionCount >= unconditionalRestartCount)) {
			// Checked before converting, so with a limit of 50 the 51st call restarts first; the
			// count then starts again at zero.
			log.info("Restarting OpenOffice after " + conversionCount + " conversions");
			restartOO();
			conversionCount = 0;
		}

		byte[] resultData =
			prepareDocument(
				ooJob.getInputFormat(),
				ooJob.getOutputFormat(),
				ooJob.getData(),
				ooJob.getTableNames(),
				ooJob.getChartRefreshParameters());
		// Not reached when the conversion throws, so failed jobs do not count toward the restart
		// limit.
		conversionCount++;
		return resultData;
	}

	/**
	 * Kills OpenOffice, if possible, and starts a new instance
	 * of OpenOffice with the parameters specified in the
	 * class attributes
	 */
	public synchronized void restartOO() {
		String note = "Restarting OpenOffice " + host + ":" + port;
		log.info(note);
		try {
			// A logging failure is caught so the restart still proceeds.
			dbLogger.log(note);
		} catch (Exception exc) {
			log.severe(exc.getMessage());
		}
		// Kill runs first and waits for its command to exit before the new instance is launched.
		killOO();
		startOO();
	}


	/**
	 * Returns the host (default is "localhost")
	 * @return the name of the host on which Openoffice
	 * is running
	 */
	public String getHost() {
		// A null host, e.g. passed to the constructor, falls back to localhost here.
		if (host == null) {
			host = DEFAULT_HOST;
		}
		return host;
	}

	/**
	 * Setter for the host parameter
	 * @param host - name of the host on which OpenOffice is
	 * running. Supported values are "localhost" or a valid
	 * network name.
	 */
	public void setHost(String host) {
		this.host = host;
	}


	/**
	 * Returns the portnumber to which OO.o connects to
	 * @return String with the portnumber
	 */
	public String getPort() {
		if (port == null) {
			port = DEFAULT_PORT;
		}
		return port;
	}

	/**
	 * Sets the Portnumber to which OO.o connects
	 * @param port String with the port number
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Returns the connection string for connection with
	 * OO.o
	 * @return URL for connecting to OO.o
	 */
	private String getConnectionString() {
		// Built once and cached: setHost or setPort after the first connection do not change it.
		// Example: uno:socket,host=localhost,port=8100;urp;StarOffice.ServiceManager.
		if (connectionString == null) {
			connectionString = "uno:socket,host=" + getHost() + ",port=" + getPort() + ";urp;StarOffice.ServiceManager";
		}
		return this.connectionString;
	}

	/**
	 * Prepare a document via OpenOffice
	 * @param inputFormat one of the following format keys "ods", "odt", "doc97", "xls97"
	 * @param outputFormat one of the following format keys "ods", "odt", "doc97", "xls97", "pdf", "html"
	 * @return a byte[] with the prepared document
	 */
	private byte[] prepareDocument(
		String inputFormat,
		String outputFormat,
		byte[] data,
		String[] tableNames,
		ChartRefreshParameter[] chartRefreshParameters
		) throws Exception {
		// These throw the UNO IllegalArgumentException from the imports, not the java.lang one.
		if (inputFormat == null) {
			throw new IllegalArgumentException("inputFormat == null");
		}
		if (outputFormat == null) {
			throw new IllegalArgumentException("outputFormat == null");
		}
		if (data == null) {
			throw new IllegalArgumentException("data == null");
		}

		// The shortcut returns the very input array and skips table renaming as well. The
		// comparison is case-sensitive, unlike the format check in loadXComponent.
		if (inputFormat.equals(outputFormat) && (chartRefreshParameters == null)) {
			// Avoid usage of OpenOffice-API if it has not to be used
			return data;
		}

		log.info("Loading document in input format " + inputFormat + ", " + "which ends usage of OpenOffice-API");
		XComponent xDocument = loadXComponent(data, inputFormat);

		// store disposes the document; when a step before it fails, the document is disposed here
		try {
			// Set tableNames
			setTableNames(xDocument, tableNames);

			// Refresh charts
			if (chartRefreshParameters != null) {
				refreshCharts(xDocument, chartRefreshParameters);
			}

			// Create and store document
			log.info("Storing document in output format " + outputFormat + ", " + "which ends usage of OpenOffice-API");
			return store(xDocument, inputFormat, outputFormat);
		} catch (Exception e) {
			xDocument.dispose();
			throw e;
		}
	}

	/**
	 * If tableNames != null, each sheet will be renamed
	 * Take a look on the source to find rules for renaming
	 * @param xDocument
	 * @param tableNames
	 * @throws NoSuchElementException - Exception
	 * @throws WrappedTargetException - Exception
	 */
	private void setTableNames(XComponent xDocument, String[] tableNames) throws NoSuchElementException, WrappedTargetException {
		// Set tablenames
		if (tableNames != null) {
			XSpreadsheetDocument xSpreadsheetDocument = UnoRuntime.queryInterface(XSpreadsheetDocument.class, xDocument);
			XSpreadsheets xSpreadsheets = xSpreadsheetDocument.getSheets();
			String[] sheetNames = xSpreadsheets.getElementNames();
			String currentSheetName;
			// Names pair with sheets by position; surplus names or sheets are ignored and a null
			// entry keeps the sheet's name. Sheet names are read once before renaming, so lookups
			// use the original names.
			for (int sheetNamesIdx = 0; (sheetNamesIdx < sheetNames.length) && (sheetNamesIdx < tableNames.length); sheetNamesIdx++) {
				if (tableNames[sheetNamesIdx] != null) {
					Object spreadsheetObj = xSpreadsheets.getByName(sheetNames[sheetNamesIdx]);
					XSpreadsheet xSpreadsheet = UnoRuntime.queryInterface(XSpreadsheet.class, spreadsheetObj);
					XNamed xNamed = UnoRuntime.queryInterface(XNamed.class, xSpreadsheet);

					// remove "." from tablename
					currentSheetName = tableNames[sheetNamesIdx].replaceAll("\\.", "");
					// Dots are stripped, e.g. "v1.2" becomes "v12".
					xNamed.setName(currentSheetName);
				}
			}
		}
	}

	private void refreshCharts(XComponent xDocument, ChartRefreshParameter[] chartRefreshParameters) throws NoSuchElementException, WrappedTargetException {
		// Each parameter sets the ranges of the charts whose names start with its chart name prefix;
		// a chart that no parameter's prefix names takes each parameter's ranges in turn
		for (int i = 0; i < chartRefreshParameters.length; i++) {
			ChartRefreshParameter chartRefreshParameter = chartRefreshParameters[i];

			// TODO: We should optimize this by getting the chart directly from the matching spreadsheet
			XSpreadsheetDocument xSpreadsheetDocument = UnoRuntime.queryInterface(XSpreadsheetDocument.class, xDocument);
			XSpreadsheets xSpreadsheets = xSpreadsheetDocument.getSheets();
			String[] sheetNames = xSpreadsheets.getElementNames();
			XSpreadsheet xSpreadsheet;
			Object spreadsheetObj;
			for (int sheetNamesIdx = 0; sheetNamesIdx < sheetNames.length; sheetNamesIdx++) {
				spreadsheetObj = xSpreadsheets.getByName(sheetNames[sheetNamesIdx]);
				xSpreadsheet = UnoRuntime.queryInterface(XSpreadsheet.class, spreadsheetObj);

				XTableChartsSupplier xTableChartsSupplier = UnoRuntime.queryInterface(XTableChartsSupplier.class,
					xSpreadsheet);
				XTableCharts xTableCharts = xTableChartsSupplier.getCharts();
				String[] chartNames = xTableCharts.getElementNames();
				for (int chartNamesIdx = 0; chartNamesIdx < chartNames.length; chartNamesIdx++) {
					String chartName = chartNames[chartNamesIdx];
					if (!chartName.startsWith(chartRefreshParameter.getChartNamePrefix()) && Arrays.stream(chartRefreshParameters)
						.anyMatch(parameter -> chartName.startsWith(parameter.getChartNamePrefix()))) {
						continue;
					}
					Object tableChart = xTableCharts.getByName(chartName);
					XTableChart xTableChart = UnoRuntime.queryInterface(XTableChart.class, tableChart);
					xTableChart.setRanges(chartRefreshParameter.getOriginalCellRangeAddresses());
				}
			}
		}
	}


	public XComponentLoader getXComponentLoader() throws Exception {
		return getXComponentLoader(null);
	}

	public XComponentLoader getXComponentLoader(String connectionString) throws Exception {
		if (connectionString == null) {
			connectionString = getConnectionString();
		}
		// The local bootstrap context only serves to create the resolver; the objects below come
		// from the remote office.
		XComponentContext xComponentContext = Bootstrap.createInitialComponentContext(null);
		XMultiComponentFactory xMultiComponentFactory = xComponentContext.getServiceManager();

		// create the UnoUrlResolver
		Object objectUrlResolver = xMultiComponentFactory.createInstanceWithContext(
			"com.sun.star.bridge.UnoUrlResolver", xComponentContext);
		XUnoUrlResolver xurlresolver = UnoRuntime.queryInterface(
			XUnoUrlResolver.class, objectUrlResolver);

		// resolve the connection String
		Object objectInitial = xurlresolver.resolve(connectionString);
		xMultiComponentFactory =
			UnoRuntime.queryInterface(XMultiComponentFactory.class, objectInitial
		);
		XPropertySet xpropertysetMultiComponentFactory =
			UnoRuntime.queryInterface(XPropertySet.class, xMultiComponentFactory);

		// The Desktop is created with the remote office's DefaultContext rather than the local
		// bootstrap one.
		Object objectDefaultContext = xpropertysetMultiComponentFactory.getPropertyValue("DefaultContext");
		xComponentContext = UnoRuntime.queryInterface(
			XComponentContext.class, objectDefaultContext);

		return UnoRuntime.queryInterface(XComponentLoader.class,
			xMultiComponentFactory.createInstanceWithContext("com.sun.star.frame.Desktop", xComponentContext));
	}

	/**
	 * Prepare a XComponent loaded from a Byte-Array
	 * @param inputFormat one of the following format keys "ods", "odt", "doc97", "xls97"
	 * @param data The byte-array with the inputdata
	 * @return XComponent which can be used to filter, save, ...
	 * @throws Exception
	 */
	public XComponent loadXComponent(byte[] data, String inputFormat) throws Exception {
		if (inputFormat == null) {
			throw new IllegalArgumentException("inputFormat == null");
		}
		// Supported are odt and ods as well as the legacy formats doc97 and xls97
		if ((inputFormat.equalsIgnoreCase("ods"))
			|| (inputFormat.equalsIgnoreCase("odt"))
			|| (inputFormat.equalsIgnoreCase("doc97"))
			|| (inputFormat.equalsIgnoreCase("xls97"))) {
			// Document is ok ...
		} else {
			// Unknown document format
			String message = "Unknown inputFormat: " + inputFormat;
			log.severe(message);
			throw new Exception(message);
		}

		// create the input stream
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		XInputStream xInputStream = new XInputStreamWrapper(inputStream);

		// The document is read from the in-memory stream via private:stream and opened in a new
		// frame.
		PropertyValue[] loadProps = new PropertyValue[2];
		loadProps[0] = new PropertyValue();
		loadProps[0].Name = "InputStream";
		loadProps[0].Value = xInputStream;
		loadProps[1] = new PropertyValue();
		loadProps[1].Name = "Hidden";
		loadProps[1].Value = new Boolean(true); //no UI

		// Each load opens a fresh bridge connection through getXComponentLoader.
		return getXComponentLoader().loadComponentFromURL(
			"private:stream", "_blank", 0, loadProps);
	}

	/**
	 * Stores a given document which is identified by a XComponent to a byte[]
	 * @param xDocument - XComponent with the document to store
	 * @param inputFormat - String with the format of the loaded document
	 * @param outputFormat - String with the outputformat (one of "ods", "odt", "doc97", "xls97", "pdf" or "html")
	 * @return a byte[] with the stored document
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public byte[] store(XComponent xDocument, String inputFormat, String outputFormat)
		throws IllegalArgumentException, IOException {
		if (outputFormat == null) {
			throw new IllegalArgumentException("outputFormat == null");
		}

		String outputFilterName = null;

		// ODS (OpenOffice Spreadsheet)
		if (outputFormat.equals("ods")) {
			outputFilterName = "calc8";
		}
		// ODT (OpenOffice Writer)
		else if (outputFormat.equals("odt")) {
			outputFilterName = "writer8";
		}
		// PDF
		else if (outputFormat.equals("pdf")) {
			// PDF from writer
			if (inputFormat.equalsIgnoreCase("odt") || inputFormat.equalsIgnoreCase("doc97")) {
				outputFilterName = "writer_pdf_Export";
			}
			// PDF from calc
			else if (inputFormat.equalsIgnoreCase("ods") || inputFormat.equalsIgnoreCase("xls97")) {
				outputFilterName = "calc_pdf_Export";
			}
		}
		// HTML
		else if (outputFormat.equals("html")) {
			// HTML from writer
			if (inputFormat.equalsIgnoreCase("odt") || inputFormat.equalsIgnoreCase("doc97")) {
				outputFilterName = "HTML (StarWriter)";
			}
			// HTML from calc
			else if (inputFormat.equalsIgnoreCase("ods") || inputFormat.equalsIgnoreCase("xls97")) {
				outputFilterName = "HTML (StarCalc)";
			}
		}
		// Microsoft Excel 97
		else if (outputFormat.equals("xls97")) {
			outputFilterName = "MS Excel 97";
		}
		// Microsoft Word 97
		else if (outputFormat.equals("doc97")) {
			outputFilterName = "MS Word 97";
		} else {
			throw new IllegalArgumentException("Unknown outputFormat: " + outputFormat);
		}

		XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xDocument);

		PropertyValue[] propertyValue = new PropertyValue[4];
		propertyValue[0] = new PropertyValue();
		propertyValue[0].Name = "Overwrite";
		propertyValue[0].Value = new Boolean(true);
		propertyValue[1] = new PropertyValue();
		propertyValue[1].Name = "FilterName";
		propertyValue[1].Value = outputFilterName;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		XOutputStreamWrapper xOutputStream = new XOutputStreamWrapper(outputStream);
		propertyValue[2] = new PropertyValue();
		propertyValue[2].Name = "OutputStream";
		propertyValue[2].Value = xOutputStream;

		propertyValue[3] = new PropertyValue();
		propertyValue[3].Name = "Hidden";
		propertyValue[3].Value = new Boolean(false);

		// Writes into outputStream through the wrapper; the document is disposed afterwards, so
		// the XComponent cannot be used again.
		xStorable.storeToURL("private:stream", propertyValue);
		XComponent xComponent = UnoRuntime.queryInterface(XComponent.class, xStorable);
		xComponent.dispose();
		return outputStream.toByteArray();
	}

	public void fail() {
		failCount++;

		log.info(
			"OpenOfficeProxy (" +
				"host=" + getHost() + ":" + getPort() +
				") failed " + failCount + " times.");

		// The third failure since the last restart triggers a new restart and resets the count.
		if (failCount >= 3) {
			// After 3 fails restart OpenOffice
			restartOO();
			failCount = 0;
		}
	}


	/**
	 * Tries to kill OpenOffice using the command-string
	 * in the endOOCommand-Attribute. If this Attribute is
	 * null, the method exits immediately.
	 */
	private synchronized void killOO() {
		if (endOOCommand == null) {
			log.finer("Could not terminate OpenOffice: endOOCommand is null");
			return;
		}
		// OpenOffice has been started before and has to shut down
		log.info("Terminating OpenOffice with: " + endOOCommand);
		try {
			// waitFor blocks until the command ends; any exception is logged and startOO still
			// runs afterwards.
			Process killProcess = Runtime.getRuntime().exec(endOOCommand);
			killProcess.waitFor();
			log.info("Result of " + endOOCommand + ": " + killProcess.exitValue());
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Exception when terminating OpenOffice", ex);
		}
	}

	/**
	 * Tries to start OpenOffice using the command-string
	 * in the startOOCommand-attribute. If this Attribute is
	 * null, the method exits immediatly.
	 */
	private synchronized void startOO() {
		if (startOOCommand == null) {
			log.finer("Could not start OpenOffice: startOOCommand is null");
			return;
		}

		// We already know that OpenOffice has been stopped
		// Now we start a new OpenOffice-instance.
		int sleepTime = 1000;
		log.finer("Starting OpenOffice with: " + startOOCommand);
		try {
			Process startOOProcess = Runtime.getRuntime().exec(startOOCommand);
			// Let's wait minimum startup time and then check every second until maximum startup
			// time is over...
			log.info("Waiting " + minStartupTime + " ms for OpenOffice to start");
			// Probe timing with defaults 5000 and 20000: first probe at 5 s, then one per second
			// until the total reaches 20 s, giving 15 probes, the last at 19 s.
			TimeUnit.MILLISECONDS.sleep(minStartupTime);

			// exitValue() throws IllegalThreadStateException while the process is still running
			int exitValue = 0;
			boolean stillRunning = true;
			try {
				exitValue = startOOProcess.exitValue();
				stillRunning = false;
			} catch (IllegalThreadStateException err) {
				stillRunning = true;
			}
			// A process that already ended within minStartupTime counts as failed: its stderr is
			// printed and no probe is made.
			if (!stillRunning) {
				// Let´s check for errors
				log.severe("Process already terminated with exit value " + exitValue);
				InputStream errorStream = startOOProcess.getErrorStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(errorStream));
				String line;
				while ((line = br.readLine()) != null) {
					System.err.println(line);
				}
				// Returns before the final severe log below.
				return;
			}

			// Only sleep time is counted, not probe time, so the real wait can exceed
			// maxStartupTime. If max is not above min, one probe and one sleep still happen.
			int totalSleepTime = minStartupTime;
			while (true) {
				try {
					// If we are able to connect to OpenOffice
					// assume that everything is OK
					getXComponentLoader();
					log.info("OpenOffice successfully started");
					return;
				} catch (Exception ex) {
					log.finer("Couldn't obtain XComponentLoader" + ex.getMessage());
				}
				log.finer("Waiting another " + sleepTime + " ms for OpenOffice to start");
				TimeUnit.MILLISECONDS.sleep(sleepTime);
				totalSleepTime += sleepTime;
				if (totalSleepTime >= maxStartupTime) {
					log.finer("The maximal startup time for OpenOffice (" + maxStartupTime + "ms) is over");
					break;
				}
			}
		} catch (Exception ex) {
			// InterruptedException from the sleeps lands here too and ends the wait.
			log.log(Level.SEVERE, "Exception when starting OpenOffice", ex);
		}
		log.severe("OpenOffice could not be started");
	}

	@Override
	public String toString() {
		// Omits connectionString, failCount and conversionCount.
		return this.getClass().getName() + "[" +
			"host=" + host + "," +
			"port=" + port + "," +
			"minStartupTime=" + minStartupTime + "," +
			"maxStartupTime=" + maxStartupTime + "," +
			"startOOCommand=" + startOOCommand + "," +
			"endOOCommand=" + endOOCommand + "," +
			"unconditionalRestartCount=" + unconditionalRestartCount +
			"]";
	}

	/**
	 * Takes effect on the next prepareDocument(OOJob) call; values of zero or below disable the
	 * count-based restart.
	 */
	public void setUnconditionalRestartCount(int unconditionalRestartCount) {
		this.unconditionalRestartCount = unconditionalRestartCount;
	}
}
