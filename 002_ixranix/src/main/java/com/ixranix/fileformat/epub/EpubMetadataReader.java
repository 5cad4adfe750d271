/*
 * Reads an epub's book metadata into the fields inherited from ComicBase. open first calls reset
 * with the file, keeps only zip entries that may be a container, an OPF or an image, finds the OPF
 * through EpubUtils and hands it to parseOpf. parseOpf fills title, authors, tags, calibre rating
 * and series values, date and cover from the OPF's metadata and manifest, and most fields fall
 * back to the value they already had when the OPF lacks them. The reader keeps one DocumentBuilder
 * and the OPF directory between calls, so open resets both before reading each file.
 */
package com.ixranix.fileformat.epub;

import com.ixranix.comic.ComicBase;
import com.ixranix.util.DbUtils;
import com.ixranix.util.ImageUtils;
import com.ixranix.util.TextUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EpubMetadataReader extends ComicBase {

	private static Logger LOG = LoggerFactory.getLogger(EpubMetadataReader.class.getName());

	/**
	 * Zip directory of the current OPF, e.g. "OEBPS" for "OEBPS/content.opf" and empty for a
	 * root-level OPF; cover hrefs are resolved against it.
	 */
	private String opfDirectory;

	private DocumentBuilder documentBuilder;

	public EpubMetadataReader() {
		try {
			this.documentBuilder = EpubUtils.createDocumentBuilder();
		} catch (ParserConfigurationException e) {
			LOG.error("Could not instantiate DocumentBuilder. Should never happen.");
		}

	}

	@Override
	public void open(File epubFile) {
		LOG.info("Reading metadata of epub file: " + epubFile.getAbsolutePath());

		reset(epubFile);
		// Cleared so an earlier file's directory never carries over into this call.
		opfDirectory = null;

		// The builder is shared across calls, so its configuration and entity resolver are
		// restored before this file is parsed.
		EpubUtils.resetDocumentBuilder(documentBuilder);

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(epubFile, "UTF-8");

			// Keys keep their original case, and both the OPF search and the cover search see only
			// this filtered map.
			Map<String, ZipArchiveEntry> entriesByName = new HashMap<>();
			Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (isMetadataCandidate(entryName)) {
					entriesByName.put(entryName, entry);
				}
			}

			ZipArchiveEntry opfEntry = EpubUtils.findOpfEntry(entriesByName, zipFile, documentBuilder);
			if (opfEntry != null) {
				opfDirectory = EpubUtils.getDirectory(opfEntry);
				parseOpf(opfEntry, entriesByName, zipFile);
			} else {
				LOG.warn("Could not locate any opf file, will use file name as book title");
			}

		} catch (IOException e) {
			LOG.warn("Problem while reading file: " + epubFile.getAbsolutePath(), e);
		} finally {
			DbUtils.closeAll(zipFile);
		}
	}

	/**
	 * Parses the integer before any dot: "4.5" gives 4 and "8" gives 8. Null or empty input gives
	 * 0, as does text such as "abc" or ".5" (which leaves an empty string), the latter with a
	 * warning.
	 */
	private int parseLeadingInt(String intStr) {
		int value = 0;
		if (intStr != null && intStr.length() > 0) {
			// keep only the integer part
			if (intStr.contains(".")) {
				intStr = intStr.substring(0, intStr.indexOf('.'));
			}
			try {
				value = Integer.parseInt(intStr);
			} catch (NumberFormatException e) {
				LOG.warn("Could not parse book rating or series index value: " + intStr, e);
			}
		}

		return value;
	}

	/**
	 * Collects every non-empty dc:subject text in document order; with none the list is empty, and
	 * parseOpf stores it as tags anyway.
	 */
	private List<String> getSubjects(Element metaElement) {
		List<String> values = new ArrayList<>();
		NodeList nl = metaElement.getElementsByTagName("dc:subject");
		for (int i = 0; i < nl.getLength(); i++) {
			String value = ((Element) nl.item(i)).getTextContent();
			if (value != null && value.length() > 0) {
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Joins the non-empty dc:creator texts with ", ": creators "A", "" and "B" give "A, B". When
	 * none has text, defaultValue is returned.
	 */
	private String getAuthors(Element metaElement, String defaultValue) {
		StringBuilder sb = new StringBuilder();

		boolean first = true;
		NodeList nl = metaElement.getElementsByTagName("dc:creator");
		for (int i = 0; i < nl.getLength(); i++) {
			String value = ((Element) nl.item(i)).getTextContent();
			if (value != null && value.length() > 0) {
				if (!first) {
					sb.append(", ");
				} else {
					first = false;
				}

				sb.append(value);
			}
		}

		String authors = sb.toString();
		if (authors.length() > 0) {
			return authors;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns the content of the meta tag whose name is "calibre:" plus metaName. The builder is
	 * not namespace aware, so "opf:meta" and "meta" are distinct tag names, hence two passes.
	 * getAttribute gives "" rather than null, so a match with empty content still skips the second
	 * pass and then falls back to defaultValue.
	 */
	private String getCalibreMetaValue(Element metaElement, String metaName, String defaultValue) {
		String value = null;

		String fullMetaName = "calibre:" + metaName;

		// look in opf:meta first, then in meta
		NodeList nl = metaElement.getElementsByTagName("opf:meta");
		for (int i = 0; i < nl.getLength(); i++) {
			Element metaTag = (Element) nl.item(i);
			if (fullMetaName.equals(metaTag.getAttribute("name"))) {
				value = metaTag.getAttribute("content");
				break;
			}
		}

		if (value == null) {
			nl = metaElement.getElementsByTagName("meta");
			for (int i = 0; i < nl.getLength(); i++) {
				Element metaTag = (Element) nl.item(i);
				if (fullMetaName.equals(metaTag.getAttribute("name"))) {
					value = metaTag.getAttribute("content");
					break;
				}
			}
		}

		if (value == null || value.length() == 0) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Uses only the first element with that tag name anywhere under metaElement; a missing element
	 * or empty text yields defaultValue.
	 */
	private String getElementText(Element metaElement, String elementName, String defaultValue) {
		String value = null;
		NodeList nl = metaElement.getElementsByTagName(elementName);
		if (nl.getLength() > 0) {
			value = ((Element) nl.item(0)).getTextContent();
		}

		if (value == null || value.length() == 0) {
			value = defaultValue;
		}
		return value;
	}

	private void parseOpf(ZipArchiveEntry opfEntry, Map<String, ZipArchiveEntry> entriesByName, ZipFile zipFile) {
		InputStream opfStream = null;
		try {
			opfStream = zipFile.getInputStream(opfEntry);
			Document doc = documentBuilder.parse(opfStream);

			Element metadataElement = null;
			// item(0) is null when no such element exists, so a missing metadata or manifest
			// element leaves its variable null.
			NodeList nl = doc.getDocumentElement().getElementsByTagName("metadata");
			if (nl != null) {
				metadataElement = (Element) nl.item(0);
			}

			Element manifestElement = null;
			nl = doc.getDocumentElement().getElementsByTagName("manifest");
			if (nl != null) {
				manifestElement = (Element) nl.item(0);
			}

			if (metadataElement != null) {
				title = getElementText(metadataElement, "dc:title", title);
				authors = getAuthors(metadataElement, authors);
				identifier = getElementText(metadataElement, "dc:identifier", identifier);
				publisher = getElementText(metadataElement, "dc:publisher", publisher);
				description = getElementText(metadataElement, "dc:description", description);
				tags = getSubjects(metadataElement);
				language = getElementText(metadataElement, "dc:language", language);

				// The current rating is the default, so a missing rating keeps it, e.g. 7 goes
				// to "7" and back to 7.
				rating = parseLeadingInt(getCalibreMetaValue(metadataElement, "rating", String.valueOf(rating)));

				seriesName = getCalibreMetaValue(metadataElement, "series", seriesName);
				seriesIndex = parseLeadingInt(
						getCalibreMetaValue(metadataElement, "series_index", String.valueOf(seriesIndex)));

				// Without a manifest the cover keeps its value; otherwise it is replaced, possibly
				// by null when no image qualifies.
				if (manifestElement != null) {
					cover = readCoverImage(metadataElement, manifestElement, entriesByName, zipFile);
				}

				// The current publication date also goes through normalizeDate, so a missing date keeps at
				// most its first 10 characters, or null if shorter than 4.
				publicationDate = normalizeDate(getElementText(metadataElement, "dc:date", publicationDate));
			}

		} catch (Exception e) {
			// A failure stops filling at that point, so fields set before it keep their new
			// values.
			LOG.warn("Error while reading epub opf file, some metadata might be missing", e);
		} finally {
			DbUtils.closeAll(opfStream);
		}
	}

	/**
	 * Keeps at most 10 characters, the length of a yyyy-mm-dd date: "2011-05-03T10:00:00Z" becomes
	 * "2011-05-03", "2011" stays "2011", and blank text or anything under 4 characters becomes
	 * null.
	 */
	private String normalizeDate(String dateStr) {
		String date = null;
		if (!TextUtils.isBlank(dateStr) && dateStr.length() >= 4) {
			date = dateStr.substring(0, Math.min(dateStr.length(), "1234-12-12".length()));
		}
		return date;
	}

	/**
	 * Read cover image. By order of priority: <br>
	 * <ul>
	 * <li>cover meta <br>
	 * <li>image file with "cover" in name <br>
	 * <li>first portrait image file, in name order
	 * </ul>
	 */
	private BufferedImage readCoverImage(Element metaElement, Element manifestElement,
			Map<String, ZipArchiveEntry> entriesByName, ZipFile zipFile) {
		BufferedImage coverImage = null;

		// find ref
		String coverId = null;
		// The cover meta's content is a manifest item id, not a path, so it is first mapped to an
		// href.
		NodeList nl = metaElement.getElementsByTagName("meta");
		for (int i = 0; i < nl.getLength(); i++) {
			Element metaTag = (Element) nl.item(i);
			if ("cover".equals(metaTag.getAttribute("name"))) {
				coverId = metaTag.getAttribute("content");
				break;
			}
		}

		if (coverId != null && coverId.length() > 0) {

			String coverHref = null;
			nl = manifestElement.getElementsByTagName("item");
			for (int i = 0; i < nl.getLength(); i++) {
				Element itemTag = (Element) nl.item(i);
				if (coverId.equals(itemTag.getAttribute("id"))) {
					coverHref = itemTag.getAttribute("href");
					break;
				}
			}

			if (coverHref != null && coverHref.length() > 0) {
				InputStream coverStream = null;
				// The href is relative to the OPF, so "images/c.jpg" under "OEBPS" becomes the key
				// "OEBPS/images/c.jpg". The catch reports a key missing from the map as a wrong
				// cover ref.
				ZipArchiveEntry entryCover = entriesByName.get(EpubUtils.joinPath(opfDirectory, coverHref));
				try {
					coverStream = zipFile.getInputStream(entryCover);
					coverImage = ImageIO.read(coverStream);

				} catch (Exception e) {
					String path = entryCover == null ? "Cover ref is wrong" : entryCover.getName();
					LOG.warn("Could not extract cover file: " + path, e);
				} finally {
					DbUtils.closeAll(coverStream);
				}
			}
		}

		// This walks a HashMap, so when several image names contain "cover" (case-sensitive) the
		// first one tried is not fixed; the first that decodes wins.
		if (coverImage == null) {
			// try guess using file name
			for (String entryName : entriesByName.keySet()) {
				if (ImageUtils.isImageFileName(entryName) && entryName.contains("cover")) {
					InputStream coverStream = null;
					ZipArchiveEntry entryCover = entriesByName.get(entryName);
					try {
						coverStream = zipFile.getInputStream(entryCover);
						coverImage = ImageIO.read(coverStream);

					} catch (Exception e) {
						String path = entryCover == null ? "Guessed cover file (by name) is wrong"
								: entryCover.getName();
						LOG.warn("Could not extract cover file: " + path, e);
					} finally {
						DbUtils.closeAll(coverStream);
					}

					if (coverImage != null) {
						// found the cover
						break;
					}
				}
			}
		}

		if (coverImage == null) {
			// try guess using image type
			String[] sortedEntries = entriesByName.keySet().toArray(new String[entriesByName.keySet().size()]);
			Arrays.sort(sortedEntries);
			for (String entryName : sortedEntries) {
				if (ImageUtils.isImageFileName(entryName)) {
					InputStream coverStream = null;
					ZipArchiveEntry entryCover = entriesByName.get(entryName);
					try {
						coverStream = zipFile.getInputStream(entryCover);
						BufferedImage possibleCover = ImageIO.read(coverStream);

						// do we look like a cover?
						if (possibleCover.getHeight() > possibleCover.getWidth()) {
							coverImage = possibleCover;
						}

					} catch (Exception e) {
						String path = entryCover == null ? "Guessed cover file (by type) is wrong"
								: entryCover.getName();
						LOG.warn("Could not extract cover file: " + path, e);
					} finally {
						DbUtils.closeAll(coverStream);
					}

					if (coverImage != null) {
						// found the cover
						break;
					}
				}
			}
		}

		if (coverImage != null) {
			coverImage = ImageUtils.flattenOnWhite(coverImage);
		}

		return coverImage;
	}

	/**
	 * Matches on a lowercased copy, so a name such as "CONTENT.OPF" qualifies.
	 */
	private boolean isMetadataCandidate(String entryName) {
		entryName = entryName.toLowerCase();
		return entryName.endsWith("container.xml") || entryName.endsWith(".opf")
				|| ImageUtils.isImageFileName(entryName);
	}

}
