/*
 * Holds one XML part of an Open Document package as a JDOM Document, either parsed from a UTF-8
 * stream or built around a given root element. It also keeps a language code and a reference to
 * the owning AbstractODDocument.
 */
package com.gallabex.report.od;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

public abstract class AbstractContent implements ODContent {
	private static final long serialVersionUID = 1L;

	protected String language = null;

	protected AbstractODDocument odDocument = null;
	protected Document document = null;

	protected AbstractContent(InputStream inputStream, String language, AbstractODDocument odDocument) throws JDOMException, IOException {
		// A null language falls back to the language of the JVM default locale, e.g. "en" under an
		// English default locale.
		if (language != null) {
			this.language = language;
		} else {
			this.language = Locale.getDefault().getLanguage();
		}
		// The bytes are always decoded as UTF-8, whatever encoding the XML declaration names.
		InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");

		SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		this.document = builder.build(isr);
		this.odDocument = odDocument;
	}

	protected AbstractContent(Element textElement, String language, AbstractODDocument odDocument) {

		if (language != null) {
			this.language = language;
		} else {
			this.language = Locale.getDefault().getLanguage();
		}
		// The element becomes the root of a new Document, and JDOM refuses an element that already
		// has a parent.
		this.document = new Document(textElement);
		this.odDocument = odDocument;
	}

	@Override
	public Document getDocument() {
		return this.document;
	}
}
