/*
 * Reads the page count and the ComicInfo.xml values of a comic file. open resets every field,
 * opens the file through ComicArchives.openArchive, takes the page count, then reads the
 * ComicInfo.xml entry and parses it into the fields; the archive is closed in all cases. The
 * fields always hold the values of the last file opened, so the getters are read after open
 * returns and before the next open. Only a parse failure is caught and logged; failures opening
 * the file or reading the entry reach the caller.
 */
package com.ixranix.comic;

import com.ixranix.util.ComicArchives;
import com.ixranix.util.DbUtils;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the page count of a comic file and the values of its ComicInfo.xml, if it has one. One
 * instance is reused for every file: open(file) clears what the previous file left.
 */
public class ComicInfoReader {

	private static final Logger log = LoggerFactory.getLogger(ComicInfoReader.class);

	private static final String COMIC_INFO_ENTRY = "ComicInfo.xml";

	private String title;
	private String description;
	private String language;
	private String series;
	private String issueNumber;
	private String alternateSeries;
	private String alternateIssueNumber;
	private String publisher;
	/**
	 * 0 when Volume is absent or not a whole number.
	 */
	private int volume;
	/**
	 * yyyy, yyyy-MM or yyyy-MM-dd, built by date; null without a positive Year.
	 */
	private String pubDate;
	private String writer;
	private String penciller;
	private String genre;
	/**
	 * Set from the archive, so it is known even when ComicInfo.xml is absent or broken.
	 */
	private int pageCount;

	public ComicInfoReader() {
	}

	/**
	 * The title starts as the file's base name. A broken ComicInfo.xml is logged and leaves the
	 * other values empty; a file that cannot be opened throws.
	 */
	public void open(File file) throws Exception {
		// Runs before anything can throw, so a failed open never leaves the previous file's values
		// behind.
		reset(file);
		ComicPages pages = ComicArchives.openArchive(file);
		try {
			// Read before the XML, so a missing or broken ComicInfo.xml still leaves the page
			// count in place.
			pageCount = pages.getPageCount();
			String xml = pages.readEntry(COMIC_INFO_ENTRY);
			if (xml != null) {
				try {
					// If parse throws partway through, the fields it already set keep their new
					// values and the rest stay as reset left them.
					parse(xml);
				} catch (Exception e) {
					log.warn("Could not read " + COMIC_INFO_ENTRY + " of " + file.getAbsolutePath(), e);
				}
			}
		} finally {
			// Runs whether parse succeeds or readEntry throws.
			DbUtils.closeQuietly(pages);
		}
	}

	private void reset(File file) {
		title = FilenameUtils.getBaseName(file.getName());
		description = null;
		language = null;
		series = null;
		issueNumber = null;
		alternateSeries = null;
		alternateIssueNumber = null;
		publisher = null;
		volume = 0;
		pubDate = null;
		writer = null;
		penciller = null;
		genre = null;
		pageCount = 0;
	}

	private void parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A document with a DOCTYPE declaration makes builder.parse throw, which open logs as a
		// broken ComicInfo.xml.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// a BOM before the prolog would make the parser fail
		if (xml.startsWith("\uFEFF")) {
			xml = xml.substring(1);
		}
		Document document = builder.parse(new InputSource(new StringReader(xml)));
		Element root = document.getDocumentElement();

		String value = text(root, "Title");
		// Only the title keeps its fallback; every other field is overwritten, with null when its
		// element is missing.
		if (value != null) {
			title = value;
		}
		description = text(root, "Summary");
		language = text(root, "LanguageISO");
		series = text(root, "Series");
		issueNumber = text(root, "Number");
		alternateSeries = text(root, "AlternateSeries");
		alternateIssueNumber = text(root, "AlternateNumber");
		publisher = text(root, "Publisher");
		// A non-numeric Volume such as "2a" becomes 0.
		volume = toInt(text(root, "Volume"));
		// Example: Year 2019, Month 3, Day 40 gives "2019-03"; Month 13 gives "2019", and Day is
		// then ignored.
		pubDate = date(text(root, "Year"), text(root, "Month"), text(root, "Day"));
		writer = text(root, "Writer");
		penciller = text(root, "Penciller");
		genre = text(root, "Genre");
	}

	/**
	 * Trimmed text of the first direct child with that name, null when absent or blank.
	 */
	private static String text(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct children of the root match, and the first one wins; the name is compared
			// case-sensitively.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				// getTextContent joins the text of all descendants, not only the element's own
				// text.
				String content = child.getTextContent().trim();
				return content.isEmpty() ? null : content;
			}
		}
		return null;
	}

	private static int toInt(String value) {
		if (value != null) {
			try {
				// The value is already trimmed by text, but "12.0" still fails and yields 0.
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				log.debug("Not a number: " + value);
			}
		}
		return 0;
	}

	/**
	 * yyyy, yyyy-MM or yyyy-MM-dd; null without a year.
	 */
	private static String date(String year, String month, String day) {
		int y = toInt(year);
		if (y <= 0) {
			return null;
		}
		// Years below 1000 are zero-padded: 987 becomes "0987".
		StringBuilder date = new StringBuilder(String.format("%04d", y));
		int m = toInt(month);
		if (m >= 1 && m <= 12) {
			date.append(String.format("-%02d", m));
			int d = toInt(day);
			if (d >= 1 && d <= 31) {
				date.append(String.format("-%02d", d));
			}
		}
		// Caps the result at the ten characters of yyyy-MM-dd; with a year of four digits nothing
		// is cut.
		return date.length() > 10 ? date.substring(0, 10) : date.toString();
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLanguage() {
		return language;
	}

	public String getSeries() {
		return series;
	}

	public String getIssueNumber() {
		return issueNumber;
	}

	public String getAlternateSeries() {
		return alternateSeries;
	}

	public String getAlternateIssueNumber() {
		return alternateIssueNumber;
	}

	public String getPublisher() {
		return publisher;
	}

	public int getVolume() {
		return volume;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getWriter() {
		return writer;
	}

	public String getPenciller() {
		return penciller;
	}

	public String getGenre() {
		return genre;
	}

	public int getPageCount() {
		return pageCount;
	}
}
