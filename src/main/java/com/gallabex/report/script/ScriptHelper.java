package com.gallabex.report.script;

import com.gallabex.report.od.BooleanFormat;
import com.gallabex.time.TimeFormatter;
import com.gallabex.util.DateHelper;
import com.gallabex.util.FileHelper;
import com.gallabex.util.HtmlHelper;
import com.gallabex.util.NumberHelper;
import com.gallabex.util.StringHelper;
import com.gallabex.util.TypeHelper;

import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Text;

public class ScriptHelper {
    /**
     * Check if the content contains a Groovy expression.
     *
     * @param content
     *            The content
     * @return true if the content contains at least one Groovy expression
     */
    public static boolean containsGroovy(String content) {
        // Only the first "&{" is looked at, and any later '}' counts, even one that belongs to
        // another construct.
        if (content != null) {
            int idx = content.indexOf("&{");
            if (idx >= 0) {
                if (content.indexOf('}', idx + 2) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the content contains a JEXL expression.
     *
     * @param content
     *            The content
     * @return true if the content contains at least one JEXL expression
     */
    public static boolean containsJexl(String content) {
        // Same loose test as containsGroovy, for "${".
        if (content != null) {
            int idx = content.indexOf("${");
            if (idx >= 0) {
                if (content.indexOf('}', idx + 2) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the content contains an expression.
     *
     * @param content
     *            The content
     * @return true if the content contains at least one expression of any
     *         kind.
     */
    public static boolean containsScript(String content) {
        if (containsJexl(content) || containsGroovy(content)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the content is a Groovy script
     *
     * @param content
     *            The content
     * @return true if the content is a Groovy script
     */
    public static boolean isGroovy(String content) {
        if (content != null && content.length() >= 3) {
            if (content.startsWith("&{") && content.endsWith("}")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the content is a JEXL script
     *
     * @param content
     *            The content
     * @return true if the content is a JEXL script
     */
    public static boolean isJexl(String content) {
        if (content != null && content.length() >= 3) {
            if (content.startsWith("${") && content.endsWith("}")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the content is a JEXL or Groovy script
     *
     * @param content
     *            The content
     * @return true if the content is a JEXL or Groovy script
     */
    public static boolean isScript(String content) {
        // Only the first two and the last character are checked, not brace balance, so "${a}x${b}"
        // also counts as one script. The length of at least 3 keeps the markers from overlapping,
        // so substring(2, length - 1) is valid; "${}" yields "".
        if (content != null && content.length() >= 3) {
            if ((content.startsWith("${") || content.startsWith("&{"))
                    && content.endsWith("}")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the markers of an expression from the content, if present, leave
     * the content unchanged otherwise.
     *
     * @param script
     *            The expression
     */
    public static String removeScriptMarker(String script) {
        String scriptWithoutMarker = null;

        // Strips exactly two leading and one trailing character, e.g. "${a.b}" becomes "a.b".
        if (isScript(script)) {
            scriptWithoutMarker = script.substring(2, script.length() - 1);
        } else {
            scriptWithoutMarker = script;
        }
        return scriptWithoutMarker;
    }

    /**
     * Remove the expressions from the content
     *
     * @param e
     *            The content
     */
    public static void removeScript(Element e) {
        // Walks the whole subtree. Text nodes are changed in place with setText, so the content
        // list being iterated keeps its structure.
        List<?> children = e.getContent();
        for (Object child : children) {
            if (child instanceof Element) {
                removeScript((Element) child);
            } else if (child instanceof Text) {
                Text text = (Text) child;
                String chars = text.getValue();
                chars = removeScripts(chars);
                text.setText(chars);
            }
        }
    }

    /**
     * Split and remove the expressions from a string.<br>
     * <br>
     * "bla${xxx}bla&{yyy}bla" becomes "blablabla"
     *
     * @param value
     *            The string
     * @return The string without expressions
     */
    public static String removeScripts(String value) {
        if (value == null) {
            return null;
        }

        final StringBuffer result = new StringBuffer();

        // Text parts are appended in their original order. Expression parts are dropped, and
        // unclosed ones are kept as text.
        List<String> parts = split(value);
        for (String part : parts) {
            if (!isScript(part)) {
                result.append(part);
            }
        }

        return result.toString();
    }

    /**
     * Split a string into its expressions and non-expressions.<br>
     * <br>
     * "bla${xxx}bla&{yyy}bla" is split to ["bla", "${xxx}", "bla", "&{yyy}",
     * "bla"]
     *
     * @param value
     *            The string
     * @return The split string with expressions
     */
    public static List<String> split(String value) {
        // Returns null for null input and an empty list for an empty string.
        List<String> result = null;
        if (value != null) {
            result = new ArrayList<String>();
            final char[] chars = value.toCharArray();

            final StringBuilder part = new StringBuilder();
            boolean isScript = false;
            int openingBracketCount = 0;

            // Seeing "${" or "&{" outside an expression starts a new part. The i++ consumes the
            // '{' so it is not counted a second time, since the count already starts at 1.
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                // we need to test this first, because otherwise elements like
                // &${aa">}
                // would be tested for end without the marker and thus be wrong
                if ((c == '$' || c == '&') && !isScript
                        && chars.length > i + 1 && chars[i + 1] == '{') {
                    isScript = true;
                    i++;
                    openingBracketCount = 1;
                    // terminate element because a new expression starts
                    if (part.length() > 0) {
                        result.add(part.toString());
                        part.setLength(0);
                    }
                    part.append(c);
                    part.append('{');
                } else if (c == '{') {
                    if (isScript) {
                        openingBracketCount++;
                        part.append(c);
                    } else {
                        part.append(c);
                    }
                } else if (c == '}') {
                    // A '}' outside an expression is ordinary text. Inside one, the part is closed
                    // only when the count drops back to 0, e.g. "a${x{y}}b" gives ["a", "${x{y}}",
                    // "b"].
                    if (isScript) {
                        openingBracketCount--;
                        part.append(c);
                        if (openingBracketCount == 0) {
                            // full expression found, reset everything
                            result.add(part.toString());
                            part.setLength(0);
                            isScript = false;
                        }
                    } else {
                        part.append(c);
                    }
                } else {
                    part.append(c);
                }
            }
            // An unclosed expression such as "x${abc" leaves "${abc" as a trailing part. It does
            // not end with '}', so isScript rejects it and removeScripts keeps it as text.
            if (part.length() > 0) {
                result.add(part.toString());
            }
        }
        return result;
    }

    /**
     * Returns a Map of default variables available for all scripts.
     *
     * @param language
     *            The language code, e.g. "de", or null to use the JVM default
     * @return The context scope of the script with some default variables
     */
    public static Map<String, Object> getDefaultVariables(String language) {
        // A non-null language builds a locale with no country, so the date and time formats follow
        // only the language's conventions.
        Locale locale = null;
        if (language != null) {
            locale = new Locale(language);
        } else {
            locale = Locale.getDefault();
        }

        // A new map is built on every call, so callers can add or replace entries without
        // affecting other scripts.
        Map<String, Object> environment = new HashMap<String, Object>();
        // Each helper is put in twice, under a long name and a short alias, and both names refer
        // to the same instance.
        environment.put("booleanFormat", BooleanFormat.getInstance());
        environment.put("bf", BooleanFormat.getInstance());

        environment.put("valueConverter", ValueConverter.getInstance());
        environment.put("vc", ValueConverter.getInstance());

        // helpers
        environment.put("dateHelper", DateHelper.getInstance());
        environment.put("dh", DateHelper.getInstance());
        environment.put("typeHelper", TypeHelper.getInstance());
        environment.put("th", TypeHelper.getInstance());
        environment.put("numberHelper", NumberHelper.getInstance());
        environment.put("nh", NumberHelper.getInstance());
        environment.put("stringHelper", StringHelper.getInstance());
        environment.put("sh", StringHelper.getInstance());
        environment.put("htmlHelper", HtmlHelper.getInstance());
        environment.put("hh", HtmlHelper.getInstance());
        environment.put("fileHelper", FileHelper.getInstance());
        environment.put("fh", FileHelper.getInstance());

        environment.put("shortDate",
                TimeFormatter.getDateInstance(FormatStyle.SHORT, locale));
        environment.put("mediumDate",
                TimeFormatter.getDateInstance(FormatStyle.MEDIUM, locale));
        environment.put("longDate",
                TimeFormatter.getDateInstance(FormatStyle.LONG, locale));
        environment.put("shortTime",
                TimeFormatter.getTimeInstance(FormatStyle.SHORT, locale));
        environment.put("mediumTime",
                TimeFormatter.getTimeInstance(FormatStyle.MEDIUM, locale));
        environment.put("longTime",
                TimeFormatter.getTimeInstance(FormatStyle.LONG, locale));
        environment.put("shortDateTime", TimeFormatter.getDateTimeInstance(
                FormatStyle.SHORT, FormatStyle.SHORT, locale));
        environment
                .put("mediumDateTime", TimeFormatter.getDateTimeInstance(
                        FormatStyle.MEDIUM, FormatStyle.MEDIUM, locale));
        environment.put("longDateTime", TimeFormatter.getDateTimeInstance(
                FormatStyle.LONG, FormatStyle.LONG, locale));
        // The "w" pattern is given no locale here, unlike the formatters above.
        environment.put("weekInYear", TimeFormatter.getInstance("w"));

        return environment;
    }
}
