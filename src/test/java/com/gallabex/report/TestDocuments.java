/*
 * Builds OpenDocument packages as byte arrays for tests. content wraps automatic styles and a body
 * in an office:document-content root with the common namespace declarations. zip packs that XML
 * with a mimetype entry, a generated manifest and any extra entries, and document chains the two.
 * savedByLibreOffice instead writes a flat XML document and has a headless soffice convert it,
 * giving a package in the form LibreOffice itself writes.
 */
package com.gallabex.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * OpenDocument files for the tests, zipped from a content.xml body.
 */
public final class TestDocuments {

	/**
	 * These media types go both into the mimetype entry and into the manifest's root "/" entry.
	 */
	public static final String TEXT = "application/vnd.oasis.opendocument.text";
	public static final String SPREADSHEET = "application/vnd.oasis.opendocument.spreadsheet";
	public static final String DRAWING = "application/vnd.oasis.opendocument.graphics";

	/** The namespace declarations of an office:document-content root. */
	public static final String NAMESPACES = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
			+ " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
			+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
			+ " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
			+ " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
			+ " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
			+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\""
			+ " xmlns:number=\"urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0\""
			+ " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
			+ " xmlns:chart=\"urn:oasis:names:tc:opendocument:xmlns:chart:1.0\""
			+ " xmlns:of=\"urn:oasis:names:tc:opendocument:xmlns:of:1.2\""
			+ " xmlns:ooow=\"http://openoffice.org/2004/writer\" office:version=\"1.2\"";

	private TestDocuments() {
	}

	/**
	 * @param body what goes into office:body, e.g. "&lt;office:text&gt;…&lt;/office:text&gt;"
	 */
	public static byte[] document(String mimeType, String automaticStyles, String body) throws IOException {
		// With no extra entries, the package holds only mimetype, content.xml and
		// META-INF/manifest.xml.
		return zip(mimeType, content(automaticStyles, body), new LinkedHashMap<String, byte[]>());
	}

	public static String content(String automaticStyles, String body) {
		// automaticStyles and body are pasted in unescaped, so they must be well-formed XML pieces
		// that use only the prefixes declared in NAMESPACES.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content" + NAMESPACES + ">"
				+ "<office:automatic-styles>" + automaticStyles + "</office:automatic-styles>"
				+ "<office:body>" + body + "</office:body></office:document-content>";
	}

	/**
	 * @param extension "odt" or "ods"
	 * @param body      what goes into office:body
	 * @return the document as LibreOffice saves it, made from flat XML with soffice --convert-to
	 */
	public static byte[] savedByLibreOffice(String extension, String body) throws Exception {
		// Each call gets its own temp folder, which is not deleted afterwards; it also holds the
		// LibreOffice profile and soffice.log for inspection.
		Path folder = Files.createTempDirectory("template");
		// The flat file uses the "f" form of the extension, e.g. template.fodt for "odt", so that
		// --convert-to writes template.odt next to it.
		Path flat = folder.resolve("template.f" + extension);
		// Any extension other than "odt" gets the spreadsheet media type.
		Files.writeString(flat, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document" + NAMESPACES
				+ " office:mimetype=\"" + (extension.equals("odt") ? TEXT : SPREADSHEET) + "\"><office:body>" + body
				+ "</office:body></office:document>");
		// -env:UserInstallation gives soffice a fresh profile inside the folder instead of the
		// user's; stdout and stderr both go to soffice.log.
		Process soffice = new ProcessBuilder("soffice", "--headless", "-env:UserInstallation=" + folder.resolve("profile").toUri(),
				"--convert-to", extension, "--outdir", folder.toString(), flat.toString())
				.redirectErrorStream(true).redirectOutput(folder.resolve("soffice.log").toFile()).start();
		// waitFor blocks until soffice exits. A non-zero exit code points to the log; a zero exit
		// that wrote no file fails below with NoSuchFileException.
		if (soffice.waitFor() != 0) {
			throw new IOException("soffice --convert-to failed, see " + folder.resolve("soffice.log"));
		}
		return Files.readAllBytes(folder.resolve("template." + extension));
	}

	/**
	 * @param otherEntries further zip entries by name, e.g. "Pictures/a.png" or "Object 1/content.xml";
	 *                     each is listed in the manifest
	 */
	public static byte[] zip(String mimeType, String contentXml, Map<String, byte[]> otherEntries) throws IOException {
		// content.xml goes in first, and LinkedHashMap keeps insertion order, so the manifest
		// lists and the zip writes entries in this order. A "content.xml" key in otherEntries
		// would replace the body and keep the first position.
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("content.xml", contentXml.getBytes(StandardCharsets.UTF_8));
		entries.putAll(otherEntries);
		// The root entry "/" carries the package's media type, matching the mimetype entry.
		StringBuilder manifest = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
				+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"" + mimeType + "\"/>");
		// Names ending in ".xml" get text/xml and every other entry an empty media type; the
		// manifest itself is not in the map yet, so it does not list itself.
		for (String name : entries.keySet()) {
			manifest.append("<manifest:file-entry manifest:full-path=\"").append(name)
					.append("\" manifest:media-type=\"").append(name.endsWith(".xml") ? "text/xml" : "").append("\"/>");
		}
		manifest.append("</manifest:manifest>");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The mimetype entry is written first and STORED. ZipOutputStream needs the size and
			// CRC-32 of a STORED entry set before putNextEntry, or it throws a ZipException.
			byte[] mimeTypeBytes = mimeType.getBytes(StandardCharsets.US_ASCII);
			ZipEntry mimeTypeEntry = new ZipEntry("mimetype");
			mimeTypeEntry.setMethod(ZipEntry.STORED);
			mimeTypeEntry.setSize(mimeTypeBytes.length);
			CRC32 crc = new CRC32();
			crc.update(mimeTypeBytes);
			mimeTypeEntry.setCrc(crc.getValue());
			zip.putNextEntry(mimeTypeEntry);
			zip.write(mimeTypeBytes);
			// The manifest is added only after its text is complete, and being put last, it is
			// written as the last entry.
			entries.put("META-INF/manifest.xml", manifest.toString().getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				// These entries use the default DEFLATED method, whose sizes and CRC
				// ZipOutputStream computes itself.
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		// The try block has closed the stream by now, which writes the zip's central directory;
		// bytes taken inside the block would be a truncated archive.
		return bytes.toByteArray();
	}
}
