package com.gallabex.report.od;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * A cached version of the ValueExtractor.
 */
public class CachedValueExtractor implements ValueExtractor
{
	/**
	 * Keyed by the full name and never cleared. It is a plain HashMap, so one instance shared
	 * across threads needs outside locking.
	 */
	private Map<String, List<String>> nameCache = new HashMap<String, List<String>>();

	public CachedValueExtractor()
	{
	}

	/**
	 * Gets a value from the data object. The name may be a path of property names
	 * separated by '.'; each part is resolved from a Map, an ODRecord or a bean property.
	 * The character '$' is ignored.
	 *
	 * @param data The object which holds the data
	 * @param name The name of the property
	 * @return The value of the field
	 */
	@Override
    public Object getValue(Object data, String name) throws NoSuchFieldException
	{
		List<String> names = extractNames(name);

		Object object = data;

		// Each part is read from the previous result. A null in between makes PropertyUtils fail,
		// which ends as NoSuchFieldException.
		for (String partName : names) {
			object = getValueIntern(object, partName);
		}

		return object;
	}

	private Object getValueIntern(Object data, String name) throws NoSuchFieldException
	{
		Object value = null;

		if (data instanceof Map<?,?>) {
			Map<?,?> map = (Map<?,?>) data;
			// A missing key throws, while a key mapped to null yields null.
			if (map.containsKey(name)) {
				value = map.get(name);
			} else {
				throw new NoSuchFieldException(name);
			}
		} else if (data instanceof ODRecord) {
			ODRecord odRecord = (ODRecord) data;
			if (odRecord.containsKey(name)) {
				value = odRecord.get(name);
			} else {
				throw new NoSuchFieldException(name);
			}
		} else {
			// Reflection
			try {
				// Any failure, including a throwing getter, becomes NoSuchFieldException and the
				// cause is dropped.
				value = PropertyUtils.getSimpleProperty(data, name);

			} catch (Exception e) {
				throw new NoSuchFieldException(name);
			}
		}

		return value;
	}

	private List<String> extractNames(String name)
	{
		List<String> names = nameCache.get(name);
		if (names == null) {
			names = new ArrayList<String>();

			char[] chars = name.toCharArray(); 
			StringBuffer sb = new StringBuffer();

			// Empty parts are skipped and '$' is dropped, so "$a..b$c." gives ["a", "bc"]. A name
			// of only dots gives an empty list, and getValue then returns data itself.
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '.') {
					if (sb.length() > 0) {
						names.add(sb.toString());
						sb.setLength(0);
					}
				} else if (chars[i] != '$') {
					sb.append(chars[i]);
				}
			}

			if (sb.length() > 0) {
				names.add(sb.toString());
			}
			// The cached list is returned to every caller of the same name and must not be
			// changed.
			this.nameCache.put(name, names);
		}
		return names;
	}
}
