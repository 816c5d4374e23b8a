/*
 * Tests reading and writing TableCell values through SpreadsheetDocument. Typed cells as
 * LibreOffice writes them read back as BigDecimal, CurrencyAmount, dates, times and booleans, and
 * a requested type that doesn't fit throws IncompatibleCellTypeException. Values written into
 * named cells keep the template cell's type where they convert, and ${...} cells become typed, or
 * text with one paragraph per line. The markers @@, @-@ and @--@ place a value, empty a cell or
 * remove a row. Written documents are reopened, so each assert sees the saved XML.
 */
package com.gallabex.report.od;

import static com.gallabex.report.od.Sheets.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.util.CurrencyAmount;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;

/**
 * Typed spreadsheet cells: values read back, values written by type, script cells, markers.
 */
class SpreadsheetCellTest {

	/**
	 * Builds an empty-bodied cell from the given value type and value attributes.
	 */
	private static String typed(String type, String attributes) {
		return "<table:table-cell office:value-type=\"" + type + "\" " + attributes + "/>";
	}

	/** One row of typed cells as LibreOffice writes them, A to J. */
	private static final String TYPED_ROW = row(
			typed("float", "office:value=\"12.5\""),
			typed("currency", "office:currency=\"EUR\" office:value=\"99.9\""),
			typed("date", "office:date-value=\"2024-03-01\""),
			typed("date", "office:date-value=\"2024-03-01T14:05:09\""),
			typed("time", "office:time-value=\"PT14H05M09S\""),
			typed("boolean", "office:boolean-value=\"true\""),
			typed("percentage", "office:value=\"0.25\""),
			cell("abc"),
			EMPTY,
			"<table:table-cell office:value-type=\"string\"><office:annotation><text:p>note</text:p></office:annotation>"
					+ "<text:p>a <text:s/>b</text:p></table:table-cell>");

	/**
	 * Parses TYPED_ROW in a fresh document on each call, so tests can't touch each other's cells;
	 * index i is column A + i.
	 */
	private static TableCell[] typedCells() throws Exception {
		List<TableCell> cells = spreadsheet(table("T", TYPED_ROW), "").getSpreadsheetContent()
				.getTable("T").getTableRow(0).getTableCells();
		return cells.toArray(new TableCell[0]);
	}

	@Test
	void readsTypedValuesBack() throws Exception {
		TableCell[] c = typedCells();
		assertEquals(new BigDecimal("12.5"), c[0].getValueAsNumber());
		assertEquals(new BigDecimal("99.9"), c[1].getValueAsBigDecimal());
		assertEquals("EUR", c[1].getCurrency());
		// A currency cell's getValue joins office:value and office:currency into a CurrencyAmount.
		CurrencyAmount amount = (CurrencyAmount) c[1].getValue();
		assertEquals("99.9 EUR", amount.getAmount() + " " + amount.getSymbol());
		// A date without a time reads as midnight in the system default zone.
		assertEquals(Date.from(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()),
				c[2].getValueAsDate());
		assertEquals(LocalDateTime.of(2024, 3, 1, 14, 5, 9), c[3].getValue());
		assertEquals("Mar 1, 2024", c[3].getValueAsI18NDate().getString("en"));
		// The ISO 8601 duration PT14H05M09S reads as the time of day 14:05:09.
		assertEquals(LocalTime.of(14, 5, 9), c[4].getValue());
		assertEquals(Boolean.TRUE, c[5].getValueAsBoolean());
		// A number cell converts to a boolean too: 12.5 gives TRUE.
		assertEquals(Boolean.TRUE, c[0].getValueAsBoolean());
		// A percentage is stored and read as the fraction 0.25, not as 25.
		assertEquals(new BigDecimal("0.25"), c[6].getValueAsBigDecimal());
		// The other way round, a true boolean cell reads as the number 1.
		assertEquals(BigDecimal.ONE, c[5].getValueAsBigDecimal());
		// The empty cell has no value type, so the typed getters return null instead of throwing.
		assertNull(c[8].getValueAsNumber());
		assertNull(c[8].getValueAsDate());
		// without the cell's comment, with the spaces of text:s
		assertEquals("a  b", c[9].getValue());
	}

	@Test
	void cellOfAnotherTypeThrowsIncompatibleCellType() throws Exception {
		TableCell[] c = typedCells();
		// Pairs with no conversion: boolean to date, number to I18N date, date to number, and
		// string to number or boolean.
		assertThrows(IncompatibleCellTypeException.class, () -> c[5].getValueAsDate());
		assertThrows(IncompatibleCellTypeException.class, () -> c[0].getValueAsI18NDate());
		assertThrows(IncompatibleCellTypeException.class, () -> c[2].getValueAsNumber());
		assertThrows(IncompatibleCellTypeException.class, () -> c[7].getValueAsBigDecimal());
		assertThrows(IncompatibleCellTypeException.class, () -> c[7].getValueAsBoolean());
	}

	/**
	 * A value in a named cell takes the template cell's type where it converts, and makes a cell of
	 * its own type or a string cell otherwise.
	 */
	@Test
	void namedCellValueKeepsTheTemplateCellsType() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("T", row(
						typed("float", "office:value=\"0\""),
						typed("float", "office:value=\"0\""),
						typed("boolean", "office:boolean-value=\"true\""),
						typed("float", "office:value=\"0\""),
						typed("date", "office:date-value=\"2000-01-01\""),
						typed("time", "office:time-value=\"PT00H00M00S\""),
						typed("currency", "office:currency=\"USD\" office:value=\"0\""),
						typed("float", "office:value=\"5\""),
						EMPTY,
						typed("date", "office:date-value=\"2000-01-01\""))),
				named("a", "$T.$A$1") + named("b", "$T.$B$1") + named("c", "$T.$C$1") + named("d", "$T.$D$1")
				+ named("e", "$T.$E$1") + named("f", "$T.$F$1") + named("g", "$T.$G$1") + named("h", "$T.$H$1")
				+ named("i", "$T.$I$1") + named("j", "$T.$J$1"));
		// Worked mapping per cell: "3.5" into float gives 3.5; "n/a" can't convert and makes a
		// string cell; 0 into boolean gives false; true into float gives 1; "2024-03-01" into date
		// gives midnight; a LocalDateTime into time keeps 14:05:09; 7 into the USD currency cell
		// gives 7.00 USD; null leaves no type; a LocalDate into the empty cell makes a date cell;
		// java.sql.Date into date gives midnight.
		doc.setValues(record("a", "3.5", "b", "n/a", "c", 0, "d", true, "e", "2024-03-01",
				"f", LocalDateTime.of(2024, 3, 1, 14, 5, 9), "g", 7, "h", null, "i", LocalDate.of(2024, 3, 1),
				"j", java.sql.Date.valueOf("2024-03-01")));

		// Reopening makes these asserts check the written XML rather than the cells in memory.
		List<TableCell> cells = reopen(doc).getSpreadsheetContent().getTable("T").getTableRow(0).getTableCells();
		assertEquals(new BigDecimal("3.5"), cells.get(0).getValue());
		assertEquals("n/a", cells.get(1).getValue());
		assertEquals(Boolean.FALSE, cells.get(2).getValue());
		assertEquals(BigDecimal.ONE, cells.get(3).getValue());
		assertEquals(LocalDateTime.of(2024, 3, 1, 0, 0), cells.get(4).getValue());
		assertEquals(LocalTime.of(14, 5, 9), cells.get(5).getValue());
		// The template's currency USD is kept, and the amount is formatted with two decimals.
		assertEquals("7.00 USD", ((CurrencyAmount) cells.get(6).getValue()).format("en"));
		// A null value leaves the cell with no value type at all.
		assertNull(cells.get(7).getValueType());
		assertEquals(LocalDate.of(2024, 3, 1), cells.get(8).getValue());
		assertEquals(LocalDateTime.of(2024, 3, 1, 0, 0), cells.get(9).getValue());
	}

	/**
	 * A cell that is one script alone becomes a number or currency cell; text around a script stays
	 * text, and a line break in the result starts a new paragraph, in a span too.
	 */
	@Test
	void scriptCellsBecomeTypedOrTextWithParagraphsPerLine() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("T", row(
						cell("${data.n}"),
						cell("${data.money}"),
						cell("Sum: ${data.n}"),
						cell("${data.lines}"),
						cell("<text:span>${data.lines}</text:span>!"),
						cell("<text:span>${data.feed}</text:span>"))), "");
		// money is a CurrencyAmount, lines contains one newline, and feed is nothing but a
		// newline.
		doc.setValues(record("n", 3, "money", new CurrencyAmount(new BigDecimal("1234.5"), "EUR"),
				"lines", "one\ntwo", "feed", "\n"));

		List<TableCell> cells = reopen(doc).getSpreadsheetContent().getTable("T").getTableRow(0).getTableCells();
		// A cell that is only ${data.n} becomes a number cell holding 3.
		assertEquals(new BigDecimal("3"), cells.get(0).getValue());
		assertEquals("1,234.50 EUR", ((CurrencyAmount) cells.get(1).getValue()).format("en"));
		// The displayed text is the formatted amount, and the cell gets the library's own currency
		// style.
		assertEquals("1,234.50 EUR", cells.get(1).getElemValue());
		assertEquals(SpreadsheetContent.REGASUS_CURRENCY_AMOUNT_STYLE_NAME,
				cells.get(1).getTableCellElement().getAttributeValue("style-name", ODConstants.nsTable));
		// Text around the script keeps the cell a string cell.
		assertEquals("Sum: 3", cells.get(2).getValue());
		assertEquals("one\ntwo", cells.get(3).getValue());
		// The newline split the value into two text:p elements; getValue joins the paragraphs with
		// "\n" again.
		assertEquals(2, cells.get(3).getTableCellElement().getChildren("p", ODConstants.nsText).size());
		assertEquals("one\ntwo!", cells.get(4).getValue());
		// The span around the script is repeated in each paragraph, and the trailing "!" stays
		// with the last line; namespace declarations are stripped before the comparison.
		assertEquals("<table:table-cell office:value-type=\"string\"><text:p><text:span>one</text:span></text:p>"
				+ "<text:p><text:span>two</text:span>!</text:p></table:table-cell>",
				new XMLOutputter().outputString(cells.get(4).getTableCellElement()).replaceAll(" xmlns:\\w+=\"[^\"]*\"", ""));
		assertEquals("\n", cells.get(5).getValue());
	}

	/**
	 * In a string cell "@@" takes the value; a null value empties an "@-@" cell and removes the row of an
	 * "@--@" cell.
	 */
	@Test
	void markersTakeTheValueOrRemoveCellOrRow() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("T",
						row(cell("@@ kg"), cell("x @-@")),
						row(cell("gone @--@"), cell("row 2")),
						row(cell("@--@ kept"), cell("row 3"))),
				named("weight", "$T.$A$1") + named("none", "$T.$B$1") + named("line", "$T.$A$2")
				+ named("kept", "$T.$A$3"));
		// Worked: "5" fills @@ to make "5 kg"; a null empties the "x @-@" cell; a null in "gone
		// @--@" removes row 2, so the old row 3 moves to index 1; "yes" fills the @--@ cell, since
		// only a null removes the row.
		doc.setValues(record("weight", "5", "none", null, "line", null, "kept", "yes"));

		Table table = reopen(doc).getSpreadsheetContent().getTable("T");
		// A row's toString lists each cell's value in brackets, null for an empty cell.
		assertEquals("[[5 kg][null]]", table.getTableRow(0).toString());
		assertEquals("[[yes kept][row 3]]", table.getTableRow(1).toString());
	}
}
