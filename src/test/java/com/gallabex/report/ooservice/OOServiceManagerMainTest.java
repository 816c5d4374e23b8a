/*
 * Runs the conversion service end to end through TestService, one instance shared by all tests,
 * and reaches it in two ways: over HTTP with HttpOpenOfficeProxy and over RMI through the registry
 * entry OOServiceManager. The tests cover conversions to pdf, html, doc97 and xls97, and renaming
 * of sheets. They also check that jobs which can't be converted end in errors while the service
 * keeps serving, that an HTTP answer cut short raises EOFException, and that each finished job
 * leaves a row in the OO_SERVICE table.
 */
package com.gallabex.report.ooservice;

import static com.gallabex.report.TestOffice.job;
import static com.gallabex.report.ooservice.TestService.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallabex.report.TestDocuments;
import com.gallabex.report.oo.OpenOfficeProxy;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OOServiceManagerMainTest {

	/**
	 * These are the first four bytes of the OLE2 compound file header that Word 97 and Excel 97
	 * files begin with.
	 */
	private static final byte[] OLE2_SIGNATURE = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 };

	private static TestService service;
	private static OpenOfficeProxy http;

	@BeforeAll
	static void startService() throws Exception {
		// With zero retries a failing job runs exactly once, which is why the RMI error below
		// reports one failure, and with unconditionalRestartCount 0 the office is not restarted
		// between jobs.
		service = new TestService("<retryPolicy numberOfRetries=\"0\" secondsToWaitUntilTimeout=\"60\" unconditionalRestartCount=\"0\"/>");
		http = new HttpOpenOfficeProxy("http", "localhost", String.valueOf(service.httpPort));
	}

	@AfterAll
	static void stopService() throws Exception {
		service.close();
	}

	/**
	 * The spreadsheet has two sheets, Sheet1 with a string cell and Sheet2 with the float 42, so a
	 * rename of the first sheet can be checked against the second.
	 */
	private static byte[] spreadsheet() throws Exception {
		return TestDocuments.document(TestDocuments.SPREADSHEET, "", "<office:spreadsheet>"
				+ "<table:table table:name=\"Sheet1\"><table:table-row><table:table-cell office:value-type=\"string\">"
				+ "<text:p>first sheet</text:p></table:table-cell></table:table-row></table:table>"
				+ "<table:table table:name=\"Sheet2\"><table:table-row><table:table-cell office:value-type=\"float\" office:value=\"42\">"
				+ "<text:p>42</text:p></table:table-cell></table:table-row></table:table></office:spreadsheet>");
	}

	private static boolean isOle2(byte[] document) {
		// Arrays.copyOf pads a shorter answer with zeros, so a document under four bytes compares
		// unequal instead of throwing.
		return Arrays.equals(OLE2_SIGNATURE, Arrays.copyOf(document, 4));
	}

	@Test
	void convertsOverHttp() throws Exception {
		byte[] pdf = http.prepareDocument(job("odt", "pdf", text("Hello service")));
		// new String(pdf, 0, 5) throws if the answer is shorter than five bytes, so this also
		// checks that the answer has some length.
		assertTrue(new String(pdf, 0, 5).startsWith("%PDF"));
		assertTrue(TestService.pdfText(pdf).contains("Hello service"));
		assertTrue(new String(http.prepareDocument(job("odt", "html", text("Hello html")))).contains("Hello html"));
		assertTrue(isOle2(http.prepareDocument(job("odt", "doc97", text("Hello Word")))));
		assertTrue(isOle2(http.prepareDocument(job("ods", "xls97", spreadsheet()))));

		OOJob renaming = job("ods", "html", spreadsheet());
		// The first sheet is renamed to v1.2 and null leaves Sheet2 as it is; the check expects
		// v12 in the HTML, so the dot is dropped from the name on the way.
		renaming.setTableNames(new String[] { "v1.2", null });
		String html = new String(http.prepareDocument(renaming));
		assertTrue(html.contains("v12") && html.contains("Sheet2") && !html.contains("Sheet1"), html);

		// Whatever the number of requests, the service folder's log directory is expected to hold
		// one file, ending in .request.log.
		File[] requestLogs = new File(service.folder, "log").listFiles();
		assertEquals(1, requestLogs.length);
		assertTrue(requestLogs[0].getName().endsWith(".request.log"));
	}

	@Test
	void convertsOverRmi() throws Exception {
		OpenOfficeProxy rmi = (OpenOfficeProxy) LocateRegistry.getRegistry("localhost", service.rmiPort).lookup("OOServiceManager");
		assertTrue(TestService.pdfText(rmi.prepareDocument(job("odt", "pdf", text("Hello RMI")))).contains("Hello RMI"));
	}

	@Test
	void jobThatCannotBeConvertedEndsInAnErrorAndTheServiceGoesOn() throws Exception {
		// The input format xyz can't be converted; over HTTP the failure reaches the client as an
		// IOException whose message carries status 500.
		IOException httpError = assertThrows(IOException.class, () -> http.prepareDocument(job("xyz", "pdf", text("x"))));
		assertTrue(httpError.getMessage().contains("500"), httpError.getMessage());

		OpenOfficeProxy rmi = (OpenOfficeProxy) LocateRegistry.getRegistry("localhost", service.rmiPort).lookup("OOServiceManager");
		// A job with null data fails over RMI, and its message counts one failed execution because
		// the policy allows no retries.
		Exception rmiError = assertThrows(Exception.class, () -> rmi.prepareDocument(job("odt", "pdf", null)));
		assertTrue(rmiError.getMessage().contains("Execution of job failed 1 times"), rmiError.getMessage());

		// After both failures the same service still converts, so one bad job does not stop it.
		assertTrue(new String(http.prepareDocument(job("odt", "html", text("still serving")))).contains("still serving"));
	}

	/**
	 * A server that announces 100 bytes and closes the connection after 10 of them.
	 */
	@Test
	void aResponseThatEndsEarlyIsAnError() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					InputStream request = socket.getInputStream();
					String head = "";
					// Reads the request head one byte at a time until the blank line that ends the
					// HTTP headers.
					while (!head.endsWith("\r\n\r\n")) {
						head += (char) request.read();
					}
					// The Content-Length of the request is used to drain its body, so the whole
					// upload is consumed before the short answer is written.
					Matcher length = Pattern.compile("Content-Length: (\\d+)", Pattern.CASE_INSENSITIVE).matcher(head);
					length.find();
					request.readNBytes(Integer.parseInt(length.group(1)));
					// The header promises 100 bytes but only 10 follow, and closing the socket at
					// the end of the try cuts the body off.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
			OpenOfficeProxy early = new HttpOpenOfficeProxy("http", "localhost", String.valueOf(server.getLocalPort()));
			// The proxy has to notice the missing 90 bytes and throw EOFException rather than
			// return the 10 it got.
			assertThrows(EOFException.class, () -> early.prepareDocument(job("odt", "pdf", text("x"))));
		}
	}

	@Test
	void logsEachFinishedJob() throws Exception {
		// A random UUID in the meta info makes this job's row the only match in a database that
		// other runs also write to.
		String metaInfo = "report " + UUID.randomUUID();
		byte[] data = text("logged");
		OOJob logged = job("odt", "pdf", data);
		logged.setClient("node 7");
		logged.setMetaInfo(metaInfo);
		http.prepareDocument(logged);

		try (Connection connection = TestService.database(); PreparedStatement query = connection.prepareStatement(
				"SELECT NOTE, CLIENT, INPUT_FORMAT, OUTPUT_FORMAT, DATA_LENGTH, FAIL_COUNT, JOB_NO, START_TIME, END_TIME"
						+ " FROM OO_SERVICE WHERE META_INFO = ?")) {
			query.setString(1, metaInfo);
			try (ResultSet row = query.executeQuery()) {
				assertTrue(row.next());
				// The row records the NOTE OOJob, the client and both formats as sent, the input
				// length as DATA_LENGTH, and 0 failures.
				assertArrayEquals(new Object[] { "OOJob", "node 7", "odt", "pdf", data.length, 0 },
						new Object[] { row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getInt(5), row.getInt(6) });
				assertNotNull(row.getObject(7));
				// The start time must not be later than the end time; equal times pass.
				assertTrue(!row.getTimestamp(8).after(row.getTimestamp(9)));
			}
		}
	}
}
