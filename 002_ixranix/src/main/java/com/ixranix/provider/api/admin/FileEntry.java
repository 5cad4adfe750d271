package com.ixranix.provider.api.admin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One line of the admin folder browser: a display name, the full path it opens, and whether it
 * can be chosen as a shared folder (false for the "Back" line).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY)
class FileEntry {
    @JsonProperty("name")
    private String name;

    @JsonProperty("path")
    private String path;

    @JsonProperty("selectable")
    private boolean selectable;

    FileEntry(String name, String path, boolean selectable) {
        this.name = name;
        this.path = path;
        this.selectable = selectable;
    }
}
