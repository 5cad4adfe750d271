/*
 * Serves an HTML fragment for a comic details popup: cover, title, authors, series, genre, sizes,
 * format, language and year, plus download and read links. handle takes the comic id from the
 * request path, loads the comic and checks the user's access to its file before building the
 * fragment with an XML stream writer. The description is not written through the writer; it is
 * spliced in afterwards as cleaned HTML. A static variant builds the same popup frame around a
 * not-logged-in message.
 */
package com.ixranix.provider.comicdetails;

import com.github.junrar.exception.RarException;
import com.ixranix.data.database.ComicDatabase;
import com.ixranix.data.shrinker.ShrunkComicCache;
import com.ixranix.library.Comic;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.comic.ComicProvider;
import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.eclipse.jetty.server.Request;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class ComicDetailsProvider extends WebHandler {

	public static final String NAME = "comicdetails";

	/**
	 * 1024 × 1024, so byte counts become binary megabytes; 5,767,168 bytes gives 5.5.
	 */
	private static final double BYTES_PER_MB = 1048576.0;
	/**
	 * Prints at most one decimal and no trailing zero: 5.5 prints "5.5" and 3.0 prints "3".
	 * DecimalFormat keeps internal state, hence formatSize is synchronized.
	 */
	private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.#");

	private ComicDatabase comicDatabase;
	private ComicProvider comicLinks;

	private Pattern fontSizePattern;

	public ComicDetailsProvider(UserPreferences preferences, ComicDatabase comicDatabase, ComicProvider comicLinks) {
		super(preferences, preferences.getComicsPaths());
		this.comicDatabase = comicDatabase;
		this.comicLinks = comicLinks;
		// Reluctant match up to the first semicolon, so "font-size: 12px; color: red" loses only
		// "font-size: 12px;".
		this.fontSizePattern = Pattern.compile("font-size: .*?;");
	}

	@Override
	public String getServletPath() {
		return ComicDetailsProvider.NAME;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handle(String uri, Request request, HttpServletResponse response, User user) throws Exception {
		if (preferences.isComicsProviderEnabled()) {
			// The URI after the prefix must be a bare numeric id such as "42"; anything else
			// throws NumberFormatException out of handle. When the comic is missing or the user
			// lacks access to its file, no response is written here.
			long comicId = Long.parseLong(uri.substring(getUrlPrefix().length()));
			Comic comic = this.comicDatabase.getComic(comicId);

			if (comic != null && isAuthorizedFor(user, comic.getFilePath())) {
				sendMessage(request, response, buildDetailsHtml(comic));
			}
		}
	}

	private String buildDetailsHtml(Comic comic) throws XMLStreamException, RarException, IOException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter writer = createXmlWriter(sb);

		writer.writeStartElement("div");
		writer.writeAttribute("id", "details");

		// Close button
		writer.writeStartElement("a");
		writer.writeAttribute("id", "details_close");
		writer.writeAttribute("href", "#");
		writer.writeAttribute("onclick",
				"showHidePopupMenu('comicdetails','searchbox','pageselector','settingsbox');return false;");
		writer.writeEndElement();

		// Cover
		writer.writeStartElement("div");
		writer.writeAttribute("id", "details_cover");
		writer.writeStartElement("img");
		writer.writeAttribute("src", comicLinks.getEntryUrl(comic) + "?cover=true");
		writer.writeEndElement();
		writer.writeEndElement();

		// Title
		writer.writeStartElement("div");
		writer.writeAttribute("id", "details_title");
		writer.writeCharacters(comic.getName());
		writer.writeEndElement();

		// Authors
		String authors = buildAuthors(comic);
		if (!TextUtils.isBlank(authors)) {
			writer.writeStartElement("div");
			writer.writeAttribute("id", "details_authors");
			writer.writeCharacters(authors);
			writer.writeEndElement();
		}

		// Series
		String series = buildSeries(comic);
		if (!TextUtils.isBlank(series)) {
			writer.writeStartElement("div");
			writer.writeAttribute("id", "details_series");
			writer.writeCharacters(series);
			writer.writeEndElement();
		}

		// Genre
		String genre = buildGenre(comic);
		if (!TextUtils.isBlank(genre)) {
			writer.writeStartElement("div");
			writer.writeAttribute("id", "details_genre");
			writer.writeCharacters(genre);
			writer.writeEndElement();
		}

		// overall size
		File shrunkComicFile = null;
		// The shrunk copy is looked up only when the cache is on; a null file selects the
		// single-size line and the plain download link below.
		if (preferences.isShrinkingCacheEnabled()) {
			shrunkComicFile = ShrunkComicCache.getShrunkComicFile(comic.getId(), preferences);
		}
		writer.writeStartElement("div");
		writer.writeAttribute("id", "details_size");
		writer.writeCharacters(comic.getPageCount() + " pages - ");
		if (shrunkComicFile != null) {
			writer.writeCharacters(formatSize(comic.getFileSize() / BYTES_PER_MB) + " MB (original) ");
			writer.writeCharacters(formatSize(shrunkComicFile.length() / BYTES_PER_MB) + " MB (shrunk)");
		} else {
			writer.writeCharacters(formatSize(comic.getFileSize() / BYTES_PER_MB) + " MB");
		}
		writer.writeEndElement();

		// Language / Pub date
		String language = comic.getLanguage(), pubDate = comic.getPublicationDate();
		// Keeps only the first four characters of longer dates, so "2015-03-01" becomes "2015".
		if (!TextUtils.isBlank(pubDate) && pubDate.length() > 4) {
			pubDate = pubDate.substring(0, 4);
		}
		// The format label comes from the file extension; a .cbr file with language "en" and date
		// "2015-03" gives "CBR EN 2015".
		String publication = FilenameUtils.getExtension(comic.getFilePath()).toUpperCase() + " ";
		writer.writeStartElement("div");
		writer.writeAttribute("id", "details_language_pubdate");
		if (!TextUtils.isBlank(language) || !TextUtils.isBlank(pubDate)) {
			publication += (!TextUtils.isBlank(language) ? language.toUpperCase() + " " : "");
			if (!TextUtils.isBlank(pubDate)) {
				publication += pubDate;
			}
		}
		writer.writeCharacters(publication);
		writer.writeEndElement();

		// Download
		writer.writeStartElement("a");
		writer.writeAttribute("id", "details_download");
		if (shrunkComicFile != null) {
			// The shrunk copy is offered as CBZ: ".../name.cbr" becomes ".../name.cbz".
			writer.writeAttribute("href",
					FilenameUtils.removeExtension(comicLinks.getEntryUrl(comic)) + ".cbz");
		} else {
			writer.writeAttribute("href", comicLinks.getEntryUrl(comic));
		}
		writer.writeEndElement();

		// Read
		writer.writeStartElement("a");
		writer.writeAttribute("id", "details_read");
		String reverseProxyPrefixParam = TextUtils.isBlank(preferences.getReverseProxyPrefix()) ? ""
				: "&revProxy=" + preferences.getReverseProxyPrefix();
		String storeBookmarkInCookies = "&storeBookmarksInCookies=" + preferences.isBookmarkUsingCookies();

		// The parameters go after '#?', in the fragment of the reader URL and not its query
		// string; revProxy appears only when a prefix is set.
		writer.writeAttribute("href", this.getRootUrl() + "comicreader/reader.html#?docId=" + comic.getId()
				+ reverseProxyPrefixParam
				+ "&startIndex=0&type=comic&nbPages=" + comic.getPageCount() + storeBookmarkInCookies);
		writer.writeAttribute("onclick",
				"showHidePopupMenu('comicdetails','searchbox','pageselector','settingsbox');");
		writer.writeEndElement();

		// Description placeholder, the content is appended afterwards
		writer.writeStartElement("div");
		writer.writeAttribute("id", "details_description");
		writer.writeEndElement();

		// After closing, the builder ends with the empty description div's six-character "</div>"
		// end tag; deleting it reopens that div so the cleaned description lands inside it.
		writer.close();

		// remove the closing tag of the description div
		sb.delete(sb.length() - 6, sb.length());

		String description = comic.getDescription();
		if (description != null) {
			// Inline font-size declarations are removed first, then Jsoup keeps only what its
			// relaxed safelist allows.
			sb.append(Jsoup.clean(fontSizePattern.matcher(description).replaceAll(""), Safelist.relaxed()));
		}
		// close description div tag
		sb.append("</div>");

		// close popup div tag
		sb.append("</div>");

		return sb.toString();
	}

	/**
	 * Joins the genre with the subgenre in brackets: "Fantasy" and "Epic" give "Fantasy[Epic]"; if
	 * both are blank the result is an empty string.
	 */
	private String buildGenre(Comic comic) {
		StringBuilder sb = new StringBuilder("");
		String genre = comic.getGenre(), subgenre = comic.getSubgenre();
		if (!TextUtils.isBlank(genre)) {
			sb.append(genre);
		}
		if (!TextUtils.isBlank(subgenre)) {
			sb.append("[").append(subgenre).append("]");
		}
		return sb.toString();
	}

	/**
	 * Returns an empty string unless a series is set. Series "X" with number "3" and volume "2"
	 * gives "(X / 3 - 2)"; number "3" with a null volume gives "(X - 3)"; volume "2" with a blank
	 * number gives "(X - 2)".
	 */
	private String buildSeries(Comic comic) {
		StringBuilder sb = new StringBuilder("");
		String series = comic.getSeries(), volume = comic.getVolume();
		String number = comic.getNumber();
		if (!TextUtils.isBlank(series)) {
			sb.append("(").append(series);
			if (!TextUtils.isBlank(number) && volume != null) {
				sb.append(" / ").append(number);
			}
			if (!TextUtils.isBlank(volume) || !TextUtils.isBlank(number)) {
				sb.append(" - ").append(volume != null ? volume : number);
			}
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Returns null, not an empty string, when the main authors are blank, and in that case ignores
	 * the additional authors; otherwise it joins the two with " - ".
	 */
	private String buildAuthors(Comic comic) {
		String authors = null;
		if (comic != null && !TextUtils.isBlank(comic.getAuthors())) {
			authors = comic.getAuthors();
			if (!TextUtils.isBlank(comic.getAdditionalAuthors())) {
				authors += " - " + comic.getAdditionalAuthors();
			}
		}
		return authors;
	}

	/**
	 * Static, so it makes its own writer instead of using createXmlWriter. Only the close button
	 * and a message are written; the writer leaves the outer details div open, and it is closed by
	 * hand.
	 */
	public static String buildUnauthorizedDetails() throws XMLStreamException {
		StringBuilder sb = new StringBuilder();
		StringBuilderWriter writer = new StringBuilderWriter(sb);

		XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);

		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "details");

		// Close button
		xmlWriter.writeStartElement("a");
		xmlWriter.writeAttribute("id", "details_close");
		xmlWriter.writeAttribute("href", "#");
		xmlWriter.writeAttribute("onclick",
				"showHidePopupMenu('comicdetails','searchbox','pageselector','settingsbox');return false;");
		xmlWriter.writeEndElement();

		// Unauthorized message
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "details_title");
		xmlWriter.writeCharacters("Can't get informations. " + "User is not logged in.");
		xmlWriter.writeEndElement();
		// push the buffered XML into the builder before closing the div by hand
		xmlWriter.flush();

		sb.append("</div>");

		return sb.toString();
	}

	private synchronized String formatSize(double size) {
		return SIZE_FORMAT.format(size);
	}

}
