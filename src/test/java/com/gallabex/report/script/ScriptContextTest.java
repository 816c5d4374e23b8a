/*
 * Tests ScriptContext, which evaluates strings that mix text with ${...} and &{...} parts in a
 * given language. The tests use the helpers shortDate, bf and vc, and check how results are
 * written by the kind of value they are. Parts that can't be evaluated are left as written. An
 * object can be bound both under its own name and as data, and Groovy script blocks and templates
 * run against the same variables.
 */
package com.gallabex.report.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gallabex.i18n.LanguageString;
import com.gallabex.util.CurrencyAmount;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScriptContextTest {

	@Test
	void evaluatesJexlAndGroovyPartsWithTheDefaultVariables() {
		ScriptContext context = new ScriptContext("de");
		context.setVariable(Map.of("name", "Anna", "day", LocalDate.of(2024, 3, 1), "paid", Boolean.TRUE, "level", 2));
		// In the German context shortDate writes 1 March 2024 as 01.03.24, bf picks bezahlt for
		// true, and vc maps 2 to gold with none as its default.
		assertEquals("Anna, ANNA: 01.03.24, bezahlt, gold",
				context.evaluateString("${name}, &{name.toUpperCase()}: ${shortDate.format(day)}, "
						+ "${bf.format(paid, 'bezahlt', 'offen')}, ${vc.convert(level, 1, 'silver', 2, 'gold', 'none')}"));
		// evaluateExpression returns the value itself, here a LocalDate, not its text.
		assertEquals(LocalDate.of(2024, 3, 1), context.evaluateExpression("&{day}"));
		// quotes written as HTML entities
		assertEquals("bezahlt", context.evaluateString("${bf.format(paid, &#34;bezahlt&#34;, &quot;offen&quot;)}"));
	}

	@Test
	void writesResultsByTheirKindAndKeepsWhatCannotBeEvaluated() {
		ScriptContext context = new ScriptContext("en");
		// A LanguageString resolves to the text for the context language en, so title becomes
		// Invoice.
		context.setVariable("title", new LanguageString(Map.of("de", "Rechnung", "en", "Invoice")));
		context.setVariable("total", new CurrencyAmount(new BigDecimal("1234.5"), "EUR"));
		context.setVariable("items", List.of("a", "b"));
		// 1234.5 EUR becomes 1,234.50 EUR; the list, the unset variable and the division by zero
		// are left as they were written.
		assertEquals("Invoice: 1,234.50 EUR ${items} ${missing} &{1/0}",
				context.evaluateString("${title}: ${total} ${items} ${missing} &{1/0}"));
		// The &amp; entity is decoded to &, and since x is unset the part stays as &{x}.
		assertEquals("&{x}", context.evaluateString("&amp;{x}"));
		// Text with no expression gives null, not the text.
		assertNull(context.evaluateExpression("plain text"));
	}

	@Test
	void bindsAnObjectUnderItsNameAndAsData() {
		ScriptContext context = new ScriptContext("en");
		context.setVariable(new CustomerCVO("Anna"));
		// A single object set without a name is expected under customer as well as under data.
		assertEquals("Anna Anna", context.evaluateString("${customer.name} ${data.name}"));
	}

	@Test
	void runsGroovyTemplatesAndScriptBlocks() throws Exception {
		ScriptContext context = new ScriptContext("en");
		// The script is only stored here; it runs at runGroovyScripts, by which time name is Bob.
		context.addGroovyScript("greeting = 'Hello ' + name");
		context.setVariable("name", "Bob");
		context.runGroovyScripts();
		assertEquals("Hello Bob!", context.evaluateString("&{greeting}!"));
		// The template fills in ${name} and evaluates <%= 1 + 2 %> to 3.
		assertEquals("Dear Bob, 3 items", context.runCachedGroovyTemplate("Dear ${name}, <%= 1 + 2 %> items"));
	}

	/**
	 * The class and getName are public so the expressions in the test can read the name.
	 */
	public static class CustomerCVO {
		private final String name;

		CustomerCVO(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
