/*
 * Tests how ScriptHelper splits text into ${...} and &{...} parts: nested braces are balanced,
 * stray braces and unclosed expressions stay text, an empty string gives an empty list and null
 * gives null. removeScripts and containsScript count only closed expressions.
 */
package com.gallabex.report.script;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScriptHelperTest {

	@Test
	void splitSeparatesExpressionsByBalancedBracesAndKeepsTheRestAsText() {
		assertEquals(List.of("bla", "${xxx}", "bla", "&{yyy}", "bla"), ScriptHelper.split("bla${xxx}bla&{yyy}bla"));
		assertEquals(List.of("a", "&{m.each{ it }}", "b"), ScriptHelper.split("a&{m.each{ it }}b"));
		assertEquals(List.of("a}b{c $ {d}"), ScriptHelper.split("a}b{c $ {d}"));
		// The lone & before ${a} stays text, and two adjacent expressions come out as separate
		// parts.
		assertEquals(List.of("&", "${a}", "${b}"), ScriptHelper.split("&${a}${b}"));
		// An unclosed ${abc is split off as its own text part rather than joined to x.
		assertEquals(List.of("x", "${abc"), ScriptHelper.split("x${abc"));
		assertEquals(List.of(), ScriptHelper.split(""));
		assertNull(ScriptHelper.split(null));
	}

	@Test
	void removeScriptsDropsWholeExpressionsOnly() {
		assertEquals("a|b|c ${open", ScriptHelper.removeScripts("a${x.y}|b&{ [1].collect{ it } }|c ${open"));
		assertTrue(ScriptHelper.containsScript("x &{a} y"));
		assertFalse(ScriptHelper.containsScript("} ${ not closed"));
	}
}
