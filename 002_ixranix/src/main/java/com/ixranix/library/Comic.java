package com.ixranix.library;

/**
 * A row of the comic table: a comic file or a folder.
 */
public class Comic extends LibraryItem {

	private final String title;
	private final String seriesName;
	private final String seriesIndex;
	private final String altSeriesName;
	private final String altSeriesIndex;
	private final int volume;
	private final String description;
	private final String language;
	private final String writers;
	private final String pencillers;
	private final String genre;
	private final String publisher;
	private final String publicationDate;
	private final int pageCount;

	public Comic(long id, long parentId, long rootId, boolean isDirectory, String title, long fileDate, String filePath,
			String fileName, long lastUpdateDate, long fileSize, String seriesName, String seriesIndex,
			String altSeriesName, String altSeriesIndex, int volume, String description, String language,
			String writers, String pencillers, String genre, String publisher, String publicationDate, int pageCount,
			ReadingStatus status) {
		super(id, parentId, rootId, isDirectory, fileDate, filePath, fileName, lastUpdateDate, fileSize, status);
		this.title = title;
		this.seriesName = seriesName;
		this.seriesIndex = seriesIndex;
		this.altSeriesName = altSeriesName;
		this.altSeriesIndex = altSeriesIndex;
		this.volume = volume;
		this.description = description;
		this.language = language;
		this.writers = writers;
		this.pencillers = pencillers;
		this.genre = genre;
		this.publisher = publisher;
		this.publicationDate = publicationDate;
		this.pageCount = pageCount;
	}

	/** The id of the root folder row this comic lies under (-1 for a root folder). */
	public long getRootId() {
		return rootId;
	}

	public String getTitle() {
		return title;
	}

	/** File name. */
	public String getName() {
		return fileName;
	}

	public long getSize() {
		return fileSize;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getDescription() {
		return description;
	}

	public String getSummary() {
		return description;
	}

	public String getLanguage() {
		return language;
	}

	public String getPublicationDate() {
		return publicationDate;
	}

	/** Writers. */
	public String getAuthors() {
		return writers;
	}

	/** Writers. */
	public String getAuthor() {
		return writers;
	}

	/** Pencillers. */
	public String getAdditionalAuthors() {
		return pencillers;
	}

	/** Pencillers. */
	public String getPencillers() {
		return pencillers;
	}

	public String getGenre() {
		return genre;
	}

	/** The genre, written as the comic's one category. */
	public String getTags() {
		return genre;
	}

	/** No column holds a sub-genre. */
	public String getSubgenre() {
		return null;
	}

	public String getSeries() {
		return seriesName;
	}

	/** Issue number in the series. */
	public String getNumber() {
		return seriesIndex;
	}

	/** The volume as text, or null when it is unknown. */
	public String getVolume() {
		return volume > 0 ? String.valueOf(volume) : null;
	}

	public int getPageCount() {
		return pageCount;
	}
}
