package com.ixranix.library;

import java.util.List;

/**
 * A row of the book table: a book file or a folder.
 */
public class LibraryEntry extends LibraryItem {

	private final String title;
	private final String authors;
	private final String description;
	private final List<String> tags;
	private final String language;
	private final int rating;
	private final String seriesName;
	private final int seriesIndex;
	private final String identifier;
	private final String publisher;
	private final String publicationDate;
	private final int pageCount;

	public LibraryEntry(long id, long parentId, long rootId, boolean isDirectory, String title, String authors,
			String description, List<String> tags, String language, int rating, String seriesName, int seriesIndex,
			long fileDate, String filePath, String fileName, String identifier, String publisher, long lastUpdateDate,
			long fileSize, String publicationDate, int pageCount, ReadingStatus status) {
		super(id, parentId, rootId, isDirectory, fileDate, filePath, fileName, lastUpdateDate, fileSize, status);
		this.title = title;
		this.authors = authors;
		this.description = description;
		this.tags = tags;
		this.language = language;
		this.rating = rating;
		this.seriesName = seriesName;
		this.seriesIndex = seriesIndex;
		this.identifier = identifier;
		this.publisher = publisher;
		this.publicationDate = publicationDate;
		this.pageCount = pageCount;
	}

	/** The id of the root folder row this entry lies under (-1 for a root folder). */
	public long getRootId() {
		return rootId;
	}

	/** The book title read from its metadata (the file's base name when it has none). */
	public String getTitle() {
		return title;
	}

	public String getAuthors() {
		return authors;
	}

	/** Description (HTML). */
	public String getDescription() {
		return description;
	}

	public List<String> getTags() {
		return tags;
	}

	public String getLanguage() {
		return language;
	}

	/** Rating from 0 to 10. */
	public int getRating() {
		return rating;
	}

	public String getSeriesName() {
		return seriesName;
	}

	/** Index in the series. */
	public int getSeriesIndex() {
		return seriesIndex;
	}

	/** Publication date (yyyy-MM-dd). */
	public String getPublicationDate() {
		return publicationDate;
	}

	/** File size in bytes. */
	public long getFileSize() {
		return fileSize;
	}

	/** Number of pages (PDF and DjVu). */
	public int getPageCount() {
		return pageCount;
	}
}
