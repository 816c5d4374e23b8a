package com.gallabex.report.od;

import static com.gallabex.report.od.Sheets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rows repeated once per element of a list: named areas, nested areas, range markers and lists in
 * named cells.
 */
class SpreadsheetRowRangeTest {

	private static List<String> rows(Table table) {
		List<String> rows = new ArrayList<>();
		for (TableRow row : table.getTableRows()) {
			rows.add(row.toString());
		}
		return rows;
	}

	/**
	 * A named area repeats per element, an area inside it per element of the element's list, and an
	 * area for an empty list goes away.
	 */
	@Test
	void namedAreasRepeatNestedAndVanishForEmptyLists() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("T",
						row(cell("Head")),
						row(cell("${data.group}")),
						row(cell("${data.member}"), cell("m")),
						row(cell("${data.x}")),
						row(cell("end"))),
				named("groups", "$T.$A$2:.$B$3") + named("members", "$T.$A$3:.$B$3") + named("none", "$T.$A$4:.$B$4"));
		doc.setValues(record(
				"groups", list(record("group", "G1", "members", list(record("member", "m1"), record("member", "m2"))),
						record("group", "G2", "members", list(record("member", "m3")))),
				"none", list()));

		assertEquals(List.of("[[Head]]", "[[G1]]", "[[m1][m]]", "[[m2][m]]", "[[G2]]", "[[m3][m]]", "[[end]]"),
				rows(reopen(doc).getSpreadsheetContent().getTable("T")));
	}

	/**
	 * Rows between RANGE_BEGIN and RANGE_END markers, and the row of a named cell holding a list, repeat
	 * per element, on sheets made per item too.
	 */
	@Test
	void rangeMarkersAndListsInNamedCellsRepeatRowsOnEverySheet() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("Customer",
						row(cell("${data.item}")),
						row(cell("${RANGE_BEGIN pos}${data.p}")),
						row(cell("${RANGE_END pos}-")),
						row(cell("end"))),
				named("items", "$Customer.$A$1"));
		ODList customers = new ODList();
		for (String name : new String[] {"Ann", "Bob"}) {
			customers.add(record("sheetName", name,
					"items", list(record("item", name + " i1"), record("item", name + " i2")),
					"pos", list(record("p", name + " p1"), record("p", name + " p2"))));
		}
		doc.setValues(record("Customer", customers));

		SpreadsheetContent content = reopen(doc).getSpreadsheetContent();
		assertEquals(2, content.getTableCount());
		assertEquals(List.of("[[Bob i1]]", "[[Bob i2]]", "[[Bob p1]]", "[[-]]", "[[Bob p2]]", "[[-]]", "[[end]]"),
				rows(content.getTable("Bob")));
	}

	/**
	 * LibreOffice stores like rows once with a repeat count; a named cell in the second of them is filled
	 * there alone.
	 */
	@Test
	void namedCellInRepeatedRowFillsThatRowOnly() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("T", row(cell("Head")),
						"<table:table-row table:number-rows-repeated=\"3\"><table:table-cell table:number-columns-repeated=\"2\"/></table:table-row>",
						row(cell("end"))),
				named("total", "$T.$B$3"));
		doc.setValues(record("total", 5));

		assertEquals(List.of("[[Head]]", "[[null][null]]", "[[null][5]]", "[[null][null]]", "[[end]]"),
				rows(reopen(doc).getSpreadsheetContent().getTable("T")));
	}

	/**
	 * A row that LibreOffice stores once with a repeat count inside a row group repeats in its group,
	 * in every copy of the range around it.
	 */
	@Test
	void repeatedRowInARowGroupStaysInItsGroup() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("T",
						row(cell("${RANGE_BEGIN groups}${data.g}")),
						"<table:table-row-group><table:table-row table:number-rows-repeated=\"2\">" + cell("x") + "</table:table-row></table:table-row-group>",
						row(cell("${RANGE_END groups}${data.g}!")),
						row(cell("end"))), "");
		doc.setValues(record("groups", list(record("g", "a"), record("g", "b"))));

		String rows = Templates.text(doc.getDocumentData(), "content.xml").replace("<table:table-row-group>", "(")
				.replace("</table:table-row-group>", ")").replaceAll("</?table:table-(row|cell)[^>]*>|</?text:p>", "");
		assertTrue(rows.contains(" />a(xx)a!b(xx)b!end</table:table>"), rows);
	}

	/** Plain Maps as items: a cell that is one field reads the item's key. */
	@Test
	void plainMapItemsFillCellsByKey() throws Exception {
		SpreadsheetDocument doc = spreadsheet(table("T", row(cell("${amount}"))), named("rows", "$T.$A$1"));
		doc.setValues(record("rows", List.of(Map.of("amount", 1), Map.of("amount", 2), Map.of("amount", 3))));

		assertEquals(List.of("[[1]]", "[[2]]", "[[3]]"), rows(reopen(doc).getSpreadsheetContent().getTable("T")));
	}
}
