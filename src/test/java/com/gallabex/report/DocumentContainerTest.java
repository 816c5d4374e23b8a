/*
 * Checks that DocumentContainer writes its bytes under the bare file name, and that open and print
 * pass the written file on to xdg-open and lp. The tests then read what those commands recorded
 * under RECORDS to see which path and printer they were given. JUnit makes a new instance per
 * test, so each test gets a fresh random name, and its records can't clash with those of other
 * tests or earlier runs.
 */
package com.gallabex.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening and printing go to the stand-ins stubs/bin/xdg-open and stubs/bin/lp, which the pom puts
 * on the PATH; they record their calls in the folder STAND_IN_RECORDS.
 */
class DocumentContainerTest {

	/**
	 * STAND_IN_RECORDS must be set in the environment, or loading the class fails because Path.of
	 * gets null.
	 */
	private static final Path RECORDS = Path.of(System.getenv("STAND_IN_RECORDS"));

	private final String name = "doc-" + UUID.randomUUID();

	/**
	 * The content is the name's own bytes, so every test's file content is unique as well as its
	 * name.
	 */
	private final byte[] content = name.getBytes();

	@Test
	void savesUnderTheNameWithoutItsPath(@TempDir File folder) throws Exception {
		// The folder part of the given name is dropped: the file is written directly into folder
		// as name.odt.
		DocumentContainer document = new DocumentContainer(content, "/some/folder/" + name + ".odt");
		File saved = document.saveTo(folder);
		assertEquals(new File(folder, name + ".odt"), saved);
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

		// The three-argument form takes the base name and extension separately; the temp file must
		// still be named exactly name + ".odt".
		File tmp = new DocumentContainer(content, name, "odt").saveToTmpFile();
		assertEquals(name + ".odt", tmp.getName());
		assertArrayEquals(content, Files.readAllBytes(tmp.toPath()));
	}

	@Test
	void opensTheSavedFile() throws Exception {
		File opened = new DocumentContainer(content, name + ".pdf").open();
		// The xdg-open recorder keeps, in a file named after the opened file, the argument it was
		// called with, so that file must hold exactly the path that open() returned.
		assertEquals(opened.getPath(), Files.readString(RECORDS.resolve("xdg-open/" + name + ".pdf")));
		assertArrayEquals(content, Files.readAllBytes(opened.toPath()));
	}

	@Test
	void printsToTheNamedPrinterElseToMiPrinter() throws Exception {
		// With no printer given, print must use the one named in the MI_PRINTER environment
		// variable.
		new DocumentContainer(content, name + "-a.pdf").print();
		assertPrinted(name + "-a.pdf", System.getenv("MI_PRINTER"));
		new DocumentContainer(content, name + "-b.pdf").print("x");
		assertPrinted(name + "-b.pdf", "x");
	}

	/**
	 * The lp recorder keeps a copy of the printed bytes under the file's name and the printer name
	 * in a sibling ".printer" file.
	 */
	private void assertPrinted(String fileName, String printer) throws Exception {
		assertArrayEquals(content, Files.readAllBytes(RECORDS.resolve("lp/" + fileName)));
		assertEquals(printer, Files.readString(RECORDS.resolve("lp/" + fileName + ".printer")));
	}
}
