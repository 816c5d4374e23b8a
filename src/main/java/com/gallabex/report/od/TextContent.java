package com.gallabex.report.od;

import com.gallabex.report.script.ScriptContext;
import com.gallabex.report.script.ScriptHelper;
import com.gallabex.util.CloneHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Parent;
import org.jdom2.Text;
import org.jdom2.filter.ElementFilter;
import org.jdom2.util.IteratorIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// for .odt    OpenOffice.org Text Document /  LibreOffice Writer Document
public class TextContent extends AbstractContent {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private ScriptContext scriptContext;
    private Element textElement;
    private TextElementWrapper textElementWrapper;
    private static final String FIRST_STYLE_WITH_PAGE_BREAK_NAME = "FIRST_STYLE_WITH_PAGE_BREAK";
    private List<Table> tableList = new ArrayList<Table>();


    /**
     * Order matters here. Soft page breaks are removed first so that only real paragraphs and
     * tables remain. The page-break style is prepared before setValues clones textElement, because
     * the pages cloned there point their first element at FIRST_STYLE_WITH_PAGE_BREAK, so that
     * style must already be in office:automatic-styles.
     */
    public TextContent(InputStream inputStream, String language, AbstractODDocument parent) throws JDOMException, IOException {
    	super(inputStream, language, parent);
        Element rootElem = document.getRootElement();
        Element bodyElem = rootElem.getChild("body", ODConstants.nsOffice);
        textElement = bodyElem.getChild("text", ODConstants.nsOffice);
        textElementWrapper = new TextElementWrapper(textElement);

        // Remove all Soft Page Break Elements: text:soft-page-break from the Content
        removeSoftPageBreakElements(textElement);

        // we need to set the page break before setValues, in order to provide the correct original <style:style element
        handlePageBreak();
    }


    /**
     * Only direct children of office:text are checked, and only the first text:p, text:h or
     * table:table gets the page-break style. Without any of these, no page-break style is created.
     */
    private void handlePageBreak() {
        Element firstElement = null;

        // retrieve first text:p or text:h (if exists)
        Iterator<?> it = textElement.getChildren().iterator();
        while (firstElement == null && it.hasNext()) {
            Element element = (Element) it.next();
            if (element.getNamespace().equals(ODConstants.nsText)
                    && (element.getName().equals("h") || element.getName().equals("p"))) {
                firstElement = element;

                // set the style for every following page to FIRST_STYLE_WITH_PAGE_BREAK,
                // that has the page break (during setValues)
                handlePageBreakForTextElement(element);

            } else if (element.getNamespace().equals(ODConstants.nsTable)
                    && element.getName().equals("table")) {

                // test for <table:table> elements
                firstElement = element;
                handlePageBreakForTableElement(element);
            }
        }
    }


    // Get the Element <style:automatic-styles>
    private Element getAutomaticStylesElement() {
        // The element is created when it is missing, so the callers can always add styles to it.
        Element rootElement = document.getRootElement();
        Element automaticStylesElement =
        		rootElement.getChild("automatic-styles", ODConstants.nsOffice);
        if (automaticStylesElement == null) {
            // add it new
            automaticStylesElement = new Element("automatic-styles", ODConstants.nsOffice);
            rootElement.addContent(automaticStylesElement);
        }
        return automaticStylesElement;
    }


    // Handle the Page Break - For the text:p or the text:h we copy the <style:style> with FIRST_STYLE_WITH_PAGE_BREAK_NAME.
    // This element has a child element style:paragraph-properties with fo:break-before="page" and has the same
    // child element style:text-properties as the original style:style
    private void handlePageBreakForTextElement(Element firstTextElement) {

        // find the style:style element with the same name as the text:p or text:h
        String firstStyleName = firstTextElement.getAttributeValue("style-name", ODConstants.nsText);
        Element automaticStylesElement = getAutomaticStylesElement();
        Element pageBreakStyleElement = null;
        List<Element> styleElements = automaticStylesElement.getChildren("style", ODConstants.nsStyle); // <style:style>;
        for (Element styleElement : styleElements) {
            Attribute styleName = styleElement.getAttribute("name", ODConstants.nsStyle);
            if (styleName != null && styleName.getValue().equals(firstStyleName)) {
                pageBreakStyleElement = styleElement;
                break;
            }
        }

        // The matching style is copied, so the first page keeps its original style unchanged and
        // only the copy carries the break.
        if (pageBreakStyleElement != null) {
            // found the same element,
            // we clone the specific style:style element
            pageBreakStyleElement = pageBreakStyleElement.clone();
            pageBreakStyleElement.detach();

        } else {
        	// "Standard" has no automatic style, so it is not logged. The new style inherits from
        	// the element's style, such as a heading's common style, or from "Standard".
        	if (! "Standard".equals(firstStyleName)) {
            	log.error("Element <style:style style:name=\"" + firstStyleName + "\"> not found, creating empty <style:style> element.");
        	}
        	// didn't find such an element: this is strange, let's report that
            // and continue with a blank <style:style> element
            pageBreakStyleElement = new Element("style", ODConstants.nsStyle);
            pageBreakStyleElement.setAttribute("family", "paragraph", ODConstants.nsStyle);
            pageBreakStyleElement.setAttribute("parent-style-name", firstStyleName != null ? firstStyleName : "Standard", ODConstants.nsStyle);
        }

        // insert the just now added element <style:style>
        automaticStylesElement.addContent(pageBreakStyleElement);

        // set the style:name="FIRST_STYLE_WITH_PAGE_BREAK" for the inserted style
        pageBreakStyleElement.setAttribute("name", FIRST_STYLE_WITH_PAGE_BREAK_NAME, ODConstants.nsStyle);

        // set fo:break-before="page" for the just now added element <style:paragraph-properties>
        Element paragraphPropertiesElement =
                pageBreakStyleElement.getChild("paragraph-properties", ODConstants.nsStyle); // <style:paragraph-properties>
        if (paragraphPropertiesElement == null) {
        	// didn't find the child, create a new <style:paragraph-properties> element
        	paragraphPropertiesElement = new Element("paragraph-properties", ODConstants.nsStyle); // <style:paragraph-properties>
        	pageBreakStyleElement.addContent(paragraphPropertiesElement);
        }        

        // set fo:break-before="page"
        paragraphPropertiesElement.setAttribute("break-before", "page", ODConstants.nsFo); // fo:break-before="page"
    }


    // the parameter is a <table:table>
    private void handlePageBreakForTableElement(Element firstTableElement) {

        // find the style:style element with the same name as the table:style-name
        String firstStyleName = firstTableElement.getAttributeValue("style-name", ODConstants.nsTable);

        Element automaticStylesElement = getAutomaticStylesElement();
        Element pageBreakStyleElement = null;
        List<Element> styleElements = automaticStylesElement.getChildren("style", ODConstants.nsStyle); // <style:style>;
        for (Element styleElement : styleElements) {
            Attribute styleName = styleElement.getAttribute("name", ODConstants.nsStyle);
            if (styleName != null && styleName.getValue().equals(firstStyleName)) {
                pageBreakStyleElement = styleElement;
                break;
            }
        }

        // Unlike paragraphs, no fallback style is created for tables. Only an error is logged.
        if (pageBreakStyleElement != null) {

            // found the same element,
            // we clone the specific style:style element
            pageBreakStyleElement = pageBreakStyleElement.clone();
            pageBreakStyleElement.detach();
            // insert the just now added element <style:style>
            automaticStylesElement.addContent(pageBreakStyleElement);

            // set the style:name="FIRST_STYLE_WITH_PAGE_BREAK" for the inserted style
            pageBreakStyleElement.setAttribute("name", FIRST_STYLE_WITH_PAGE_BREAK_NAME, ODConstants.nsStyle);

            // set fo:break-before="page" for the just now added element <style:table-properties>
            Element tablePropertiesElement =
                    pageBreakStyleElement.getChild("table-properties", ODConstants.nsStyle); // <style:table-properties>
            if (tablePropertiesElement == null) {

                // didn't find the child, create a new <style:table-properties> element
                tablePropertiesElement = new Element("table-properties", ODConstants.nsStyle); // <style:table-properties>
                pageBreakStyleElement.addContent(tablePropertiesElement);
            }        

            // set fo:break-before="page"
            tablePropertiesElement.setAttribute("break-before", "page", ODConstants.nsFo); // fo:break-before="page"
        } else {
            // didn't find such an element: this is strange, let's report that
            log.error("Element <style:style style:name=\"" + firstStyleName + "\"> not found.");
        }
    }


    /**
     * The context is created lazily and initialised once with "doc" and the office:text root.
     */
    @Override
    public ScriptContext getScriptContext() {
        if (scriptContext == null) {
            scriptContext = new ScriptContext(language, odDocument.getClassLoader());
            initScriptContext(scriptContext);
        }
        return scriptContext;
    }


    @Override
    public void setScriptContext(ScriptContext scriptContext) {
        // A null argument is ignored. A new context is initialised the same way as a lazily
        // created one.
        if (scriptContext != null) {
            this.scriptContext = scriptContext;
            initScriptContext(scriptContext);
        }
    }


    private void initScriptContext(ScriptContext scriptContext) {
        scriptContext.setVariable("doc", odDocument);
        // pass the content.xml <office:text> element as root for xpath expressions
        ScriptContextHelper.initScriptContext(scriptContext, textElement);
    }


    /**
     * Sets the values of the record for text:p, text:h, text:a, text:list-item, office:annotation etc
     * 
     * @param data
     *  - The value, can be of type Object or Collection&lt;Object&gt; or ODRecord
     * @param runGroovy
     *  - While setting the values of the additional text documents, the groovy scripts should not be run again (additionally).
     * @throws IllegalRowRangeException
     */
    @Override
    public void setValues(Object data, boolean runGroovy) throws IllegalRowRangeException {
        // Called only to force the script context to be created.
        getScriptContext();
        if (this.language == null) {
            this.language = Locale.getDefault().getLanguage();
        }

        if (data != null) {

            // checks the class type of the value data, could be
            // a single value (for 1 page) or a Collection (for n pages)

            // evaluate data
            Collection<?> collectionData = null;
            // A Collection or an ODRecord yields one page per item. Any other object, or an
            // ODRecord whose default collection is null, is treated as a single page.
            if (data instanceof Collection<?>) {
                collectionData = (Collection<?>) data;
            } else if (data instanceof ODRecord) {
                ODRecord odRecord = (ODRecord) data;
                collectionData = odRecord.getDefaultCollection();
            }

            if (collectionData != null) {
                // Collection multiple pages
                List<Element> officeTextElementList = new ArrayList<Element>();
                // Deep-clone the initial page (the office:text element) as the template for further pages
                Element officeTextTemplateElement = textElement.clone();

                // sets the page break style on the first text:p, text:h or table:table
                Element firstElement = null;
                Iterator<?> it = officeTextTemplateElement.getChildren().iterator();
                while (firstElement == null && it.hasNext()) {
                    Element element = (Element) it.next();
                    if (element.getNamespace().equals(ODConstants.nsText)
                            && (element.getName().equals("h") || element.getName().equals("p"))) {

                        firstElement = element;
                        // Rewrite the style, which needs to include the needed page break
                        firstElement.setAttribute("style-name", FIRST_STYLE_WITH_PAGE_BREAK_NAME, ODConstants.nsText);

                    } else if (element.getNamespace().equals(ODConstants.nsTable)
                            && element.getName().equals("table")) {

                        // test for <table:table> elements
                        firstElement = element;
                        // Rewrite the style, which needs to include the needed page break
                        firstElement.setAttribute("style-name", FIRST_STYLE_WITH_PAGE_BREAK_NAME, ODConstants.nsTable);
                    }
                }

                // removes elements
                // the declared form can't be cloned, it would refer to the last inserted page
                officeTextTemplateElement.removeChild("forms", ODConstants.nsOffice);
                // OpenOffice or LibreOffice doesn't accept duplicate SequenceDeclarations found in the office:text element
                officeTextTemplateElement.removeChild("sequence-decls", ODConstants.nsText);

                // iterate over the data collection
                // and set the values for each page separately
                Element nextPageElement = textElement;
                // Only the key set of this snapshot is used, to tell page-local variables from
                // those that existed before the first page.
                Map originalVariables = CloneHelper.deepCloneMap(getScriptContext().getVariables());

                Iterator dataIterator = collectionData.iterator();
                while (dataIterator.hasNext()) {
                    Object dataObject = dataIterator.next();
                    // The first data item fills textElement itself, and each later item fills a
                    // fresh template clone. Example: 3 records fill textElement plus 2 clones, so
                    // officeTextElementList holds 2 pages. An empty collection fills nothing, and
                    // only the script removal at the end touches the page.
                    setData(nextPageElement, dataObject, runGroovy);

                    // A clone is made only when another item follows, so no unfilled page is left
                    // over. Only keys added by the finished page are dropped. Values that page
                    // changed on keys from the snapshot stay as they are.
                    if (dataIterator.hasNext()) {
                        nextPageElement = officeTextTemplateElement.clone();
                        officeTextElementList.add(nextPageElement);

                        // remove all variables added while setting the data of this page
                        getScriptContext().retainVariables(originalVariables.keySet());
                    }
                }

                // Handles all document pages together,
                // add the generated pages into the original document's 'content.xml' document
                Iterator elementIterator = officeTextElementList.iterator();
                while (elementIterator.hasNext()) {
                    Element textElem = (Element) elementIterator.next();
                    List children = textElem.getChildren();
                    // Copy the child list because it needs to be iterated. If the list itself is used, a concurrent update exception is thrown
                    children = new ArrayList<Element>(children);
                    Iterator childIterator = children.iterator();
                    while (childIterator.hasNext()) {
                        Element child = (Element) childIterator.next();
                        child.detach();
                        textElement.getChildren().add(child);
                    }
                }
            } else // Scalar value for one page
            {
                setData(textElement, data, runGroovy);
            }
        }

        // Removes all scripts recursively from the text element
        ScriptHelper.removeScript(textElement);
    }


    private void removeBookmarks() {
		for (Table table : tableList) {
            for (TableRow tableRow : table.getTableRows()) {
                for (TableCell tableCell : tableRow.getTableCells()) {
                    tableCell.removeBookmarks();
                }
            }
        }
	}


	/**
	 * Matches are collected first and changed afterwards, because removing or replacing nodes
	 * while the descendant iterator runs would break the iteration. Text nodes are kept only when
	 * they contain a script. Nested tables and text inside tables are collected as well.
	 */
	private void setData(Element parentTextElement, Object data, boolean runGroovy)
			throws IllegalRowRangeException {
		// Set the data to every page separately
		List<Text> textList = new ArrayList<Text>();
		List<Element> aElementList = new ArrayList<Element>();
		List<Element> sectionElementList = new ArrayList<Element>();
		List<Element> conditionalTextElementList = new ArrayList<Element>();
		List<Element> hiddenParagraphElementList = new ArrayList<Element>();
		List<Element> tableElementList = new ArrayList<Element>();
		// find in the page all elements
		IteratorIterable descendants = parentTextElement.getDescendants();
		while (descendants.hasNext()) {
			Object content = descendants.next();
			if (content instanceof Text) {
				Text text = (Text) content;
				String s = text.getText();
				if (s != null && ScriptHelper.containsScript(s)) {
					textList.add(text);
				}
			} else if (content instanceof Element) {
				Element element = (Element) content;
				if (element.getName().equals("a")
						&& element.getNamespace().equals(ODConstants.nsText)) {
					aElementList.add(element);
				} else if (element.getName().equals("section")
						&& element.getNamespace().equals(ODConstants.nsText)) {
					sectionElementList.add(element);
				} else if (element.getName().equals("conditional-text")
						&& element.getNamespace().equals(ODConstants.nsText)) {
					conditionalTextElementList.add(element);
				} else if (element.getName().equals("hidden-paragraph")
						&& element.getNamespace().equals(ODConstants.nsText)) {
					hiddenParagraphElementList.add(element);
				} else if (element.getName().equals("table")
						&& element.getNamespace().equals(ODConstants.nsTable)) {
					tableElementList.add(element);
				}
			}
		}

		// The data and the "page" variable must be set before the groovy scripts run, so the
		// scripts can read and change them before any expression is evaluated.
		setDataToScriptContext(data);

        TextElementWrapper currentText = new TextElementWrapper(parentTextElement);
		getScriptContext().setVariable("page", currentText);

		// Embedded contents pass false, so the groovy scripts run only once per document.
		if (runGroovy) {
			getScriptContext().runGroovyScripts();
		}

		for (Text text : textList) {
			setTextData(text, data);
		}

		for (Element element : aElementList) {
			setAData(element, data);
		}

		for (Element element : sectionElementList) {
			setSectionData(element, data);
		}

		for (Element element : conditionalTextElementList) {
			setConditionalTextData(element, data);
		}

		for (Element element : hiddenParagraphElementList) {
			setHiddenParagraphData(element, data);
		}

		// Each table gets its own value extractor. tableList keeps growing across all pages of one
		// setValues call.
		for (Element tableElem : tableElementList) {
			ValueExtractor valueExtractor = new CachedValueExtractor();
			Table table = new Table(tableElem, ODType.TEXT, valueExtractor, getScriptContext());
			// makes BookMarks accessible before setData 
			table.initBookMarks();
			table.setData(data, language);
			tableList.add(table);
		}
	}


    /**
     * The data is set again before each evaluation. Line breaks are handled after the evaluated
     * text is set.
     */
    private void setTextData(Text jdomText, Object data) {
        setDataToScriptContext(data);
        String value = jdomText.getValue();
        String result = getScriptContext().evaluateString(value);
        jdomText.setText(result);

        ODHelper.manageLineBreaks(jdomText, ODType.TEXT);
    }


    private void setAData(Element aElement, Object data) {
        // Only xlink:href is evaluated. Links without it are left as they are.
        String href = aElement.getAttributeValue("href", ODConstants.nsXLink); // xlink:href
        if (href != null) {
            setDataToScriptContext(data);
            // LibreOffice writes the braces of "${...}" in a link as %7B and %7D.
            href = getScriptContext().evaluateString(href.replace("%7B", "{").replace("%7D", "}"));
            aElement.setAttribute("href", href, ODConstants.nsXLink); // xlink:href
        }
    }


    /**
     * A true condition hides the section, so it is removed with its content. False keeps the
     * content and drops only the wrapper. A result that is neither is taken as a variable name and
     * evaluated once more. Example: "isVip" is evaluated again as "${isVip}".
     */
    private void setSectionData(Element sectionElement, Object data) {
        Element parentOfSection = sectionElement.getParentElement();
        String condition = sectionElement.getAttributeValue("condition", ODConstants.nsText); // text:condition
        if (condition != null) {
            if (condition.startsWith("ooow:")) {
                // "ooow:" is 5 characters long, so substring(5) strips it.
                condition = condition.substring(5); // remove the "ooow:" prefix
            }
            setDataToScriptContext(data);
            ScriptContext scriptContext = getScriptContext();
            String result = scriptContext.evaluateString(condition);
            // maybe the script has a variable key
            if (result != null && !result.equals("true") && !result.equals("false")) {
                result = scriptContext.evaluateString("${" + result + "}");
            }

            if (result.equals("true")) {
                // remove the section including the child elements
                parentOfSection.removeContent(sectionElement);
            } else if (result.equals("false")) {
                // remove only the <text:section>, the child elements remain
                int index = parentOfSection.indexOf(sectionElement);
                @SuppressWarnings("unchecked")
				List<Content> contents = new ArrayList(sectionElement.getContent());
                for (Content content : contents) {
                    content.detach();
                }
                parentOfSection.setContent(index, contents);
            } else {
            	// remove the whole section including the child elements
                parentOfSection.removeContent(sectionElement);

                log.error("Condition could not be interpreted as boolean: condition=\"" + condition + "\", result =\"" + result + "\"");
            }
        }
    }


    /**
     * The element must carry text:condition. The element is replaced in place by a Text node
     * holding the true or false string value. Results other than true or false drop the element
     * and are logged.
     */
    private void setConditionalTextData(Element conditionalTextElement, Object data) {
        Element parentElement = conditionalTextElement.getParentElement();
        String condition = conditionalTextElement.getAttributeValue("condition", ODConstants.nsText);     // text:condition
        if (condition.startsWith("ooow:")) {
            condition = condition.substring(5); // remove the "ooow:" prefix
        }

        setDataToScriptContext(data);
        ScriptContext scriptContext = getScriptContext();
        String result = scriptContext.evaluateString(condition);

        // maybe there is a key now
        if (result != null && !result.equals("true") && !result.equals("false")) {
            result = scriptContext.evaluateString("${" + result + "}");
        }

        if (result.equals("true")) {
            // add a text element with text = @text:string-value-if-true
            String trueValue = conditionalTextElement.getAttributeValue("string-value-if-true", ODConstants.nsText); // text:string-value-if-true
            Text newText = new Text(trueValue);
            // remove the element <text:conditional-text>
            int conditionalTextIndex = parentElement.indexOf(conditionalTextElement);
            parentElement.setContent(conditionalTextIndex, newText);
        } else if (result.equals("false")) {
            // add a text element with text = @text:string-value-if-false
            String falseValue = conditionalTextElement.getAttributeValue("string-value-if-false", ODConstants.nsText); // text:string-value-if-false
            Text newText = new Text(falseValue);
            // remove the element <text:conditional-text>
            int conditionalTextIndex = parentElement.indexOf(conditionalTextElement);
            parentElement.setContent(conditionalTextIndex, newText);
        } else {
            // remove the whole conditional text elements
            parentElement.removeContent(conditionalTextElement);

            log.error("Condition could not be interpreted as boolean: condition=\"" + condition + "\", result =\"" + result + "\"");
        }
    }


    /**
     * The element must carry text:condition. A true result removes the enclosing paragraph, the
     * parent of text:hidden-paragraph. Any other result is written into both text:condition and
     * text:is-hidden, so the document no longer holds a script.
     */
    private void setHiddenParagraphData(Element hiddenParagraphElement, Object data) {
        String condition = hiddenParagraphElement.getAttributeValue("condition", ODConstants.nsText);     // text:condition
        if (condition.startsWith("ooow:")) {
            condition = condition.substring(5); // remove the "ooow:" prefix
        }

        setDataToScriptContext(data);
        ScriptContext scriptContext = getScriptContext();
        String result = scriptContext.evaluateString(condition);

        // maybe there is a key now
        if (result != null && !result.equals("true") && !result.equals("false")) {
            result = scriptContext.evaluateString("${" + result + "}");
        }

        if (result.equals("true")) {
            // remove the parent element <text:p>
            Element paragraphElement = hiddenParagraphElement.getParentElement();
            Element parentOfParagraphElement = paragraphElement.getParentElement();
            parentOfParagraphElement.removeContent(paragraphElement);
        } else {
            // set the condition and is-hidden to the evaluated result
            hiddenParagraphElement.setAttribute("condition", result, ODConstants.nsText);
            hiddenParagraphElement.setAttribute("is-hidden", result, ODConstants.nsText);
        }
    }


    /**
     * Tables are built only to read their script expressions. No data is set, and they are not
     * added to tableList.
     */
    public List<String> getScriptExpressionsInTables() {
        List<Element> tableElements = new ArrayList<Element>();
        // find all <table:table> elements
        // this includes the nested <table:table> elements inside the root <table:table>
        IteratorIterable descendants = textElement.getDescendants();
        while (descendants.hasNext()) {
            Object content = descendants.next();
            if (content instanceof Element) {
                Element element = (Element) content;
                if (element.getName().equals("table") && element.getNamespace().equals(ODConstants.nsTable)) {
                    tableElements.add(element);
                }
            }
        }

        List<Table> tables = new ArrayList<Table>();
        for (Element tableElement : tableElements) {
            Table table = new Table(tableElement, ODType.TEXT, new CachedValueExtractor(), getScriptContext());
            table.initBookMarks();
            tables.add(table);
        }

        List<String> scriptExpList = new ArrayList<String>();
        for (Table table : tables) {
            List<String> strList = table.getScriptExpressions();
            if (strList != null) {
                scriptExpList.addAll(strList);
            }
        }
        return scriptExpList;
    }


    public String getZipEntryName(String imageName) {
        // The wrapper holds textElement, which also receives the appended pages after setValues.
        return textElementWrapper.getZipEntryName(imageName);
    }


    public String getImageFileName(String imageName) {
        return textElementWrapper.getImageFileName(imageName);
    }


    public void setImageFileName(String imageName, String fileName) {
        textElementWrapper.setImageFileName(imageName, fileName);
    }


    public void renameImage(String oldImageName, String newImageName) {
        textElementWrapper.renameImage(oldImageName, newImageName);
    }


    public void setDrawFrameSize(String name, String width, String height) {
        textElementWrapper.setDrawFrameSize(name, width, height);
    }


    /**
     * Removes all Soft Page Break Elements: <code>&lt;text:soft-page-break&gt;</code>
     * and merges the texts directly before and after them.
     * 
     * @param element
     */
    @SuppressWarnings("unchecked")
	protected void removeSoftPageBreakElements(Element element) {
        // Breaks are collected first and removed afterwards, so the descendant iterator is never
        // used while the tree changes. Text is merged only when a break sits between two Text
        // nodes, not at the first or last position. In every case the break itself is removed.
        if (element != null) {
            // all <text:soft-page-break> elements
            ElementFilter filter = new ElementFilter("soft-page-break", ODConstants.nsText);
            List<Element> softPageBreakElements = new ArrayList<Element>();
            IteratorIterable descendants = element.getDescendants(filter);
            while (descendants.hasNext()) {
                Element softPageBreakElement = (Element) descendants.next();
                softPageBreakElements.add(softPageBreakElement);
            }

            // merge the findings
            for (Element softPageBreakElement : softPageBreakElements) {

                Parent parent = softPageBreakElement.getParent();
                List contentList = parent.getContent();

                for (int i = 0; i < contentList.size(); i++) {
                	Object contentObject = contentList.get(i);
                	if (contentObject == softPageBreakElement) {
                		if (i > 0 && i < (contentList.size() - 1)) {
                			Object beforeObject = contentList.get(i-1);
                			Object afterObject = contentList.get(i+1);
                			if (beforeObject instanceof Text) {
                				Text beforeText = (Text) beforeObject;
                    			if(afterObject instanceof Text) {
                    				Text afterText = (Text) afterObject;

                    				// Both parts are joined as they are, so "foo bar " and "baz"
                    				// become "foo bar baz".
                    				String beforeStr = beforeText.getText();
                    				String afterStr = afterText.getText();

                    				String summaryStr = beforeStr + afterStr;
                    				beforeText.setText(summaryStr);

                    				// delete the "afterText" element 
                    				parent.removeContent(afterText);
                    				// This stops the scan at once, because the content list has
                    				// just shrunk and the break has been handled.
                    				break;
                    			}
                			}
                		}
                	}
                }

                // delete the <text:soft-page-break>
                parent.removeContent(softPageBreakElement);
            }
        }
    }

    private void setDataToScriptContext(Object data) {
        // pass the data to the script context
        getScriptContext().setVariable(data);
    }
}
