/*
 * Holds the scan state that the admin API sends as JSON. Jackson reads and writes only the
 * annotated fields, ignores getters and setters, and skips unknown properties when reading. update
 * overwrites every field in one call.
 */
package com.ixranix.provider.api.admin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY)
class ScanStatus {
    @JsonProperty("lastScan")
    private String lastScan;

    @JsonProperty("updatedBooks")
    private int updatedBooks;

    @JsonProperty("removedBooks")
    private int removedBooks;

    @JsonProperty("totalBooks")
    private String totalBooks;

    @JsonProperty("updatedComics")
    private int updatedComics;

    @JsonProperty("removedComics")
    private int removedComics;

    @JsonProperty("totalComics")
    private String totalComics;

    @JsonProperty("currentOperation")
    private String currentOperation;

    @JsonProperty("scanInProgress")
    private boolean scanInProgress;

    void update(String lastScan, int updatedBooks, int removedBooks, int totalBooks, int updatedComics,
            int removedComics, int totalComics, String currentOperation, boolean scanInProgress) {
        this.lastScan = lastScan;
        this.updatedBooks = updatedBooks;
        this.removedBooks = removedBooks;
        // The totals are strings so they can be blank during a scan. For example, totalBooks 42
        // becomes "42" when idle and "" while scanInProgress is true.
        this.totalBooks = scanInProgress ? "" : String.valueOf(totalBooks);
        this.updatedComics = updatedComics;
        this.removedComics = removedComics;
        this.totalComics = scanInProgress ? "" : String.valueOf(totalComics);
        this.currentOperation = currentOperation;
        this.scanInProgress = scanInProgress;
    }
}
