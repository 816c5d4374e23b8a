package com.gallabex.report.od;

import com.gallabex.report.DocumentContainer;
import com.gallabex.report.script.ScriptContext;
import com.gallabex.util.StreamHelper;
import com.gallabex.util.exception.ErrorMessageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * An OpenDocument zip held in memory. The root content.xml, the manifest and the typed embedded
 * content.xml files are parsed. Every other entry is kept as raw bytes and written back unchanged
 * by writeDocumentData.
 */
public abstract class AbstractODDocument
{
	static final Logger log = Logger.getLogger("report.AbstractODDocument");

	protected ClassLoader classLoader = null;

	protected String language = null;

	// alle ZipElements, außer den ZipElementen
	// (1) für ODChart
	// (2) content.xml für das OOorg-Dokument als ganzes (also nicht das dieser Methode)
	private List<ZipElement> zipElementList;

	// content.xml für das OOorg-Dokument als ganzes (also nicht der dieser Methode)
	protected ODContent odContent;

	// META-INF/manifest.xml mit den im Dokument verwendeten Elementen
	protected Manifest manifest;

	// eingebettete ODContents; key ist der Name des Zip-Eintrags, z. B. "Object 1/content.xml"
	protected Map<String, ODContent> embeddedODContentMap = null;

	protected AbstractODDocument(InputStream inputStream, String language, ClassLoader classLoader) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException
	{
		this.classLoader = classLoader;
		// The stream is read to its end but not closed here; whoever created the stream closes it.
		open(inputStream, language);
	}

	protected AbstractODDocument(File file, String language, ClassLoader classLoader) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException
	{
		this.classLoader = classLoader;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			open(fileInputStream, language);
		}
		finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
	}

	protected AbstractODDocument(byte[] data, String language, ClassLoader classLoader) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException
	{
		this.classLoader = classLoader;

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		try {
			open(byteArrayInputStream, language);
		}
		finally {
			byteArrayInputStream.close();
		}
	}

	protected AbstractODDocument(DocumentContainer documentContainer, String language, ClassLoader classLoader)
		throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException
	{
		// Only the bytes are used; the container's file name is ignored.
		this(documentContainer.getContent(), language, classLoader);
	}
	
	public ClassLoader getClassLoader()
	{
		return classLoader;
	}

	/**
	 * Sets the values for the data placed with the script runner.
	 * 
	 * @param data The data to be passed to the script runner.
	 * @throws IllegalRowRangeException 
	 */
	public abstract void setValues(Object data) throws IllegalRowRangeException;
	
	/**
	 * Sets the values for the data placed with the script runner and the contextInfo to the script context.
	 * 
	 * @param data The data to be passed to the script runner.
	 * @param contextInfo The contextInfo to be passed to the script context.
	 * @throws IllegalRowRangeException 
	 */
	public void setValues(Object data, String contextInfo) throws IllegalRowRangeException
	{
		// The context info goes into the main content's script context. The embedded contents
		// share that object since open, so they see it too.
		if (odContent == null)
			throw new RuntimeException("The document is empty (odContent == null)");
		
		odContent.getScriptContext().setContextInfo(contextInfo);
		setValues(data);
	}

	protected abstract ODContent createODContent(InputStream inputStream) throws JDOMException, IOException, IllegalRowRangeException;

	public abstract boolean replaceImage(String filename, byte[] bytes);

	protected void open(InputStream inputStream, String language) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException
	{
		// ZipElements die nicht bearbeitet werden müssen, werden mitgespeichert

		try {
			// Wenn die Sprache gesetzt ist, wird diese
			// verwendet, ansonsten die default Locale
			if (language != null) {
				this.language = language;
			} else {
				this.language = Locale.getDefault().getLanguage();
			}

			ZipInputStream zipInputStream = new ZipInputStream(inputStream);
			this.zipElementList = new ArrayList<ZipElement>();
			int i = 0;
			ZipEntry zipEntry = null;
			// Every entry is read fully into memory before its name is examined.
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// Alle zip elements werden in den Buffer geladen.
				byte[] buffer = StreamHelper.getByteArray(zipInputStream);
				String zipEntryName = zipEntry.getName();
				log.finer(i+ ": " + zipEntryName);
				i++;

				// Only the exact root name matches here. This test must stay before the endsWith
				// branch, which catches nested files such as "Object 1/content.xml". A repeated
				// entry replaces the earlier one.
				if (zipEntryName.equals("content.xml")) {
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
					this.odContent = createODContent(byteArrayInputStream);

				}
				else if (zipEntryName.equals("META-INF/manifest.xml")) {
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
					this.manifest = new Manifest(byteArrayInputStream);

				}
				else if (zipEntryName.endsWith("content.xml")) {
					if (embeddedODContentMap == null) {
						embeddedODContentMap = new HashMap<String, ODContent>();
					}
					// The type is found by a plain text search on bytes decoded with the platform
					// charset. A tag carrying attributes or another prefix does not match, and the
					// entry is kept as raw bytes.
					String contentString = new String(buffer);
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
					ODContent embeddedODContent = null;
					// The tests run in this order, so content holding several of these tags is
					// taken as the first one matched.
					if (contentString.indexOf("<office:spreadsheet>") >= 0) {
						// The raw language argument is passed on; a null still ends as the default
						// language in AbstractContent.
						embeddedODContent = new SpreadsheetContent(byteArrayInputStream, language, this);
						embeddedODContentMap.put(zipEntry.getName(), embeddedODContent);

					} else if (contentString.indexOf("<office:text>") >= 0) {
						embeddedODContent = new TextContent(byteArrayInputStream, language, this);
						embeddedODContentMap.put(zipEntry.getName(), embeddedODContent);

					} else if (contentString.indexOf("<office:drawing>") >= 0) {
						embeddedODContent = new DrawingContent(byteArrayInputStream, language, this);
						embeddedODContentMap.put(zipEntry.getName(), embeddedODContent);

					} else {
						// Alle ZipElements, außer den ZipElements
						// (1) für ODChart
						// (2) content.xml für das OOorg-Dokument als ganzes (also nicht das dieser Methode)
						// werden in der zipElementList gespeichert.
						ZipElement zipElement = new ZipElement(zipEntry, buffer);
						this.zipElementList.add(zipElement);
					}
				}
				else {
					// Einträge unter ObjectReplacements werden verworfen
					if (!zipEntryName.startsWith("ObjectReplacements")) {
						// Alle ZipElements, außer den ZipElements
						// (1) für ODChart
						// (2) content.xml für das OOorg-Dokument als ganzes (also nicht das dieser Methode)
						// werden in der zipElementList gespeichert.
						ZipElement zipElement = new ZipElement(zipEntry, buffer);
						this.zipElementList.add(zipElement);
					}
				}
			}

			// A stream without a root content.xml is rejected, including one that yields no zip
			// entries at all.
			if (this.odContent == null) {
				throw new ErrorMessageException("ZIP stream is not a valid Open Document file, because it "
					+ "does not contain the file 'content.xml'.");
			}

			if (embeddedODContentMap != null) {
				// Embedded contents get the main content's script context object, so scripts in
				// every part work on the same context.
				ScriptContext scriptContext = this.odContent.getScriptContext();
				for (ODContent embeddedODContent : embeddedODContentMap.values()) {
					embeddedODContent.setScriptContext(scriptContext);
				}
			}
		}
		catch (JDOMException e) {
			// The trace is printed and the same exception is rethrown unchanged.
			e.printStackTrace();
			throw e;
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		catch (IllegalRowRangeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns null, not an empty list, when there are no embedded contents. The list is new, but
	 * it holds the same content objects.
	 */
	public List<ODContent> getEmbeddedODContentList() {
		List<ODContent> embeddedODContentList = null;
		if (embeddedODContentMap != null) {
			embeddedODContentList = new ArrayList<ODContent>(embeddedODContentMap.values());
		}
		return embeddedODContentList;
	}

	public void saveDocumentData(File odFile) throws IOException
	{
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(odFile);
			writeDocumentData(fileOutputStream);
		}
		finally {
			// Errors while closing are ignored, so only an open or write failure reaches the
			// caller.
			try { fileOutputStream.close(); } catch (Exception e) {}
		}
	}

	public byte[] getDocumentData() throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			writeDocumentData(byteArrayOutputStream);
			return byteArrayOutputStream.toByteArray();
		}
		finally {
			try { byteArrayOutputStream.close(); } catch (Exception e) {}
		}
	}

	public void writeDocumentData(OutputStream outputStream) throws IOException
	{
		ZipElement zipElement = null;
		try {
			// Writes nothing when there is no main content. The raw entries come first, then
			// content.xml, the manifest and the embedded contents.
			if (this.odContent != null) {
				ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
				Iterator<ZipElement> zipElementIterator = this.zipElementList.iterator();
				while (zipElementIterator.hasNext()) {
					zipElement = zipElementIterator.next();
					ZipEntry oldZipEntry = zipElement.getZipEntry();
					// Only the name is copied, so the old size and CRC do not clash with a buffer
					// that has been replaced.
					ZipEntry newZipEntry = new ZipEntry(oldZipEntry.getName());
					zipOutputStream.putNextEntry(newZipEntry);
					byte[] bytes = zipElement.getBuffer();
					// A null buffer gives an empty entry.
					if (bytes != null) {
						zipOutputStream.write(bytes, 0, bytes.length);
					}
					zipOutputStream.closeEntry();
				}

				ZipEntry zipEntryContentXML = new ZipEntry("content.xml");
				zipOutputStream.putNextEntry(zipEntryContentXML);
				Document doc = this.odContent.getDocument();
				// The default format writes the content without reformatting, so text whitespace
				// stays as parsed; only the manifest is pretty-printed.
				XMLOutputter xmlOutputter = new XMLOutputter();
				xmlOutputter.output(doc, zipOutputStream);
				zipOutputStream.closeEntry();

			    ZipEntry zipEntryManifest = new ZipEntry("META-INF/manifest.xml");
		        zipOutputStream.putNextEntry(zipEntryManifest);
				// A document without META-INF/manifest.xml fails here with a NullPointerException.
				Document manifestDoc = this.manifest.getDocument();
				Format format = Format.getPrettyFormat();
				XMLOutputter manifestXMLOutputter = new XMLOutputter(format);
				manifestXMLOutputter.output(manifestDoc, zipOutputStream);
		        zipOutputStream.closeEntry();

		        if (embeddedODContentMap != null) {
					for (Map.Entry<String, ODContent> entry : embeddedODContentMap.entrySet()) {
						String documentZipEntryName = entry.getKey();
						ODContent embeddedODContent = entry.getValue();

						ZipEntry documentZipEntry = new ZipEntry(documentZipEntryName);
				        zipOutputStream.putNextEntry(documentZipEntry);
						Document embeddedDoc = embeddedODContent.getDocument();
						XMLOutputter embeddedXmlOutputter = new XMLOutputter();
						embeddedXmlOutputter.output(embeddedDoc, zipOutputStream);
				        zipOutputStream.closeEntry();
					}
				}

				// finish rather than close, so the caller's stream stays open.
				zipOutputStream.finish();
			}
		} catch (IOException ioe) {
			// zipElement is the last raw entry handled, even when the failure came in a later
			// part.
			log.severe("zipElement: " + zipElement);
			if (zipElement != null) {
				log.severe("zipElement.getZipEntry().getName(): " + zipElement.getZipEntry().getName());
			}
			log.severe(ioe.getMessage());
			throw ioe;
		}
	}

	/**
	 * Only raw entries can be replaced, not content.xml, the manifest or embedded contents. The
	 * first match is used. Returns false for a null name or no match.
	 */
	public boolean replaceZipContent(String zipContentName, byte[] replaceContent) {
		boolean ok = false;
		if (zipContentName != null) {
			Iterator<ZipElement> iterator = this.zipElementList.iterator();
			while (iterator.hasNext()) {
				ZipElement zipElement = iterator.next();
				ZipEntry zipEntry = zipElement.getZipEntry();
				String name = zipEntry.getName();
				if (zipContentName.equals(name)) {
					zipElement.setBuffer(replaceContent);
					ok = true;
					break;
				}
			}
		}
		return ok;
	}

	/**
	 * Replaces or adds a Picture
	 *
	 * @param name The name of the picture, e.g. <code>Internet.JPG</code>
	 * @param imageBytes The content of the picture
	 * @param mediaType The mime type of the picture, e.g. <code>image/jpeg</code>
	 */
	public void addImageFile(String name, byte[] imageBytes, String mediaType)
	{
		// Eintrag in <Pictures/filename> hinzufügen
		String zipEntryName = "Pictures/" + name;
		// An existing entry of the same name is not removed here. ZipOutputStream rejects
		// duplicate names on write, so remove the old one first.
		ZipEntry zipEntry = new ZipEntry(zipEntryName);
		ZipElement zipElement = new ZipElement(zipEntry, imageBytes);
		this.zipElementList.add(zipElement);

		// Eintrag in manifest.xml hinzufügen
		this.manifest.addImageFile(mediaType, name);
	}

	/**
	 * Removes an image from the document
	 *
	 * @param name The name of the image
	 */
	public void removeImageFile(String name)
	{
		// A null name does nothing. Every matching entry is removed, and the manifest is updated
		// once per match.
		if (name != null) {
			// Remove image entry from <Pictures/filename>
			String zipEntryName = "Pictures/" + name;
			Iterator<ZipElement> zipElementIterator = this.zipElementList.iterator();
			while (zipElementIterator.hasNext()) {
				ZipElement zipElement = zipElementIterator.next();
				ZipEntry zipEntry = zipElement.getZipEntry();
				String zipElementName = zipEntry.getName();
				if (zipEntryName.equals(zipElementName)) {
					zipElementIterator.remove();

					// Remove entry from manifest.xml
					this.manifest.removeImageFile(name);
				}
			}
		}
	}
}
