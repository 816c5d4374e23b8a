/*
 * Runs DirectOpenOfficeProxy against the shared running office. Each test hands it OOJob objects
 * made by TestOffice.job with input format, output format and document bytes. Some jobs use a
 * spreadsheet built live through the UNO API, with three charts, and stored back as ods. The tests
 * check conversion of a filled template, sheet renaming with chart range refresh, legacy and
 * capitalised formats, and rejection of unknown formats without leaving a document open.
 */
package com.gallabex.report.oo;

import static com.gallabex.report.TestOffice.job;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallabex.report.TestDocuments;
import com.gallabex.report.TestOffice;
import com.gallabex.report.od.ChartRefreshParameter;
import com.gallabex.report.od.SerializableCellRangeAddress;
import com.gallabex.report.od.TextDocument;
import com.gallabex.report.ooservice.OOJob;
import com.gallabex.report.pdf.PDFHelper;
import com.sun.star.awt.Rectangle;
import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XEnumeration;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.table.XTableChartsSupplier;
import com.sun.star.uno.UnoRuntime;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class DirectOpenOfficeProxyTest {


	@Test
	void convertsAFilledTemplate() throws Exception {
		// The template is filled first and then converted to HTML, so the filled text must reach
		// the converted output.
		TextDocument document = new TextDocument(TestDocuments.document(TestDocuments.TEXT, "",
				"<office:text><text:p text:style-name=\"Standard\">Hello ${name}</text:p></office:text>"), "en");
		document.setValues(Map.of("name", "World"));
		byte[] html = TestOffice.sharedProxy().prepareDocument(job("odt", "html", document.getDocumentData()));
		assertTrue(new String(html, StandardCharsets.UTF_8).contains("Hello World"));
	}

	/**
	 * A spreadsheet made with LibreOffice itself: values in A1:B5 of one sheet, a chart "Sales" over
	 * A1:B3, a chart "Costs" over A4:B5 and a chart "Object 1", named as LibreOffice names one, over A1:B2.
	 */
	private static byte[] spreadsheetWithChart(DirectOpenOfficeProxy proxy) throws Exception {
		// Opens an empty Calc document without a window; the blank factory URL needs no file.
		XComponent document = proxy.getXComponentLoader().loadComponentFromURL("private:factory/scalc", "_blank", 0,
				new PropertyValue[] { hidden() });
		XSpreadsheetDocument spreadsheetDocument = UnoRuntime.queryInterface(XSpreadsheetDocument.class, document);
		// Uses the first sheet by whatever name the office gives it.
		String sheetName = spreadsheetDocument.getSheets().getElementNames()[0];
		XSpreadsheet sheet = UnoRuntime.queryInterface(XSpreadsheet.class, spreadsheetDocument.getSheets().getByName(sheetName));
		// Fills A1:A5 with "item0".."item4" and B1:B5 with 0, 10, 20, 30, 40.
		for (int row = 0; row < 5; row++) {
			sheet.getCellByPosition(0, row).setFormula("item" + row);
			sheet.getCellByPosition(1, row).setValue(row * 10);
		}
		// CellRangeAddress takes sheet, start column, start row, end column and end row, all
		// zero-based, so (0,0,0,1,2) is A1:B3. Below it, Costs takes (0,0,3,1,4), which is A4:B5,
		// and Object 1 takes A1:B2.
		UnoRuntime.queryInterface(XTableChartsSupplier.class, sheet).getCharts().addNewByName("Sales",
				new Rectangle(0, 0, 8000, 5000), new CellRangeAddress[] { new CellRangeAddress((short) 0, 0, 0, 1, 2) }, false, false);
		UnoRuntime.queryInterface(XTableChartsSupplier.class, sheet).getCharts().addNewByName("Costs",
				new Rectangle(0, 6000, 8000, 5000), new CellRangeAddress[] { new CellRangeAddress((short) 0, 0, 3, 1, 4) }, false, false);
		UnoRuntime.queryInterface(XTableChartsSupplier.class, sheet).getCharts().addNewByName("Object 1",
				new Rectangle(0, 12000, 8000, 5000), new CellRangeAddress[] { new CellRangeAddress((short) 0, 0, 0, 1, 1) }, false, false);
		// Stores the loaded component as ods bytes to serve as job input.
		return proxy.store(document, "ods", "ods");
	}

	/**
	 * The Hidden load property keeps the new document from showing a window.
	 */
	private static PropertyValue hidden() {
		PropertyValue hidden = new PropertyValue();
		hidden.Name = "Hidden";
		hidden.Value = Boolean.TRUE;
		return hidden;
	}

	/**
	 * Fails the test rather than returning null when the package has no content.xml.
	 */
	private static String contentXml(byte[] ods) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ods))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals("content.xml")) {
					return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		throw new AssertionError("no content.xml");
	}

	@Test
	void renamesSheetsAndRefreshesCharts() throws Exception {
		DirectOpenOfficeProxy proxy = TestOffice.sharedProxy();
		OOJob refresh = job("ods", "ods", spreadsheetWithChart(proxy));
		// The single sheet is renamed; the content check below shows "v1.2" written as "v12".
		refresh.setTableNames(new String[] { "v1.2" });
		// The first range covers A1:B5, the second A3:B4, and the third, named "lines", A2:B4. In
		// the output each range is written per column, as "v12.A1:v12.A5 v12.B1:v12.B5".
		refresh.setChartRefreshParameters(new ChartRefreshParameter[] {
				new ChartRefreshParameter("Sales", new SerializableCellRangeAddress[] { new SerializableCellRangeAddress((short) 0, 0, 0, 1, 4) }),
				new ChartRefreshParameter("Costs", new SerializableCellRangeAddress[] { new SerializableCellRangeAddress((short) 0, 0, 2, 1, 3) }),
				new ChartRefreshParameter("lines", new SerializableCellRangeAddress[] { new SerializableCellRangeAddress((short) 0, 0, 1, 1, 3) }) });
		String content = contentXml(proxy.prepareDocument(refresh));
		assertTrue(content.contains("table:name=\"v12\""));
		// each chart gets the ranges of the parameter that its name starts with
		assertTrue(content.contains("draw:notify-on-update-of-ranges=\"v12.A1:v12.A5 v12.B1:v12.B5\""), content);
		assertTrue(content.contains("draw:notify-on-update-of-ranges=\"v12.A3:v12.A4 v12.B3:v12.B4\""), content);
		// a chart that no prefix names takes each parameter's ranges in turn, so the last one's
		assertTrue(content.contains("draw:notify-on-update-of-ranges=\"v12.A2:v12.A4 v12.B2:v12.B4\""), content);
	}

	/**
	 * Word 97 and Excel 97 documents, and formats given in capitals, are turned into PDF and HTML by
	 * the filters of their applications.
	 */
	@Test
	void convertsLegacyAndCapitalisedInputToPdfAndHtml() throws Exception {
		DirectOpenOfficeProxy proxy = TestOffice.sharedProxy();
		byte[] odt = TestDocuments.document(TestDocuments.TEXT, "", "<office:text><text:p>Hello 97</text:p></office:text>");
		// Text goes out to Word 97, and that result is then read back as doc97 to make a PDF.
		byte[] doc = proxy.prepareDocument(job("odt", "doc97", odt));
		assertTrue(PDFHelper.isPDF(proxy.prepareDocument(job("doc97", "pdf", doc))));
		assertTrue(PDFHelper.isPDF(proxy.prepareDocument(job("ODT", "pdf", odt))));
		// The spreadsheet goes through Excel 97 and then to HTML, and the last cell text item4
		// must survive both steps.
		byte[] xls = proxy.prepareDocument(job("ods", "xls97", spreadsheetWithChart(proxy)));
		assertTrue(new String(proxy.prepareDocument(job("xls97", "html", xls)), StandardCharsets.UTF_8).contains(">item4<"));
	}

	@Test
	void rejectsUnknownFormatsAndLeavesSameFormatAlone() throws Exception {
		DirectOpenOfficeProxy proxy = TestOffice.sharedProxy();
		byte[] data = TestDocuments.document(TestDocuments.TEXT, "", "<office:text/>");
		// When input and output formats match, the very same array comes back, with no conversion.
		assertSame(data, proxy.prepareDocument(job("odt", "odt", data)));
		assertTrue(assertThrows(Exception.class, () -> proxy.prepareDocument(job("rtf", "pdf", data)))
				.getMessage().contains("Unknown inputFormat: rtf"));
		// The open documents are counted before the failing output job, to prove that the document
		// it loaded was closed.
		int openDocuments = openDocuments(proxy);
		assertTrue(assertThrows(com.sun.star.lang.IllegalArgumentException.class,
				() -> proxy.prepareDocument(job("odt", "rtf", data))).getMessage().contains("Unknown outputFormat: rtf"));
		// the document loaded for the failed job is closed again
		assertEquals(openDocuments, openDocuments(proxy));
	}

	private static int openDocuments(DirectOpenOfficeProxy proxy) throws Exception {
		// Counts the desktop's components by walking their enumeration; the component loader is
		// queried as the desktop.
		XEnumeration components = UnoRuntime.queryInterface(XDesktop.class, proxy.getXComponentLoader())
				.getComponents().createEnumeration();
		int count = 0;
		// nextElement only advances the enumeration; the element it returns is not used.
		for (; components.hasMoreElements(); components.nextElement()) {
			count++;
		}
		return count;
	}
}
