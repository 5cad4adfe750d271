/*
 * Pairs each autoscan label with its numeric value by array index, then builds two read-only
 * lookup maps between them once, when the class loads.
 */
package com.ixranix.pref;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Autoscan values and labels. */
public class Autoscan {

  /**
   * These are parallel arrays: labels[i] belongs to values[i], for example "1 hour" to 60, so both
   * must keep the same length and order.
   */
  public static String[] labels = {"Disabled", "15 min", "1 hour", "3 hours", "12 hours", "1 day", "3 days", "1 week"};
  public static Integer[] values = {0, 15, 60, 180, 720, 1440, 4320, 10080};

  public static Map<String, Integer> labelToValue;
  public static Map<Integer, String> valueToLabel;

  static {
    Map<String, Integer> byLabel = new HashMap<>();
    Map<Integer, String> byValue = new HashMap<>();
    for (int i = 0; i < labels.length; i++) {
      byLabel.put(labels[i], values[i]);
      byValue.put(values[i], labels[i]);
    }
    labelToValue = Collections.unmodifiableMap(byLabel);
    valueToLabel = Collections.unmodifiableMap(byValue);
  }



}
