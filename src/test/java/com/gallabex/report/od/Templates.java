package com.gallabex.report.od;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/** Small pieces for the text, drawing and image templates of these tests. */
final class Templates {

	private Templates() {
	}

	/** A paragraph with the style LibreOffice always writes. */
	static String p(String content) {
		return "<text:p text:style-name=\"Standard\">" + content + "</text:p>";
	}

	static String row(String... cells) {
		StringBuilder row = new StringBuilder("<table:table-row>");
		for (String cell : cells) {
			row.append("<table:table-cell office:value-type=\"string\">").append(p(cell)).append("</table:table-cell>");
		}
		return row.append("</table:table-row>").toString();
	}

	static String frame(String name, String width, String height, String href) {
		return "<draw:frame draw:name=\"" + name + "\" text:anchor-type=\"paragraph\" svg:width=\"" + width
				+ "\" svg:height=\"" + height + "\"><draw:image xlink:href=\"" + href + "\"/></draw:frame>";
	}

	/** @return the entry of the zip, or null */
	static byte[] entry(byte[] zip, String name) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.getName().equals(name)) {
					return in.readAllBytes();
				}
			}
		}
		return null;
	}

	static String text(byte[] zip, String name) throws IOException {
		return new String(entry(zip, name), StandardCharsets.UTF_8);
	}

	/** content.xml of the written document, with the Standard paragraphs written <p>…</p> for short asserts. */
	static String body(AbstractODDocument doc) throws IOException {
		String content = text(doc.getDocumentData(), "content.xml");
		return content.substring(content.indexOf("<office:body>")).replace("<text:p text:style-name=\"Standard\">", "<p>")
				.replace("</text:p>", "</p>");
	}

	static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
