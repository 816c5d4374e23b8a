/*
 * Checks that report parameters keep their state in XML: values set on one DefaultReportParameter
 * come back from a new one built on its XMLContainer. isComplete needs a non-null format and
 * language, and empty strings count. Descriptions are keyed by id, joined with newlines in the
 * order first set, and an empty value removes one. Cross-table a and b values become child
 * elements, and setting one again replaces its text in place.
 */
package com.gallabex.report.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallabex.xml.XMLContainer;

import java.util.List;

import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class DefaultReportParameterTest {

	@Test
	void keepsTheRequestInXml() {
		DefaultReportParameter request = new DefaultReportParameter();
		request.setFormat("pdf");
		request.setLanguage("de");
		request.setAvailableFormats(List.of("pdf", "odt"));
		request.setUserReportPK(42);
		request.setDescription("title", "Sales");

		// A second object built on the first one's container can only see what was written into
		// the XML, not the first object's fields.
		DefaultReportParameter received = new DefaultReportParameter(request.getXMLContainer());
		assertEquals("pdf", received.getFormat());
		assertEquals("de", received.getLanguage());
		assertEquals(List.of("pdf", "odt"), received.getAvailableFormats());
		// The int 42 comes back as the long 42L.
		assertEquals(42L, received.getUserReportPK());
		assertEquals("Sales", received.getDescription("title"));
		assertTrue(received.isComplete());
	}

	@Test
	void isCompleteOnlyWithFormatAndLanguage() {
		// A null container still gives a usable request, whose available formats are null rather
		// than an empty list.
		DefaultReportParameter request = new DefaultReportParameter(null);
		assertNull(request.getAvailableFormats());
		// An empty format counts as set, but the language is still missing, so the request is
		// incomplete; once both are set, even to "", it is complete.
		request.setFormat("");
		assertFalse(request.isComplete());
		request.setLanguage("");
		assertTrue(request.isComplete());
		request.setFormat(null);
		assertFalse(request.isComplete());
	}

	@Test
	void describesByIdAndRemovesEmptyDescriptions() {
		BaseReportParameter request = new BaseReportParameter();
		request.setDescription("a", "A");
		request.setDescription("b", "B");
		request.setDescription("a", "A2");
		// Setting a again replaces A with A2 but keeps its place before B, giving "A2\nB".
		assertEquals("A2\nB", request.getDescription());
		// An empty value removes the description for id a, and a null id returns null instead of
		// throwing.
		request.setDescription("a", "");
		assertNull(request.getDescription("a"));
		assertNull(request.getDescription(null));
		assertEquals("B", request.getDescription());
	}

	@Test
	void keepsCrossTableValuesAsChildElements() {
		CrossTableReportParameter request = new CrossTableReportParameter(new XMLContainer("<reportRequest format=\"ods\"/>"));
		request.setAValue("region");
		request.setBValue("year");
		request.setAValue("country");
		// The second setAValue replaces the text of the existing aValue element, so it stays
		// first, before bValue.
		assertTrue(new XMLOutputter().outputString(request.getXMLContainer().getDocument())
				.contains("<reportRequest format=\"ods\"><aValue>country</aValue><bValue>year</bValue></reportRequest>"));
	}
}
