/*
 * Writes and removes JPEG cover thumbnails for books and comics, with one file per database id at
 * the path that BookProvider or ComicProvider gives for that id. Each save first deletes the old
 * thumbnail, then scales the image to the width and height box from the user preferences and
 * writes it. A null book cover, or a comic whose first page cannot be read, therefore ends with no
 * thumbnail at all.
 */
package com.ixranix.data.feeder;

import com.ixranix.provider.book.BookProvider;
import com.ixranix.provider.comic.ComicProvider;
import com.ixranix.pref.UserPreferences;
import com.ixranix.util.ComicArchives;
import com.ixranix.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoverExtractor {
	private static Logger logger = LoggerFactory.getLogger(CoverExtractor.class.getName());
	
	/**
	 * Any IOException from writing is passed to the caller; in FeedScanner it lands in the
	 * per-file catch of the book scan, after the database row has already been written.
	 */
	public static void saveBookCover(long id, BufferedImage cover, UserPreferences preferences) throws IOException {
		deleteBookCover(id);
		if (cover != null) {
			BufferedImage thumb = ImageUtils.fitToBox(cover, preferences.getBookWidth(), preferences.getBookHeight());
			ImageIO.write(thumb, "jpg", new File(BookProvider.getCoverPath(id)));
		}
	}

	public static void deleteBookCover(long id) {
		File cover = new File(BookProvider.getCoverPath(id));
		// The isFile check keeps a directory at the cover path from being deleted; a missing file
		// is simply skipped.
		if (cover.isFile()) {
			cover.delete();
		}
	}
	
	public static void deleteComicCover(long id) {
		File cover = new File(ComicProvider.getCoverPath(id));
		if (cover.isFile()) {
			cover.delete();
		}
	}
	
	/**
	 * Returns true only when page 0 was read as a non-null image and written. Any exception is
	 * logged and turned into false rather than thrown, so callers that ignore the result carry on
	 * unaffected.
	 */
	public static boolean saveComicCover(long id, File file, UserPreferences preferences) {
		boolean success = false;
		deleteComicCover(id);
		try {
			BufferedImage cover = ComicArchives.readPage(file, 0);
			if (cover != null) {
				BufferedImage thumb = ImageUtils.fitToBox(cover, preferences.getComicWidth(), preferences.getComicHeight());
				ImageIO.write(thumb, "jpg", new File(ComicProvider.getCoverPath(id)));
				success = true;
			}
		} catch (Exception ex) {
			logger.warn("Could not extract cover for comic: " + file.getAbsolutePath());
		}
		return success;
	}
}
