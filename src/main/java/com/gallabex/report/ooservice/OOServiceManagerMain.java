/*
 * Starts a conversion service from ooservice.xml in the working directory. It reads a retry
 * policy, builds one proxy per <oo> element into a shared queue, and gives the queue and the
 * policy to a single OOServiceManager. That manager is offered over RMI when an <rmi> element
 * exists and over HTTP through Jetty when an <http> element exists, so both front ends share one
 * proxy pool. The policy must be read before the proxies are built, because its unconditional
 * restart count is copied into each proxy. With neither element present, main returns after
 * building the pool and offers nothing.
 */
package com.gallabex.report.ooservice;

import com.gallabex.report.oo.DirectOpenOfficeProxy;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class OOServiceManagerMain {
	
	private static final Logger log = Logger.getLogger("global");
	/**
	 * The path is relative to the working directory, so the service must be started from the
	 * folder that holds this file.
	 */
	private static final String CONFIG_FILE_NAME = "ooservice.xml";

	public static void main(String[] args) throws Exception {
		Element root = readDocument();
		RetryPolicy retryPolicy = readRetryPolicy(root);
		// Without a <retryPolicy>, or with a missing or malformed attribute, this is 0, the int
		// field's default.
		int restartCount = retryPolicy.getUnconditionalRestartCount();
		BlockingQueue<DirectOpenOfficeProxy> ooProxyQueue = createProxies(root, restartCount);
		OOServiceManager serviceManager = new OOServiceManager(ooProxyQueue, retryPolicy);
		
		if (useRmi(root)) {
			int rmiPort = findRmiPort(root);
			
			log.info("found rmiPort " + rmiPort);
			RMIOpenOfficeHandler ooServiceRMIServer = new RMIOpenOfficeHandler(serviceManager);
			
			// The registry is created inside this process rather than located, so startup fails
			// with a RemoteException if the port is already in use.
			Registry registry = LocateRegistry.createRegistry(rmiPort);
			registry.bind("OOServiceManager", ooServiceRMIServer);
			
			log.info("RMIOpenOfficeHandler bound to registry, now listening");
		}

		
		// Check whether we have to offer the http server
		if (useHttp(root)) {
			// if so, set up the jetty server to offer a http Request Handler
			final Server server = new Server();
			int httpPort = findHttpPort(root);
				
			log.info("Found that we have to offer a connector on httpPort " + httpPort);
			SelectChannelConnector selectChannelConnector = new SelectChannelConnector();
			selectChannelConnector.setPort(httpPort);
			server.addConnector(selectChannelConnector);
	
			RequestLogHandler requestLogHandler = new RequestLogHandler();
			HandlerCollection handlers = new HandlerCollection();
			handlers.addHandler(new HttpOpenOfficeHandler(serviceManager));
			// HandlerCollection passes each request to every handler in turn, so the log handler
			// sees the request after HttpOpenOfficeHandler has handled it.
			handlers.addHandler(requestLogHandler);
			
			// Log
			// ---
			// fill the request log
			log.info("Setting up Jetty log handler");
			// Jetty replaces yyyy_mm_dd with the current date, so there is one file per day. Files
			// older than 90 days are deleted. The path is relative to the working directory.
			// Jetty writes into an existing directory only.
			new File("./log").mkdirs();
			NCSARequestLog requestLog = new NCSARequestLog("./log/jetty-yyyy_mm_dd.request.log");
			requestLog.setRetainDays(90);
			// Appending keeps entries written earlier the same day when the service restarts.
			requestLog.setAppend(true);
			// Non-extended selects the common NCSA format, without referrer and user agent.
			requestLog.setExtended(false);
			requestLog.setLogTimeZone("GMT");
			requestLogHandler.setRequestLog(requestLog);
	
			// finalize
			// --------
			server.setHandler(handlers);
			// Once start() returns, main ends and requests are served on Jetty's threads.
			server.start();
			log.info("HttpOpenOfficeHandler bound to Jetty-Server, now listening to port " + httpPort);
	
			// Stops Jetty when the JVM shuts down; an exception from stop() is ignored because the
			// process is exiting.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						server.stop();
					} catch (Exception e) {
					}
				}
			});
	
		}
	}

	private static Element readDocument() throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A missing or malformed file makes build throw, and that exception ends main before any
		// server is started.
		Document document = builder.build(new File(CONFIG_FILE_NAME));
		return document.getRootElement();
	}

	/**
	 * Each attribute is parsed on its own. A missing attribute reaches Integer.parseInt as null
	 * and, like malformed text, raises NumberFormatException, which is logged while the field
	 * keeps 0. For example, numberOfRetries="3" with no secondsToWaitUntilTimeout gives 3 retries
	 * and a timeout of 0.
	 */
	private static RetryPolicy readRetryPolicy(Element root) {
		RetryPolicy retryPolicy = new RetryPolicy();
		Element child = root.getChild("retryPolicy");
		if (child == null) {
			log.warning("No <retryPolicy> found in configuration file");
		}
		else {
			String numberOfRetries = child.getAttributeValue("numberOfRetries");
			try {
				retryPolicy.setNumberOfRetries(Integer.parseInt(numberOfRetries));
			}
			catch (NumberFormatException e) {
				log.severe("Incorrect syntax for numberOfRetries: " + e);
			}
			String secondsToWaitUntilTimeout = child.getAttributeValue("secondsToWaitUntilTimeout");
			try {
				retryPolicy.setSecondsToWaitUntilTimeout(Integer.parseInt(secondsToWaitUntilTimeout));
			}
			catch (NumberFormatException e) {
				log.severe("Incorrect syntax for secondsToWaitUntilTimeout: " + e);
			}
			String unconditionalRestartCount = child.getAttributeValue("unconditionalRestartCount");
			try {
				retryPolicy.setUnconditionalRestartCount(Integer.parseInt(unconditionalRestartCount));
			}
			catch (NumberFormatException e) {
				log.severe("Incorrect syntax for unconditionalRestartCount: " + e);
			}
		}
		return retryPolicy;
	}

	/**
	 * Builds the proxies in document order into an unbounded LinkedBlockingQueue, so put never
	 * waits for space. No <oo> children gives an empty queue. minStartupTime and maxStartupTime
	 * stay null when absent or malformed, and host, port and the command names are passed as read,
	 * possibly null.
	 */
	private static BlockingQueue<DirectOpenOfficeProxy> createProxies(Element root, int restartCount) {
		BlockingQueue<DirectOpenOfficeProxy> ooProxyQueue = new LinkedBlockingQueue<DirectOpenOfficeProxy>();
		
		List<Element> children = root.getChildren("oo");
		for (Element ooChild : children) {
			// Read out configuration
			// ----------------------
			String host = ooChild.getAttributeValue("host");
			String port = ooChild.getAttributeValue("port");
			String startCommandName = ooChild.getAttributeValue("startFile");
			String killCommandName = ooChild.getAttributeValue("killFile");
			Integer minStartupTime = null;
			String minStartupTimeString = ooChild.getAttributeValue("minStartupTime");
			if (minStartupTimeString != null) {
				try {
					minStartupTime = Integer.valueOf(minStartupTimeString);
				}
				catch (NumberFormatException e) {
					log.severe("Incorrect syntax for minStartupTime: " + e);
				}
			}
			Integer maxStartupTime = null;
			String maxStartupTimeString = ooChild.getAttributeValue("maxStartupTime");
			if (maxStartupTimeString != null) {
				try {
					maxStartupTime = Integer.valueOf(maxStartupTimeString);
				}
				catch (NumberFormatException e) {
					log.severe("Incorrect syntax for maxStartupTime: " + e);
				}
			}
			
			// Create ooProxy instance
			// -----------------------
			DirectOpenOfficeProxy ooProxy = new DirectOpenOfficeProxy(host, port, startCommandName, killCommandName, minStartupTime, maxStartupTime);
			ooProxy.setUnconditionalRestartCount(restartCount);
			log.info("Created : " + ooProxy);
			try {
				// Only an interrupt can make put fail here; the proxy is then logged and left out
				// of the queue.
				ooProxyQueue.put(ooProxy);
			}
			catch (InterruptedException e) {
				log.warning("Wait for adding ooProxy to queue was interrupted: " + e);
			}
		}
		log.info("Returning created ooProxyQueue with size " + ooProxyQueue.size());
		return ooProxyQueue;
	}

	/**
	 * Called only after useRmi has found <rmi>, so the element exists; a missing or non-numeric
	 * port throws NumberFormatException out of main.
	 */
	private static int findRmiPort(Element root) {
		Element rmiElement = root.getChild("rmi");
		String portAttribute = rmiElement.getAttributeValue("port");
		return Integer.parseInt(portAttribute);
	}

	/**
	 * Only the presence of <rmi> counts; its attributes are checked later, in findRmiPort.
	 */
	private static boolean useRmi(Element root) {
		Element rmiElement = root.getChild("rmi");
		if (rmiElement != null) {
			return true;
		}
		return false;
	}

	
	private static boolean useHttp(Element root) {
		Element httpElement = root.getChild("http");
		if (httpElement != null) {
			return true;
		}
		return false;
	}

	/**
	 * Follows the same rule as findRmiPort, for the <http> element.
	 */
	private static int findHttpPort(Element root) {
		Element httpElement = root.getChild("http");
		String portAttribute = httpElement.getAttributeValue("port");
		return Integer.parseInt(portAttribute);
	}

}
