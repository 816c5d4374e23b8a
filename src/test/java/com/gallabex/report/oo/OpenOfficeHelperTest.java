/*
 * Tests two things in OpenOfficeHelper: its lookups between format keys, file extensions and
 * DocumentFormat values, and whether startOpenOffice launches an office that isOpenOfficeRunning
 * then reports. The lookup test shows that keys and extensions match regardless of case, that an
 * unmapped key such as csv gives null, and that a format with no targets gives an empty array
 * rather than null. The process test records this VM's descendant processes first, so it can tell
 * afterwards which processes the start created. It then polls for them and cleans them up.
 */
package com.gallabex.report.oo;

import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.report.od.DocumentFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class OpenOfficeHelperTest {

	@Test
	void looksUpFormatsByKeyAndByExtension() {
		assertEquals("xls97", OpenOfficeHelper.getFormatKeyByFileExtension("xls"));
		assertEquals("xlsx", OpenOfficeHelper.getFormatKeyByFileExtension("XLSX"));
		assertEquals("doc", OpenOfficeHelper.getFileExtensionByFormatKey("doc97"));
		assertEquals(DocumentFormat.DOC_97, OpenOfficeHelper.getDocumentFormatByFormatKey("DOC97"));
		assertNull(OpenOfficeHelper.getFileExtensionByFormatKey("csv"));
		assertArrayEquals(new DocumentFormat[] { DocumentFormat.ODS, DocumentFormat.PDF, DocumentFormat.HTML,
				DocumentFormat.XLS_97, DocumentFormat.XLSX }, OpenOfficeHelper.getAvailableDocumentFormats(DocumentFormat.ODS));
		assertArrayEquals(new DocumentFormat[] { DocumentFormat.ODG, DocumentFormat.PDF },
				OpenOfficeHelper.getAvailableDocumentFormats(DocumentFormat.ODG));
		// PDF is only ever a target format, so nothing can be offered from it, and the length
		// check expects an empty array.
		assertEquals(0, OpenOfficeHelper.getAvailableDocumentFormats(DocumentFormat.PDF).length);
	}

	@Test
	void startedOfficeIsFoundRunning() throws Exception {
		Set<ProcessHandle> before = ProcessHandle.current().descendants().collect(Collectors.toSet());
		OpenOfficeHelper.startOpenOffice();
		try {
			// The loop has a 60-second deadline, after which the assertion inside it fails the
			// test.
			long end = System.currentTimeMillis() + 60000;
			// a soffice.bin started by this VM, and found by the name "soffice"
			while (!(started(before).stream().anyMatch(p -> p.info().command().orElse("").endsWith("/soffice.bin"))
					&& Boolean.TRUE.equals(OpenOfficeHelper.isOpenOfficeRunning()))) {
				// Between checks the loop sleeps 200 ms, so the test waits at most about a minute
				// before it fails.
				assertTrue(System.currentTimeMillis() < end, "no soffice.bin started");
				Thread.sleep(200);
			}
		} finally {
			// end only what startOpenOffice started, the office (the deepest process) first
			List<ProcessHandle> started = started(before);
			started.sort(Comparator.comparingLong(p -> p.descendants().count()));
			for (ProcessHandle process : started) {
				process.destroy();
				try {
					// Each process gets 20 seconds to exit after a normal destroy; a timeout or
					// any other failure of the wait falls through to destroyForcibly.
					process.onExit().get(20, TimeUnit.SECONDS);
				} catch (Exception e) {
					process.destroyForcibly();
				}
			}
		}
	}

	/**
	 * Returns the descendants of this VM that were absent from the snapshot, so processes that ran
	 * before the test are never touched.
	 */
	private static List<ProcessHandle> started(Set<ProcessHandle> before) {
		return ProcessHandle.current().descendants().filter(p -> !before.contains(p)).collect(Collectors.toList());
	}
}
