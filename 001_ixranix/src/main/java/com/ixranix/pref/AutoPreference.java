/*
 * Marks fields with a display name and description, both required, kept at runtime for reflection.
 */
package com.ixranix.pref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoPreference {
    String displayName();
    String description();
}
