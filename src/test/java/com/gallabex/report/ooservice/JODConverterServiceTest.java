/*
 * Tests JODConverterService against a conversion server that runs stubs/ConversionServerStub.java
 * in a separate Java process on a free port. The server is started once before all tests and
 * destroyed after them, and every test shares the one service that points at its /convert/ path.
 * The tests check three things: a text-to-PDF conversion leaves no report* folder behind in the
 * temp directory, an HTTP 500 answer surfaces as an IOException naming the status, and the format
 * key xls97 yields an OLE2 file.
 */
package com.gallabex.report.ooservice;

import static com.gallabex.report.TestOffice.job;
import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.report.TestDocuments;
import com.gallabex.report.TestOffice;
import com.gallabex.report.pdf.PDFHelper;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Converts through the stand-in REST conversion server stubs/ConversionServerStub.java, started
 * here on a free port.
 */
class JODConverterServiceTest {

	private static Process server;

	private static JODConverterService service;

	@BeforeAll
	static void startServer() throws Exception {
		int port = TestOffice.freePort();
		// The child VM runs the JDK this test runs on and gets the test's class path, so the
		// source file's library imports resolve when it is launched directly.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "stubs/ConversionServerStub.java", String.valueOf(port))
				.inheritIO().start();
		TestOffice.awaitPort(port, 60000);
		// The service gets a base URL ending in a slash; the server reads the target extension
		// from the last path segment.
		service = new JODConverterService("http://127.0.0.1:" + port + "/convert/");
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}


	private static Set<String> temporaryFolders() {
		// Lists the temp folder entries whose names start with report; File.list returns null when
		// the folder can't be read, and Set.of then throws.
		return Set.of(new File(System.getProperty("java.io.tmpdir")).list((folder, name) -> name.startsWith("report")));
	}

	@Test
	void convertsTextToPdfAndRemovesItsTemporaryFile() throws Exception {
		byte[] odt = TestDocuments.document(TestDocuments.TEXT, "",
				"<office:text><text:p text:style-name=\"Standard\">Hello</text:p></office:text>");
		Set<String> before = temporaryFolders();
		assertTrue(PDFHelper.isPDF(service.prepareDocument(job("odt", "pdf", odt))));
		// Equal sets before and after mean any report* folder the conversion created has been
		// removed again.
		assertEquals(before, temporaryFolders());
	}

	@Test
	void anAnswerWithAnErrorStatusIsAnError() throws Exception {
		byte[] odt = TestDocuments.document(TestDocuments.TEXT, "", "<office:text/>");
		// LibreOffice has no spreadsheet filter for a text document: the server answers 500
		IOException error = assertThrows(IOException.class, () -> service.prepareDocument(job("odt", "ods", odt)));
		assertTrue(error.getMessage().contains("500"), error.getMessage());
	}

	@Test
	void postsTheFormatKeyAsItsExtension() throws Exception {
		byte[] ods = TestDocuments.document(TestDocuments.SPREADSHEET, "",
				"<office:spreadsheet><table:table table:name=\"S\"><table:table-row><table:table-cell office:value-type=\"float\""
						+ " office:value=\"1\"/></table:table-row></table:table></office:spreadsheet>");
		byte[] xls = service.prepareDocument(job("ods", "xls97", ods));
		// an Excel 97 file is an OLE2 compound document
		byte[] ole2 = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1 };
		// The third argument prints the answer as text, so a failing assertion shows the server's
		// message instead of only the wrong bytes.
		assertArrayEquals(ole2, Arrays.copyOf(xls, 8), new String(xls));
	}
}
