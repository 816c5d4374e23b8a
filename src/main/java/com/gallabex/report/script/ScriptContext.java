/*
 * Evaluates script expressions embedded in text, choosing JEXL or Groovy for each part according
 * to ScriptHelper, against one set of variables. setVariable writes to the JEXL context and, when
 * Groovy is on the classpath, to the Groovy binding as well; setLanguage reloads the language
 * defaults into both. evaluateString splits text into parts and replaces each recognised
 * expression with its formatted result, keeping the original part when evaluation fails or yields
 * nothing; evaluateExpression returns the raw result object. JEXL expressions are compiled once
 * into a static cache keyed by source, and Groovy work is delegated to GroovyScriptContext. Queued
 * Groovy scripts run only when runGroovyScripts is called.
 */
package com.gallabex.report.script;

import com.gallabex.i18n.I18NString;
import com.gallabex.report.od.ODRecord;
import com.gallabex.util.CurrencyAmount;
import com.gallabex.util.SimpleCache;
import com.gallabex.util.StringHelper;
import com.gallabex.util.TypeHelper;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;
import org.apache.commons.jexl.JexlContext;
import org.apache.commons.jexl.JexlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context for evaluating Jexl and Groovy
 */

public class ScriptContext implements Cloneable {
	private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	public static final String DATA = "data";

	/**
	 * Static and shared by every context; each evaluation passes this instance's jexlContext, so
	 * the variables themselves are not shared.
	 */
	private static SimpleCache<Expression> jexlExpressionCache = new SimpleCache<Expression>(2000);

	private ClassLoader classLoader;

	private GroovyScriptContext groovyScriptContext;

	private String language = null;

	private JexlContext jexlContext;

	private List<String> groovyScriptList = new ArrayList<String>();

	private String contextInfo;

	private Locale locale;

	public ScriptContext() {
		this(null, null);
	}

	public ScriptContext(String language) {
		this(language, null);
	}

	/**
	 * Groovy support is optional: without it groovyScriptContext stays null, and Groovy paths then
	 * skip, return false, fall back to the JEXL map or throw. setLanguage runs last, so the
	 * defaults reach every context created above.
	 */
	public ScriptContext(String language, ClassLoader classLoader) {

		this.classLoader = classLoader;

		jexlContext = JexlHelper.createContext();

		if (isGroovyAvailable()) {
			groovyScriptContext = new GroovyScriptContext(classLoader);
		}
		else {
			log.info("Attention: ScriptContext created without Groovy capabilities since Groovy not found on classpath");
		}

		setLanguage(language);
	}

	/**
	 * The locale is not copied but rebuilt from the language by the delegated constructor.
	 * Defaults loaded there are then overwritten by the copied variables, and the script list is
	 * copied so that queuing scripts on the clone leaves the original's list unchanged.
	 */
	private ScriptContext(ScriptContext scriptContext) {
		this(scriptContext.language, scriptContext.classLoader);

		jexlContext.setVars(scriptContext.jexlContext.getVars());
		groovyScriptContext.setVariables(scriptContext.groovyScriptContext.getVariables());
		groovyScriptList = new ArrayList<String>(scriptContext.groovyScriptList);
		contextInfo = scriptContext.contextInfo;
	}

	@Override
	public ScriptContext clone() {
		return new ScriptContext(this);
	}

	public void addGroovyScript(String groovyScript) {
		groovyScriptList.add(groovyScript);
	}

	public void runGroovyScripts() {
		for (String groovyScript : groovyScriptList) {
			runCachedGroovyScript(groovyScript);
		}
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * A null language falls back to the JVM default locale; "de" gives the language "de" and the
	 * locale new Locale("de"). Defaults are reapplied to both contexts, overwriting variables with
	 * the same names that were set earlier.
	 */
	public void setLanguage(String language) {
		if (language != null) {
			this.language = language;
			this.locale = new Locale(language);
		} else {
			this.language = Locale.getDefault().getLanguage();
			this.locale = Locale.getDefault();
		}

		if (groovyScriptContext != null) {
			groovyScriptContext.setVarsInGroovyBinding(this.language);
		}

		setVarsInJexlContext();
	}

	public String getContextInfo() {
		return contextInfo;
	}

	public void setContextInfo(String contextInfo) {
		this.contextInfo = contextInfo;
	}

	/**
	 * Sets a variable value
	 * Adds the variable value to Jexl as well as to Groovy
	 */
	public void setVariable(String variable, Object value) {
		jexlContext.getVars().put(variable, value);
		if (groovyScriptContext != null) {
			groovyScriptContext.setVariable(variable, value);
		}
	}

	/**
	 * An ODRecord is exposed only as data; a Map as data plus one variable per entry; any other
	 * object as data plus a name built from its class. Map entries are set after data, so a key
	 * named data replaces the map itself.
	 */
	public void setVariable(Object value) {
		if (value instanceof ODRecord) {
			setVariable(DATA, value);
		} else if (value instanceof Map) {
			Map map = (Map)value;
			setVariable(DATA, value);
			Set<Map.Entry> entrySet = map.entrySet();
			for (Map.Entry entry : entrySet) {
			    String key = TypeHelper.toString(entry.getKey());
				setVariable(key, entry.getValue());
			}
		} else {
			setVariable(buildVariableName(value), value);
			setVariable(DATA, value);
		}
	}

	/**
	 * Example: a class named InvoiceCVO becomes invoiceCVO after lowercasing and then invoice once
	 * the three-character suffix is cut; InvoiceVO also becomes invoice. The CVO test must come
	 * first because CVO also ends with VO.
	 */
	private String buildVariableName(Object value) {

		String name = value.getClass().getSimpleName();

		// we do not want upper case leading names such as ODRecordCVO or ODRecordVO
		name = Character.toLowerCase(name.charAt(0)) + name.substring(1);

		// we want the name without VO or CVO at the end
		if (name.endsWith("CVO")) {
			name = name.substring(0, name.length() - 3);
		} else if (name.endsWith("VO")) {
			name = name.substring(0, name.length() - 2);
		}

		return name;
	}

	/**
	 * Removes the variables whose names are not among the given ones, from Jexl as well as from Groovy.
	 */
	public void retainVariables(Collection<?> names) {
		// Both key sets are live views, so retainAll removes entries directly. With Groovy present
		// the second line prunes the binding; without Groovy it prunes the JEXL map a second time.
		jexlContext.getVars().keySet().retainAll(names);
		getVariables().keySet().retainAll(names);
	}

	public Map getVariables() {
		if (groovyScriptContext != null) {
			return groovyScriptContext.getVariables();
		} else {
			return jexlContext.getVars();
		}
	}

	/**
	 * Evaluates a String and passes the result through ScriptHelper.removeScripts
	 *
	 * @return String
	 */
	public String evaluateStringRemoveScript(String text) {
		String result = evaluateString(text);
		result = ScriptHelper.removeScripts(result);
		return result;
	}

	/**
	 * Evaluates a String and takes only the evaluation if an according context was found
	 *
	 * @return String
	 */
	public String evaluateString(String text) {
		if (text == null) {
			return null;
		}

		// The escaped &amp;{ form is turned back into &{ so that HTML-escaped text is split the
		// same way as unescaped text.
		StringBuffer result = new StringBuffer(text.length());

		text = text.replace("&amp;{", "&{");

		List<String> parts = ScriptHelper.split(text);

		for (String part : parts) {

			boolean isJexl = ScriptHelper.isJexl(part);
			boolean isGroovy = ScriptHelper.isGroovy(part);

			if (isJexl || isGroovy) {

				try {

					// Cuts the two leading characters and the last one that frame the expression;
					// a part of length 7 keeps its characters at index 2 to 5.
					String scriptExpression = part.substring(2, part.length() - 1);

					// Entities are decoded so that quotes and ampersands written as entities in
					// markup reach the script as real characters.
					scriptExpression = replaceHTML(scriptExpression);

					Object scriptResult = null;

					if (isJexl) {
						scriptResult = evaluateCachedJexlExpression(scriptExpression);
					} else if (isGroovy && groovyScriptContext != null) {
						scriptResult = groovyScriptContext.runCachedGroovyScript(scriptExpression);
					}

					// A null result, a Collection, a Groovy part without Groovy on the classpath,
					// or any exception leaves the original part, markers included, in the output.
					if (scriptResult != null) {
						if (scriptResult instanceof I18NString) {
							I18NString i18nString = (I18NString) scriptResult;
							// Localised strings and currency amounts are rendered for the context
							// language; every other result uses toString.
							part = i18nString.getString(language);
						} else if (scriptResult instanceof Collection) {
							// collections leave the part unchanged
						} else if (scriptResult instanceof CurrencyAmount) {
							CurrencyAmount currencyAmount = (CurrencyAmount) scriptResult;
							part = currencyAmount.format(language);
						} else {
							part = scriptResult.toString();
						}
					}

				} catch (Exception e) {
					// Logged at debug level only, so a failed evaluation leaves no trace at normal
					// log levels.
					log.debug("Couldn't evaluate " + part + " (" + contextInfo + "): " + e.getMessage());
				}
			}
			result.append(part);

		}

		return result.toString();
	}

	/**
	 * Evaluates an expression
	 *
	 * @return Object
	 */
	public Object evaluateExpression(String text) {
		Object result = null;

		boolean isJexl = ScriptHelper.isJexl(text);
		boolean isGroovy = ScriptHelper.isGroovy(text);

		// The length check leaves out texts too short to hold anything between the markers. Unlike
		// evaluateString no HTML decoding happens here, and null is returned when the text is not
		// a script or its evaluation fails.
		if ((isJexl || isGroovy) && text.length() > 3) {
			String scriptExpression = text.substring(2, text.length() - 1);
			try {
				if (isJexl) {
					result = evaluateCachedJexlExpression(scriptExpression);
				} else if (isGroovy && groovyScriptContext != null) {
					result = groovyScriptContext.runCachedGroovyScript(scriptExpression);
				}

			} catch (Exception e) {
				log.info("Couldn't evaluate " + text + " (contextInfo: " + contextInfo + "): " + e.getMessage());
				log.debug("Couldn't evaluate " + text + " (contextInfo: " + contextInfo + "): " + e.getMessage(), e);
			}
		}

		return result;
	}

	private void setVarsInJexlContext() {
		// Defaults are only added or overwritten; variables set earlier under other names are
		// kept.
		Map<String, Object> defaultVariables = ScriptHelper.getDefaultVariables(language);
		// to set all variables from the common jexl variables and use them while evaluating a jexl expression
		jexlContext.getVars().putAll(defaultVariables);
	}

	/**
	 * caches each jexl expression so that it need not be compiled multiple times
	 *
	 */
	private Object evaluateCachedJexlExpression(String jexlExpressionSourceString) throws Exception {

		// On a miss the expression is compiled and cached; createExpression throws on invalid
		// syntax before the put, so a failed compile is never stored.
		Expression expression = jexlExpressionCache.getElement(jexlExpressionSourceString);

		if (expression == null) {

			expression = ExpressionFactory.createExpression(jexlExpressionSourceString);
			jexlExpressionCache.putElement(jexlExpressionSourceString, expression);
		}

		return expression.evaluate(jexlContext);
	}

	/**
	 * Without Groovy this returns false even when the variable is set in the JEXL context.
	 */
	public boolean containsVariable(String variable) {
		if (groovyScriptContext != null) {
			return groovyScriptContext.containsVariable(variable);
		} else {
			return false;
		}
	}

	/**
	 * A missing Groovy library raises ClassNotFoundException, which is caught here and turned into
	 * false.
	 */
	private static boolean isGroovyAvailable() {
		try {
			Class.forName("groovy.lang.GroovyShell");
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * The script's return value is discarded, so scripts run only for their side effects on the
	 * binding. Unlike evaluateExpression, this throws when Groovy is missing and lets script
	 * failures propagate as RuntimeException.
	 */
	public void runCachedGroovyScript(String script) {
		if (groovyScriptContext != null) {
			groovyScriptContext.runCachedGroovyScript(script);
		} else {
			throw new RuntimeException("Couldn't run groovy script, no Groovy on classpath (contextInfo: " + contextInfo + ")");
		}
	}

	public String runCachedGroovyTemplate(String textMessage) throws Exception {
		if (groovyScriptContext != null) {
			// Renders with the locale derived in setLanguage, not the current default locale.
			return groovyScriptContext.runCachedGroovyTemplate(textMessage, locale);
		} else {
			throw new RuntimeException("Couldn't run groovy script, no Groovy on classpath (contextInfo: " + contextInfo + ")");
		}
	}

	public static String replaceHTML(String s) {
      	if (s == null){
      		return null;
      	}
		// The two arrays are paired by position: &#34; and &quot; become a double quote, &#38; and
		// &amp; become an ampersand, and &#39; becomes an apostrophe.
		return StringHelper.replace(s, new String[] { "&#34;", "&#34;", "&quot;", "&#38;", "&amp;", "&#39;", "&#39;" }, new String[] { "\"", "\"", "\"", "&", "&", "'", "_" });
    }
}
