/*
 * Wraps an XML request whose root defaults to <reportRequest> and reads and writes <description>
 * children of that root, each optionally keyed by an id attribute. Runtime exceptions from the
 * document are printed and swallowed, leaving empty text, null or an unchanged document.
 */
package com.gallabex.report.parameter;

import com.gallabex.xml.XMLContainer;
import com.gallabex.xml.XMLParameter;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

public class BaseReportParameter extends XMLParameter {

	private static final long serialVersionUID = 1L;

	private static final String ROOT = "reportRequest";

	public static final String DESCRIPTION_ELEMENT = "description";
	public static final String DESCRIPTION_ATTRIBUTE_ID = "id";

	public BaseReportParameter() {
		super(ROOT);
	}

	public BaseReportParameter(XMLContainer xmlRequest) {
		// A null request is replaced by a container holding an empty <reportRequest/>, so the
		// accessors below have a root to work on.
		super(xmlRequest != null ? xmlRequest : new XMLContainer("<" + ROOT + "/>"));
	}

	public String getDescription() {
		// Joins the text of every <description> child with newlines and ignores ids: children "a"
		// and "b" give "a\nb", and no children give "".
		StringBuilder description = new StringBuilder();
		try {
			Document document = xmlContainer.getDocument();
			Element rootElement = document.getRootElement();
			List<Element> descElements = rootElement.getChildren(DESCRIPTION_ELEMENT);
			for (Element element : descElements) {
				if (description.length() > 0) {
					description.append("\n");
				}
				description.append(element.getValue());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return description.toString();
	}

	/**
	 * Returns the text of the first child whose id equals the given id, or null when none matches;
	 * a null id never matches.
	 */
	public String getDescription(String id) {
		String description = null;
		try {
			Document document = xmlContainer.getDocument();
			Element rootElement = document.getRootElement();
			List<Element> descElements = rootElement.getChildren(DESCRIPTION_ELEMENT);
			for (Element element : descElements) {
				String idValue = element.getAttributeValue(DESCRIPTION_ATTRIBUTE_ID);
				if (idValue != null && idValue.equals(id)) {
					description = element.getValue();
					break;
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return description;
	}

	/**
	 * Updates the first match in place, or removes it when the new text is null or empty. With no
	 * match, a non-empty text adds a new element, so this method keeps each id at most once.
	 */
	public void setDescription(String id, String description) {
		try {
			Document document = xmlContainer.getDocument();
			Element rootElement = document.getRootElement();
			boolean update = false;
			List<Element> descElements = rootElement.getChildren(DESCRIPTION_ELEMENT);
			for (Element element : descElements) {
				String idValue = element.getAttributeValue(DESCRIPTION_ATTRIBUTE_ID);
				if (idValue != null && idValue.equals(id)) {
					if (description != null && description.length() > 0) {
						element.setText(description);
					}
					else {
						element.detach();
					}
					update = true;
					break;
				}
			}
			if (!update && description != null && description.length() > 0) {
				Element descElement = new Element(DESCRIPTION_ELEMENT);
				descElement.setText(description);
				descElement.setAttribute(DESCRIPTION_ATTRIBUTE_ID, id);
				rootElement.addContent(descElement);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

}
