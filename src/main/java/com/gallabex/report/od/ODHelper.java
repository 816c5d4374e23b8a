/*
 * Splits a JDOM Text that holds line feeds into OpenDocument line structure, changing the tree in
 * place. In text and drawing documents, the text is replaced in its parent by its lines, with a
 * text:line-break element between each pair of lines. In spreadsheets, each extra line instead
 * becomes an emptied copy of the enclosing text:p, with a copy of the text:span as well when the
 * text sits in one, inserted after the original in the grandparent. Content that followed the
 * split text moves to the last copy. Callers must pass a Text that is attached to a parent
 * element.
 */
package com.gallabex.report.od;

import com.gallabex.util.CollectionsHelper;
import com.gallabex.util.StringHelper;

import java.util.List;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;

public class ODHelper {

    /**
     * Manage line breaks (LF) for OpenDocument element
     * {@link org.jdom2.Text}
     * 
     * @param jdomText
     * @param odType
     */
    public static void manageLineBreaks(final Text jdomText, final ODType odType) {
    	// Switching on a null odType throws NullPointerException; text and drawing documents share
    	// the same line-break handling.
    	switch (odType) {
           case TEXT:
           case DRAWING:
               manageLineBreaksInTextDocument(jdomText);
               break;
           case SPREADSHEET:
               manageLineBreaksInSpreadsheetDocument(jdomText);
               break;
           default:
               break;
    	}
	}
    /**
     * Manage line breaks (LF) for OpenDocument element
     * {@link org.jdom2.Text}
     * 
     * @param jdomText
     */
	public static void manageLineBreaksInTextDocument(final Text jdomText) {
		// split drops trailing empty strings, so "a\n" yields one line and stays untouched, and
		// "\n\n" yields none; for "a\nb\nc" at index 2 the original is removed and a, break, b,
		// break, c fill indexes 2 to 6.
		final String[] lines = jdomText.getValue().split("\n");
        if (lines.length > 1) {
            final Element parentElement = jdomText.getParentElement();
            // The index is taken before removal so the new nodes start exactly where the original
            // stood.
            int pos = parentElement.indexOf(jdomText);
            parentElement.removeContent(pos);
            for (int i = 0; i < lines.length; i++ ) {
                if (i > 0) {
                    final Element lineBreakElement = new Element(ODConstants.LINE_BREAK_ELEMENT, ODConstants.nsText);
                    parentElement.addContent(pos++, lineBreakElement);
                }
                final Text textLine = new Text(lines[i]);
                parentElement.addContent(pos++, textLine);
            }
        }
	}

    /**
     * Manage line breaks (LF) for OpenDocument element
     * {@link org.jdom2.Text}
     * 
     * @param jdomText
     */
	public static void manageLineBreaksInSpreadsheetDocument(final Text jdomText) {
		final Element parentElement = jdomText.getParentElement();
		// Only text inside a text:p or text:span is split; any other parent leaves the text
		// unchanged.
		if (parentElement.getNamespace().equals(ODConstants.nsText)) {
	        if (parentElement.getName().equals(ODConstants.PARAGRAPH_ELEMENT)) {
	        	manageLineBreaksInSpreadsheetParagraphElement(jdomText);
	        } else if (parentElement.getName().equals(ODConstants.SPAN_ELEMENT)) {
	        	manageLineBreaksInSpreadsheetSpanElement(jdomText);
	        }
	    }
	}

	/**
     * Manage line breaks (LF) for OpenDocument element
     * {@link org.jdom2.Text}
     * 
	 * @param jdomText
	 */
	private static void manageLineBreaksInSpreadsheetParagraphElement(final Text jdomText) {
		// The paragraph must sit inside another element, because the new paragraphs are inserted
		// there, directly after it.
		final Element pElement = jdomText.getParentElement();
		// TODO check namespace
		final Element grandParentElement = pElement.getParentElement();
		final int parentPos = grandParentElement.indexOf(pElement);
		final String textStr = jdomText.getValue();
        if (StringHelper.isNotEmpty(textStr)) {
            final String lineArray[] = textStr.split("\n");
            if ((lineArray != null) && (lineArray.length > 0)) {
            	// set first line
                jdomText.setText(lineArray[0]);
                // collect tail nodes
                List<Content> tailContentList = null;
                List<Content> contentList = pElement.getContent();
                if ((contentList != null) && (!contentList.isEmpty())) {
                	tailContentList = CollectionsHelper.createArrayList(contentList.size());
                    boolean copy = false;
                	contentList = CollectionsHelper.createArrayList(contentList);
                	// An identity comparison collects every node after the split text: content [x,
                	// text, y] gives the tail [y].
                	for (final Content content : contentList) {
                		if (copy) {
                			tailContentList.add(content);
                		} else {
                			if (content == jdomText) {
                				copy = true;
                			}
                		}
                	}
                }
                // create following lines
                int pos = parentPos + 1;
                Element currentPElement = null;
                for (int i = 1; i < lineArray.length; i++) {
                	// Cloning and emptying gives a paragraph with the same attributes, such as its
                	// style, but no content; it is detached before it goes into the grandparent.
                	currentPElement = pElement.clone();
                    currentPElement.detach();
                    currentPElement.removeContent();
                    grandParentElement.addContent(pos++, currentPElement);
                    final Text newText = new Text(lineArray[i]);
                    currentPElement.addContent(newText);
                }
                // With a single line no paragraph is created and the tail stays where it is;
                // otherwise the tail moves to the last new paragraph, so x "a\nb" y becomes one
                // paragraph x a and one paragraph b y.
                if ((currentPElement != null) && (tailContentList != null)) {
                	for (final Content content : tailContentList) {
                		// JDOM rejects content that still has a parent, so each node is detached
                		// first.
                		content.detach();
                		currentPElement.addContent(content);
                	}
                }
            }
        }
	}

	/**
     * Manage line breaks (LF) for OpenDocument element
     * {@link org.jdom2.Text}
     * 
	 * @param jdomText
	 */
	private static void manageLineBreaksInSpreadsheetSpanElement(final Text jdomText) {
		// Expects the chain text, span, paragraph, grandparent.
		final Element spanElement = jdomText.getParentElement();
		final Element pElement = spanElement.getParentElement();
		// TODO check namespace
		final Element grandParentElement = pElement.getParentElement();
		final int parentPos = grandParentElement.indexOf(pElement);
		final String lineArray[] = jdomText.getValue().split("\n");
		// line feeds alone give no lines and stay as they are, as in a paragraph
		if (lineArray.length == 0) {
			return;
		}
        // set first line
        jdomText.setText(lineArray[0]);
        // collect tail nodes
        List<Content> tailContentList = null;
        List<Content> contentList = pElement.getContent();
        if ((contentList != null) && (!contentList.isEmpty())) {
        	tailContentList = CollectionsHelper.createArrayList(contentList.size());
            boolean copy = false;
        	contentList = CollectionsHelper.createArrayList(contentList);
        	for (final Content content : contentList) {
        		if (copy) {
        			tailContentList.add(content);
        		} else {
        			// The tail is whatever follows the span in the paragraph; nodes after the text
        			// inside the span itself stay in the original span.
        			if (content == spanElement) {
        				copy = true;
        			}
        		}
        	}
        }

        // create following lines
            int pos = parentPos + 1;
            Element currentPElement = null;
        for (int i = 1; i < lineArray.length; i++) {
        	currentPElement = pElement.clone();
            currentPElement.detach();
            currentPElement.removeContent();
            grandParentElement.addContent(pos++, currentPElement);
            // Each extra line gets an emptied copy of the span inside an emptied copy of the
            // paragraph, so both keep their attributes.
            final Element newSpanElement = spanElement.clone();
            newSpanElement.detach();
            newSpanElement.removeContent();
            currentPElement.addContent(newSpanElement);
            final Text newText = new Text(lineArray[i]);
            newSpanElement.addContent(newText);
        }
        if ((currentPElement != null) && (tailContentList != null)) {
        	for (final Content content : tailContentList) {
        		content.detach();
        		currentPElement.addContent(content);
        	}
        }
	}

}
