/*
 * Version and build date sent as JSON {"version", "buildDate"}. Jackson reads and writes the
 * fields directly, ignoring getters and setters, and skips unknown properties when reading.
 */
package com.ixranix.provider.api.admin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The version and build date read from the jar manifest (/admin-api/version).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class BuildInfo {
    @JsonProperty("version")
    private String version;

    @JsonProperty("buildDate")
    private String buildDate;

    /**
     * Lets Jackson create an instance when reading JSON; the fields then stay null until filled.
     */
    public BuildInfo() {
    }

    public BuildInfo(String version, String buildDate) {
        this.version = version;
        this.buildDate = buildDate;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildDate() {
        return buildDate;
    }
}
