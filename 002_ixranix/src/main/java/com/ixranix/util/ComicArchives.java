package com.ixranix.util;

import com.ixranix.comic.ComicPages;
import com.ixranix.fileformat.cbr.RarArchive;
import com.ixranix.fileformat.cbz.ZipArchive;
import com.ixranix.fileformat.djvu.DjvuPages;
import com.ixranix.fileformat.pdf.PdfPageSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the page sources of comic and paged book files, and copies bundled resources out of the
 * classpath.
 */
public class ComicArchives {

	private static final Logger log = LoggerFactory.getLogger(ComicArchives.class);

	private ComicArchives() {
	}

	/**
	 * Returns the opened pages of the file, chosen by its extension: cbz/zip, cbr/rar, pdf, djvu.
	 * A .cbr that is really a ZIP (or the reverse) is opened as what it is. The caller closes the
	 * result.
	 */
	public static ComicPages openArchive(File file) throws Exception {
		String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
		switch (extension) {
			case "pdf":
				return open(new PdfPageSource(file));
			case "djvu":
				return open(new DjvuPages(file));
			case "cbr":
			case "rar":
				try {
					return open(new RarArchive(file));
				} catch (Exception e) {
					log.debug("Not a RAR archive, trying ZIP: " + file.getPath(), e);
					return open(new ZipArchive(file));
				}
			default:
				try {
					return open(new ZipArchive(file));
				} catch (Exception e) {
					log.debug("Not a ZIP archive, trying RAR: " + file.getPath(), e);
					return open(new RarArchive(file));
				}
		}
	}

	private static ComicPages open(ComicPages pages) throws Exception {
		try {
			pages.open();
		} catch (Exception e) {
			DbUtils.closeQuietly(pages);
			throw e;
		}
		return pages;
	}

	/**
	 * Decodes one page of the file (0-based). The result has no alpha channel, so it can be
	 * written as JPEG; null when the page cannot be decoded. Each call opens and closes the file,
	 * so concurrent calls do not share state.
	 */
	public static BufferedImage readPage(File file, int pageIndex) throws Exception {
		ComicPages pages = openArchive(file);
		try {
			BufferedImage page = pages.getPage(pageIndex);
			if (page != null && page.getColorModel().hasAlpha()) {
				page = ImageUtils.flattenOnWhite(page);
			}
			return page;
		} finally {
			DbUtils.closeQuietly(pages);
		}
	}

	/**
	 * Copies a classpath resource to the target file, replacing it. Throws IOException when the
	 * resource does not exist.
	 */
	public static void extractResource(String classpathResource, File target) throws IOException {
		try (InputStream in = ComicArchives.class.getClassLoader().getResourceAsStream(classpathResource)) {
			if (in == null) {
				throw new IOException("Resource not found: " + classpathResource);
			}
			File parent = target.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
