/*
 * Serves the books part of an OPDS catalog over HTTP. handle reads the query parameters, answers a
 * search or "latest" request at once, and otherwise dispatches on the decoded path. The targets
 * are the root navigation feed, the search description, the book-file and page-reader providers,
 * the "all" feed, or a folder feed looked up by id. Each feed is written as a string through the
 * base class's XMLStreamWriter helpers. writeBooksPage writes the shared header and paging links,
 * the builder then adds its entries, and writeFeedFooter and close finish the string.
 */
package com.ixranix.provider.opds;

import com.ixranix.Ixranix;
import com.ixranix.data.database.BookDatabase;
import com.ixranix.data.database.BookDatabase.ChildFilter;
import com.ixranix.library.LibraryEntry;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.book.BookDisplaySettings;
import com.ixranix.provider.book.BookDisplaySettings.GroupingMode;
import com.ixranix.provider.book.BookDisplaySettings.SortOrder;
import com.ixranix.provider.book.BookProvider;
import com.ixranix.provider.book.SortCriterion;
import com.ixranix.provider.page.BookPageProvider;
import com.ixranix.util.RequestParams;
import com.ixranix.util.TextUtils;
import com.ixranix.util.Triple;
import com.ixranix.web.WebHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookOpdsProvider extends AbstractOpdsProvider {

	private static Logger logger = LoggerFactory.getLogger(BookOpdsProvider.class.getName());
	private static final WebHandler.Section contentType = WebHandler.Section.books;
	private static final String booksFeedPrefix = "opds-" + contentType.toString();
	/**
	 * Passed to getFeedLastUpdate to select the global last update instead of a folder's.
	 */
	private static final long NO_ID = -1;
	
	/**
	 * Converts byte sizes to mebibytes for the summary text.
	 */
	private static final double BYTES_PER_MB = 1024d * 1024d;
	/**
	 * The "0.#" pattern keeps at most one decimal and drops a trailing zero, so 1572864 bytes
	 * gives "1.5" and 2097152 gives "2". DecimalFormat is not thread-safe, so it is shared only
	 * under the lock in buildBookSummary.
	 */
	private static final DecimalFormat sizeFormat = new DecimalFormat("0.#");

	private BookDatabase database;
	private BookProvider bookProvider;
	private BookPageProvider pageProvider;
	
	public BookOpdsProvider(UserPreferences preferences, BookDatabase database, BookProvider bookProvider, BookPageProvider pageProvider) {
		super(preferences, preferences.getBooksPaths());
		this.database = database;
		this.bookProvider = bookProvider;
		this.pageProvider = pageProvider;
	}

	@Override
	public String getServletPath() {
		return booksFeedPrefix;
	}
	
	@Override
	public void handle(String target, Request baseRequest, HttpServletResponse response, User user) throws Exception {
		// Both the books provider and the OPDS provider must be enabled; otherwise the request
		// gets 403.
		if(!this.preferences.isBooksProviderEnabled() || !this.preferences.isOpdsProviderEnabled()) {
			logger.error("OPDS feed is not activated");
			sendError(baseRequest, response, HttpServletResponse.SC_FORBIDDEN, "OPDS feed is not activated");
			return;
		}
		
		// The decoded path is used only for the prefix comparisons below; the raw target is used
		// for the "all" check, the id lookup and the forwarded paths.
		String urlPath = urlDecode(target);
		int bookPerPage = preferences.getBooksPaginationNumber();
		
		// Rebuilds the request URL with all of its parameters, so each feed's self link reproduces
		// the query that produced it.
		String selfUrl = appendQuery(target, RequestParams.toStringMap(baseRequest));
		
		// Query params
		int offset = 0;
		boolean hasSearch = false;
		String searchString = null;
		boolean showLatest = false;
		boolean groupByFolder = false;
		boolean displayFiles = false;
		
		// Parameters are parsed only when at least one is present. A non-numeric "index" makes
		// parseInt throw out of handle, and a negative one is clamped to 0.
		if(!baseRequest.getParameterMap().isEmpty()) {

			offset = Math.max(0, Integer.parseInt(RequestParams.getParameterOrDefault(baseRequest, "index", "0")));
			hasSearch = Boolean.parseBoolean(RequestParams.getParameterOrDefault(baseRequest, "search", Boolean.FALSE.toString()));	
			// searchstring is read only when search=true. If search=true arrives without
			// searchstring, searchString stays null and the request falls through to the other
			// branches.
			if(hasSearch) {
				searchString = baseRequest.getParameter("searchstring");
			}
			
			showLatest = Boolean.parseBoolean(RequestParams.getParameterOrDefault(baseRequest, "latest", Boolean.FALSE.toString()));
			groupByFolder = Boolean.parseBoolean(RequestParams.getParameterOrDefault(baseRequest, "groupByFolder", Boolean.FALSE.toString()));
			displayFiles = Boolean.parseBoolean(RequestParams.getParameterOrDefault(baseRequest, "displayFiles", Boolean.FALSE.toString()));
		}
		
		// Settings for the "all" and folder feeds, sorted by path in ascending order; only the
		// grouping mode depends on the request.
		GroupingMode groupingMode = groupByFolder ? GroupingMode.folder : GroupingMode.flat;
		BookDisplaySettings rootDisplaySettings = new BookDisplaySettings(groupingMode, 
				SortCriterion.path, SortOrder.asc, SortCriterion.none, SortOrder.asc, SortCriterion.none, SortOrder.asc);
		
		String userName = user != null ? user.getName() : null;
		
		// Search takes precedence over "latest" and over the path. Results are sorted by file name
		// and paged by "index", and the separate count drives the next and previous links.
		if(searchString != null) {
			BookDisplaySettings searchSettings = new BookDisplaySettings(GroupingMode.flat, 
					SortCriterion.filename, SortOrder.asc, SortCriterion.none, SortOrder.asc, SortCriterion.none, SortOrder.asc);
			List<LibraryEntry> books = database.searchBooks(userName, searchString, bookPerPage, offset, searchSettings);
			int count = database.countSearchResults(userName, searchString, searchSettings);
			sendXml(baseRequest, response, buildBooksFeed(null, books, count, offset, searchString, selfUrl, false));
			return;
		}
		
		// "Latest" always serves the first page of the newest books by date. It passes bookPerPage
		// as the count and sets skipPagination, so the feed has no previous or next links.
		if(showLatest) {
			BookDisplaySettings latestSettings = new BookDisplaySettings(GroupingMode.flat, 
					SortCriterion.date, SortOrder.desc, SortCriterion.none, SortOrder.asc, SortCriterion.none, SortOrder.asc);
			List<LibraryEntry> books = database.getFlatBooks(userName, bookPerPage, 0, latestSettings);
			sendXml(baseRequest, response, buildBooksFeed(null, books, bookPerPage, 0, null, selfUrl, true));
			return;
		}
		
		// The root feed receives the library-wide last update.
		long lastUpdate = getFeedLastUpdate(NO_ID);
		
		if(getUrlPrefix().equals(urlPath)) {
			sendXml(baseRequest, response, buildNavigationFeed(contentType, lastUpdate));
		
		} else if((getUrlPrefix() + "search").equals(urlPath)) {
			sendXml(baseRequest, response, buildSearchDescription(contentType));
		
		} else if(urlPath.startsWith(getUrlPrefix() + "books/")) {	
			// Removes every occurrence of the literal "opds-books/" from the raw target before
			// handing the request to the book provider.
			String path = target.replace("opds-books/", "");		
			bookProvider.handle(path, baseRequest, response, user);
		
		} else if(urlPath.startsWith(getUrlPrefix() + "bookreader/")) {
			String path = target.replace("opds-books/", "");
			this.pageProvider.handle(path, baseRequest, response, user);
			
		} else if(target.substring(getUrlPrefix().length()).equals("all")){
			// With groupByFolder the shared root folders are listed instead of a flat page, and
			// "index" is ignored.
			if(groupByFolder) {
				sendXml(baseRequest, response, buildFoldersFeed(user, getFeedLastUpdate(NO_ID)));
				return;
			}
		
			List<LibraryEntry> books = database.getFlatBooks(userName, bookPerPage, offset, rootDisplaySettings);
			// The total count of flat books lets writeBooksPage decide whether a next link exists.
			int totalCount = database.countFlatBooks(userName);
			sendXml(baseRequest, response, buildBooksFeed(null, books, totalCount, offset, null, selfUrl, false));
			
		} else {		
			// Any other path is parsed as a folder id. A missing entry, a non-folder or an
			// unauthorized user all produce the same 500 error.
			LibraryEntry entry = findBookEntry(target);	
			if(entry == null || !entry.isFolder() || !isAuthorizedFor(user, entry.getFilePath())) {
				logger.error("Book OPDS entry not found or user not authorized");
				sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Entry not found or user not authorized");
			
			} else {
				// displayFiles=true lists the folder's files as an acquisition feed. Otherwise the
				// subfolders are listed, with the file count passed for the "Files in current
				// folder" entry.
				if(displayFiles) {
					sendXml(baseRequest, response, buildBooksFeed(entry, 
							database.getChildrenOfKind(entry.getId(), bookPerPage, offset, rootDisplaySettings, ChildFilter.FILES), 
							database.countChildrenOfKind(entry.getId(), ChildFilter.FILES), offset, null, selfUrl, false));		
				} else {
					sendXml(baseRequest, response, buildNavigationFeed(entry, 
							database.getChildrenOfKind(entry.getId(), bookPerPage, offset, rootDisplaySettings, ChildFilter.FOLDERS), 
							database.countChildrenOfKind(entry.getId(), ChildFilter.FOLDERS), offset, selfUrl, database.countChildrenOfKind(entry.getId(), ChildFilter.FILES)));
				}
			}
		}
	}

	private LibraryEntry findBookEntry(String target) {
		// Delegates id parsing to the base class and uses the database's getBook as the lookup.
		return super.parseId(target, database::getBook);
	}

	/**
	 * Lists each root folder the user is authorized for. Each triple gives a fallback name, a
	 * display title and the folder id.
	 */
	private String buildFoldersFeed(User user, long lastUpdated) throws XMLStreamException, IOException {
		StringBuilder builder = new StringBuilder();
		XMLStreamWriter writer = super.createXmlWriter(builder);

		super.writeFeedHeader(writer, "booksLocalRootDirectory", "Books shared directories", lastUpdated);
		super.writeLink(writer, OpdsMediaType.NAVIGATION, OpdsRel.SELF, getUrlPrefix() + "all" + "?groupByFolder=true");
		writeLink(writer, OpdsMediaType.NAVIGATION, OpdsRel.START, getUrlPrefix());

		for(Triple<String, String, Long> t : filterAuthorized(database.getRootFolders(), user)) {
			Long rootId = t.getThird();
			String href = getUrlPrefix() + rootId + "/";
			String title = t.getSecond();
			if(TextUtils.isBlank(title)) {
				title = t.getFirst();
			}
			
			// Each root entry carries its own folder's last update rather than the global one.
			long feedLastUpdate = getFeedLastUpdate(rootId);
			OpdsMediaType entryType = OpdsMediaType.NAVIGATION;

			// A root without subfolders links straight to its file list as an acquisition entry,
			// which saves the client one navigation step.
			if(database.countChildrenOfKind(rootId, ChildFilter.FOLDERS) == 0) {
				entryType = OpdsMediaType.ACQUISITION;
				href += "?displayFiles=true";
			}
			writeEntry(writer, title, rootId.toString(), feedLastUpdate, "", entryType, OpdsRel.SUBSECTION, href);
		}

		writeFeedFooter(writer);
		writer.close();

		return builder.toString();
	}
	
	private void writeBooksPage(XMLStreamWriter writer, LibraryEntry entry, int count, int offset, 
			OpdsMediaType entryType, String selfUrl, String search, boolean skipPagination) throws XMLStreamException {
		
		// A feed without an entry (search, latest or "all") uses the fixed id "allbooks" and the
		// library-wide last update.
		String feedId = entry != null ? String.valueOf(entry.getId()) : "allbooks";
		long feedLastUpdate = getFeedLastUpdate(entry != null ? entry.getId() : NO_ID);
		int bookPerPage = preferences.getBooksPaginationNumber();
		
		// The count in the title is the total across all pages, not the number of entries on this
		// page.
		super.writeFeedHeader(writer, feedId, "Books - " + String.valueOf(count) + " items", feedLastUpdate);
		super.writeLink(writer, entryType, OpdsRel.SELF, selfUrl);
		writeLink(writer, OpdsMediaType.NAVIGATION, OpdsRel.START, getUrlPrefix());
		
		Map<String, String> pagingParams = new HashMap<>();
		String baseUrl;
		
		if(entry != null) {
			baseUrl = getUrlPrefix() + entry.getId() +"/";
			if(OpdsMediaType.NAVIGATION.equals(entryType)) {
				pagingParams.put("groupByFolders", "true");
			}
		} else {
			baseUrl = getUrlPrefix() + "all";
		}
		// Acquisition paging links keep displayFiles=true, so the next page is again a file list.
		if(OpdsMediaType.ACQUISITION.equals(entryType)) {
			pagingParams.put("displayFiles", "true");
		}
		
		// The previous index can go negative, e.g. offset 5 with 20 per page gives -15; the clamp
		// on "index" in handle turns that back into 0.
		int previousIndex = offset - bookPerPage;
		// A previous link is written only past the first page and never when skipPagination is
		// set.
		if(offset > 0 && !skipPagination) {
			Map<String, String> params = new HashMap<>(pagingParams);
			params.put("index", String.valueOf(previousIndex));
			// Search parameters are repeated in the paging links so that the next page is still a
			// search.
			if(search != null) {
				params.put("search", "true");
				params.put("searchstring", search);
			}
			String prevLink = appendQuery(baseUrl, params);
			writeLink(writer, entryType, OpdsRel.PREVIOUS, prevLink);
		}
		
		int nextIndex = offset + bookPerPage;
		// A next link exists only while items remain beyond this page. For count 45 and 20 per
		// page, offset 0 links to 20 and offset 20 (20 < 25) links to 40, while offset 40 (40 < 25
		// fails) gets no next link.
		if(offset < count - bookPerPage && !skipPagination) {
			Map<String, String> params = new HashMap<>(pagingParams);
			params.put("index", String.valueOf(nextIndex));
			if(search != null) {
				params.put("search", "true");
				params.put("searchstring", search);
			}
			String nextLink = appendQuery(baseUrl, params);
			writeLink(writer, entryType, OpdsRel.NEXT, nextLink);
		}
	}

	/**
	 * Writes one entry per non-folder item, and folders in the list are skipped. The entry title
	 * is the book title or the file name, depending on the preference.
	 */
	private String buildBooksFeed(LibraryEntry entry, List<LibraryEntry> books, int count, int offset, 
			String search, String selfUrl, boolean skipPagination) throws IOException, XMLStreamException {
		StringBuilder builder = new StringBuilder();
		XMLStreamWriter writer = super.createXmlWriter(builder);
		writeBooksPage(writer, entry, count, offset, OpdsMediaType.ACQUISITION, selfUrl, search, skipPagination);
		
		for(LibraryEntry book : books) {
			if(!book.isFolder())	 {
				List<OpdsLink> links = new ArrayList<>();	
				// The image and thumbnail links point at the same cover URL.
				OpdsLink imageLink = new OpdsLink(OpdsMediaType.JPEG_FILE, OpdsRel.IMAGE, getBookUrl(book) + "?cover=true");
				links.add(imageLink);
				OpdsLink thumbnailLink = new OpdsLink(OpdsMediaType.JPEG_FILE, OpdsRel.THUMBNAIL, getBookUrl(book) + "?cover=true");
				links.add(thumbnailLink);
		
				// The media type of the download link comes from the file extension through
				// getBookFormat.
				OpdsLink acquisitionLink = new OpdsLink(getBookFormat(book), OpdsRel.ACQUISITION,
						getBookUrl(book));
				links.add(acquisitionLink);
				
				int pageCount = book.getPageCount();
				// The page-stream link is added only when the page count is known, and it carries
				// that count with the link.
				if(pageCount > 0) {
					OpdsLink streamLink = new OpdsLink(OpdsMediaType.JPEG_FILE, OpdsRel.PAGE_STREAM,
							getBookReaderUrl(book), String.valueOf(pageCount));
					links.add(streamLink);
				}
				
				String summary = buildBookSummary(book);
				writeEntry(writer, preferences.isDisplayTitleInsteadOfFileName() ? book.getTitle() : book.getFileName(), 
						String.valueOf(book.getId()), book.getLastModified(), summary,
						book.getAuthors(), book.getLanguage(), links, book.getTags());
			}
		}
		writeFeedFooter(writer);
		writer.close();
		return builder.toString();
	}
	
	private String buildBookSummary(LibraryEntry book) {
		// Because of operator precedence, the newline follows only a non-blank title. A blank
		// title yields the bare file name, so the size line then follows it directly without a
		// break.
		String output = TextUtils.isBlank(book.getTitle()) ? book.getFileName() : book.getTitle() + " \n";
		String size;
		synchronized(sizeFormat) {
			// Example: 1572864 bytes / 1048576 = 1.5, which is written as "PDF (1.5 MB)" for a
			// .pdf path.
			size = sizeFormat.format((book.getFileSize() / BYTES_PER_MB));
		}
		output += FilenameUtils.getExtension(book.getFilePath()).toUpperCase() + 
				" (" + size + " MB) \n";
		output += buildRatingStars(book);
		output += buildSeriesInfo(book);
		if(!TextUtils.isBlank(book.getDescription())) {
			output += "\n " + book.getDescription();
		}
		return output;
	}

	private String buildRatingStars(LibraryEntry book) {
		StringBuilder builder = new StringBuilder("");
		// The rating is halved with integer division, so 7 gives 3 stars. Ratings of 0 or 1 give
		// no stars and an empty string.
		int rating = book.getRating() / 2;
		if(rating > 0) {
			builder.append(" ");
			for(int i = 0; i < rating; ++i) {
				builder.append("\u2606");
			}
			builder.append(" ");
		}
		return builder.toString();
	}

	private String buildSeriesInfo(LibraryEntry book) {
		StringBuilder builder = new StringBuilder("");
		String series = book.getSeriesName();
		int seriesIndex = book.getSeriesIndex();
		// Produces " [Name - 3] " when the series index is positive, " [Name] " when it is not,
		// and nothing when the series name is blank.
		if(!TextUtils.isBlank(series)) {
			builder.append(" [");
			builder.append(series);
			if(seriesIndex > 0) {
				builder.append(" - ");
				builder.append(seriesIndex);
			}
			builder.append("] ");
		}
		return builder.toString();
	}

	private OpdsMediaType getBookFormat(LibraryEntry book) {
		OpdsMediaType mediaType = OpdsMediaType.ARCHIVE_FILE;
		// Matching is on the lowercased path, so extensions are case-insensitive; any other
		// extension is served as an archive.
		String path = book.getFilePath().toLowerCase();
		if(path.endsWith(".epub")) { mediaType = OpdsMediaType.EPUB_FILE; }		
		else if(path.endsWith(".pdf")) { mediaType = OpdsMediaType.PDF_FILE; }	
		else if(path.endsWith(".mobi")) { mediaType = OpdsMediaType.MOBI_FILE;	} 
		else if(path.endsWith(".azw") || path.endsWith(".azw3")) { mediaType = OpdsMediaType.AZW_FILE;	}
		else if(path.endsWith(".djvu")) { mediaType = OpdsMediaType.DJVU_FILE;	}
		
		return mediaType;
	}

	private String buildNavigationFeed(LibraryEntry entry, List<LibraryEntry> books, int count, int offset, String selfUrl, int fileCount) throws IOException, XMLStreamException {
		StringBuilder builder = new StringBuilder();
		XMLStreamWriter writer = super.createXmlWriter(builder);

		writeBooksPage(writer, entry, count, offset, OpdsMediaType.NAVIGATION, selfUrl, null, false);
		
		// The synthetic files entry appears only on the first page and only when the folder has
		// files. Its id gets a "-files" suffix so that it differs from the folder's own entry id.
		if(fileCount > 0 && offset <= 0) {
			String link = getUrlPrefix() + entry.getId() + "/?displayFiles=true";
			List<OpdsLink> links = new ArrayList<>();	
			OpdsLink filesLink = new OpdsLink(OpdsMediaType.ACQUISITION, OpdsRel.SUBSECTION, link, null, true);
			links.add(filesLink);
			writeEntry(writer, "Files in current folder (" + String.valueOf(fileCount) + ")", 
					String.valueOf(entry.getId()) + "-files", entry.getLastModified(), "", null, null, links, null);
		}

		for(LibraryEntry book : books) {
			if(book.isFolder()) {
				OpdsMediaType entryType = OpdsMediaType.NAVIGATION;
				// Runs one count query per subfolder. A subfolder with no subfolders of its own
				// links directly to its files as an acquisition entry.
				int subfolderCount = database.countChildrenOfKind(book.getId(), ChildFilter.FOLDERS);
				String innerUrl = getUrlPrefix() + book.getId() + "/";
				
				if(subfolderCount == 0) {
					entryType = OpdsMediaType.ACQUISITION;
					innerUrl += "?displayFiles=true";
				}

				List<OpdsLink> links = new ArrayList<>();	
				OpdsLink subLink = new OpdsLink(entryType, OpdsRel.SUBSECTION, innerUrl);
				links.add(subLink);
				writeEntry(writer, book.getFileName(), String.valueOf(book.getId()), book.getLastModified(), "", null, null, links, null);
			}
		}

		writeFeedFooter(writer);
		writer.close();
		return builder.toString();
	}

	private long getFeedLastUpdate(long folderId) {
		long lastUpdated;
		
		// Ids greater than 0 use that folder's last update; NO_ID, 0 and any negative id use the
		// global one.
		if(folderId > 0) {
			lastUpdated = database.getLastUpdate(folderId);	
		} else {
			lastUpdated = database.getGlobalLastUpdate();
		}
		
		return lastUpdated;
	}

	public String getBookUrl(LibraryEntry book) throws UnsupportedEncodingException {
		String href = "";
		if(book != null) {
			String encodedName = "";
			if(!book.isFolder()) {
				String path = book.getFilePath();
				// Only the part after the last separator is encoded; with no separator the whole
				// path is used. Folders get an empty last segment, so their URL ends in "/".
				encodedName = urlEncode(path.substring(path.lastIndexOf(Ixranix.fileSeparator) + 1));
			}
			href = getUrlPrefix() + "books/" + book.getId() + "/" + encodedName;
		}
		return href;
	}
	
	public String getBookReaderUrl(LibraryEntry book) throws UnsupportedEncodingException {
		String href = "";
		if(book != null) {
			// The {pageNumber} and {maxWidth} placeholders are left unexpanded in the URL for the
			// OPDS client to fill in for each page it requests.
			href = getUrlPrefix() + "bookreader/" + book.getId() + "?page={pageNumber}&width={maxWidth}";
		}
		return href;
	}
}
