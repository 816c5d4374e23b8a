/*
 * Loads an ODF manifest into a JDOM document and adds or removes the file-entry elements that list
 * images under Pictures/. The constructor reads the whole stream as UTF-8, strips one known
 * DOCTYPE line and parses the rest without loading any DTD. It must succeed before addImageFile or
 * removeImageFile, which edit the root element in place. Changes exist only in the in-memory
 * document, which getDocument returns so it can be written out.
 */
package com.gallabex.report.od;

import com.gallabex.util.StreamHelper;
import com.gallabex.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.util.IteratorIterable;

public class Manifest
{
	private Document document;
	private Element rootElement;

	/**
	 * Removed from the manifest text by exact match in the constructor before parsing.
	 */
	static final String dtdLine = "<!DOCTYPE manifest:manifest PUBLIC \"-//OpenOffice.org//DTD Manifest 1.0//EN\" \"Manifest.dtd\">";

	public Manifest(InputStream inputStream) throws JDOMException, IOException
	{
		try
		{

			// The whole stream is read into a string first so the DOCTYPE line can be cut out
			// before the parser sees it.
			Reader reader = new InputStreamReader(inputStream, "UTF-8");
			String manifestXml = StreamHelper.getString(reader);

			// delete the <!DOCTYPE ...-line so the parser does not try to load the DTD.
			manifestXml = StringHelper.replace(manifestXml, dtdLine, "");

			// build a new reader
			reader = new StringReader(manifestXml);

			SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = builder.build(reader);
			rootElement = document.getRootElement();
		}
		catch (JDOMException e)
		{
			// Each failure is printed and then rethrown unchanged, so callers still get the
			// original exception.
			e.printStackTrace();
			throw(e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw(e);
		}
	}



	public Document getDocument()
	{
		return document;
	}



	/**
	 * Appends at the end of the root, e.g. ("image/png", "a.png") adds an entry with media-type
	 * image/png and full-path Pictures/a.png; no check for an existing entry is made, so a
	 * repeated call adds a duplicate.
	 */
	public void addImageFile(String mediaType, String imageFileName)
	{
		Element newElement = new Element("file-entry", ODConstants.nsManifest);
		newElement.setAttribute("media-type", mediaType, ODConstants.nsManifest);
		newElement.setAttribute("full-path", "Pictures/" + imageFileName, ODConstants.nsManifest);
		rootElement.addContent(newElement);
	}



	public void removeImageFile(String imageFileName)
	{
		Element element = null;

		// Only file-entry elements in the manifest namespace are searched, and the loop stops at
		// the first match, so one call removes at most one entry.
		ElementFilter elementFilter = new ElementFilter("file-entry", ODConstants.nsManifest);
		IteratorIterable descendants = rootElement.getDescendants(elementFilter);
		while (descendants.hasNext())
		{
			Element fileEntryElement = (Element) descendants.next();
			String fullPath = fileEntryElement.getAttributeValue("full-path", ODConstants.nsManifest);
			// The entry that addImageFile writes: "a.png" matches "Pictures/a.png" only.
			if (fullPath.equals("Pictures/" + imageFileName))
			{
				element = fileEntryElement;
				break;
			}
		}

		rootElement.removeContent(element);
	}

}
