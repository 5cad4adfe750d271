/*
 * Pairs each autoscan interval label with its number of minutes and exposes the pairing both ways
 * as two read-only maps, built once when the class loads.
 */
package com.ixranix.pref;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Autoscan {
    private static final String[] labels = { "Disabled", "15 min", "1 hour", "3 hours", "12 hours", "1 day", "3 days", "1 week" };
    /**
     * Must stay index-aligned with labels, since entry i of each array forms one pair: "1 day" at
     * index 5 pairs with 24 * 60 = 1440.
     */
    private static final Integer[] values = { 0, 15, 1 * 60, 3 * 60, 12 * 60, 24 * 60, 3 * 24 * 60, 7 * 24 * 60 };
    
    public static Map<String, Integer> labelToValue;
    public static Map<Integer, String> valueToLabel;
    
    static {
        Map<String, Integer> mapLabelToValue = new HashMap<String, Integer>();
        Map<Integer, String> mapValueToLabel = new HashMap<Integer, String>();
        for (int i = 0; i < labels.length; i++) {
            mapLabelToValue.put(labels[i], values[i]);
            mapValueToLabel.put(values[i], labels[i]);
        }
        
        // Wrapped so callers can read the maps but any put on them throws.
        labelToValue = Collections.unmodifiableMap(mapLabelToValue);
        valueToLabel = Collections.unmodifiableMap(mapValueToLabel);
    }
}
