package com.solreno.voidlauncher;

import java.util.HashMap;

/**
 * A map that can be read both ways: putting key to value also puts value to key.
 */
public class TwoWayHashMap extends HashMap<String, String> {

    @Override
    public String put(String key, String value) {
        super.put(value, key);
        return super.put(key, value);
    }
}
