package com.ixranix.provider.api.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reading position of a user in a book or comic, as stored in the bookmark table and exchanged as
 * JSON with the readers: {"documentId", "isBook", "mark", "isFinished", "lastUpdate"}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bookmark {

	@JsonProperty("documentId")
	private long documentId;
	@JsonProperty("isBook")
	private boolean isBook;
	@JsonProperty("mark")
	private String mark;
	@JsonProperty("isFinished")
	private boolean isFinished;
	@JsonProperty("lastUpdate")
	private long lastUpdate;

	public Bookmark() {
	}

	public Bookmark(long documentId, boolean isBook, String mark, boolean isFinished, long lastUpdate) {
		this.documentId = documentId;
		this.isBook = isBook;
		this.mark = mark;
		this.isFinished = isFinished;
		this.lastUpdate = lastUpdate;
	}

	/** The position in the document: "spineIndex#..." for an epub, the page for the page readers. */
	public String getMark() {
		return mark;
	}

	/** Whether the document has been read to its end. */
	public boolean isFinished() {
		return isFinished;
	}
}
