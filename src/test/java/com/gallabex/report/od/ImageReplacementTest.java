/*
 * Tests image handling in text and drawing documents. replaceImage by frame name swaps the picture
 * bytes behind a frame. The script form, called from a beginGroovy block, fits the frame to the
 * image's aspect ratio within the template frame's size and links a new picture file. addImageFile
 * and removeImageFile keep the Pictures entries and the manifest in step. Every result is checked
 * by reading entries back out of the written package.
 */
package com.gallabex.report.od;

import static com.gallabex.report.od.Templates.body;
import static com.gallabex.report.od.Templates.entry;
import static com.gallabex.report.od.Templates.frame;
import static com.gallabex.report.od.Templates.p;
import static com.gallabex.report.od.Templates.png;
import static com.gallabex.report.od.Templates.text;
import static org.junit.jupiter.api.Assertions.*;

import com.gallabex.report.TestDocuments;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ImageReplacementTest {

	/**
	 * Every template carries a 2×2 PNG at Pictures/logo.png that its frames can link to.
	 */
	static byte[] template(String mimeType, String body) throws Exception {
		return TestDocuments.zip(mimeType, TestDocuments.content("", body), Map.of("Pictures/logo.png", png(2, 2)));
	}

	@Test
	void replaceImageByFrameNameInTextAndDrawing() throws Exception {
		byte[] newLogo = png(3, 3);
		TextDocument text = new TextDocument(template(TestDocuments.TEXT,
				"<office:text>" + p(frame("logo", "2cm", "2cm", "Pictures/logo.png")) + "</office:text>"), "en");
		// Gives true when a frame named "logo" exists and its picture was replaced, and false when
		// no frame has that name.
		assertTrue(text.replaceImage("logo", newLogo));
		assertFalse(text.replaceImage("other", newLogo));
		assertArrayEquals(newLogo, entry(text.getDocumentData(), "Pictures/logo.png"));

		DrawingDocument drawing = new DrawingDocument(template(TestDocuments.DRAWING,
				"<office:drawing><draw:page>" + frame("logo", "2cm", "2cm", "Pictures/logo.png") + "</draw:page></office:drawing>"), "en");
		assertTrue(drawing.replaceImage("logo", newLogo));
		// Sets the frame's svg:width and svg:height exactly as given, with no fitting to the
		// image.
		drawing.setDrawFrameSize("logo", "5cm", "1cm");
		byte[] out = drawing.getDocumentData();
		assertArrayEquals(newLogo, entry(out, "Pictures/logo.png"));
		assertTrue(text(out, "content.xml").contains("svg:width=\"5cm\" svg:height=\"1cm\""));
	}

	@Test
	void replaceImageOnThePageFitsTheFrameToTheImageAndSwapsThePictureFile() throws Exception {
		// The script calls doc.replaceImage with the values wide and tall from setValues, a frame
		// name from the template, and a picture path that is placed under Pictures/.
		TextDocument doc = new TextDocument(template(TestDocuments.TEXT, "<office:text>" + p("beginGroovy")
				+ p("doc.replaceImage(page, wide, 'logo', 'media/wide.png'); doc.replaceImage(page, tall, 'tall', 'tall.png')")
				+ p("endGroovy") + p(frame("logo", "4cm", "4cm", "Pictures/logo.png") + frame("tall", "60mm", "30mm", "Pictures/tall.png"))
				+ "</office:text>"), "en");
		// 20×10 pixels is twice as wide as it is high.
		byte[] wide = png(20, 10);
		doc.setValues(Map.of("wide", wide, "tall", png(10, 20)));

		byte[] out = doc.getDocumentData();
		String content = body(doc);
		// Worked fit: the 4cm×4cm frame with a 2:1 image keeps its width and gets 4cm×2cm. The
		// 60mm×30mm frame with the 1:2 image keeps its height of 30mm and gets a width of 15mm.
		// The output frame is named "wide", and its link has the Pictures/ prefix.
		assertTrue(content.contains("draw:name=\"wide\" text:anchor-type=\"paragraph\" svg:width=\"4cm\" svg:height=\"2cm\">"
				+ "<draw:image xlink:href=\"Pictures/media/wide.png\""), content);
		assertTrue(content.contains("draw:name=\"tall\" text:anchor-type=\"paragraph\" svg:width=\"15mm\" svg:height=\"30mm\">"), content);
		assertArrayEquals(wide, entry(out, "Pictures/media/wide.png"));
		// The old Pictures/logo.png, no longer linked, is gone from both the zip and the manifest.
		assertNull(entry(out, "Pictures/logo.png"));
		String manifest = text(out, "META-INF/manifest.xml");
		// The new picture gets a manifest entry with media type image/png.
		assertTrue(manifest.contains("manifest:media-type=\"image/png\" manifest:full-path=\"Pictures/media/wide.png\""), manifest);
		assertFalse(manifest.contains("Pictures/logo.png"), manifest);
	}

	@Test
	void addAndRemoveImageFilesKeepZipAndManifestInStep() throws Exception {
		TextDocument doc = new TextDocument(template(TestDocuments.TEXT, "<office:text>" + p("x") + "</office:text>"), "en");
		byte[] added = png(1, 1);
		// Each added file lands under Pictures/ with a manifest entry of the given media type.
		doc.addImageFile("added.png", added, "image/png");
		// "logo.png", earlier in the manifest, ends with this name
		doc.addImageFile("go.png", added, "image/png");
		// Removal must hit Pictures/go.png itself; the asserts below check that go.png is gone
		// while added.png remains.
		doc.removeImageFile("go.png");
		doc.removeImageFile("logo.png");
		// An unknown name is ignored without an exception.
		doc.removeImageFile("unknown.png");

		byte[] out = doc.getDocumentData();
		assertArrayEquals(added, entry(out, "Pictures/added.png"));
		assertNull(entry(out, "Pictures/logo.png"));
		String manifest = text(out, "META-INF/manifest.xml");
		assertTrue(manifest.contains("full-path=\"Pictures/added.png\"") && !manifest.contains("logo.png"), manifest);
		assertFalse(manifest.contains("Pictures/go.png"), manifest);
	}
}
