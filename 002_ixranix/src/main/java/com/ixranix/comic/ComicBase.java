package com.ixranix.comic;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Base of the book metadata readers (epub, mobi, pdf, djvu). One instance is reused for every file
 * of its format: open(file) starts with reset(file), then fills the fields it finds.
 */
public abstract class ComicBase {

	protected String title;
	protected String authors;
	protected String identifier;
	protected String publisher;
	protected String description;
	protected List<String> tags = new ArrayList<String>();
	protected String language;
	protected int rating;
	protected String seriesName;
	protected int seriesIndex;
	protected BufferedImage cover;
	protected String publicationDate;
	protected int pageCount;

	/**
	 * Reads the file. Problems are logged by the reader and leave the values found so far.
	 */
	public abstract void open(File file);

	/**
	 * Clears every value left by the previous file. The title starts as the file's base name.
	 */
	protected void reset(File file) {
		title = FilenameUtils.getBaseName(file.getName());
		authors = null;
		identifier = null;
		publisher = null;
		description = null;
		tags = new ArrayList<String>();
		language = null;
		rating = 0;
		seriesName = null;
		seriesIndex = 0;
		cover = null;
		publicationDate = null;
		pageCount = 0;
	}

	public String getTitle() {
		return title;
	}

	/** Authors, ", "-joined. */
	public String getAuthors() {
		return authors;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getTags() {
		return tags;
	}

	public String getLanguage() {
		return language;
	}

	/** Rating, 0-10. */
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

	/** Identifier (ISBN, UUID). */
	public String getIdentifier() {
		return identifier;
	}

	public String getPublisher() {
		return publisher;
	}

	/** Publication date, yyyy-MM-dd. */
	public String getPublicationDate() {
		return publicationDate;
	}

	/** Number of pages (pdf, djvu), else 0. */
	public int getPageCount() {
		return pageCount;
	}

	public BufferedImage getCover() {
		return cover;
	}
}
