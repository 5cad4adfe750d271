package com.ixranix.guifx;

import com.ixranix.util.TextUtils;

import javafx.util.StringConverter;

/**
 * Converter for port numbers in a SpinnerValueFactory.
 * Text is trimmed before parsing.
 * <p>
 * Invalid values are replaced by 0.
 */
public class PortStringConverter extends StringConverter<Integer> {

    public PortStringConverter() {
    }

    /**
     * Blank or unparseable text yields 0, which is never a valid port. For example, " 8080 " gives
     * 8080, while "", "abc" and a number too large for an int give 0.
     */
    public Integer parse(String s) {
        Integer value = 0;
        if (!TextUtils.isBlank(s)) {
            try {
                value = Integer.valueOf(s.trim());
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    public String format(Integer integer) {
        // A null value formats as empty text.
        if (integer == null) {
            return "";
        } else {
            return Integer.toString(integer);
        }
    }

    @Override
    public Integer fromString(String string) {
        return parse(string);
    }

    @Override
    public String toString(Integer object) {
        return format(object);
    }
}
