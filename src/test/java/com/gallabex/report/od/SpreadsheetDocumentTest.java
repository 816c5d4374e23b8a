/*
 * Tests filling whole spreadsheets. Named cells and ${data...} scripts take values from a record,
 * and a named row range repeats per list item. A list keyed by a sheet's name clones that sheet
 * once per item, a beginGroovy block runs first, and cross tables spread values over rows and
 * columns with sums. It also covers sheet names that need quoting, removing tables and named
 * ranges, chart refresh ranges, the messages of a wrong cross-table setup, and an empty instance.
 * Results are read back by reopening the written package and, in two tests, through LibreOffice's
 * HTML export.
 */
package com.gallabex.report.od;

import static com.gallabex.report.od.Sheets.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.report.TestDocuments;
import com.gallabex.util.CurrencyAmount;
import com.sun.star.table.CellRangeAddress;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class SpreadsheetDocumentTest {

	/**
	 * A time-typed cell, so the LocalTime written into D2 stays a time.
	 */
	private static final String TIME_CELL = "<table:table-cell office:value-type=\"time\" office:time-value=\"PT00H00M00S\"/>";

	@Test
	void fillsNamedCellsRowRangeAndOneSheetPerItem() throws Exception {
		// Row 2 holds the named single cells A, B, D, E and F; items covers A4:B4, the one
		// template row repeated per item, with its header in row 3 and the total in row 5.
		SpreadsheetDocument doc = spreadsheet(
				table("Report",
						row(cell("Title"), cell("${data.title}")),
						row(EMPTY, EMPTY, EMPTY, TIME_CELL, EMPTY, EMPTY),
						row(cell("Name"), cell("Qty")),
						row(cell("${data.name}"), EMPTY),
						row(cell("Total"), cell("${data.total}")))
				+ table("Customer", row(cell("Customer"), EMPTY)),
				named("number", "$Report.$A$2") + named("date", "$Report.$B$2") + named("time", "$Report.$D$2")
				+ named("flag", "$Report.$E$2") + named("amount", "$Report.$F$2")
				+ named("items", "$Report.$A$4:.$B$4") + named("qty", "$Report.$B$4")
				+ named("customer", "$Customer.$B$1"));

		// items has two records, so row 4 is written twice. "Customer" matches the second sheet's
		// name, so that sheet is copied once per record, named by sheetName, and the template
		// sheet itself disappears.
		doc.setValues(record("title", "Sales report", "number", new BigDecimal("12.5"),
				"date", LocalDate.of(2024, 3, 1), "time", LocalTime.of(14, 5, 9), "flag", true,
				"amount", new CurrencyAmount(new BigDecimal("99.90"), "EUR"), "total", 9,
				"items", list(record("name", "apple", "qty", 5), record("name", "pear", "qty", 4)),
				"Customer", list(record("sheetName", "Ann", "customer", "Ann Ltd"),
						record("sheetName", "Bob", "customer", "Bob Ltd"))));

		// the named row range items, with the header row above it, as charts are to show it
		ChartRefreshParameter[] charts = doc.getChartRefreshParameters();
		assertEquals(1, charts.length);
		assertEquals("items", charts[0].getChartNamePrefix());
		// Zero-based, rows 2 to 4 are the header at index 2 plus the two filled item rows at 3 and
		// 4, over columns A (0) to B (1).
		CellRangeAddress range = charts[0].getOriginalCellRangeAddresses()[0];
		assertArrayEquals(new int[] {0, 0, 2, 1, 4},
				new int[] {range.Sheet, range.StartColumn, range.StartRow, range.EndColumn, range.EndRow});

		SpreadsheetContent content = reopen(doc).getSpreadsheetContent();
		assertEquals(3, content.getTableCount());
		Table report = content.getTable(0);
		assertEquals(List.of("Report", "Ann", "Bob"),
				List.of(report.getName(), content.getTable(1).getName(), content.getTable(2).getName()));
		// getTableCell takes the column first and then the row, both zero-based: (0, 1) is A2.
		assertEquals(new BigDecimal("12.5"), report.getTableCell(0, 1).getValue());
		assertEquals(LocalDate.of(2024, 3, 1), report.getTableCell(1, 1).getValue());
		assertEquals(LocalTime.of(14, 5, 9), report.getTableCell(3, 1).getValue());
		assertEquals(Boolean.TRUE, report.getTableCell(4, 1).getValue());
		assertEquals("99.90 EUR", ((CurrencyAmount) report.getTableCell(5, 1).getValue()).format("en"));
		// The second item sits in row index 4, the first in index 3.
		assertEquals("pear", report.getTableCell(0, 4).getValue());
		assertEquals(new BigDecimal("4"), report.getTableCell(1, 4).getValue());
		// The total row, at index 4 in the template, moves to index 5 once items adds a row, and 9
		// reads back as a number.
		assertEquals(new BigDecimal("9"), report.getTableCell(1, 5).getValue());
		assertEquals("Bob Ltd", content.getTable(2).getTableCell(1, 0).getValue());

		// LibreOffice's own export checks that the written file opens and shows the values, those
		// of the cloned sheets too.
		String html = html(doc);
		for (String shown : new String[] {"Sales report", "apple", "pear", "Ann Ltd", "Bob Ltd", "12.5"}) {
			assertTrue(html.contains(shown), shown);
		}
	}

	/**
	 * The lines between the paragraphs beginGroovy and endGroovy run as a script before the cells are
	 * filled, and are left empty.
	 */
	@Test
	void groovyBlockRunsBeforeTheCellsAreFilled() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("T",
				row(cell("beginGroovy")), row(cell("data.put('sum', data.a + data.b)")), row(cell("endGroovy")),
				row(cell("${data.sum}"), cell("&amp;{data.a * 10}"))), "");
		// The script puts sum = 2 + 3 = 5 into the record before ${data.sum} is read.
		doc.setValues(record("a", 2, "b", 3));

		Table table = reopen(doc).getSpreadsheetContent().getTable("T");
		assertEquals("[[null]]", table.getTableRow(1).toString());
		assertEquals("[[5][20]]", table.getTableRow(3).toString());
	}

	@Test
	void namedCellOnASheetWhoseNameHasASpaceIsFilled() throws Exception {
		// Made through soffice, so the named range's address has the quoting LibreOffice writes,
		// with apostrophes around a sheet name that has a space.
		byte[] template = TestDocuments.savedByLibreOffice("ods", "<office:spreadsheet>" + table("Cost Centers", row(cell("Cost center"), EMPTY))
				+ "<table:named-expressions><table:named-range table:name=\"cc\" table:base-cell-address=\"$'Cost Centers'.$A$1\""
				+ " table:cell-range-address=\"$'Cost Centers'.$B$1\"/></table:named-expressions></office:spreadsheet>");
		// LibreOffice writes the quotes as &apos; in the attribute, and the library must resolve
		// that back to the sheet "Cost Centers".
		assertTrue(Templates.text(template, "content.xml").contains("table:cell-range-address=\"$&apos;Cost Centers&apos;.$B$1\""));
		SpreadsheetDocument doc = new SpreadsheetDocument(template, "en");
		doc.setValues(record("cc", "Sales"));
		String content = Templates.text(doc.getDocumentData(), "content.xml");
		// B1, right after the label in A1, becomes a string cell holding "Sales".
		assertTrue(content.contains("<text:p>Cost center</text:p></table:table-cell><table:table-cell office:value-type=\"string\"><text:p>Sales</text:p>"), content);
	}

	@Test
	void removesTablesAndNamedRanges() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("Keep", row(cell("kept"))) + table("Drop", row(cell("dropped"))),
				named("value", "$Keep.$B$1"));
		doc.setValues(record("value", 1));
		doc.removeTable("Drop");
		// Removes the named-expressions element; the test then checks that nothing of it is left
		// in the written XML.
		doc.removeNamedRanges();

		SpreadsheetContent content = reopen(doc).getSpreadsheetContent();
		assertEquals(1, content.getTableCount());
		assertEquals("Keep", content.getTable(0).getName());
		// B1 was filled before the ranges were removed, so its value stays.
		assertEquals(BigDecimal.ONE, content.getTable(0).getTableCell(1, 0).getValue());
		assertNull(content.getTable("Drop"));
		assertFalse(new XMLOutputter().outputString(content.getDocument()).contains("named-expressions"));
	}

	/**
	 * Product A sold 1 in Jan and 2 in Feb, B 3 in Jan; the sums go right of and below the cross. A
	 * range may be usable as several things.
	 */
	@Test
	void fillsCrossTableWithSums() throws Exception {
		// Layout: row 1 is Product, month at B1, then Sum; row 2 is product at A2, sales at B2 and
		// sum.product at C2; row 3 is Sum, sum.month at B3 and totalCount at C3. "filter
		// repeat-row" shows that usages are separated by spaces.
		SpreadsheetDocument doc = spreadsheet(table("Cross",
						row(cell("Product"), EMPTY, cell("Sum")),
						row(EMPTY, EMPTY, EMPTY),
						row(cell("Sum"), EMPTY, EMPTY)),
				named("month", "$Cross.$B$1", "repeat-column") + named("product", "$Cross.$A$2", "filter repeat-row")
				+ named("sales", "$Cross.$B$2") + named("sum.month", "$Cross.$B$3")
				+ named("sum.product", "$Cross.$C$2") + named("totalCount", "$Cross.$C$3"));

		// Worked: the months Jan and Feb become columns B and C, pushing Sum to D; the products A
		// and B become rows 2 and 3. A's row sums to 1 + 2 = 3 and B's to 3; the Jan column sums
		// to 1 + 3 = 4 and Feb to 2, for a total of 6. The missing pair B/Feb stays empty.
		SerializableCellRangeAddress address = doc.setCrossTableValues(List.of(
				Map.of("month", "Jan", "product", "A", "sales", 1),
				Map.of("month", "Feb", "product", "A", "sales", 2),
				Map.of("month", "Jan", "product", "B", "sales", 3)));

		CellRangeAddress range = address.getOriginalCellRangeAddress();
		// The returned range covers the header row and product rows 0 to 2 and the columns
		// Product, Jan and Feb, 0 to 2, leaving out the sum row and column.
		assertArrayEquals(new int[] {0, 0, 0, 2, 2},
				new int[] {range.Sheet, range.StartColumn, range.StartRow, range.EndColumn, range.EndRow});
		Table table = reopen(doc).getSpreadsheetContent().getTable("Cross");
		assertEquals("[[Product][Jan][Feb][Sum]]", table.getTableRow(0).toString());
		assertEquals("[[A][1][2][3]]", table.getTableRow(1).toString());
		assertEquals("[[B][3][null][3]]", table.getTableRow(2).toString());
		assertEquals("[[Sum][4][2][6]]", table.getTableRow(3).toString());
	}

	/** A row value over two cells is given as String[]; equal arrays make one row. */
	@Test
	void fillsCrossTableWithRowValuesOfTwoCells() throws Exception {
		// product spans A2:B2, so each of its values is a String[] of two cells; month starts at
		// C1, to the right of it.
		SpreadsheetDocument doc = spreadsheet(table("Cross", row(cell("No"), cell("Product"), EMPTY), row(EMPTY, EMPTY, EMPTY)),
				named("month", "$Cross.$C$1", "repeat-column") + named("product", "$Cross.$A$2:.$B$2", "repeat-row")
				+ named("sales", "$Cross.$C$2"));
		// The two arrays are distinct instances that are equal by content, and they still share
		// one row.
		doc.setCrossTableValues(List.of(
				Map.of("month", "Jan", "product", new String[] {"1", "A"}, "sales", 1),
				Map.of("month", "Feb", "product", new String[] {"1", "A"}, "sales", 2)));

		Table table = reopen(doc).getSpreadsheetContent().getTable("Cross");
		assertEquals("[[No][Product][Jan][Feb]]", table.getTableRow(0).toString());
		assertEquals("[[1][A][1][2]]", table.getTableRow(1).toString());
	}

	@Test
	void crossTableNeedsRepeatColumnAboveAndRightOfRepeatRow() throws Exception {
		// An empty 2×2 sheet; each case sets only some named ranges and expects setup to fail with
		// the given message.
		String cross = table("Cross", row(EMPTY, EMPTY), row(EMPTY, EMPTY));
		// In order: no repeat-row range; no repeat-column range; month at B2 is not above product
		// at A2; month at A1 is not to the right of A2; both placed correctly, but no plain range
		// for the crossing cells.
		String[][] cases = {
				{named("month", "$Cross.$B$1", "repeat-column"), "Es ist kein RepeatRow-Bereich angegeben."},
				{named("product", "$Cross.$A$2", "repeat-row"), "Es ist kein RepeatColumn-Bereich angegeben."},
				{named("month", "$Cross.$B$2", "repeat-column") + named("product", "$Cross.$A$2", "repeat-row"),
						"RepeatColumn-Bereich muss sich oberhalb vom RepeatRow-Bereich befinden."},
				{named("month", "$Cross.$A$1", "repeat-column") + named("product", "$Cross.$A$2", "repeat-row"),
						"RepeatColumn-Bereich muss sich rechts vom RepeatRow-Bereich befinden."},
				{named("month", "$Cross.$B$1", "repeat-column") + named("product", "$Cross.$A$2", "repeat-row"),
						"Es ist kein Schnittbereich angegeben."}};
		for (String[] c : cases) {
			SpreadsheetDocument doc = spreadsheet(cross, c[0]);
			ReportGenerationException e = assertThrows(ReportGenerationException.class,
					() -> doc.setCrossTableValues(List.of()));
			assertEquals(c[1], e.getMessage());
		}
	}

	@Test
	void emptyInstanceIsFilledAndOpensInLibreOffice() throws Exception {
		SpreadsheetDocument doc = SpreadsheetDocument.getEmptyInstance();
		Table sheet = doc.getSpreadsheetContent().getTable(0);
		sheet.getTableCell(0, 0).setValue("Amount");
		// setValue picks the cell type from the Java value; the String, BigDecimal and LocalDate
		// each read back as the same type.
		sheet.getTableCell(1, 0).setValue(new BigDecimal("1234.5"));
		// Column 2, row 3 zero-based, that is C4.
		sheet.getTableCell(2, 3).setValue(LocalDate.of(2024, 3, 1));

		Table reread = reopen(doc).getSpreadsheetContent().getTable(0);
		assertEquals("Amount", reread.getTableCell(0, 0).getValue());
		assertEquals(new BigDecimal("1234.5"), reread.getTableCell(1, 0).getValue());
		assertEquals(LocalDate.of(2024, 3, 1), reread.getTableCell(2, 3).getValue());
		String html = html(doc);
		assertTrue(html.contains("Amount") && html.contains("1234.5"), html);
	}
}
