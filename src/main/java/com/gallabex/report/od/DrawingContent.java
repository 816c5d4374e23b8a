package com.gallabex.report.od;

import com.gallabex.report.script.ScriptContext;
import com.gallabex.report.script.ScriptHelper;
import com.gallabex.util.CloneHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Text;
import org.jdom2.util.IteratorIterable;

/**
 * Content part of an OpenDocument drawing. It fills the office:drawing element with data and adds
 * one page per element when the data is a collection.
 */
public class DrawingContent extends AbstractContent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Defines the {@link ScriptContext} used to evaluate the variables contained in the document.
	 */
	private ScriptContext scriptContext = null;

	/**
	 * Holds the drawing-element of the drawing.
	 */
	private Element drawingElement;

	/**
	 * A wrapper on the drawingElement.
	 */
	private TextElementWrapper drawingElementWrapper;

	/**
	 * A list containing all tables of the drawing. The table elements are wrapped in order to be better accessible.
	 */
	private List<Table> tableList = new ArrayList<>();



	/**
	 * Constructs a new DrawingContent object.
	 *
	 * @param inputStream the data of this document
	 * @param language    the language to use, may be null
	 * @param odDocument  the odDocument which holds this content
	 * @throws JDOMException
	 * @throws IOException
	 */
	public DrawingContent(InputStream inputStream, String language, AbstractODDocument odDocument) throws JDOMException, IOException
	{
		// The superclass constructor parses the stream into document. Everything below reads that
		// tree.
		super(inputStream, language, odDocument);
		Element rootElem = document.getRootElement();

		// get pages
		Element bodyElem = rootElem.getChild("body", ODConstants.nsOffice);
		// The content must have an office:body element. If it is missing, getChild is called on
		// null and throws a NullPointerException.
		drawingElement = bodyElem.getChild("drawing", ODConstants.nsOffice);
		drawingElementWrapper = new TextElementWrapper(drawingElement);

		// The method only makes sure office:automatic-styles exists. If it is absent, a new
		// element is appended at the end of the root.
		ensureAutomaticStylesElement();
		// The script context is built here, while drawingElement still holds its scripts.
		// setValues removes those scripts from the tree at the end.
		getScriptContext();
	}



	/**
	 * Makes sure the document contains an office:automatic-styles element.
	 */
	private void ensureAutomaticStylesElement()
	{
		Element rootElem = document.getRootElement();
		Element automaticStylesElement = rootElem.getChild("automatic-styles", ODConstants.nsOffice);
		// An element is added only when none exists, so repeated calls never create duplicates.
		if (automaticStylesElement == null)
		{
			automaticStylesElement = new Element("automatic-styles", ODConstants.nsOffice);
			rootElem.addContent(automaticStylesElement);
		}
	}



	/**
	 * Returns the {@link ScriptContext} used to evaluate the variables contained in this document.
	 */
	// Returns a new ScriptContext if it is null.
	@Override
	public ScriptContext getScriptContext()
	{
		// The context is created once and then reused, so variables persist between calls until
		// setScriptContext replaces it.
		if (scriptContext == null)
		{
			scriptContext = new ScriptContext(language, odDocument.getClassLoader());
			initScriptContext(scriptContext);
			scriptContext.setVariable("doc", odDocument);
		}
		return scriptContext;
	}



	@Override
	public void setScriptContext(ScriptContext scriptContext)
	{
		// A null argument is ignored and the current context is kept. A given context is loaded
		// with the drawing's scripts, but "doc" is not set on it.
		if (scriptContext != null)
		{
			this.scriptContext = scriptContext;
			initScriptContext(scriptContext);
		}
	}



	/**
	 * Initializes the given scriptContext with the scripts of the drawing element.
	 */
	private void initScriptContext(ScriptContext scriptContext)
	{
		ScriptContextHelper.initScriptContext(scriptContext, drawingElement);
	}



	/**
	 * A null language falls back to the JVM default language. Null data only removes the scripts.
	 * A Collection, or an ODRecord's default collection, fills one page per element. Any other
	 * object fills the drawing once.
	 */
	@Override
	public void setValues(Object data, boolean runGroovy) throws IllegalRowRangeException
	{
		if (this.language == null)
		{
			this.language = Locale.getDefault().getLanguage();
		}


		if (data != null)
		{
			Collection collectionData = null;
			if (data instanceof Collection)
			{
				collectionData = (Collection) data;
			}
			else if (data instanceof ODRecord)
			{
				ODRecord odRecord = (ODRecord) data;
				collectionData = odRecord.getDefaultCollection();
			}

			// If there is a ODRecord or a Collection we have to copy the
			// drawingElement for each further data object. Else the drawingElement
			// we have is our "copy-target".
			if (collectionData != null)
			{
				// Elements to put in our stuff on.
				List<Element> officeDrawingElementList = new ArrayList<>();

				// Get the data elements we really want to copy and remove sequence decls.
				Element drawingTemplateElement = drawingElement.clone();
				// Only the clones lose forms and sequence-decls. The first page is the original
				// element and keeps them.
				drawingTemplateElement.removeChild("forms", ODConstants.nsOffice);
				drawingTemplateElement.removeChild("sequence-decls", ODConstants.nsText);

				// The first data object is set to the "real" drawingElement, every further one
				// to a clone of the drawingTemplateElement.
				Element nextPageElement = drawingElement;

				// Save our original variables here so we can remove the variables added
				// while setting the data of one iteration.
				Map originalVariables = CloneHelper.deepCloneMap(getScriptContext().getVariables());


				// With three elements, the original page gets the first and two clones get the
				// others. An empty collection fills nothing, and the template stays unfilled.
				for (Iterator<?> it = collectionData.iterator(); it.hasNext();)
				{
					Object dataObject = it.next();

					// Fill the nextPageElement with all our stuff. We are building
					// a tree of elements which we will add to the drawing afterwards.
					setData(nextPageElement, dataObject, runGroovy);

					// A clone is made only when another element follows, so no empty page is left
					// after the last one.
					if (it.hasNext())
					{
						// Keep this copy for cloning in the next iteration, use that as the base page element
						nextPageElement = drawingTemplateElement.clone();
						// Removing variables only deletes keys that did not exist before the loop.
						// Values changed on existing keys carry over to the next page.
						officeDrawingElementList.add(nextPageElement);

						// restore the variables before setting the data of the next iteration
						getScriptContext().getVariables().keySet().removeIf(key -> !originalVariables.keySet().contains(key));
					}
				}


				// Now add all the new elements to the drawing.
				for (Iterator it = officeDrawingElementList.iterator(); it.hasNext();)
				{
					// Get current element to insert.
					Element drawingElementCopy = (Element) it.next();
					// Detaching a child changes the live child list, so the loop walks a copy
					// instead.
					List children = drawingElementCopy.getChildren();
					children = new ArrayList(children);
					for (Iterator childIterator = children.iterator(); childIterator.hasNext();)
					{
						// The children of each clone are appended after the existing pages in
						// collection order. The clone's own drawing element is dropped.
						Element child = (Element) childIterator.next();
						// ...and remove it from the current doc, so it isn't a subchild of the new doc ...
						child.detach();
						// ... and attach it to the new drawing
						drawingElement.getChildren().add(child);
					}
				}
			}
			else
			{
				// A single object fills the original drawing in place, and no pages are added.
				setData(drawingElement, data, runGroovy);
			}
		}


		// Finally, we remove all scripts from the original document.
		ScriptHelper.removeScript(drawingElement);
	}



	/**
	 * This method initializes a list with all text elements we want to fill and a list of table elements we want to fill as well.
	 *
	 * @param page The drawing page element to fill
	 * @param data The data we are using to fill the content
	 */
	// This method has to iterate all the elements of the drawing page and store text
	// elements with script content into a list. We also have to generate a list of tables in order
	// to fill this later with data. We have to use the variables in the text elements to fill
	// with data AND we have to initialize a new content for the table using setData(data).
	private void setData(Element page, Object data, boolean runGroovy) throws IllegalRowRangeException
	{
		// Texts and tables are collected first and changed afterwards, because changing the tree
		// during the descendant iteration would break it.
		List<Text> textList = new ArrayList<>();
		List<Element> tableElementList = new ArrayList<>();

		// fill lists with relevant elements
		IteratorIterable descendants = page.getDescendants();
		while (descendants.hasNext())
		{
			Object content = descendants.next();
			if (content instanceof Text)
			{
				Text text = (Text) content;
				String s = text.getText();
				// Texts without a script expression are left untouched.
				if (s != null && ScriptHelper.containsScript(s))
				{
					// The text contains a script expression.
					textList.add(text);
				}
			}
			else if (content instanceof Element)
			{
				Element element = (Element) content;
				// Tables are found at any depth below the page, not only as direct children.
				if (element.getName().equals("table") && element.getNamespace().equals(ODConstants.nsTable))
				{
					tableElementList.add(element);
				}
			}
		}

		// Set the current object to the scriptContext.
		getScriptContext().setVariable(data);

		// Make this page available to the scripts as variable "page".
		TextElementWrapper pageWrapper = new TextElementWrapper(page);
		// "page" is overwritten on every call, so scripts always see the page currently being
		// filled.
		getScriptContext().setVariable("page", pageWrapper);

		// Groovy scripts run after the data and "page" are set and before any text or table is
		// filled.
		if (runGroovy)
		{
			getScriptContext().runGroovyScripts();
		}

		// set needed data to the retrieved elements
		Iterator iter = textList.iterator();
		while (iter.hasNext())
		{
			Text text = (Text) iter.next();
			setTextData(text, data);
		}

		// tableList is never cleared, so it grows with every page and every call.
		for (Element tableElem : tableElementList)
		{
			// Each table uses its own CachedValueExtractor.
			ValueExtractor valueExtractor = new CachedValueExtractor();
			Table table = new Table(tableElem, ODType.DRAWING, valueExtractor, getScriptContext());

			// get all script-parameters
			table.initBookMarks();

			table.setData(data, this.language);

			// save table for further processing
			tableList.add(table);
		}
	}



	/**
	 * Fills one text element with script parameters with real data
	 *
	 * @param jdomText the text element to set
	 * @param data     the data we extract the values out of
	 */
	private void setTextData(Text jdomText, Object data)
	{
		// The data is set again before each text, so a variable changed by an earlier evaluation
		// does not leak into this one.
		getScriptContext().setVariable(data);
		String value = jdomText.getValue();
		String result = getScriptContext().evaluateString(value);
		jdomText.setText(result);

		// manage line breaks
		ODHelper.manageLineBreaks(jdomText, ODType.DRAWING);
	}



	/**
	 * Collects the script expressions of all tables in the drawing.
	 *
	 * @return list of strings containing the script expressions of all tables
	 */
	public List<String> getScriptExpressionsInTables()
	{
		// collect table-elements first
		List<Element> tableElements = new ArrayList<>();
		// These tables are built only to read their expressions. They are neither filled nor added
		// to tableList.
		IteratorIterable descendants = drawingElement.getDescendants();
		while (descendants.hasNext())
		{
			Object content = descendants.next();
			if (content instanceof Element)
			{
				Element element = (Element) content;
				if (element.getName().equals("table") && element.getNamespace().equals(ODConstants.nsTable))
				{
					tableElements.add(element);
				}
			}
		}

		// create helper-tables so they can fetch their script expressions
		List<Table> tables = new ArrayList<>();
		for (Element tableElement : tableElements)
		{
			Table table = new Table(tableElement, ODType.DRAWING, new CachedValueExtractor(), getScriptContext());
			table.initBookMarks();
			tables.add(table);
		}

		// now traverse these helper-tables and fetch their script expressions
		List<String> scriptExpList = new ArrayList<>();
		for (Table table : tables)
		{
			List<String> strList = table.getScriptExpressions();
			// A table that reports null expressions is skipped.
			if (strList != null)
			{
				scriptExpList.addAll(strList);
			}
		}

		// return the result
		return scriptExpList;
	}



	/**
	 * Returns the zip-entryname-part of the image-fieldname 'imageName' that must be added to 'Pictures/['.
	 *
	 * @param imageName
	 * @return zip-entryname for the image.
	 */
	public String getZipEntryName(String imageName)
	{
		// The wrapper was built over the original drawing element in the constructor, so pages
		// appended later are searched only as children of that element.
		return drawingElementWrapper.getZipEntryName(imageName);
	}



	/**
	 * Returns the fileName in manifest.xml for the image 'imageName'
	 *
	 * @param imageName
	 * @return
	 */
	public String getImageFileName(String imageName)
	{
		return drawingElementWrapper.getImageFileName(imageName);
	}



	/**
	 * Sets the fileName in manifest.xml for the image 'imageName'
	 *
	 * @param imageName
	 * @param fileName
	 */
	public void setImageFileName(String imageName, String fileName)
	{
		drawingElementWrapper.setImageFileName(imageName, fileName);
	}



	/**
	 * Searches for a drawFrame with the name/caption of 'oldImageName' in content.xml and replaces it with the new string 'newImageName'.
	 *
	 * @param oldImageName
	 * @param newImageName
	 */
	public void renameImage(String oldImageName, String newImageName)
	{
		drawingElementWrapper.renameImage(oldImageName, newImageName);
	}



	/**
	 * Looks for the drawFrame with the name/caption 'drawFrameName' and changes the width and height of the drawFrame.
	 *
	 * @param drawFrameName
	 * @param width
	 * @param height
	 */
	public void setDrawFrameSize(String drawFrameName, String width, String height)
	{
		drawingElementWrapper.setDrawFrameSize(drawFrameName, width, height);
	}

}
