/*
 * Serves an in-browser EPUB reader under its prefix. Paths starting with "static/" return bundled
 * reader assets or font files. Other paths have the form "{docId}/{entry}": a blank entry
 * redirects to the bookmarked chapter, "toc" returns a generated table of contents page, and any
 * other entry is read from the EPUB archive. HTML chapters are parsed with Jsoup and decorated
 * with chapter links, a menu frame, hidden values and the reader scripts; other entries are
 * streamed unchanged. Font CSS from the fonts directory is read once at construction and prepended
 * to the reader stylesheet.
 */
package com.ixranix.provider.epubreader;

import com.ixranix.Ixranix;
import com.ixranix.data.database.BookDatabase;
import com.ixranix.data.database.BookmarkDao;
import com.ixranix.fileformat.epub.EpubNavPoint;
import com.ixranix.fileformat.epub.EpubResource;
import com.ixranix.fileformat.epub.EpubToc;
import com.ixranix.library.LibraryEntry;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.api.user.Bookmark;
import com.ixranix.server.HttpResponses;
import com.ixranix.util.DbUtils;
import com.ixranix.util.RequestParams;
import com.ixranix.util.TextUtils;
import com.ixranix.util.WebUtils;
import com.ixranix.web.WebHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpubReaderProvider extends WebHandler {
	private static Logger LOG = LoggerFactory.getLogger(EpubReaderProvider.class.getName());

	public static final String NAME = "epubreader";

	/**
	 * Cookie bookmarks are stored per book under this name plus the id, e.g. "EpubBookmark42".
	 */
	private static final String BOOKMARK_COOKIE_NAME = "EpubBookmark";

	/**
	 * Entry path that selects the generated table of contents instead of an archive entry.
	 */
	private static final String TOC_PATH = "toc";

	/**
	 * Cache lifetime in seconds, one hour, passed with static responses and not-modified replies.
	 */
	private static final int CACHE_SECONDS = 3600;

	/**
	 * Entries with these extensions, compared lower-cased, are decorated as chapters instead of
	 * streamed.
	 */
	private static final String[] HTML_EXTENSIONS = new String[] { "htm", "html", "xhtml", "xml" };

	private static final String RESOURCE_DIR = "epubreader";
	private static final String CSS_FILE = "epubreader.css";

	/**
	 * Static files whose content is rewritten for this server: the servlet path becomes the real
	 * prefix, and the reader CSS gains the font CSS. They are therefore tagged with the server id
	 * instead of the build version.
	 */
	private static final List<String> TEMPLATE_FILES = Arrays.asList("epubtoc.css", CSS_FILE, "menu.html",
			"menu.css");

	private BookDatabase bookDatabase;
	private BookmarkDao bookmarkDatabase;

	/**
	 * Build id, used as the ETag of static files that are sent unchanged.
	 */
	private String version;
	/**
	 * Concatenated font-face CSS, read once. Fonts added later reach the stylesheet only when a
	 * new instance is built, although buildFontList lists them at once.
	 */
	private String fontCss;

	public EpubReaderProvider(UserPreferences preferences, BookDatabase bookDatabase, BookmarkDao bookmarkDatabase) {
		super(preferences, preferences.getBooksPaths());
		this.bookDatabase = bookDatabase;
		this.bookmarkDatabase = bookmarkDatabase;
		version = Ixranix.getBuildId();

		fontCss = loadFontCss();
	}

	@Override
	public String getServletPath() {
		return NAME;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handle(String uri, Request request, HttpServletResponse response, User user) throws Exception {
		if (preferences.isBooksProviderEnabled()) {
			String subUri = uri.substring(getUrlPrefix().length());

			// Used only for static resources, where it is compared with their ETag.
			String ifNoneMatch = request.getHeader(HttpHeader.IF_NONE_MATCH.asString());

			if (subUri.startsWith("static/")) {
				String staticPath = subUri.substring("static/".length(), subUri.length());

				if (subUri.startsWith("static/fonts/")) {
					String fontPath = subUri.substring("static/fonts/".length());
					// The font path is resolved against the absolute, normalized fonts directory.
					// A path whose "../" segments leave that directory, or an empty path that
					// names the directory itself, ends in a 404.
					Path fontsBase = Paths.get(Ixranix.getFontsDir()).toAbsolutePath().normalize();
					Path fontFile = fontsBase.resolve(fontPath).normalize();
					if (!fontFile.startsWith(fontsBase) || fontFile.equals(fontsBase)) {
						String msg = "Font resource not found";
						LOG.error(msg);
						sendError(request, response, HttpServletResponse.SC_NOT_FOUND, msg);
						return;
					}
					serveFile(request, response, fontFile);
					return;
				} else {
					serveStatic(request, response, staticPath, ifNoneMatch);
					return;
				}
			}

			// The sub-URI must have a slash after the numeric id: "42/" gives id 42 and entry "",
			// and "42/text/ch1.xhtml" gives entry "text/ch1.xhtml".
			long docId = Long.parseLong(subUri.substring(0, subUri.indexOf('/')));
			LibraryEntry file = bookDatabase.getBook(docId);
			String path = subUri.substring(subUri.indexOf('/') + 1, subUri.length());

			// A missing book and an unauthorized user both receive the same 404 message.
			if (file != null && isAuthorizedFor(user, file.getFilePath())) {
				// The opening flag only adds a log line naming the reader.
				boolean opening = Boolean
						.parseBoolean(RequestParams.getParameterOrDefault(request, "opening", "false"));
				String username = user != null ? user.getName() : "Someone";
				if (opening) {
					LOG.info("{} is reading {}", username, file.getFilePath());
				}

				EpubResource epubReader = new EpubResource(Paths.get(file.getFilePath()));

				try {
					if (TOC_PATH.equals(path)) {
						sendMessage(request, response, buildToc(epubReader, docId));
						return;
					} else {
						int startIndex = 0;
						List<String> spine = epubReader.getSpineIds();

						if (TextUtils.isBlank(path)) {
							// Bookmark checking
							if (preferences.isBookmarkUsingCookies()) {
								String cookieValue = WebUtils.getCookieValue(request, BOOKMARK_COOKIE_NAME + docId);
								if (cookieValue != null) {
									String[] parts = cookieValue.split("#");
									// Bookmarks look like "12#..." and only the part before '#' is
									// used. Allowing at most nine digits keeps Integer.valueOf
									// within range, since 999,999,999 < 2,147,483,647. Any other
									// shape leaves startIndex at 0.
									if (parts.length == 2 && parts[0].matches("\\d{1,9}")) {
										startIndex = Integer.valueOf(parts[0]);
									}
								}
							} else {
								// Without a logged-in user, the bookmark is read from the shared
								// public account.
								String accountName = user != null ? user.getName() : BookmarkDao.PUBLIC_USER;
								Bookmark bookmark = bookmarkDatabase.getBookmark(accountName, docId, true);
								if (bookmark != null) {
									String[] parts = bookmark.getMark().split("#");
									if (parts.length == 2 && parts[0].matches("\\d{1,9}")) {
										startIndex = Integer.valueOf(parts[0]);
									}
								}
							}
							if (startIndex >= spine.size()) {
								// A stale bookmark, e.g. from an older copy of the book, opens it at its start
								startIndex = 0;
							}

							String spineId = spine.get(startIndex);
							String startPageHref = epubReader.getHrefForId(spineId);
							if (startPageHref == null) {
								LOG.warn(
										"Epub problem, could not find internal page, trying to find another page. Missing page: "
												+ spineId);

								/*
								 * The epub file is likely to be broken (ie missing a spine referenced file).
								 * Try the following pages.
								 */
								int nextIndex = startIndex + 1;
								// Scans forward from the missing item to the first spine item that
								// has an href; items before the bookmark are not tried.
								while (nextIndex < spine.size()) {
									startPageHref = epubReader.getHrefForId(spine.get(nextIndex));
									if (startPageHref != null) {
										break;
									} else {
										nextIndex++;
									}
								}
								if (startPageHref == null) {
									// Could not find a page
									LOG.error("Could not read epub file: " + file.getFilePath());
									sendError(request, response, HttpServletResponse.SC_NOT_FOUND,
											"Could not read epub file: " + file.getFilePath());
									return;
								}
							}
							// The href is relative to the EPUB root and the request path ends in
							// "{docId}/", so the redirect resolves to a chapter request handled
							// below.
							sendRedirect(request, response, startPageHref);
							return;
						} else {
							String id = epubReader.getIdForHref(path);
							// Entries outside the spine get index -1. decorateChapter then adds no
							// previous link and points the next link at the first spine item.
							int spineIndex = spine.indexOf(id);

							serveChapter(request, response, epubReader, path, spine, spineIndex, docId);
							return;
						}
					}
				} finally {
					// Closes the archive on every path, including early returns and exceptions.
					DbUtils.closeQuietly(epubReader);
				}
			} else {
				LOG.error("Epub entry not found or user not authorized");
				sendError(request, response, HttpServletResponse.SC_NOT_FOUND,
						"Entry not found or user not authorized");
				return;
			}
		} else {
			String msg = "Books sharing is not activated";
			LOG.error(msg);
			sendError(request, response, HttpServletResponse.SC_FORBIDDEN, msg);
			return;
		}
	}

	/**
	 * Writes one list item linking to the nav point's source under this book's path. It then
	 * recurses into any children inside a nested ul, so list depth follows the nav tree.
	 */
	private void writeTocEntry(XMLStreamWriter w, EpubNavPoint np, long docId) throws XMLStreamException {
		w.writeStartElement("li");

		writeLink(w, np.getLabel(), getUrlPrefix() + docId + "/" + np.getSource(), null, null);

		if (np.getChildren().size() > 0) {
			w.writeStartElement("ul");
			for (EpubNavPoint child : np.getChildren()) {
				writeTocEntry(w, child, docId);
			}
			w.writeEndElement(); // ul
		}

		w.writeEndElement(); // li
	}

	private void serveChapter(Request request, HttpServletResponse response, EpubResource epubReader, String entryPath,
			List<String> spineIds, int spineIndex, long docId) throws IOException {

		InputStream is = epubReader.openEntry(entryPath);

		// Chapters are read fully as UTF-8 text so they can be decorated, and are sent with the
		// XHTML MIME type whatever their extension.
		if (isHtmlFile(entryPath)) {
			StringWriter out = new StringWriter();
			IOUtils.copy(is, out, "UTF-8");
			is.close();

			String htmlContent = out.toString();

			htmlContent = decorateChapter(htmlContent, epubReader, spineIds, spineIndex, docId);

			sendText(request, response, htmlContent, HttpResponses.mimeTypes.getMimeByExtension(".xhtml"));
		} else {
			// Other entries are buffered in memory so the archive can be closed before the bytes
			// are streamed; the finally block in handle closes it again.
			byte[] bytes = IOUtils.toByteArray(is);
			InputStream isCopy = new ByteArrayInputStream(bytes);

			String mime = HttpResponses.mimeTypes.getMimeByExtension(entryPath);
			is.close();

			epubReader.close();

			sendStream(request, response, isCopy, mime, "", 0);
		}
	}

	private String decorateChapter(String htmlContent, EpubResource epubReader, List<String> spineIds, int spineIndex,
			long docId) {
		// Jsoup's HTML parser lower-cases attribute names, so SVG's case-sensitive viewBox comes
		// out as viewbox and is restored before returning.
		Document doc = Jsoup.parse(htmlContent);

		// XHTML escaping and XML syntax keep the decorated page well-formed, to match the XHTML
		// type it is sent with.
		doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
		doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);

		doc.head().prepend("<link rel=\"icon\" href=\"" + getUrlPrefix() + "static/favicon.ico\">");
		doc.head().append(
				"<link rel=\"stylesheet\" type=\"text/css\" href=\"" + getUrlPrefix() + "static/epubreader.css\">");

		// Add Angular app parameters
		doc.getElementsByTag("html").first().attr("ng-app", "readerApp");
		// These root attributes bind the page to the readerApp module; the scripts appended last
		// load AngularJS and epubreader.js.
		doc.getElementsByTag("html").first().attr("ng-controller", "readerController");
		doc.getElementsByTag("html").first().attr("ng-click", "toggleMenu();");
		doc.getElementsByTag("html").first().attr("ng-keydown", "handleKey($event);");

		// Previous chapter link at the beginning of the body
		if (spineIndex > 0) {
			// Neighbour links follow spine order; a neighbour id with no href gets no link.
			String prevHref = epubReader.getHrefForId(spineIds.get(spineIndex - 1));
			if (prevHref != null) {
				String prevChapterUrl = getUrlPrefix() + docId + "/" + prevHref;
				doc.body().prepend("<a id=\"prevchapter\" class=\"chapterbutton\" href=\"" + prevChapterUrl
						+ "\"><img src=\"" + getUrlPrefix()
						+ "static/prevchapter.png\"></a><hr class=\"chapterline\"/>");
			}
		}
		// Next chapter link at the end of the body
		if (spineIndex < spineIds.size() - 1) {
			String nextHref = epubReader.getHrefForId(spineIds.get(spineIndex + 1));
			if (nextHref != null) {
				String nextChapterUrl = getUrlPrefix() + docId + "/" + nextHref;
				doc.body().append("<hr class=\"chapterline\"/><a id=\"nextchapter\" class=\"readerui chapterbutton\" href=\""
						+ nextChapterUrl + "\"><img src=\"" + getUrlPrefix() + "static/nextchapter.png\"></a>");
			}
		}

		// Add the iframe for the menu
		doc.body().append("<iframe id=\"menuFrame\" ng-show=\"displayMenu\" class=\"ng-cloak\" src=\""
				+ getUrlPrefix() + "static/menu.html\" ></iframe>");

		// Add overlay under the menu iframe
		doc.body().append("<div id=\"dimoverlay\" ng-show=\"displayMenu\" class=\"ng-cloak\"></div>");

		// Add the list of available fonts
		doc.body().append(buildFontList());

		// Add some hidden divs to pass some info
		doc.body().append("<div id=\"spineIndex\">" + spineIndex + "</div>");
		doc.body().append("<div id=\"bookId\">" + docId + "</div>");
		doc.body().append("<div id=\"tocUrl\">" + getUrlPrefix() + docId + "/" + TOC_PATH + "</div>");
		doc.body().append("<div id=\"storeBookmarksInCookies\">" + preferences.isBookmarkUsingCookies() + "</div>");
		String proxyPrefix = preferences.getReverseProxyPrefix() != null ? preferences.getReverseProxyPrefix() : "";
		doc.body().append("<div id=\"proxyPrefix\">" + proxyPrefix + "</div>");

		// And finally add the scripts
		doc.body().append("<script src=\"" + getUrlPrefix() + "static/angular.min.js\"></script>");
		doc.body().append("<script src=\"" + getUrlPrefix() + "static/angular-cookies.min.js\"></script>");
		doc.body().append("<script src=\"" + getUrlPrefix() + "static/epubreader.js\"></script>");

		// restore the case of the viewBox attribute
		return doc.outerHtml().replace("viewbox=", "viewBox=");
	}

	/**
	 * Builds a standalone HTML page: a head with the TOC stylesheet, title and icon, then a close
	 * button that goes back in history, the book title, and the nested nav list. Each link points
	 * to prefix/{docId}/{source}, which handle serves as a chapter.
	 */
	private String buildToc(EpubResource reader, long docId) throws XMLStreamException {
		StringBuilder sb = new StringBuilder();

		EpubToc toc = reader.getToc();

		XMLStreamWriter w = this.createXmlWriter(sb);

		w.writeDTD("<!doctype html>");
		w.writeStartElement("html");

		w.writeStartElement("head");
		w.writeStartElement("meta");
		w.writeAttribute("http-equiv", "Content-Type");
		w.writeAttribute("content", "text/html; charset=UTF-8");
		w.writeEndElement(); // meta
		w.writeStartElement("link");
		w.writeAttribute("rel", "stylesheet");
		w.writeAttribute("type", "text/css");
		w.writeAttribute("href", getUrlPrefix() + "static/epubtoc.css");
		w.writeEndElement(); // link
		w.writeStartElement("title");
		w.writeCharacters("TOC - " + toc.getTitle());
		w.writeEndElement(); // title
		w.writeStartElement("link");
		w.writeAttribute("rel", "icon");
		w.writeAttribute("href", getUrlPrefix() + "static/favicon.ico");
		w.writeEndElement(); // link
		w.writeEndElement(); // head

		w.writeStartElement("body");
		w.writeStartElement("button");
		w.writeAttribute("type", "button");
		w.writeAttribute("id", "closebutton");
		w.writeAttribute("class", "btn");
		w.writeAttribute("onclick", "history.back();return false;");
		w.writeCharacters("Close TOC");
		w.writeEndElement(); // button
		w.writeStartElement("h1");
		w.writeCharacters(toc.getTitle());
		w.writeEndElement(); // h1

		List<EpubNavPoint> points = toc.getNavPoints();

		w.writeStartElement("ul");
		for (EpubNavPoint np : points) {
			writeTocEntry(w, np, docId);
		}
		w.writeEndElement(); // ul

		w.writeEndElement(); // body
		w.writeEndElement(); // html
		w.close();

		return sb.toString();
	}

	/**
	 * Case-insensitive: "ch1.XHTML" counts as HTML, while "cover.jpg" and names without an
	 * extension do not.
	 */
	private boolean isHtmlFile(String entryPath) {
		String extension = FilenameUtils.getExtension(entryPath).toLowerCase();
		boolean isHtmlResource = false;
		for (String htmlExt : HTML_EXTENSIONS) {
			if (htmlExt.equals(extension)) {
				isHtmlResource = true;
				break;
			}
		}
		return isHtmlResource;
	}

	private void serveStatic(Request request, HttpServletResponse response, String staticPath, String ifNoneMatch)
			throws IOException {
		// The rewritten reader files are tagged with the server id, the others with the version
		String etag = TEMPLATE_FILES.contains(staticPath) ? Ixranix.getServerId() : version;
		// A matching If-None-Match gives a 304 without opening the resource.
		if (TextUtils.equalsNullSafe(ifNoneMatch, etag)) {
			sendNotModified(request, response, etag, CACHE_SECONDS);
		} else {
			// Assets come from the classpath folder epubreader, so "static/menu.css" loads
			// "epubreader/menu.css".
			InputStream is = getClass().getClassLoader().getResourceAsStream(RESOURCE_DIR + "/" + staticPath);

			if (is != null) {
				String mime = HttpResponses.mimeTypes.getMimeByExtension(staticPath);

				// Some files reference the default servlet path, which is rewritten
				// to the actual prefix
				if (mime != null) {
					if (TEMPLATE_FILES.contains(staticPath)) {
						StringWriter out = new StringWriter();
						IOUtils.copy(is, out, "UTF-8");
						is.close();

						String content = out.toString();

						// Under the root URL "/" the files keep "/epubreader/" as written;
						// otherwise each occurrence becomes the real prefix.
						if (!"/".equals(getRootUrl())) {
							content = content.replaceAll("/" + getServletPath() + "/", getUrlPrefix());
						}

						if (CSS_FILE.equals(staticPath)) {
							content = fontCss + "\n" + content;
						}
						sendText(request, response, content, mime, Ixranix.getServerId(), CACHE_SECONDS);
					} else {
						sendStream(request, response, is, mime, version, CACHE_SECONDS);
					}
				} else {
					// A resource with no known MIME type is refused with a 500 instead of being
					// sent untyped.
					is.close();
					String msg = "Trying to access unknown resource type from epub reader";
					LOG.error(msg);
					sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
				}
			} else {
				String msg = "Epub reader resource not found";
				LOG.error(msg);
				sendError(request, response, HttpServletResponse.SC_NOT_FOUND, msg);
			}
		}
	}

	private String loadFontCss() {
		String fileContent = "";

		// Appends each regular file ending in .css, in any letter case, after a newline; a file
		// that fails to read is logged and left out.
		File[] files = new File(Ixranix.getFontsDir()).listFiles((File dir, String name) -> {
			return name.toLowerCase().endsWith(".css");
		});
		for (File file : files) {
			if (file.isFile()) {
				try {
					fileContent += "\n" + FileUtils.readFileToString(file, "UTF-8");
				} catch (IOException e) {
					LOG.error("Could not read font face css file: " + file.getName(), e);
				}
			}
		}

		return fileContent;
	}

	/**
	 * Emits a script that sets fontList, e.g. ['Default','body'] when only body.css exists. The
	 * fonts directory is listed again for every decorated chapter.
	 */
	private String buildFontList() {
		StringBuilder sb = new StringBuilder();

		sb.append("<script>fontList = ['Default'");
		for (File file : new File(Ixranix.getFontsDir()).listFiles((File dir, String name) -> {
			return name.toLowerCase().endsWith(".css");
		})) {
			String fontName = FilenameUtils.getBaseName(file.getName());
			sb.append(",'").append(fontName).append("'");
		}
		sb.append("];</script>");

		return sb.toString();
	}
}
