/*
 * Collects request parameters in insertion order in a LinkedHashMap, with add calls chained.
 */
package com.zenradex.core.web;

import java.util.LinkedHashMap;
import java.util.Map;

/** The parameters of one request; WebService sends them as the JSON body. */
public class ParamMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    public static ParamMap create() {
        return new ParamMap();
    }

    /** A null value leaves the key out. */
    public ParamMap add(String key, Object value) {
        // Adding null after a value removes it: add("a", 1).add("a", null) sends no "a".
        if (value != null)
            values.put(key, value);
        else
            values.remove(key);
        return this;
    }
}
