/*
 * Runs Groovy scripts and SimpleTemplateEngine templates against one Binding of variables per
 * instance, compiling each distinct source string only once through static caches that every
 * instance shares. The shell and the template engine are created lazily on first use, with the
 * given class loader when there is one. Variables go into the binding through setVariables,
 * setVariable or setVarsInGroovyBinding before a run. Scripts see them because the binding is
 * attached for that run only; templates receive the binding's variable map. Groovy runtime errors
 * are rethrown as RuntimeException carrying only the message.
 */
package com.gallabex.report.script;

import com.gallabex.i18n.LocaleHelper;
import com.gallabex.util.SimpleCache;
import com.gallabex.util.StringHelper;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Context for evaluating Groovy scripts
 */
public class GroovyScriptContext {

	/**
	 * Static, so a compiled Script is keyed by its source text and shared by every context
	 * instance; one Script object may therefore be run from several contexts, which is why runs
	 * lock on it.
	 */
	private static SimpleCache<Script> groovyScriptCache = new SimpleCache<Script>(2000);
	private static SimpleCache<Template> groovyTemplateCache = new SimpleCache<Template>(200);

	private GroovyShell groovyShell;

	private SimpleTemplateEngine templateEngine;

	private ClassLoader classLoader;

	private Binding groovyBinding = new Binding();

	public GroovyScriptContext() {
	}

	public GroovyScriptContext(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Builds the shell only once per instance; the template engine wraps that same shell, so
	 * scripts and templates compile with the same class loader.
	 */
	private void init() {
		if (groovyShell == null) {
			if (classLoader != null) {
				groovyShell = new GroovyShell(classLoader);
			} else {
				groovyShell = new GroovyShell();
			}

			templateEngine = new SimpleTemplateEngine(groovyShell);
		}
	}

	/**
	 * @return the result of the Groovy script
	 */
	public Object runCachedGroovyScript(String groovyScriptSourceString) {
		// A source that StringHelper.isEmpty accepts returns null without creating the shell or
		// touching the cache.
		if (StringHelper.isEmpty(groovyScriptSourceString)) {
			return null;
		}

		try {
			init();

			Script script = groovyScriptCache.getElement(groovyScriptSourceString);

			if (script == null) {
				// On a cache miss the source is parsed outside any lock and then stored, so later
				// calls with the same text reuse the compiled Script.
				script = groovyShell.parse(groovyScriptSourceString);
				groovyScriptCache.putElement(groovyScriptSourceString, script);
			}

			// The binding is set on the shared Script object itself, so locking on it keeps two
			// contexts from swapping bindings during a run of the same source.
			synchronized (script) {
				try {
					script.setBinding(this.groovyBinding);

					return script.run();
				} finally {
					// Detaching the binding in finally keeps the cached Script from holding on to
					// this context's variables once the run ends, even when the run fails.
					script.setBinding(null);
				}
			}
		} catch (GroovyRuntimeException e) {
			// Only the message survives; the original exception's stack trace and cause are
			// dropped.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Renders the cached Groovy template with the binding's variables in the given locale
	 */
	public String runCachedGroovyTemplate(String groovyTemplateSourceString, Locale locale) throws Exception {
		if (StringHelper.isEmpty(groovyTemplateSourceString)) {
			return null;
		}

		try {
			init();

			Template template = groovyTemplateCache.getElement(groovyTemplateSourceString);

			if (template == null) {
				template = templateEngine.createTemplate(groovyTemplateSourceString);
				groovyTemplateCache.putElement(groovyTemplateSourceString, template);
			}

			// The locale is set for the current thread only while the template writes, and is
			// removed in finally even on failure, so later code on the thread does not inherit it.
			synchronized (template) {
				StringWriter sw = new StringWriter();
				try {
					LocaleHelper.setForThread(locale);
					Map<?, ?> variables = this.groovyBinding.getVariables();
					template.make(variables).writeTo(sw);
				}
				finally {
					LocaleHelper.removeForThread();
				}
				return sw.toString();
			}
		} catch (GroovyRuntimeException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Returns the binding's own map rather than a copy, so changes made through it, such as
	 * retainAll on its key set, change what scripts see.
	 */
	public Map getVariables() {
		return this.groovyBinding.getVariables();
	}

	public boolean containsVariable(String variable) {
		return this.groovyBinding.getVariables().containsKey(variable);
	}

	/**
	 * Sets the default variables for the given language in the binding
	 */
	public void setVarsInGroovyBinding(String language) {
		// Language defaults overwrite variables with the same names and leave every other variable
		// in place.
		Map<String, Object> defaultVariables = ScriptHelper.getDefaultVariables(language);
		for (String name : defaultVariables.keySet()) {
			groovyBinding.setVariable(name, defaultVariables.get(name));
		}
	}

	/**
	 * A null map is ignored; keys are turned into names with toString, so a key of 5 becomes the
	 * variable "5".
	 */
	public void setVariables(Map variables) {
		if (variables != null) {
			Set<Map.Entry> entrySet = variables.entrySet();
			for (Map.Entry mapEntry : entrySet) {
				setVariable(mapEntry.getKey().toString(), mapEntry.getValue());
			}
		}
	}

	public void setVariable(String variable, Object value) {
		this.groovyBinding.setVariable(variable, value);
	}
}
