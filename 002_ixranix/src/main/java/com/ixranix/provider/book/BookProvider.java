/*
 * Serves the book section of the web interface to authenticated users: HTML listing pages, cover
 * images, folder info files and the book files themselves. handle reads the request parameters and
 * the display settings, which come from a form post, the settings cookie or the defaults, and then
 * takes exactly one response path. The paths are search, latest additions, cover, random
 * selection, folder info, library root, folder listing or file download. Listing pages are written
 * as XHTML into a StringBuilder by buildListPage or buildRootPage, which call writeTopBar and
 * writePopups. The links they emit carry the index, cover, random and search parameters that
 * handle parses on the next request.
 */
package com.ixranix.provider.book;

import com.ixranix.Ixranix;
import com.ixranix.data.database.BookDatabase;
import com.ixranix.library.LibraryEntry;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.book.BookDisplaySettings.GroupingMode;
import com.ixranix.provider.book.BookDisplaySettings.SortOrder;
import com.ixranix.provider.book.BookSearch.SearchMode;
import com.ixranix.provider.theme.ThemeProvider;
import com.ixranix.util.FolderInfo;
import com.ixranix.util.RequestParams;
import com.ixranix.util.TextUtils;
import com.ixranix.util.Triple;
import com.ixranix.util.WebUtils;
import com.ixranix.web.WebHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends WebHandler, which supplies the helpers used throughout (sendMessage, sendError,
 * serveFile, createXmlWriter, writeLink, getUrlPrefix, isAuthorizedFor) and the preferences field
 * read here.
 */
public class BookProvider extends WebHandler {

	private static Logger logger = LoggerFactory.getLogger(BookProvider.class.getName());
	/**
	 * Max age in seconds, one hour. It is sent with the theme fallback cover images and with their
	 * 304 replies.
	 */
	private static final int CACHE_MAX_AGE = 3600;
	/**
	 * 365 days in seconds, 31,536,000, which fits in an int, so the cast loses nothing.
	 */
	private static final int COOKIE_MAX_AGE = (int) TimeUnit.DAYS.toSeconds(365);
	public static final String BOOKS = "books";
	/**
	 * Directory holding the cover images: the cache directory plus books and a trailing separator.
	 * getCoverPath appends the file name directly.
	 */
	private static final String booksBasePath = Ixranix.getCacheDir() + Ixranix.fileSeparator + BOOKS + Ixranix.fileSeparator;
	/**
	 * Name of the cookie that carries the serialized BookDisplaySettings between requests.
	 */
	private static final String BOOK_SETTINGS_COOKIE = "BookSettings";
	private static final String BOOKS_CSS = "books.css";

	private BookDatabase database;
	private ThemeProvider themeProvider;

	/**
	 * The book roots from the preferences go to WebHandler. The database and the theme provider
	 * are kept for entry lookups and for the fallback images.
	 */
	public BookProvider(UserPreferences pref, BookDatabase database, ThemeProvider themeProvider) {
		super(pref, pref.getBooksPaths());
		this.database = database;
		this.themeProvider = themeProvider;
	}

	@Override
	public String getServletPath() {
		return Section.books.toString();
	}

	@Override
	public boolean isAuthenticationRequired() {
		// Every request to this section needs a user, yet handle still guards against a null user
		// when deriving username.
		return true;
	}

	/**
	 * The cover file name is the book id plus .jpg; id 42 gives the base path followed by 42.jpg.
	 * Nothing here checks that the file exists.
	 */
	public static String getCoverPath(long bookId) {
		return booksBasePath + bookId + ".jpg";
	}

	@Override
	public void handle(String target, Request request, HttpServletResponse response, User user) throws Exception {
		if (!preferences.isBooksProviderEnabled()) {
			logger.error("Books sharing is not activated");
			sendError(request, response, HttpServletResponse.SC_FORBIDDEN, "Books sharing is not activated");
			return;
		}
		// username is only forwarded to the database queries, and it may be null.
		String username = user != null ? user.getName() : null;
		// The decoded form is used only for the root comparison below; findEntry receives the raw
		// target.
		String decodedTarget = urlDecode(target);
		// perPage is read once here. buildListPage reads the same preference again, so the top bar
		// arithmetic matches the size of the fetched page.
		int perPage = preferences.getBooksPaginationNumber();
		int index = 0;
		BookSearch search = null;
		boolean isCover = false;
		boolean isRandom = false;
		boolean isLatest = false;
		boolean isSettingsUpdated = false;
		String folderInfoName = null;
		Map<String, String[]> parameters = request.getParameterMap();
		// With no parameters all flags stay false and index stays 0, so the request reaches the
		// root or entry branches at the end.
		if (!parameters.isEmpty()) {
			isCover = Boolean.parseBoolean(RequestParams.getParameterOrDefault(request, "cover", "false"));
			// Negative indexes are clamped to 0, which also absorbs the negative index a hidden
			// left arrow can carry. A non-numeric value makes Integer.parseInt throw
			// NumberFormatException out of handle.
			index = Math.max(0, Integer.parseInt(RequestParams.getParameterOrDefault(request, "index", "0")));
			String searchMode = request.getParameter("search");
			if (searchMode != null) {
				// valueOf throws IllegalArgumentException for a name that is not a SearchMode
				// constant. A simple search without searchstring leaves search null, so the
				// request falls through to the later branches.
				switch (SearchMode.valueOf(searchMode)) {
				case simple:
					String searchstring = request.getParameter("searchstring");
					if (searchstring != null) {
						search = new BookSearch(searchstring);
					}
					break;
				case detailed:
					search = new BookSearch(request.getParameterMap());
					break;
				default:
					break;
				}
			}
			isRandom = Boolean.parseBoolean(RequestParams.getParameterOrDefault(request, "random", "false"));
			isLatest = Boolean.parseBoolean(RequestParams.getParameterOrDefault(request, "latest", "false"));
			isSettingsUpdated = Boolean.parseBoolean(RequestParams.getParameterOrDefault(request, "settings", "false"));
			folderInfoName = RequestParams.getParameterOrDefault(request, "folderinfo", null);
		}
		BookDisplaySettings displaySettings;
		// Use book display settings cookie
		if (isSettingsUpdated) {
			// Save new book display settings to cookie
			displaySettings = new BookDisplaySettings(request.getParameterMap());
			// The cookie is rewritten only when the settings form posts settings=true; on every
			// other request the stored value is parsed.
			Cookie settingsCookie = new Cookie(BOOK_SETTINGS_COOKIE, displaySettings.serialize());
			settingsCookie.setMaxAge(COOKIE_MAX_AGE);
			// Path / makes the browser send the cookie on every path of the server, not only under
			// the books prefix.
			settingsCookie.setPath("/");
			response.addCookie(settingsCookie);
		} else {
			String cookieValue = WebUtils.getCookieValue(request, BOOK_SETTINGS_COOKIE);
			if (cookieValue != null) {
				// Settings found in cookie
				displaySettings = new BookDisplaySettings(cookieValue);
			} else {
				// No settings cookie found, fall back to defaults
				displaySettings = BookDisplaySettings.DEFAULT;
			}
		}
		// Search request
		if (search != null) {
			// The branches are tried in this order and each one returns: search, latest, cover,
			// random, folder info. A request carrying both search and cover parameters is
			// therefore answered as a search.
			// A detailed search has no query: its fields are searched one by one.
			String query = search.getQuery();
			boolean detailed = search.getMode() == SearchMode.detailed;
			List<LibraryEntry> bookList = detailed ? database.searchDetailed(username, search, perPage, index, displaySettings)
					: database.searchBooks(username, query, perPage, index, displaySettings);
			// The detailed count does not receive displaySettings, while the simple count does.
			int total = detailed ? database.countDetailedResults(username, search) : database.countSearchResults(username, query, displaySettings);
			// The count drives pagination in writeTopBar. The page is built with the default
			// settings, so the settings box on a search page shows the defaults rather than the
			// cookie values.
			sendMessage(request, response, buildListPage(null, toCells(bookList), total, index, query, isRandom, isLatest, BookDisplaySettings.DEFAULT, user));
			return;
		} else if (isLatest) {
			// Display latest additions
			List<LibraryEntry> bookList;
			// A flat list sorted by date descending with no further criteria, so the first page
			// holds the newest books.
			BookDisplaySettings latestSettings = new BookDisplaySettings(GroupingMode.flat, SortCriterion.date, SortOrder.desc, SortCriterion.none, SortOrder.asc,
					SortCriterion.none, SortOrder.asc);
			bookList = database.getFlatBooks(username, perPage, 0, latestSettings);
			// Always the first page: perPage is passed as the total and 0 as the index, so the
			// page selector offers a single page.
			sendMessage(request, response, buildListPage(null, toCells(bookList), perPage, 0, null, false, true, latestSettings, user));
			return;
		}
		// Send book or folder cover
		else if (isCover) {
			// The cover branch runs before the folder listing, so a folder URL with cover=true
			// returns an image even in folder grouping.
			LibraryEntry entry = findEntry(target);
			if (entry == null || !isAuthorizedFor(user, entry.getFilePath())) {
				logger.error("Book entry not found or user not authorized");
				sendError(request, response, HttpServletResponse.SC_NOT_FOUND, "Entry not found or user not authorized");
				return;
			}
			String cacheKey = themeProvider.getCacheKey();
			// The header is compared only with the theme cache key, which validates the built-in
			// fallback images. Real cover files go through serveFileWithName instead.
			String ifNoneMatch = request.getHeader(HttpHeader.IF_NONE_MATCH.asString());
			if (entry.isFolder()) {
				// Search for folder image
				File folderImage = null;
				if (preferences.isEnableFolderMetadataDisplay()) {
					folderImage = FolderInfo.findFolderImage(entry.getFilePath());
				}
				// Use cover of first book found in folder
				if (folderImage == null) {
					// findFirstBookId returns -1 for a folder without books, which maps to a
					// -1.jpg cover path. When no such file exists, the theme folder image is sent.
					long bookId = findFirstBookId(entry.getId());
					folderImage = new File(getCoverPath(bookId));
				}
				if (folderImage.isFile()) {
					serveFileWithName(request, response, folderImage.toPath());
				} else {
					// A matching If-None-Match gets a 304 with the same key and max age instead of
					// the image bytes.
					if (TextUtils.equalsNullSafe(ifNoneMatch, cacheKey)) {
						sendNotModified(request, response, cacheKey, CACHE_MAX_AGE);
					} else {
						// The fallback folder image is a PNG stream from the theme. It is tagged
						// with the cache key, so the next request for it can be answered with 304.
						sendStream(request, response, themeProvider.getBookFolderStream(), "image/png", cacheKey, CACHE_MAX_AGE);
					}
				}
			} else {
				// Send cover for book
				long bookId = entry.getId();
				// Book covers are looked up only by id in the cover directory.
				File coverFile = new File(getCoverPath(bookId));
				if (coverFile.isFile()) {
					serveFileWithName(request, response, coverFile.toPath());
				} else {
					if (TextUtils.equalsNullSafe(ifNoneMatch, cacheKey)) {
						sendNotModified(request, response, cacheKey, CACHE_MAX_AGE);
					} else {
						// The default book cover is also a theme PNG under the same cache key, so
						// one key validates both fallback images.
						sendStream(request, response, themeProvider.getBookCoverStream(), "image/png", cacheKey, CACHE_MAX_AGE);
					}
				}
			}
			return;
		}
		// Show random selection of books
		else if (isRandom) {
			// The random page passes perPage as the total, so pagination shows a single page
			// whatever index was given.
			sendMessage(request, response, buildListPage(null, toCells(database.getRandomBooks(username, perPage)), perPage, index, null, true, false,
					BookDisplaySettings.DEFAULT, user));
			return;
		}
		// Show content of info file of the folder
		else if (!TextUtils.isBlank(folderInfoName)) {
			// Names containing ".." are refused. The file is resolved relative to the folder's
			// path. Every failure gets the same 404 as a missing file.
			if (preferences.isEnableFolderMetadataDisplay() && folderInfoName != null && !folderInfoName.contains("..")) {
				LibraryEntry entry = findEntry(target);
				if (entry != null && entry.isFolder() && isAuthorizedFor(user, entry.getFilePath())) {
					// The name is joined to the folder path with the file separator; folder
					// /lib/sf and name info.html give /lib/sf, the separator, then info.html.
					File folderInfo = new File(entry.getFilePath() + Ixranix.fileSeparator + folderInfoName);
					if (folderInfo.isFile()) {
						serveFile(request, response, folderInfo.toPath());
						return;
					}
				}
			}
			logger.error("Folder info resource not found or access not authorized");
			sendError(request, response, HttpServletResponse.SC_NOT_FOUND, "Folder info resource not found or access not authorized");
			return;
		}
		// Display library root
		if (getUrlPrefix().equals(decodedTarget)) {
			// If grouping by folder and bypass single root folder enabled, redirect to the root folder directly
			if (GroupingMode.folder.equals(displaySettings.getGrouping())) {
				if (preferences.isBypassSingleRootFolder()) {
					List<Triple<String, String, Long>> rootFolders = filterAuthorized(database.getRootFolders(), user);
					if (rootFolders.size() == 1) {
						// Redirects to the single authorized root's folder URL, built the same way
						// getItemUrl builds folder URLs: prefix, id, slash.
						sendRedirect(request, response, getUrlPrefix() + rootFolders.get(0).getThird() + "/");
						return;
					}
				}
				sendMessage(request, response, buildRootPage(user, displaySettings));
			} else {
				List<LibraryEntry> bookList = database.getFlatBooks(username, perPage, index, displaySettings);
				// countFlatBooks takes only the user, so the total does not depend on the sort
				// settings.
				int total = database.countFlatBooks(username);
				sendMessage(request, response, buildListPage(null, toCells(bookList), total, index, null, false, false, displaySettings, user));
			}
		}
		// Display folder content or send book file
		else {
			LibraryEntry entry = findEntry(target);
			if (entry == null || !isAuthorizedFor(user, entry.getFilePath())) {
				logger.error("Book entry not found or user not authorized");
				sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Entry not found or user not authorized");
				return;
			}
			// In flat grouping a folder entry falls through to the file branch. isFile is false
			// for a directory, so the reply there is 404.
			if (GroupingMode.folder.equals(displaySettings.getGrouping()) && entry.isFolder()) {
				// The folder listing pages through getChildren with the same perPage and index
				// that the top bar uses.
				List<LibraryEntry> children = database.getChildren(entry.getId(), perPage, index, displaySettings);
				int total = database.countChildren(entry.getId());
				sendMessage(request, response, buildListPage(entry, toCells(children), total, index, null, false, false, displaySettings, user));
				return;
			} else {
				File file = new File(entry.getFilePath());
				if (file.isFile()) {
					serveFile(request, response, file.toPath());
				} else {
					logger.warn("File not found: " + file.getAbsolutePath());
					sendError(request, response, HttpServletResponse.SC_NOT_FOUND, "File not found");
					return;
				}
			}
		}
	}

	/**
	 * Folder URLs end in a slash with no name, and book URLs end with the URL-encoded file name.
	 * Id 42 with path /lib/a b.epub gives the prefix, 42/ and the encoded a b.epub. A null entry
	 * yields the empty string, which makes links built from it relative to the current page.
	 */
	public String getItemUrl(LibraryEntry entry) throws UnsupportedEncodingException {
		String url = "";
		if (entry != null) {
			final String encodedName;
			if (!entry.isFolder()) {
				String path = entry.getFilePath();
				// lastIndexOf returns -1 when there is no separator, so the +1 keeps the whole
				// path.
				encodedName = urlEncode(path.substring(path.lastIndexOf(Ixranix.fileSeparator) + 1));
			} else {
				encodedName = "";
			}
			url = getUrlPrefix() + entry.getId() + "/" + encodedName;
		}
		return url;
	}

	/**
	 * The root page lists each authorized root folder as a link and has no pagination of its own.
	 */
	private String buildRootPage(final User user, BookDisplaySettings displaySettings) throws XMLStreamException, IOException {
		StringBuilder builder = new StringBuilder();
		XMLStreamWriter xmlWriter = createXmlWriter(builder);
		writeHtmlHeader(xmlWriter, BOOKS_CSS);
		// With index -1, total -1 and perPage 1, every arrow test and the total <= perPage test
		// come out hidden, so only the center buttons show.
		writeTopBar(xmlWriter, null, -1, -1, 1, null, false, false, user);
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "group");
		xmlWriter.writeEmptyElement("br");
		xmlWriter.writeEmptyElement("br");
		xmlWriter.writeEmptyElement("br");
		for (Triple<String, String, Long> root : filterAuthorized(database.getRootFolders(), user)) {
			String rootUrl = getUrlPrefix() + root.getThird() + "/";
			String rootName = root.getSecond();
			// A blank second value falls back to the first one for the link text.
			if (TextUtils.isBlank(rootName)) {
				rootName = root.getFirst();
			}
			writeLink(xmlWriter, rootName, rootUrl, null, "rootlink");
			xmlWriter.writeEmptyElement("br");
			xmlWriter.writeEmptyElement("br");
		}
		xmlWriter.writeEndElement();
		// A total of 0 leaves the page selector without entries.
		writePopups(xmlWriter, null, 0, 0, 1, displaySettings);
		writeHtmlFooter(xmlWriter);
		xmlWriter.close();
		return builder.toString();
	}

	/**
	 * Keeps the input order. Each folder costs one getFolderCount query for the number shown on
	 * its cell, and each book becomes a BookListing cell.
	 */
	private List<BookItem> toCells(List<LibraryEntry> entries) {
		List<BookItem> cells = new ArrayList<>();
		for (LibraryEntry entry : entries) {
			if (entry.isFolder()) {
				int total = database.getFolderCount(entry.getId());
				cells.add(new BookGroup(entry, SortCriterion.path, total));
			} else {
				cells.add(new BookListing(entry));
			}
		}
		return cells;
	}

	private LibraryEntry findEntry(String path) {
		// database.getBook serves folders and books alike, so callers check isFolder on the
		// result, or null when nothing matches.
		return super.parseId(path, id -> database.getBook(id));
	}

	/**
	 * Breadth-first search below folderId for the nearest book. Each folder's children are read in
	 * default display order and scanned until the first book; subfolders seen before that book are
	 * queued but never visited once it is found. A folder whose children are subfolder A then book
	 * B returns B without looking inside A.
	 */
	private long findFirstBookId(long folderId) {
		Queue<Long> queue = new LinkedList<>();
		queue.add(folderId);
		BookDisplaySettings settings = BookDisplaySettings.DEFAULT;
		while (queue.size() > 0) {
			long id = queue.poll();
			List<LibraryEntry> children = database.getChildren(id, -1, 0, settings);
			for (LibraryEntry child : children) {
				if (child.isFolder()) {
					queue.add(child.getId());
				} else {
					return child.getId();
				}
			}
		}
		// No books found!
		return -1;
	}

	/**
	 * The up target is the root URL when there is no parent, the parent folder when parentId is
	 * positive, and otherwise the books prefix.
	 */
	private void writeUpButton(XMLStreamWriter xmlWriter, LibraryEntry parent, final User user) throws XMLStreamException {
		String url;
		if (parent == null) {
			url = getRootUrl();
		} else {
			long parentId = parent.getParentId();
			if (parentId > 0) {
				url = getUrlPrefix() + String.valueOf(parentId) + "/";
			} else {
				// With a single authorized root, the books prefix would redirect straight back
				// into that folder in folder grouping, so the button goes to the root URL instead.
				if (preferences.isBypassSingleRootFolder()) {
					List<Triple<String, String, Long>> rootFolders = filterAuthorized(database.getRootFolders(), user);
					if (rootFolders.size() == 1) {
						url = getRootUrl();
					} else {
						url = getUrlPrefix();
					}
				} else {
					url = getUrlPrefix();
				}
			}
		}
		writeLink(xmlWriter, "", url, "arrowup", "topbutton");
	}

	/**
	 * Renders one page of cells. Folder cells link to the folder and show its item count; book
	 * cells open the details popup.
	 */
	private String buildListPage(LibraryEntry parent, List<BookItem> entries, int total, int index, String query, boolean isRandom, boolean isLatest,
			BookDisplaySettings displaySettings, final User user) throws XMLStreamException, IOException {
		StringBuilder builder = new StringBuilder();
		XMLStreamWriter xmlWriter = createXmlWriter(builder);
		int perPage = preferences.getBooksPaginationNumber();
		writeHtmlHeader(xmlWriter, BOOKS_CSS);
		writeTopBar(xmlWriter, parent, index, total, perPage, query, isRandom, isLatest, user);
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "group");

		// Print folder description if enabled
		if (preferences.isEnableFolderMetadataDisplay() && parent != null && index == 0) {
			String folderInfo = FolderInfo.loadFolderInfo(parent, getItemUrl(parent));
			if (folderInfo != null) {
				xmlWriter.writeStartElement("div");
				xmlWriter.writeAttribute("id", "folderinfo");
				// Writing empty text completes the open div tag, and flush moves it into builder,
				// so the raw HTML appended next lands inside this div without passing through the
				// writer's escaping.
				xmlWriter.writeCharacters("");
				xmlWriter.flush();
				builder.append(folderInfo);
				xmlWriter.writeEndElement();
			}
		}

		for (BookItem entry : entries) {
			String count;
			// BookGroup cells come from folders in toCells; anything else is cast to BookListing.
			if (entry instanceof BookGroup) {
				BookGroup group = (BookGroup) entry;
				count = String.valueOf(group.getCount());
				xmlWriter.writeStartElement("div");
				xmlWriter.writeAttribute("class", "cellcontainer");
				{
					xmlWriter.writeStartElement("div");
					xmlWriter.writeAttribute("class", "cell");
					{
						xmlWriter.writeStartElement("div");
						xmlWriter.writeAttribute("class", "thumb");
						{
							xmlWriter.writeStartElement("a");
							xmlWriter.writeAttribute("href", getItemUrl(group.getBook()));
							{
								xmlWriter.writeStartElement("img");
								// Folder URLs end in a slash, so this requests a path below the
								// folder with cover=true, which handle answers from its cover
								// branch.
								xmlWriter.writeAttribute("src", getItemUrl(group.getBook()) + "coverFolder?cover=true");
								xmlWriter.writeEndElement();
							}
							xmlWriter.writeEndElement();
						}
						xmlWriter.writeEndElement();
						xmlWriter.writeStartElement("div");
						xmlWriter.writeAttribute("class", "label");
						xmlWriter.writeCharacters(group.getLabel());
						xmlWriter.writeEndElement();
						xmlWriter.writeStartElement("div");
						xmlWriter.writeAttribute("class", "numberblock");
						{
							xmlWriter.writeStartElement("div");
							xmlWriter.writeAttribute("class", "number");
							{
								xmlWriter.writeStartElement("span");
								xmlWriter.writeCharacters(count);
								xmlWriter.writeEndElement();
							}
							xmlWriter.writeEndElement();
						}
						xmlWriter.writeEndElement();
					}
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeEndElement();
			} else {
				BookListing book = (BookListing) entry;
				xmlWriter.writeStartElement("div");
				xmlWriter.writeAttribute("class", "cellcontainer");
				{
					xmlWriter.writeStartElement("div");
					xmlWriter.writeAttribute("class", "cell");
					{
						xmlWriter.writeStartElement("div");
						xmlWriter.writeAttribute("class", "thumb");
						{
							xmlWriter.writeStartElement("a");
							xmlWriter.writeAttribute("href", "#");
							// A click on a book does not follow a link: the script shows the
							// bookdetails popup and loads that book's details into it by id.
							xmlWriter.writeAttribute("onclick", "showHidePopupMenu('bookdetails','searchbox','pageselector','settingsbox');loadBookDetails("
									+ book.getBook().getId() + ",'" + getRootUrl() + "');return false;");
							{
								xmlWriter.writeStartElement("img");
								// The book URL plus cover=true; handle tests the cover flag before
								// it would serve the file.
								xmlWriter.writeAttribute("src", getItemUrl(book.getBook()) + "?cover=true");
								xmlWriter.writeEndElement();
							}
							xmlWriter.writeEndElement();
						}
						xmlWriter.writeEndElement();
						xmlWriter.writeStartElement("div");
						xmlWriter.writeAttribute("class", "label");
						{
							xmlWriter.writeStartElement("div");
							xmlWriter.writeAttribute("class", "title");
							// Shows the title or the file name, as the preference selects.
							xmlWriter.writeCharacters(preferences.isDisplayTitleInsteadOfFileName() ? book.getBook().getTitle() : book.getBook().getFileName());
							xmlWriter.writeEndElement();
						}
						xmlWriter.writeEndElement();
					}
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeEndElement();
			}
		}
		xmlWriter.writeEndElement();
		writePopups(xmlWriter, parent, index, total, perPage, displaySettings);
		writeHtmlFooter(xmlWriter);
		xmlWriter.close();
		return builder.toString();
	}

	/**
	 * Builds the three-part bar. In search mode the arrows are POST forms that resend the query;
	 * otherwise they are GET links to the same listing with a new index, written with the hidden
	 * class when the move is not possible.
	 */
	private void writeTopBar(XMLStreamWriter xmlWriter, LibraryEntry parent, int index, int total, int perPage, String query, boolean isRandom, boolean isLatest,
			final User user) throws IOException, XMLStreamException {
		// top bar
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "toppagebar");
		// top bar left
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "topbarleft");
		// The jump back ten pages shows from the third page on. With perPage 20, index 40 is page
		// 3, and the target is max(40 - 200, 0) = 0.
		if (query != null && (index / perPage) >= 2) {
			writeSearchArrow(xmlWriter, query, Math.max(index - 10 * perPage, 0), "searchleft10");
		} else {
			writeLink(xmlWriter, "", getItemUrl(parent) + String.format("?index=%s", Math.max(index - 10 * perPage, 0)), "arrowleft10",
					index / perPage < 2 ? "hidden topbutton" : "topbutton");
		}
		if (query != null && index > 0) {
			writeSearchArrow(xmlWriter, query, index - perPage, "searchleft");
		} else {
			// At index 0 the target is -perPage, but the link is hidden, and handle clamps
			// negative indexes to 0.
			writeLink(xmlWriter, "", getItemUrl(parent) + String.format("?index=%s", index - perPage), "arrowleft", index <= 0 ? "hidden topbutton" : "topbutton");
		}
		xmlWriter.writeEndElement();
		// top bar center
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "topbarcenter");
		writeLink(xmlWriter, "", "#", "settings", "topbutton", "showHidePopupMenu('settingsbox','pageselector','searchbox','bookdetails');return false;");
		writeUpButton(xmlWriter, parent, user);
		if (query != null) {
			xmlWriter.writeStartElement("div");
			xmlWriter.writeAttribute("id", "pagelabel");
			xmlWriter.writeCharacters("Search results");
			xmlWriter.writeEndElement();
		} else if (isRandom) {
			xmlWriter.writeStartElement("div");
			xmlWriter.writeAttribute("id", "pagelabel");
			xmlWriter.writeCharacters("Random selection");
			xmlWriter.writeEndElement();
		} else if (isLatest) {
			xmlWriter.writeStartElement("div");
			xmlWriter.writeAttribute("id", "pagelabel");
			xmlWriter.writeCharacters("Latest additions");
			xmlWriter.writeEndElement();
		} else {
			// Index 40, perPage 20 and total 95 give page 3 of ceil(95 / 20) = 5.
			int currentPage = (index / perPage) + 1;
			int totalPages = (int) Math.ceil((double) total / perPage);
			xmlWriter.writeStartElement("div");
			xmlWriter.writeAttribute("id", "pagelabel");
			// Hide page actions if only one page
			if (total <= perPage) {
				xmlWriter.writeAttribute("class", "hidden");
			}
			writeLink(xmlWriter, "Page " + String.valueOf(currentPage), "#", null, null,
					"showHidePopupMenu('pageselector','searchbox','bookdetails','settingsbox');return false;");
			xmlWriter.writeEmptyElement("br");
			writeLink(xmlWriter, " of " + String.valueOf(totalPages), "#", "pagelabeltotal", null,
					"showHidePopupMenu('pageselector','searchbox','bookdetails','settingsbox');return false;");
			xmlWriter.writeEndElement();
		}
		writeLink(xmlWriter, "", "#", "search", "topbutton", "showHidePopupMenu('searchbox','pageselector','bookdetails','settingsbox');document.forms.searchform.searchstring.focus();return false;");
		// Random is linked from the parent's URL, or from the current page when parent is null,
		// since getItemUrl then returns an empty string.
		writeLink(xmlWriter, "", getItemUrl(parent) + "?random=true", "random", "topbutton");
		xmlWriter.writeEndElement();
		// top bar right
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "topbarright");
		// The forward arrow shows while a full page remains after this one. With total 95 and
		// perPage 20, index 60 gives 60 < 75 and shows it; index 80 hides it.
		if (query != null && index < total - perPage) {
			writeSearchArrow(xmlWriter, query, index + perPage, "searchright");
		} else {
			writeLink(xmlWriter, "", getItemUrl(parent) + String.format("?index=%s", index + perPage), "arrowright",
					index >= total - perPage ? "hidden topbutton" : "topbutton");
		}
		if (query != null && index < total - 2 * perPage) {
			// The jump-forward target is capped at the start of the last page. With total 95 and
			// perPage 20 that is min(index + 200, 80), and with total 100 it is also 80.
			writeSearchArrow(xmlWriter, query, Math.min(index + 10 * perPage, ((total - 1) / perPage) * perPage), "searchright10");
		} else {
			writeLink(xmlWriter, "", getItemUrl(parent) + String.format("?index=%s", Math.min(index + 10 * perPage, ((total - 1) / perPage) * perPage)), "arrowright10",
					index >= total - 2 * perPage ? "hidden topbutton" : "topbutton");
		}
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	/**
	 * Each arrow is a small POST form that carries the query as a hidden searchstring. The new
	 * index rides in the action URL, and the mode is always simple.
	 */
	private void writeSearchArrow(XMLStreamWriter xmlWriter, String query, int index, String id) throws XMLStreamException {
		xmlWriter.writeStartElement("form");
		xmlWriter.writeAttribute("class", "searcharrowform");
		xmlWriter.writeAttribute("method", "POST");
		xmlWriter.writeAttribute("action", getRootUrl() + "books/?search=simple&index=" + index);
		xmlWriter.writeStartElement("input");
		xmlWriter.writeAttribute("type", "hidden");
		xmlWriter.writeAttribute("name", "searchstring");
		xmlWriter.writeAttribute("value", query);
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("button");
		xmlWriter.writeAttribute("type", "submit");
		xmlWriter.writeAttribute("id", id);
		xmlWriter.writeAttribute("class", "topbutton");
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	/**
	 * All four popups are written on every page. The top bar onclick handlers toggle them by these
	 * ids, so the ids must stay in step with those handlers.
	 */
	private void writePopups(XMLStreamWriter xmlWriter, LibraryEntry parent, int index, int total, int perPage, BookDisplaySettings displaySettings)
			throws IOException, XMLStreamException {
		// dim overlay
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("id", "dimoverlay");
		xmlWriter.writeEndElement();
		// popups
		writePageSelector(xmlWriter, parent, index, total, perPage);
		writeSearchBox(xmlWriter);
		writeBookDetailsBox(xmlWriter);
		writeSettingsBox(xmlWriter, displaySettings);
	}

	/**
	 * Writes one entry per page start from 0 up to total. Total 95 and perPage 20 give starts 0,
	 * 20, 40, 60 and 80, pages 1 to 5. Only a start equal to index is drawn as the current page;
	 * the others become links.
	 */
	private void writePageSelector(XMLStreamWriter xmlWriter, LibraryEntry parent, int index, int total, int perPage) throws IOException, XMLStreamException {
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("class", "popupmenu");
		xmlWriter.writeAttribute("id", "pageselector");
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("class", "popuptitle");
		xmlWriter.writeCharacters("Go to page");
		xmlWriter.writeEndElement();
		for (int i = 0; i < total; i = i + perPage) {
			String pageNumber = String.valueOf(i / perPage + 1);
			if (index == i) {
				xmlWriter.writeStartElement("div");
				xmlWriter.writeAttribute("class", "pagenumber currentpagenumber");
				xmlWriter.writeCharacters(pageNumber);
				xmlWriter.writeEndElement();
			} else {
				writeLink(xmlWriter, pageNumber, getItemUrl(parent) + String.format("?index=%s", i), null, "pagenumber");
			}
		}
		xmlWriter.writeEndElement();
	}

	/**
	 * The form posts searchstring with search=simple. handle turns it into a BookSearch and
	 * returns the first page of results.
	 */
	private void writeSearchBox(XMLStreamWriter xmlWriter) throws IOException, XMLStreamException {
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("class", "popupmenu");
		xmlWriter.writeAttribute("id", "searchbox");
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("class", "popuptitle");
		xmlWriter.writeCharacters("Find book");
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("form");
		xmlWriter.writeAttribute("id", "searchform");
		xmlWriter.writeAttribute("method", "POST");
		xmlWriter.writeAttribute("action", getRootUrl() + "books/?search=simple");
		xmlWriter.writeStartElement("input");
		xmlWriter.writeAttribute("class", "textbox");
		xmlWriter.writeAttribute("type", "text");
		xmlWriter.writeAttribute("name", "searchstring");
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("input");
		xmlWriter.writeAttribute("class", "actionbutton");
		xmlWriter.writeAttribute("type", "submit");
		xmlWriter.writeAttribute("value", "Search");
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEmptyElement("br");
		xmlWriter.writeEndElement();
	}

	/**
	 * An empty container that the book cell onclick fills through loadBookDetails.
	 */
	private void writeBookDetailsBox(XMLStreamWriter xmlWriter) throws IOException, XMLStreamException {
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("class", "popupmenu");
		xmlWriter.writeAttribute("id", "bookdetails");
		xmlWriter.writeEndElement();
	}

	/**
	 * Uses the field names grouping, sortingCriterion and sortingOrder, with values spelled like
	 * the GroupingMode, SortCriterion and SortOrder constants they mirror. The radio matching the
	 * current settings is checked, and only the primary sort criterion and order are offered.
	 */
	private void writeSettingsBox(XMLStreamWriter xmlWriter, BookDisplaySettings displaySettings) throws IOException, XMLStreamException {
		xmlWriter.writeStartElement("div");
		xmlWriter.writeAttribute("class", "popupmenu");
		xmlWriter.writeAttribute("id", "settingsbox");
		{
			xmlWriter.writeStartElement("div");
			xmlWriter.writeAttribute("class", "popuptitle");
			xmlWriter.writeCharacters("Display settings");
			xmlWriter.writeEndElement();
			xmlWriter.writeEmptyElement("br");
			xmlWriter.writeStartElement("form");
			xmlWriter.writeAttribute("id", "settingsform");
			xmlWriter.writeAttribute("method", "POST");
			// Posting with settings=true makes handle rebuild BookDisplaySettings from
			// these field names and values and store the result in the settings cookie.
			xmlWriter.writeAttribute("action", getUrlPrefix() + "?settings=true");
			// Grouping
			{
				xmlWriter.writeStartElement("div");
				xmlWriter.writeAttribute("class", "sectiontitle");
				xmlWriter.writeCharacters("Grouping");
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("label");
				xmlWriter.writeAttribute("class", "radiolabel");
				{
					xmlWriter.writeStartElement("input");
					xmlWriter.writeAttribute("type", "radio");
					xmlWriter.writeAttribute("name", "grouping");
					xmlWriter.writeAttribute("value", "folder");
					if (displaySettings.getGrouping().equals(GroupingMode.folder)) {
						xmlWriter.writeAttribute("checked", "true");
					}
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeCharacters("Folder");
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("label");
				xmlWriter.writeAttribute("class", "radiolabel");
				{
					xmlWriter.writeStartElement("input");
					xmlWriter.writeAttribute("type", "radio");
					xmlWriter.writeAttribute("name", "grouping");
					xmlWriter.writeAttribute("value", "flat");
					if (displaySettings.getGrouping().equals(GroupingMode.flat)) {
						xmlWriter.writeAttribute("checked", "true");
					}
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeCharacters("Flat");
				xmlWriter.writeEndElement();
				xmlWriter.writeEmptyElement("br");
				xmlWriter.writeEmptyElement("br");
			}
			// Sorting criterion
			{
				xmlWriter.writeStartElement("div");
				xmlWriter.writeAttribute("class", "sectiontitle");
				xmlWriter.writeCharacters("Sorting criterion");
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("label");
				xmlWriter.writeAttribute("class", "radiolabel");
				{
					xmlWriter.writeStartElement("input");
					xmlWriter.writeAttribute("type", "radio");
					xmlWriter.writeAttribute("name", "sortingCriterion");
					xmlWriter.writeAttribute("value", "authors");
					if (displaySettings.getSortingCriterion().equals(SortCriterion.authors)) {
						xmlWriter.writeAttribute("checked", "true");
					}
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeCharacters("Author");
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("label");
				xmlWriter.writeAttribute("class", "radiolabel");
				{
					xmlWriter.writeStartElement("input");
					xmlWriter.writeAttribute("type", "radio");
					xmlWriter.writeAttribute("name", "sortingCriterion");
					if (displaySettings.getSortingCriterion().equals(SortCriterion.date)) {
						xmlWriter.writeAttribute("checked", "true");
					}
					xmlWriter.writeAttribute("value", "date");
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeCharacters("Date");
				xmlWriter.writeEndElement();
				xmlWriter.writeEmptyElement("br");
				xmlWriter.writeEmptyElement("br");
			}
			// Sorting order
			{
				xmlWriter.writeStartElement("div");
				xmlWriter.writeAttribute("class", "sectiontitle");
				xmlWriter.writeCharacters("Sorting order");
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("label");
				xmlWriter.writeAttribute("class", "radiolabel");
				{
					xmlWriter.writeStartElement("input");
					xmlWriter.writeAttribute("type", "radio");
					xmlWriter.writeAttribute("name", "sortingOrder");
					xmlWriter.writeAttribute("value", "asc");
					if (displaySettings.getOrder().equals(SortOrder.asc)) {
						xmlWriter.writeAttribute("checked", "true");
					}
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeCharacters("Ascending");
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("label");
				xmlWriter.writeAttribute("class", "radiolabel");
				{
					xmlWriter.writeStartElement("input");
					xmlWriter.writeAttribute("type", "radio");
					xmlWriter.writeAttribute("name", "sortingOrder");
					if (displaySettings.getOrder().equals(SortOrder.desc)) {
						xmlWriter.writeAttribute("checked", "true");
					}
					xmlWriter.writeAttribute("value", "desc");
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeCharacters("Descending");
				xmlWriter.writeEndElement();
				xmlWriter.writeEmptyElement("br");
				xmlWriter.writeEmptyElement("br");
			}
			// Apply button
			{
				xmlWriter.writeStartElement("input");
				xmlWriter.writeAttribute("class", "actionbutton");
				xmlWriter.writeAttribute("type", "submit");
				xmlWriter.writeAttribute("value", "Apply");
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			xmlWriter.writeEmptyElement("br");
		}
		xmlWriter.writeEndElement();
	}

}
