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

	private static final double BYTES_PER_MB = 1048576.0;
	private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.#");

	private ComicDatabase comicDatabase;
	private ComicProvider comicLinks;

	private Pattern fontSizePattern;

	public ComicDetailsProvider(UserPreferences preferences, ComicDatabase comicDatabase, ComicProvider comicLinks) {
		super(preferences, preferences.getComicsPaths());
		this.comicDatabase = comicDatabase;
		this.comicLinks = comicLinks;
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
			long comicId = Long.parseLong(uri.substring(getUrlPrefix().length()));
			Comic comic = this.comicDatabase.getComic(comicId);

			if (comic != null && isAuthorizedFor(user, comic.getFilePath())) {
				sendMessage(request, response, buildDetailsHtml(comic));
			}
		}
	}

	private String buildDetailsHtml(Comic c) throws XMLStreamException, RarException, IOException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter w = createXmlWriter(sb);

		w.writeStartElement("div");
		w.writeAttribute("id", "details");

		// Close button
		w.writeStartElement("a");
		w.writeAttribute("id", "details_close");
		w.writeAttribute("href", "#");
		w.writeAttribute("onclick",
				"showHidePopupMenu('comicdetails','searchbox','pageselector','settingsbox');return false;");
		w.writeEndElement();

		// Cover
		w.writeStartElement("div");
		w.writeAttribute("id", "details_cover");
		w.writeStartElement("img");
		w.writeAttribute("src", comicLinks.getEntryUrl(c) + "?cover=true");
		w.writeEndElement();
		w.writeEndElement();

		// Title
		w.writeStartElement("div");
		w.writeAttribute("id", "details_title");
		w.writeCharacters(c.getName());
		w.writeEndElement();

		// Authors
		String authors = buildAuthors(c);
		if (!TextUtils.isBlank(authors)) {
			w.writeStartElement("div");
			w.writeAttribute("id", "details_authors");
			w.writeCharacters(authors);
			w.writeEndElement();
		}

		// Series
		String series = buildSeries(c);
		if (!TextUtils.isBlank(series)) {
			w.writeStartElement("div");
			w.writeAttribute("id", "details_series");
			w.writeCharacters(series);
			w.writeEndElement();
		}

		// Genre
		String genre = buildGenre(c);
		if (!TextUtils.isBlank(genre)) {
			w.writeStartElement("div");
			w.writeAttribute("id", "details_genre");
			w.writeCharacters(genre);
			w.writeEndElement();
		}

		// overall size
		File shrunkComicFile = null;
		if (preferences.isShrinkingCacheEnabled()) {
			shrunkComicFile = ShrunkComicCache.getShrunkComicFile(c.getId(), preferences);
		}
		w.writeStartElement("div");
		w.writeAttribute("id", "details_size");
		w.writeCharacters(c.getPageCount() + " pages - ");
		if (shrunkComicFile != null) {
			w.writeCharacters(formatSize(c.getFileSize() / BYTES_PER_MB) + " MB (original) ");
			w.writeCharacters(formatSize(shrunkComicFile.length() / BYTES_PER_MB) + " MB (shrunk)");
		} else {
			w.writeCharacters(formatSize(c.getFileSize() / BYTES_PER_MB) + " MB");
		}
		w.writeEndElement();

		// Language / Pub date
		String language = c.getLanguage(), pubDate = c.getPublicationDate();
		if (!TextUtils.isBlank(pubDate) && pubDate.length() > 4) {
			pubDate = pubDate.substring(0, 4);
		}
		String publication = FilenameUtils.getExtension(c.getFilePath()).toUpperCase() + " ";
		w.writeStartElement("div");
		w.writeAttribute("id", "details_language_pubdate");
		if (!TextUtils.isBlank(language) || !TextUtils.isBlank(pubDate)) {
			publication += (!TextUtils.isBlank(language) ? language.toUpperCase() + " " : "");
			if (!TextUtils.isBlank(pubDate)) {
				publication += pubDate;
			}
		}
		w.writeCharacters(publication);
		w.writeEndElement();

		// Download
		w.writeStartElement("a");
		w.writeAttribute("id", "details_download");
		if (shrunkComicFile != null) {
			w.writeAttribute("href",
					FilenameUtils.removeExtension(comicLinks.getEntryUrl(c)) + ".cbz");
		} else {
			w.writeAttribute("href", comicLinks.getEntryUrl(c));
		}
		w.writeEndElement();

		// Read
		w.writeStartElement("a");
		w.writeAttribute("id", "details_read");
		String reverseProxyPrefixParam = TextUtils.isBlank(preferences.getReverseProxyPrefix()) ? ""
				: "&revProxy=" + preferences.getReverseProxyPrefix();
		String storeBookmarkInCookies = "&storeBookmarksInCookies=" + preferences.isBookmarkUsingCookies();

		w.writeAttribute("href", this.getRootUrl() + "comicreader/reader.html#?docId=" + c.getId()
				+ reverseProxyPrefixParam
				+ "&startIndex=0&type=comic&nbPages=" + c.getPageCount() + storeBookmarkInCookies);
		w.writeAttribute("onclick",
				"showHidePopupMenu('comicdetails','searchbox','pageselector','settingsbox');");
		w.writeEndElement();

		// Description placeholder, the content is appended afterwards
		w.writeStartElement("div");
		w.writeAttribute("id", "details_description");
		w.writeEndElement();

		w.close();

		// remove the closing tag of the description div
		sb.delete(sb.length() - 6, sb.length());

		String description = c.getDescription();
		if (description != null) {
			sb.append(Jsoup.clean(fontSizePattern.matcher(description).replaceAll(""), Safelist.relaxed()));
		}
		// close description div tag
		sb.append("</div>");

		// close popup div tag
		sb.append("</div>");

		return sb.toString();
	}

	private String buildGenre(Comic c) {
		StringBuilder sb = new StringBuilder("");
		String genre = c.getGenre(), subgenre = c.getSubgenre();
		if (!TextUtils.isBlank(genre)) {
			sb.append(genre);
		}
		if (!TextUtils.isBlank(subgenre)) {
			sb.append("[").append(subgenre).append("]");
		}
		return sb.toString();
	}

	private String buildSeries(Comic c) {
		StringBuilder sb = new StringBuilder("");
		String series = c.getSeries(), sn = c.getNumber(), volume = c.getVolume();
		String number = c.getNumber();
		if (!TextUtils.isBlank(series)) {
			sb.append("(").append(series);
			if (!TextUtils.isBlank(sn) && volume != null) {
				sb.append(" / ").append(sn);
			}
			if (!TextUtils.isBlank(volume) || !TextUtils.isBlank(number)) {
				sb.append(" - ").append(volume != null ? volume : number);
			}
			sb.append(")");
		}
		return sb.toString();
	}

	private String buildAuthors(Comic c) {
		String authors = null;
		if (c != null && !TextUtils.isBlank(c.getAuthors())) {
			authors = c.getAuthors();
			if (!TextUtils.isBlank(c.getAdditionalAuthors())) {
				authors += " - " + c.getAdditionalAuthors();
			}
		}
		return authors;
	}

	public static String buildUnauthorizedDetails() throws XMLStreamException {
		StringBuilder sb = new StringBuilder();
		StringBuilderWriter w = new StringBuilderWriter(sb);

		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		XMLStreamWriter xsw = xof.createXMLStreamWriter(w);

		xsw.writeStartElement("div");
		xsw.writeAttribute("id", "details");

		// Close button
		xsw.writeStartElement("a");
		xsw.writeAttribute("id", "details_close");
		xsw.writeAttribute("href", "#");
		xsw.writeAttribute("onclick",
				"showHidePopupMenu('comicdetails','searchbox','pageselector','settingsbox');return false;");
		xsw.writeEndElement();

		// Unauthorized message
		xsw.writeStartElement("div");
		xsw.writeAttribute("id", "details_title");
		xsw.writeCharacters("Can't get informations. " + "User is not logged in.");
		xsw.writeEndElement();
		// push the buffered XML into the builder before closing the div by hand
		xsw.flush();

		sb.append("</div>");

		return sb.toString();
	}

	private synchronized String formatSize(double s) {
		return SIZE_FORMAT.format(s);
	}

}
