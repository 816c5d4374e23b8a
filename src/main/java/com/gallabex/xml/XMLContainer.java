package com.gallabex.xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * An XML document that can be sent along, e.g. a report request. Changes made to the document
 * from getDocument stay in the container.
 */
public class XMLContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Document document;

	/**
	 * @throws IllegalArgumentException if the text is no well-formed XML
	 */
	public XMLContainer(String xml) {
		SAXBuilder builder = new SAXBuilder();
		try {
			document = builder.build(new StringReader(xml));
		} catch (JDOMException | IOException e) {
			throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
		}
	}

	public Document getDocument() {
		return document;
	}
}
