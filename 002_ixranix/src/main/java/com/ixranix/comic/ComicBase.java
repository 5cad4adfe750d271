package com.ixranix.comic;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Base of the book metadata readers (epub, mobi, pdf, djvu). One instance is reused for every file
 * of its format: open(file) starts with reset(file), then fills the fields it finds.
 * <p>
 * The field names do not tell what the readers store in them, and the getters return what the
 * scanner passes on to the book table at that position:
 * title = title, series = authors, number = description, pages = tags, author = language,
 * format = identifier, filePath = publisher, pageCount = rating (0-10), summary = series name,
 * volume = series index, language = publication date (yyyy-MM-dd), pageIndex = page count.
 */
public abstract class ComicBase {

	protected String title;
	protected String series;
	protected String format;
	protected String filePath;
	protected String number;
	protected List<String> pages = new ArrayList<String>();
	protected String author;
	protected int pageCount;
	protected String summary;
	protected int volume;
	protected BufferedImage cover;
	protected String language;
	protected int pageIndex;

	/**
	 * Reads the file. Problems are logged by the reader and leave the values found so far.
	 */
	public abstract void open(File file);

	/**
	 * Clears every value left by the previous file. The title starts as the file's base name.
	 */
	protected void reset(File file) {
		title = FilenameUtils.getBaseName(file.getName());
		series = null;
		format = null;
		filePath = null;
		number = null;
		pages = new ArrayList<String>();
		author = null;
		pageCount = 0;
		summary = null;
		volume = 0;
		cover = null;
		language = null;
		pageIndex = 0;
	}

	public String getTitle() {
		return title;
	}

	/** Authors, ", "-joined. */
	public String getAuthors() {
		return series;
	}

	/** Description. */
	public String getSeries() {
		return number;
	}

	/** Tags. */
	public List<String> getTags() {
		return pages;
	}

	/** Language. */
	public String getDescription() {
		return author;
	}

	/** Rating, 0-10. */
	public int getPart() {
		return pageCount;
	}

	/** Series name. */
	public String getPublisher() {
		return summary;
	}

	/** Index in the series. */
	public int getRating() {
		return volume;
	}

	/** Identifier (ISBN, UUID). */
	public String getFormat() {
		return format;
	}

	/** Publisher. */
	public String getPathInArchive() {
		return filePath;
	}

	/** Publication date, yyyy-MM-dd. */
	public String getLanguage() {
		return language;
	}

	/** Number of pages (pdf, djvu), else 0. */
	public int getPageCount() {
		return pageIndex;
	}

	public BufferedImage getCover() {
		return cover;
	}
}
