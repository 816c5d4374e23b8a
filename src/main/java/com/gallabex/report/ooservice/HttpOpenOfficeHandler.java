/*
 * Serves conversion requests through Jetty. The request body is deserialized under a class filter
 * into an OOJob, converted by the shared OOServiceManager, and sent back with a MIME type looked
 * up from the job's output format. Any failure produces a 500 response whose plain-text body is
 * the exception's toString. The request is marked handled in every case.
 */
package com.gallabex.report.ooservice;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Jetty handler that reads a serialized {@link OOJob} from the request, lets the {@link OOServiceManager} convert it
 * and writes the resulting document back to the response.
 */
public class HttpOpenOfficeHandler extends AbstractHandler {

	/**
	 * Keyed by the job's output format string, such as "doc97" for a Word file; a format not
	 * listed makes the lookup return null.
	 */
	private static Map<String, String> mimeTypes = new HashMap<>();
	private OOServiceManager ooServiceManager;

	static {
		mimeTypes.put("odg", "application/vnd.oasis.opendocument.graphics");
		mimeTypes.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
		mimeTypes.put("odt", "application/vnd.oasis.opendocument.text");
		mimeTypes.put("pdf", "application/pdf");
		mimeTypes.put("html", "text/html");
		mimeTypes.put("doc97", "application/msword");
		mimeTypes.put("xls97", "application/excel");
	}

	private static final Logger log = Logger.getLogger("global");

	/**
	 * A request may hold an {@link OOJob} and the classes of its fields, nothing else.
	 */
	static final ObjectInputFilter JOB_FILTER = ObjectInputFilter.Config.createFilter("com.gallabex.report.ooservice.OOJob;"
			+ "com.gallabex.report.od.ChartRefreshParameter;com.gallabex.report.od.SerializableCellRangeAddress;"
			+ "java.lang.String;java.lang.Integer;java.lang.Number;java.util.Date;!*");

	protected HttpOpenOfficeHandler(OOServiceManager ooServiceManager) {
		this.ooServiceManager = ooServiceManager;
	}

	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		log.info("Got request from " + request.getRemoteHost() + " to target " + target);
		OOJob ooJob;
		try {
			ServletInputStream inputStream = request.getInputStream();
			log.info("Got inputStream from request, initially bytes available: " + inputStream.available());
			ObjectInputStream ois = new ObjectInputStream(inputStream);
			// The filter has to be set before readObject, so that a class outside the list ends in
			// the error response.
			ois.setObjectInputFilter(JOB_FILTER);
			Object object = ois.readObject();
			ois.close();

			// An object that is not an OOJob throws ClassCastException here and is answered with a
			// 500.
			ooJob = (OOJob) object;
			log.info("Got OOJob from inputstream: " + ooJob.getInputFormat() + " > " + ooJob.getOutputFormat());
			// Blocks the serving thread until the manager returns or gives up after its retries.
			byte[] result = ooServiceManager.prepareDocument(ooJob);

			String mimeType = mimeTypes.get(ooJob.getOutputFormat());

			log.info("Sending " + result.length + " bytes as mime type " + mimeType);

			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(mimeType);
			// The client reads exactly this many bytes, so the length must match the array written
			// below.
			response.setContentLength(result.length);
			ServletOutputStream outputStream = response.getOutputStream();

			outputStream.write(result);
			outputStream.close();
		} catch (Exception e) {
			log.severe(e.getMessage());
			e.printStackTrace();

			// If the failure came while the result was being written, the response may already be
			// committed, and the status and type can then no longer change.
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			PrintWriter writer = response.getWriter();
			writer.write(e.toString());
			log.info("OOServiceHttpServerHandler.handle Done with Exception");
		} finally {
			// Runs whatever the outcome, so Jetty passes the request to no other handler.
			baseRequest.setHandled(true);
		}
		return;
	}
}
