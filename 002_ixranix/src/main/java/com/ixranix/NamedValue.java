/*
 * Holds a name paired with a long value. The value is boxed to Long when stored, so getValue never
 * returns null.
 */
package com.ixranix;

public class NamedValue {

    private String name;
    private Long value;

    public NamedValue(String name, long value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Long getValue() {
        return value;
    }
}
