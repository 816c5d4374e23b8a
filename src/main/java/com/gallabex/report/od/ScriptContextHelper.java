/*
 * Pulls Groovy scripts out of an OpenDocument XML tree and removes their text from the document.
 * It gathers every text:p paragraph below the root in document order, then scans them with a flag
 * that is set by a paragraph reading exactly "beginGroovy" and cleared by one reading "endGroovy".
 * Paragraphs between the markers are joined into one script per block and handed to the
 * ScriptContext. The marker and script paragraphs are then detached, and all other paragraphs stay
 * in place.
 */
package com.gallabex.report.od;

import com.gallabex.report.script.ScriptContext;
import com.gallabex.util.StringHelper;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filter;
import org.jdom2.util.IteratorIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptContextHelper {

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	public static void initScriptContext(ScriptContext scriptContext, Element rootElement) {
		boolean inGroovyScript = false;
		List<Element> textElementList = new ArrayList<Element>();
		
		Filter<Element> filter = new ElementFilter("p", ODConstants.nsText);
		
		// All paragraphs are copied into a list before anything is detached, so the tree is not
		// changed while getDescendants walks it.
		IteratorIterable<Element> descendants = rootElement.getDescendants(filter);
		while(descendants.hasNext()){
			Element childElement = descendants.next();
			textElementList.add(childElement);
        }
		
		StringBuilder groovyScriptBuilder = new StringBuilder();
		
		Iterator<Element> it = textElementList.iterator();
		while(it.hasNext()) {
			Element textElem = it.next();
			
			String text = textElem.getValue();
			text = StringHelper.trim(text);
			
			// Markers are matched only after trimming, so surrounding blanks do not matter; a
			// "beginGroovy" inside an open block goes to the script branch as plain text.
			if(!inGroovyScript && "beginGroovy".equals(text)) {
				inGroovyScript = true;
			}
			else if(inGroovyScript && "endGroovy".equals(text)) {
				inGroovyScript = false;
				
				String groovyScript = groovyScriptBuilder.toString();
				scriptContext.addGroovyScript(groovyScript);
				
				log.info("Groovy script found: \"" + StringHelper.getFirstNonEmptyLine(groovyScript) + "...\"");
				
				groovyScriptBuilder.setLength(0);
			}
			else if(inGroovyScript) {
				// The untrimmed value is appended, so script lines keep their indentation.
				text = textElem.getValue();
				groovyScriptBuilder.append(text);
				groovyScriptBuilder.append('\n');
			}
			else {
				// Dropping non-script paragraphs from the list is what keeps them in the document,
				// since only the elements left in the list are detached below.
				it.remove();
			}
		}
		
		for(Element element : textElementList) {
			element.detach();
		}
	}
}
