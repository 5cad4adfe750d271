/*
 * Current theme and the names of all themes, sent as JSON {"currentTheme", "themes"} from the
 * fields only.
 */
package com.ixranix.provider.api.admin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY)
class ThemeList {
    @JsonProperty("currentTheme")
    private String currentTheme;

    /**
     * Starts empty, so JSON written before update shows [] rather than null.
     */
    @JsonProperty("themes")
    private List<String> themes = new ArrayList<>();

    /**
     * Keeps the given list itself, not a copy; a null argument is written as null.
     */
    void update(String currentTheme, List<String> themes) {
        this.currentTheme = currentTheme;
        this.themes = themes;
    }
}
