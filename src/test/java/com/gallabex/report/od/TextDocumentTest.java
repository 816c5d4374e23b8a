/*
 * Tests that fill text-document templates: each test builds a small ODT around an office:text
 * body, passes map, record, list or bean data to setValues, and checks the resulting content.xml
 * through Templates.body or Templates.text. One test also converts the result to PDF through the
 * shared office proxy and reads the pages back with pdftotext. The cases cover where field values
 * come from, one page per record, conditions, Groovy blocks, row ranges, links, soft page breaks
 * and line breaks.
 */
package com.gallabex.report.od;

import static com.gallabex.report.od.Sheets.record;
import static com.gallabex.report.od.Templates.body;
import static com.gallabex.report.od.Templates.p;
import static com.gallabex.report.od.Templates.row;
import static com.gallabex.report.od.Templates.text;
import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.report.TestDocuments;
import com.gallabex.report.TestOffice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextDocumentTest {

	/**
	 * Wraps the given markup in office:text, builds the document with "en" and fills it at once,
	 * so callers only read the result; data may be a Map, an ODRecord, a List of items or a bean.
	 */
	static TextDocument fill(String officeText, Object data) throws Exception {
		TextDocument doc = new TextDocument(TestDocuments.document(TestDocuments.TEXT, "", "<office:text>" + officeText + "</office:text>"), "en");
		doc.setValues(data);
		return doc;
	}

	/**
	 * Bean read through its getter: the test below reads it both as ${person.name} and as
	 * ${data.name}.
	 */
	public static class Person {
		public String getName() {
			return "Bean";
		}
	}

	@Test
	void fillsOnePagePerRecordAndOpensInLibreOffice(@TempDir Path dir) throws Exception {
		// The Groovy block sets total, which &amp;{total} in the table reads back (the ampersand
		// escaped as XML needs). The section and hidden paragraph are hidden when data.vip is
		// true, and ${data.items} in the first cell repeats that row once per item.
		String template = p("beginGroovy") + p("total = data.items.sum { it.price }") + p("endGroovy")
				+ p("<text:conditional-text text:condition=\"ooow:${data.vip}\" text:string-value-if-true=\"Dear VIP\""
						+ " text:string-value-if-false=\"Dear customer\">x</text:conditional-text> ${data.name}")
				+ "<text:section text:name=\"Offer\" text:condition=\"ooow:${data.vip}\">" + p("Standard offer") + "</text:section>"
				+ p("<text:hidden-paragraph text:condition=\"ooow:${data.vip}\"/>Upgrade now")
				+ p("Address: ${data.address}")
				+ p("<text:a xlink:type=\"simple\" xlink:href=\"https://example.com/${data.name}\">Profile</text:a>")
				+ "<table:table table:name=\"Items\"><table:table-column table:number-columns-repeated=\"2\"/>"
				+ row("${data.items}${data.article}", "${data.price}") + row("Total", "&amp;{total}") + "</table:table>";
		// Each record of the default collection becomes its own page: Ann with two items, Bob with
		// one.
		ODRecord pages = new ODRecord();
		pages.setDefaultCollection(List.of(
				record("name", "Ann", "vip", true, "address", "Main St 1\nTown",
						"items", List.of(record("article", "Pen", "price", 2), record("article", "Ink", "price", 3))),
				record("name", "Bob", "vip", false, "address", "Side St 2",
						"items", List.of(record("article", "Pad", "price", 4)))));
		TextDocument doc = fill(template, pages);
		assertTrue(body(doc).contains("xlink:href=\"https://example.com/Ann\""));

		File pdf = dir.resolve("filled.pdf").toFile();
		// Needs a running office behind the shared proxy; the bytes are converted from odt to pdf.
		Files.write(pdf.toPath(), TestOffice.sharedProxy().prepareDocument(TestOffice.job("odt", "pdf", doc.getDocumentData())));
		File txt = dir.resolve("filled.txt").toFile();
		// Needs pdftotext on the path; -layout keeps the page layout, and pages come out separated
		// by form feeds.
		assertEquals(0, new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), txt.getPath()).start().waitFor());
		String[] text = Files.readString(txt.toPath(), StandardCharsets.UTF_8).split("\f");

		// A trailing form feed can leave a last piece that is only whitespace, which is not a
		// page: pieces "p1", "p2", "\n" count as 2.
		assertEquals(2, text.length - (text[text.length - 1].isBlank() ? 1 : 0), "one page per record");
		// Collapsing whitespace lets text spread over table columns compare as one line, such as
		// "Pen 2 Ink 3 Total 5".
		String ann = text[0].replaceAll("\\s+", " ");
		String bob = text[1].replaceAll("\\s+", " ");
		assertTrue(ann.contains("Dear VIP Ann") && ann.contains("Pen 2 Ink 3 Total 5"), ann);
		// Read uncollapsed, so the newline inside the address must survive as a real line break.
		assertTrue(text[0].contains("Main St 1\nTown"), text[0]);
		assertFalse(ann.contains("Standard offer") || ann.contains("Upgrade now") || ann.contains("${") || ann.contains("beginGroovy"), ann);
		assertTrue(bob.contains("Dear customer Bob") && bob.contains("Standard offer") && bob.contains("Upgrade now"), bob);
		assertTrue(bob.contains("Pad 4 Total 4") && !bob.contains("Pen"), bob);
	}

	@Test
	void linkMadeInLibreOfficeGetsItsFieldFilled() throws Exception {
		byte[] template = TestDocuments.savedByLibreOffice("odt", "<office:text>"
				+ p("<text:a xlink:type=\"simple\" xlink:href=\"https://shop.example/orders/${data.number}\">Order</text:a>") + "</office:text>");
		// LibreOffice percent-encodes the braces inside an href, turning ${ into $%7B; the filler
		// must still find the field in that form.
		assertTrue(text(template, "content.xml").contains("orders/$%7Bdata.number%7D"));
		TextDocument doc = new TextDocument(template, "en");
		doc.setValues(record("number", 1001));
		assertTrue(text(doc.getDocumentData(), "content.xml").contains("xlink:href=\"https://shop.example/orders/1001\""));
	}

	@Test
	void plainMapDataRepeatsTheRowOfItsCollection() throws Exception {
		// The plain-Map data below is read as bare ${number}, while the table row is still
		// repeated through ${data.items}.
		byte[] template = TestDocuments.savedByLibreOffice("odt", "<office:text>" + p("Order ${number}")
				+ "<table:table table:name=\"Items\"><table:table-column/>" + row("${data.items}${data.article}") + "</table:table></office:text>");
		TextDocument doc = new TextDocument(template, "en");
		doc.setValues(Map.of("number", 1001, "items", List.of(Map.of("article", "Pen"), Map.of("article", "Ink"))));
		// Cell tags are stripped so that rows compare by their paragraphs alone.
		String out = body(doc).replaceAll("</?table:table-cell[^>]*>", "");
		assertTrue(out.contains("<p>Order 1001</p>") && out.contains("<table:table-row><p>Pen</p></table:table-row><table:table-row><p>Ink</p></table:table-row>"), out);
	}

	@Test
	void fieldsComeFromMapKeysFromDataOfRecordAndFromBeanNamedAfterItsClass() throws Exception {
		// A missing key fills in nothing, so "${missing}x" becomes "x".
		assertTrue(body(fill(p("${name}/${missing}x"), Map.of("name", "Map"))).contains("<p>Map/x</p>"));
		assertTrue(body(fill(p("${data.name}"), record("name", "Record"))).contains("<p>Record</p>"));
		assertTrue(body(fill(p("${person.name} ${data.name}"), new Person())).contains("<p>Bean Bean</p>"));
		// A list of maps makes pages: the first element of the second page takes the
		// FIRST_STYLE_WITH_PAGE_BREAK style.
		String pages = body(fill(p("${name}"), List.of(Map.of("name", "One"), Map.of("name", "Two"))));
		assertTrue(pages.contains("<p>One</p><text:p text:style-name=\"FIRST_STYLE_WITH_PAGE_BREAK\">Two</p>"), pages);
	}

	/**
	 * LibreOffice marks where a page ends inside a paragraph; the texts around the mark are joined as
	 * they are. The first paragraph here has no style of its own.
	 */
	@Test
	void softPageBreakKeepsTheSpacesAroundIt() throws Exception {
		// The first paragraph has no style attribute, so body leaves its opening tag as it is. The
		// soft-page-break mark is dropped, and "one two " and "three" join with their own space; a
		// field after the mark is still filled.
		String out = body(fill("<text:p>one two <text:soft-page-break/>three ${name}</text:p>", Map.of("name", "four")));
		assertTrue(out.contains("<text:p>one two three four</p>"), out);
	}

	/**
	 * Each record makes a page: its first element keeps its style, with a page break, and the page
	 * shows no value that only an earlier record had.
	 */
	@Test
	void laterPagesKeepTheFirstStyleAndNoValueOfAnEarlierRecord() throws Exception {
		// The second map has no note, so its page must show "Note: " empty rather than VIP carried
		// over from the first record.
		TextDocument doc = fill("<text:h text:style-name=\"Heading_20_1\">${name}</text:h>" + p("Note: ${note}"),
				List.of(Map.of("name", "One", "note", "VIP"), Map.of("name", "Two")));
		String content = text(doc.getDocumentData(), "content.xml");
		// The generated page-break style takes the heading's style as its parent, so the heading
		// keeps its look.
		assertTrue(content.contains("style:parent-style-name=\"Heading_20_1\" style:name=\"FIRST_STYLE_WITH_PAGE_BREAK\""), content);
		String out = body(doc);
		assertTrue(out.contains("<p>Note: VIP</p><text:h text:style-name=\"FIRST_STYLE_WITH_PAGE_BREAK\">Two</text:h><p>Note: </p>"), out);
	}

	@Test
	void tableOfHeaderRowsAloneIsFilled() throws Exception {
		// The table has header rows only and no body rows.
		String out = body(fill("<table:table table:name=\"T\"><table:table-column/><table:table-header-rows>" + row("${name}")
				+ "</table:table-header-rows></table:table>", Map.of("name", "Head")));
		assertTrue(out.contains("<p>Head</p>"), out);
	}

	@Test
	void conditionsHideOnTrueUnwrapOnFalseAndReadABareNameAsVariable() throws Exception {
		Map<String, Object> data = new HashMap<>(Map.of("yes", true, "no", false, "word", "maybe"));
		String out = body(fill(
				"<text:section text:condition=\"ooow:${yes}\">" + p("S-true") + "</text:section>"
				+ "<text:section text:condition=\"${no}\">" + p("S-false") + "</text:section>"
				+ "<text:section text:condition=\"yes\">" + p("S-name") + "</text:section>"
				+ "<text:section text:condition=\"${word}\">" + p("S-word") + "</text:section>"
				+ p("<text:conditional-text text:condition=\"no\" text:string-value-if-true=\"T\" text:string-value-if-false=\"F\">x</text:conditional-text>"
						+ "|<text:conditional-text text:condition=\"${word}\" text:string-value-if-true=\"T\" text:string-value-if-false=\"F\">x</text:conditional-text>|")
				+ p("<text:hidden-paragraph text:condition=\"ooow:${no}\"/>Shown"), data));
		// Only the section whose condition is false survives, and it loses its section element.
		// The conditional text whose bare condition "no" reads as false gives F, and the one on
		// ${word} gives nothing between the bars.
		assertTrue(out.contains("<office:text><p>S-false</p><p>F||</p>"), out);
		assertFalse(out.contains("S-true") || out.contains("S-name") || out.contains("S-word") || out.contains("section"), out);
		// A hidden paragraph with a false condition stays, its condition written as "false" and
		// not hidden.
		assertTrue(out.contains("text:condition=\"false\" text:is-hidden=\"false\" />Shown"), out);
	}

	@Test
	void groovyBlocksRunBeforeTheFieldsAndLeaveNoTrace() throws Exception {
		// The first block is found despite the spaces around beginGroovy, and it sets word from n
		// = 2. The last block has no endGroovy; its paragraphs leave nothing behind, and its
		// assignment never reaches the field.
		String out = body(fill(p("  beginGroovy ") + p("if (n > 1) {") + p("    word = 'many'") + p("}") + p("endGroovy")
				+ p("&amp;{word} ${n}") + p("beginGroovy") + p("word = 'lost'"), Map.of("n", 2)));
		assertTrue(out.contains("<office:text><p>many 2</p></office:text>"), out);
	}

	@Test
	void rowRangesRepeatRowsPerItemNestedAndDropThemForAnEmptyCollection() throws Exception {
		// The header row is filled once. The three rows from RANGE_BEGIN to RANGE_END items repeat
		// per item, and the "${RANGE subs}" row repeats per element of that item's subs. The
		// bookmark named $customer.name has its @@ text replaced by that value, and the row with
		// the empty list data.none is dropped.
		String template = "<table:table table:name=\"T\"><table:table-column table:number-columns-repeated=\"2\"/>"
				+ "<table:table-header-rows>" + row("Head ${data.title}", "h") + "</table:table-header-rows>"
				+ row("${RANGE_BEGIN items}${data.n}", "<text:bookmark-start text:name=\"$customer.name\"/>by @@<text:bookmark-end text:name=\"$customer.name\"/>")
				+ row("${RANGE subs}", "${data.s}") + row("${RANGE_END items}end ${data.n}", "e")
				+ row("${data.none}", "gone") + row("after", "${data.title}") + "</table:table>";
		ODRecord data = record("title", "Title", "customer", Map.of("name", "Cy"), "none", List.of(), "items", List.of(
				record("n", "A", "subs", List.of(record("s", "a1"), record("s", "a2"))),
				record("n", "B", "subs", List.of())));
		// Cells, closing paragraphs and bookmarks are removed, and each paragraph start becomes
		// "|", so one row reads like "|A|by Cy".
		String out = body(fill(template, data)).replaceAll("</?table:table-cell[^>]*>|</p>|<text:bookmark[^>]*>", "").replace("<p>", "|");
		// Item B has an empty subs list, so between its begin and end rows there is no sub row.
		assertTrue(out.contains("<table:table-row>|Head Title|h</table:table-row></table:table-header-rows>"
				+ "<table:table-row>|A|by Cy</table:table-row><table:table-row>||a1</table:table-row><table:table-row>||a2</table:table-row>"
				+ "<table:table-row>|end A|e</table:table-row><table:table-row>|B|by Cy</table:table-row><table:table-row>|end B|e</table:table-row>"
				+ "<table:table-row>|after|Title</table:table-row></table:table>"), out);
	}

	@Test
	void lineBreaksInValuesBecomeLineBreakElementsInParagraphsAndCells() throws Exception {
		// "a\n\nb\n" is used both inside a span and inside a table cell.
		String out = body(fill(p("<text:span>${v}</text:span>") + "<table:table>" + row("${v}") + "</table:table>",
				Map.of("v", "a\n\nb\n")));
		// Splitting with limit -1 gives exactly 2 pieces, so the span form occurs once; each inner
		// newline became a line-break element, and the trailing one added none.
		assertEquals(2, out.split("<text:span>a<text:line-break /><text:line-break />b</text:span>", -1).length, out);
		assertTrue(out.contains("<p>a<text:line-break /><text:line-break />b</p></table:table-cell>"), out);
	}
}
