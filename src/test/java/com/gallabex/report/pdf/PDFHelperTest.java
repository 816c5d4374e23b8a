/*
 * Tests PDFHelper's overlay, its merge of containers and of streams, and isPDF, using PDFs built
 * on the fly with PDFBox. pdf() makes one page per given text, and pages() extracts the text page
 * by page. Comparing those lists checks both the content and the order of the pages.
 */
package com.gallabex.report.pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.report.DocumentContainer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class PDFHelperTest {

	static byte[] pdf(String... pageTexts) throws IOException {
		// Puts the text 700 points above the bottom edge.
		return pdf(700, pageTexts);
	}

	/** A PDF with one page per text, each page showing its text at the height y. */
	static byte[] pdf(int y, String... pageTexts) throws IOException {
		try (PDDocument document = new PDDocument()) {
			for (String text : pageTexts) {
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 12);
					// Offsets are in points from the bottom-left corner; the pages at 700 and the
					// stamp at 300 land on different lines, so the extracted text shows both words
					// apart.
					content.newLineAtOffset(100, y);
					content.showText(text);
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The document is saved into memory before the try closes it.
			document.save(out);
			return out.toByteArray();
		}
	}

	/** The text of each page. */
	static List<String> pages(byte[] pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			PDFTextStripper stripper = new PDFTextStripper();
			String[] pages = new String[document.getNumberOfPages()];
			for (int i = 0; i < pages.length; i++) {
				// The stripper's page numbers start at 1, and setting start and end to the same
				// number limits it to that one page.
				stripper.setStartPage(i + 1);
				stripper.setEndPage(i + 1);
				// trim removes the line break the stripper ends each page with, so pages compare
				// equal to the plain strings.
				pages[i] = stripper.getText(document).trim();
			}
			return List.of(pages);
		}
	}

	@Test
	void overlayPutsTheOverlayOnEveryPage() throws Exception {
		// A one-page stamp is put on each of the two pages of the base document.
		byte[] result = PDFHelper.overlayToAllPages(pdf("First", "Second"), pdf(300, "Stamp"));
		List<String> pages = pages(result);
		assertEquals(2, pages.size());
		for (int i = 0; i < 2; i++) {
			assertTrue(pages.get(i).contains(i == 0 ? "First" : "Second"), pages.get(i));
			assertTrue(pages.get(i).contains("Stamp"), pages.get(i));
		}
	}

	@Test
	void mergePDFsKeepsThePagesInOrder() throws Exception {
		DocumentContainer merged = PDFHelper.mergePDFs(List.of(new DocumentContainer(pdf("A1", "A2"), "a.pdf"),
				new DocumentContainer(pdf("B1"), "b.pdf")));
		// The merged container is named merged.pdf whatever its inputs are called.
		assertEquals("merged.pdf", merged.getFileName());
		assertEquals(List.of("A1", "A2", "B1"), pages(merged.getContent()));
	}

	@Test
	void mergeOnStreamsKeepsThePagesInOrder() throws Exception {
		// The stream variant is an instance method and returns the merged PDF as a stream to be
		// read to the end.
		InputStream merged = new PDFHelper().merge(List.of(new ByteArrayInputStream(pdf("A1")),
				new ByteArrayInputStream(pdf("B1", "B2"))));
		assertEquals(List.of("A1", "B1", "B2"), pages(merged.readAllBytes()));
	}

	@Test
	void isPDFTellsPDFsFromOtherBytes() throws Exception {
		assertTrue(PDFHelper.isPDF(pdf("A")));
		assertFalse(PDFHelper.isPDF("not a PDF".getBytes()));
	}
}
