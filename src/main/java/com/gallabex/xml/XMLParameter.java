package com.gallabex.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Parameters kept in an XML document: as attributes of its root element, and as the text of the
 * root's child elements.
 */
public class XMLParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	protected XMLContainer xmlContainer;

	/**
	 * Starts from an empty document with the root element of that name.
	 */
	public XMLParameter(String rootName) {
		this(new XMLContainer("<" + rootName + "/>"));
	}

	public XMLParameter(XMLContainer xmlContainer) {
		this.xmlContainer = xmlContainer;
	}

	public XMLContainer getXMLContainer() {
		return xmlContainer;
	}

	private Element getRootElement() {
		return xmlContainer.getDocument().getRootElement();
	}

	public String getRootAttribute(String name) {
		return getRootElement().getAttributeValue(name);
	}

	/**
	 * @return the attribute as a number, or null if it is missing
	 * @throws NumberFormatException if the attribute is no whole number
	 */
	public Long getRootAttributeAsLong(String name) {
		String value = getRootAttribute(name);
		return value == null ? null : Long.valueOf(value.trim());
	}

	/**
	 * Sets the attribute to the text of the value; null removes it.
	 */
	public void setRootAttribute(String name, Object value) {
		if (value == null) {
			getRootElement().removeAttribute(name);
		} else {
			getRootElement().setAttribute(name, value.toString());
		}
	}

	/**
	 * @return the text of the first child element of that name, or null if there is none
	 */
	public String getRootChildElementValue(String name) {
		return getRootElement().getChildText(name);
	}

	/**
	 * Sets the text of the first child element of that name, which is added if needed; null removes
	 * the child elements of that name.
	 */
	public void setRootChildElementValue(String name, String value) {
		Element child = getRootElement().getChild(name);
		if (value == null) {
			getRootElement().removeChildren(name);
		} else if (child == null) {
			getRootElement().addContent(new Element(name).setText(value));
		} else {
			child.setText(value);
		}
	}

	/**
	 * @return the texts of all child elements of that name, or null if there is none
	 */
	public List<String> getRootChildElementValues(String name) {
		List<Element> children = getRootElement().getChildren(name);
		if (children.isEmpty()) {
			return null;
		}
		List<String> values = new ArrayList<String>(children.size());
		for (Element child : children) {
			values.add(child.getText());
		}
		return values;
	}

	/**
	 * Replaces the child elements of that name by one for each value; null removes them.
	 */
	public void setRootChildElementValues(String name, List<String> values) {
		getRootElement().removeChildren(name);
		if (values != null) {
			for (String value : values) {
				getRootElement().addContent(new Element(name).setText(value));
			}
		}
	}
}
