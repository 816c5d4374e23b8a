/*
 * Tests DrawingDocument filling a drawing template. With a list of values, each item gets its own
 * copy of the page, and ${name} placeholders are filled in text boxes and in the embedded objects'
 * content.xml, with newlines written as text:line-break. Embedded text, spreadsheet and drawing
 * contents are filled according to their body kind. A chart is kept byte for byte, and
 * ObjectReplacements previews are dropped.
 */
package com.gallabex.report.od;

import static com.gallabex.report.od.Templates.body;
import static com.gallabex.report.od.Templates.p;
import static com.gallabex.report.od.Templates.text;
import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.report.TestDocuments;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DrawingDocumentTest {

	/**
	 * One page with a text box holding a placeholder, and a frame that links to the embedded
	 * object folder "Object 1".
	 */
	static final String PAGE = "<office:drawing><draw:page draw:name=\"page\"><draw:frame draw:name=\"box\"><draw:text-box>"
			+ p("Hi ${name}") + "</draw:text-box></draw:frame>"
			+ "<draw:frame draw:name=\"Object 1\"><draw:object xlink:href=\"./Object 1\"/></draw:frame></draw:page></office:drawing>";

	/**
	 * Wraps a body in a complete content.xml with no automatic styles, as bytes for an embedded
	 * object entry.
	 */
	static byte[] content(String body) {
		return TestDocuments.content("", body).getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void fillsOnePagePerItemAndTheEmbeddedObjects() throws Exception {
		Map<String, byte[]> objects = new LinkedHashMap<>();
		objects.put("Object 1/content.xml", content("<office:text>" + p("In object: ${name}") + "</office:text>"));
		DrawingDocument doc = new DrawingDocument(TestDocuments.zip(TestDocuments.DRAWING, TestDocuments.content("", PAGE), objects), "en");
		// Two items, so the single template page must be duplicated; the newline in the first
		// value checks the line-break output.
		doc.setValues(List.of(Map.of("name", "One\nLine"), Map.of("name", "Two")));

		String drawing = body(doc);
		assertTrue(drawing.contains("<p>Hi One<text:line-break />Line</p>") && drawing.contains("<p>Hi Two</p>"), drawing);
		// Splitting on "<draw:page " gives one piece before the first page plus one per page, so 3
		// means exactly two pages.
		assertEquals(3, drawing.split("<draw:page ").length, drawing);
		// Both items' values must appear in the one embedded content.xml.
		String object = text(doc.getDocumentData(), "Object 1/content.xml");
		assertTrue(object.contains("In object: One<text:line-break />Line") && object.contains("In object: Two"), object);
	}

	@Test
	void embeddedContentsAreFilledByTheirKindOthersAreKeptAndReplacementsDropped() throws Exception {
		Map<String, byte[]> objects = new LinkedHashMap<>();
		objects.put("Object 1/content.xml", content("<office:spreadsheet><table:table table:name=\"S\"><table:table-row>"
				+ "<table:table-cell office:value-type=\"string\">" + p("Cell ${name}") + "</table:table-cell></table:table-row></table:table></office:spreadsheet>"));
		objects.put("Object 2/content.xml", content("<office:drawing><draw:page>" + p("Shape ${name}") + "</draw:page></office:drawing>"));
		byte[] chart = content("<office:chart>" + p("${name}") + "</office:chart>");
		objects.put("Object 3/content.xml", chart);
		// A preview entry for Object 1; since that object is refilled, the test expects this entry
		// to be gone.
		objects.put("ObjectReplacements/Object 1", new byte[] { 1 });
		DrawingDocument doc = new DrawingDocument(TestDocuments.zip(TestDocuments.DRAWING, TestDocuments.content("", PAGE), objects), "en");
		doc.setValues(Map.of("name", "Z"));

		byte[] out = doc.getDocumentData();
		assertTrue(text(out, "Object 1/content.xml").contains("Cell Z"));
		assertTrue(text(out, "Object 2/content.xml").contains("Shape Z"));
		// The chart content must come back as the identical bytes, not parsed and written again.
		assertArrayEquals(chart, Templates.entry(out, "Object 3/content.xml"));
		assertNull(Templates.entry(out, "ObjectReplacements/Object 1"));
	}
}
