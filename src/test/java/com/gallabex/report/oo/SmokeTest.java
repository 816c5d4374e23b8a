package com.gallabex.report.oo;

import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.report.TestDocuments;
import com.gallabex.report.TestOffice;
import com.gallabex.report.od.TextDocument;
import com.gallabex.report.ooservice.OOJob;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SmokeTest {
	@Test
	void fillAndConvert() throws Exception {
		byte[] template = TestDocuments.document(TestDocuments.TEXT, "",
				"<office:text><text:p text:style-name=\"Standard\">Hello ${name}</text:p></office:text>");
		TextDocument doc = new TextDocument(template, "en");
		doc.setValues(Map.of("name", "World"));
		OOJob job = new OOJob();
		job.setInputFormat("odt");
		job.setOutputFormat("html");
		job.setData(doc.getDocumentData());
		String html = new String(TestOffice.sharedProxy().prepareDocument(job));
		assertTrue(html.contains("Hello World"), html);
	}
}
