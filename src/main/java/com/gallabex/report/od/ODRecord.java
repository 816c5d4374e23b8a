/*
 * A Map from names to values that also remembers the order in which keys were first added, so
 * values can be read by position. A HashMap holds the entries, and keyList holds each key once, in
 * first-insertion order. put, putAll, remove and clear update both, while getValue, getValueList
 * and getKeyValueList walk keyList. An optional defaultCollection is stored alongside the entries.
 */
package com.gallabex.report.od;

import com.gallabex.util.MapHelper;
import com.gallabex.util.Tuple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A record used within an {@link ODList}: {name: value}.
 *
 * The ODRecord implements the {@link Map interface}, but internally uses
 * an {@link HashMap} - but also provides a list of keys in their order
 * as added to this record.
 */
public class ODRecord implements Map<String, Object>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the entries; every lookup and the keySet, entrySet and values views go straight to it,
     * in hash order.
     */
    private HashMap<String, Object> map;
    /**
     * Each key once, in the order it was first put.
     */
    private List<String> keyList = null;
    private Collection defaultCollection = null;

    public ODRecord() {
        this(10);
    }

    public ODRecord(final int initialCapacity) {
        this.map = MapHelper.createHashMap(initialCapacity);
        this.keyList = new ArrayList<String>(initialCapacity);
    }

    /**
     * Looks up by position in keyList: after put("a", 1) and put("b", 2), getValue(1) returns 2; a
     * negative index fails in keyList.get.
     */
    public Object getValue(final int index) {
        if (index >= size()) {
            throw new IndexOutOfBoundsException();
        }
        Object key = keyList.get(index);
        return get(key);
    }

    @Override
    public Object remove(final Object key) {
        // keyList holds each key once, so removing its first match removes the key entirely.
        keyList.remove(key);
        return map.remove(key);
    }

    @Override
    public void clear() {
        map.clear();
        keyList.clear();
        defaultCollection = null;
    }

    /**
     * Overwriting an existing key keeps its first position: putting a, then b, then a again leaves
     * the order [a, b].
     */
    @Override
    public Object put(final String key, final Object value) {
        if (!map.containsKey(key)) {
            keyList.add(key);
        }
        return map.put(key, value);
    }

    @Override
    public void putAll(final Map<? extends String, ? extends Object> m) {
        Collection<? extends String> keys = null;
        // From another ODRecord the ordered key list is used; any other map gives its keySet
        // order.
        if (m instanceof ODRecord) {
            keys = ((ODRecord) m).getKeyList();
        } else {
            keys = m.keySet();
        }
        // transfer the values in key order, so the keyList keeps the source order
        for (final String key : keys) {
            final Object value = m.get(key);
            if (!map.containsKey(key)) {
                keyList.add(key);
            }
            map.put(key, value);
        }
        // transfer the rest of the keys
        for (final String key : m.keySet()) {
            if (!map.containsKey(key)) {
                keyList.add(key);
            }
        }
        // put all of the rest of the entries into the map
        map.putAll(m);
    }

    /**
     * A read-only view backed by keyList, so it shows later changes.
     */
    public List<String> getKeyList() {
        return Collections.unmodifiableList(keyList);
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    /**
     * Values in key order; a key mapped to null gives a null entry.
     */
    public List<Object> getValueList() {
        List<Object> valueList = new ArrayList<Object>(keyList.size());
        for (final String key : keyList) {
            valueList.add(this.get(key));
        }
        return valueList;
    }

    public List<Tuple<String, Object>> getKeyValueList() {
        List<Tuple<String, Object>> keyValueList = new ArrayList<Tuple<String, Object>>(keyList.size());
        for (final String key : keyList) {
            final Object value = this.get(key);
            final Tuple<String, Object> keyValue = new Tuple<String, Object>(key, value);
            keyValueList.add(keyValue);
        }
        return keyValueList;
    }

    /**
     * Stored alongside the entries and set back to null by clear.
     */
    public Collection getDefaultCollection() {
        return defaultCollection;
    }

    public void setDefaultCollection(final Collection defaultCollection) {
        this.defaultCollection = defaultCollection;
    }

    // other java.util.Map interface implementation

    @Override
    public boolean containsKey(final Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return map.containsValue(value);
    }

    @Override
    public Set<java.util.Map.Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public Object get(final Object key) {
        return map.get(key);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public String toString() {
        // Lists each key with the simple class name of its value, or null, in hash order, rather
        // than the values themselves.
        StringBuilder sb = new StringBuilder();
        sb.append("ODRecord {");
        for (final Entry entry : map.entrySet()) {
            sb.append('\n');
            final Object key = entry.getKey();
            Object value = entry.getValue();
            if (value != null) {
                value = value.getClass().getSimpleName();
            } else {
                value = "null";
            }
            sb.append("  ");
            sb.append(key);
            sb.append(": ");
            sb.append(value);
        }
        sb.append("\n}");

        return sb.toString();
    }

}
