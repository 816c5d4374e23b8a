/*
 * Checks the two ways the service restarts its LibreOffice, each test with a TestService of its
 * own. In the first test, unconditionalRestartCount 2 makes the third conversion run kill.sh and
 * then start.sh; the office gets a new pid and the database gains one note for the restart. In the
 * second test, the office's child processes are frozen and the policy allows 2 retries of 4
 * seconds each. The job then fails after at least 12 seconds, the office is restarted, and the
 * next job succeeds.
 */
package com.gallabex.report.ooservice;

import static com.gallabex.report.TestOffice.job;
import static com.gallabex.report.ooservice.TestService.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallabex.report.oo.OpenOfficeProxy;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class OOServiceRestartTest {

	@Test
	void restartsOfficeAfterTheRestartCount() throws Exception {
		// The LOG_TIME filter below uses this moment less one second, so restart notes from
		// earlier runs in the shared database are not counted.
		Timestamp testStart = new Timestamp(System.currentTimeMillis() - 1000);
		try (TestService service = new TestService(
				"<retryPolicy numberOfRetries=\"0\" secondsToWaitUntilTimeout=\"60\" unconditionalRestartCount=\"2\"/>")) {
			OpenOfficeProxy http = new HttpOpenOfficeProxy("http", "localhost", String.valueOf(service.httpPort));
			String firstOffice = service.officePid();
			http.prepareDocument(job("odt", "html", text("one")));
			http.prepareDocument(job("odt", "html", text("two")));
			// Two conversions are still below the count of 2, so no script has run yet, and
			// restarts() returns an empty string while restarts.log does not exist.
			assertEquals("", service.restarts());

			// the third conversion restarts LibreOffice first: the kill command, then the start command
			assertTrue(new String(http.prepareDocument(job("odt", "html", text("three")))).contains("three"));
			// Each wrapper script appends its own name to restarts.log, so this string shows both
			// the order and the number of calls.
			assertEquals("kill.sh\nstart.sh\n", service.restarts());
			assertNotEquals(firstOffice, service.officePid());

			try (Connection connection = TestService.database(); PreparedStatement query = connection.prepareStatement(
					"SELECT COUNT(*) FROM OO_SERVICE WHERE NOTE = ? AND LOG_TIME >= ?")) {
				// The note names the office's host and port, which keeps it apart from notes
				// written by other services.
				query.setString(1, "Restarting OpenOffice localhost:" + service.officePort);
				query.setTimestamp(2, testStart);
				try (ResultSet count = query.executeQuery()) {
					count.next();
					assertEquals(1, count.getInt(1));
				}
			}
		}
	}

	@Test
	void retriesAJobThatTimesOutAndRestartsOfficeAfterThreeFailures() throws Exception {
		// without jdbc.properties: the service converts all the same
		try (TestService service = new TestService(
				"<retryPolicy numberOfRetries=\"2\" secondsToWaitUntilTimeout=\"4\" unconditionalRestartCount=\"0\"/>", false)) {
			OpenOfficeProxy http = new HttpOpenOfficeProxy("http", "localhost", String.valueOf(service.httpPort));
			String frozenOffice = service.officePid();
			// pkill -STOP -P sends SIGSTOP to the children of the pid in the pid file, so the
			// office stops answering without exiting.
			new ProcessBuilder("pkill", "-STOP", "-P", frozenOffice).start().waitFor();

			long start = System.currentTimeMillis();
			assertThrows(IOException.class, () -> http.prepareDocument(job("odt", "html", text("frozen"))));
			// One attempt plus 2 retries, each waiting 4 seconds, takes at least 3 × 4000 = 12000
			// ms before the error comes back.
			assertTrue(System.currentTimeMillis() - start >= 3 * 4000);
			assertEquals("kill.sh\nstart.sh\n", service.restarts());
			assertNotEquals(frozenOffice, service.officePid());
			// The restart replaced the frozen processes, so a new job succeeds again.
			assertTrue(new String(http.prepareDocument(job("odt", "html", text("thawed")))).contains("thawed"));
		}
	}
}
