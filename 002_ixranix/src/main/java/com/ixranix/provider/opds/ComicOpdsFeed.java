/*
 * Serves the comics section as an OPDS catalog. handle routes each request by its path and query
 * parameters, either to an XML feed built here or to the comic and page providers, which send file
 * and page bytes. Each feed is written into a StringBuilder through an XMLStreamWriter from the
 * parent class. addPagingLinks writes the header, self, start and previous/next links first, then
 * comes one entry per comic or folder, then the footer. Page size comes from the comics pagination
 * preference and the start from the index parameter, while update times come from the database,
 * either per folder or for the whole library.
 */
package com.ixranix.provider.opds;

import com.ixranix.Ixranix;
import com.ixranix.data.database.ComicDatabase;
import com.ixranix.data.database.ComicDatabase.EntryKind;
import com.ixranix.library.Comic;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.comic.ComicDisplaySettings;
import com.ixranix.provider.comic.ComicDisplaySettings.GroupingMode;
import com.ixranix.provider.comic.ComicDisplaySettings.SortingCriterion;
import com.ixranix.provider.comic.ComicDisplaySettings.SortingOrder;
import com.ixranix.provider.comic.ComicProvider;
import com.ixranix.provider.page.ComicPageProvider;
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

public class ComicOpdsFeed extends AbstractOpdsProvider {

	private static Logger log = LoggerFactory.getLogger(ComicOpdsFeed.class.getName());
	private static final WebHandler.Section CONTENT_TYPE = WebHandler.Section.comics;
	/**
	 * Returned as the servlet path for this feed.
	 */
	private static final String FEED_ID = "opds-" + CONTENT_TYPE.toString();
	
	/**
	 * Sentinel for "no folder"; getFeedLastUpdate treats any id of 0 or below as the whole library.
	 */
	private static final long NO_ID = -1L;
	/**
	 * Divisor that turns a byte size into megabytes for summaries; e.g. 1572864 bytes / 1048576 =
	 * 1.5.
	 */
	private static final double BYTES_PER_MB = 1024 * 1024;
	
	/**
	 * At most one decimal digit, so 1.5 prints as "1.5", 1.0 as "1" and 2.04 as "2".
	 */
	private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.#");

	private ComicDatabase database;
	private ComicProvider comicProvider;
	private ComicPageProvider pageProvider;

	public ComicOpdsFeed(UserPreferences prefs, ComicDatabase database, ComicProvider comicProvider, ComicPageProvider pageProvider) {
		super(prefs, prefs.getComicsPaths());
		this.database = database;
		this.comicProvider = comicProvider;
		this.pageProvider = pageProvider;
	}

	@Override
	public String getServletPath() {
		return FEED_ID;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletResponse response, User user) throws Exception {
		// Both the comics provider and OPDS must be enabled, otherwise the request ends with 403
		// before any parameter is read.
		if (!preferences.isComicsProviderEnabled() || !preferences.isOpdsProviderEnabled()) {
			final String error = "OPDS feed is not activated";
			log.error(error);
			sendError(baseRequest, response, HttpServletResponse.SC_FORBIDDEN, error);
			return;
		}
		// The decoded path is used for route matching, while the download branches below work on
		// the raw target.
		String path = urlDecode(target);

		int pageSize = preferences.getComicsPaginationNumber();

		// Self link of the feed, including the request's query parameters
		String selfUrl = appendQuery(target, RequestParams.toStringMap(baseRequest));
		int offset = 0;
		String searchString = null, groupByFolders = null, displayFiles = null;
		boolean latest = false;
		// Parameters are read only when any are present; without a query each option keeps its
		// default: offset 0, no search, not latest, flat grouping, folders rather than files.
		if (!baseRequest.getParameterMap().isEmpty()) {
			String index = RequestParams.getParameterOrDefault(baseRequest, "index", "0");
			// A negative index is clamped to 0; a non-numeric index makes parseInt throw
			// NumberFormatException out of handle.
			offset = Math.max(0, Integer.parseInt(index));

			// searchstring counts only with search=true; search=true without searchstring leaves
			// searchString null, so the request falls through to the browsing branches.
			if (Boolean.parseBoolean(RequestParams.getParameterOrDefault(baseRequest, "search", "false"))) {
				searchString = baseRequest.getParameter("searchstring");
			}
			
			latest = Boolean.parseBoolean(RequestParams.getParameterOrDefault(baseRequest, "latest", "false"));
			// These stay strings and are parsed later with Boolean.parseBoolean, which yields
			// false for null, so a request with no query gets flat grouping and the folder
			// listing.
			groupByFolders = RequestParams.getParameterOrDefault(baseRequest, "groupByFolder", "false");
			displayFiles = RequestParams.getParameterOrDefault(baseRequest, "displayFiles", "false");
		}

		GroupingMode groupingMode = Boolean.parseBoolean(groupByFolders) ? GroupingMode.folder : GroupingMode.flat;
		// Browsing lists are always sorted by path, ascending.
		ComicDisplaySettings displaySettings = new ComicDisplaySettings(groupingMode, SortingCriterion.path, SortingOrder.asc);

		String userName = user != null ? user.getName() : null;
		if (searchString != null) {
			// search
			boolean flat = true;
			// Search results are paged by pageSize from offset, and the separate count query
			// supplies the total that decides the previous and next links.
			sendXml(baseRequest, response, buildAcquisitionFeed(null,
					database.searchComics(userName, searchString, pageSize, offset, flat),
					database.countSearchResults(userName, searchString, flat), offset, searchString, selfUrl,
					false));
			return;
		} else if (latest) {
			// latest updates
			ComicDisplaySettings latestSettings = new ComicDisplaySettings(GroupingMode.flat, SortingCriterion.date, SortingOrder.desc);
			// The latest feed always starts at 0 and passes pageSize as the item count;
			// latest=true suppresses previous and next links, so only one page is ever shown.
			sendXml(baseRequest, response, buildAcquisitionFeed(null, database.listUserComics(userName, pageSize, 0, latestSettings), pageSize, 0, null, selfUrl, true));
			return;
		} else {
			Comic entry = null;
			// The library's latest update, written as the root feed's update time.
			long lastUpdate = getFeedLastUpdate(NO_ID);
			
			// Route order matters: the exact root and search paths come first, then the
			// prefix-matched download routes, then "all", and any other path is read as a folder
			// id.
			if (getUrlPrefix().equals(path)) {
				// root
				sendXml(baseRequest, response, buildNavigationFeed(CONTENT_TYPE, lastUpdate));
				return;
			} else if ((getUrlPrefix() + "search").equals(path)) {
				// search description file
				sendXml(baseRequest, response, buildSearchDescription(CONTENT_TYPE));
				return;
			} else if (path.startsWith(getUrlPrefix() + "comics/")) {
				// download file
				path = target.replace("opds-comics/", "");
				comicProvider.handle(path, baseRequest, response, user);
			} else if (path.startsWith(getUrlPrefix() + "comicreader/")) {
				// download page
				path = target.replace("opds-comics/", "");
				pageProvider.handle(path, baseRequest, response, user);
			} else if (target.substring(getUrlPrefix().length()).equals("all")) {
				// groupByFolder=true lists the root folders the user is authorized for; otherwise
				// every comic is paged flat, with countFlatComics as the total.
				if (Boolean.parseBoolean(groupByFolders)) {
					// all folder comics
					sendXml(baseRequest, response, buildRootFeed(user, getFeedLastUpdate(NO_ID)));
				} else {
					// all files
					sendXml(baseRequest, response, buildAcquisitionFeed(null,
							database.listUserComics(userName, pageSize, offset, displaySettings), database.countFlatComics(userName), offset, null, selfUrl, false));
				}
				return;
			} else {
				// The parent's parseId extracts an id from the target and looks the comic up.
				entry = findComic(target);
				// Only folders the user may access are browsed; a missing entry, a file entry and
				// a denied path all get status 500 with the same message.
				if (entry == null || !entry.isFolder() || !isAuthorizedFor(user, entry.getPath())) {
					log.error("Comic OPDS entry not found or user not authorized");
					sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Entry not found or user not authorized");
					return;
				}
				// displayFiles=true pages the folder's files as an acquisition feed; otherwise its
				// subfolders are paged as navigation, and the file count is passed along for the
				// "Files in current folder" entry.
				if (Boolean.parseBoolean(displayFiles)) {
					// list contents
					sendXml(baseRequest, response, buildAcquisitionFeed(entry,
							database.listChildrenOfType(entry.getId(), pageSize, offset, displaySettings, EntryKind.FILES),
							database.countChildrenOfType(entry.getId(), EntryKind.FILES), offset, null, selfUrl, false));
				} else {
					// list sub folders
					sendXml(baseRequest, response, buildNavigationFeed(entry,
							database.listChildrenOfType(entry.getId(), pageSize, offset, displaySettings, EntryKind.FOLDERS),
							database.countChildrenOfType(entry.getId(), EntryKind.FOLDERS), offset, selfUrl,
							database.countChildrenOfType(entry.getId(), EntryKind.FILES)));
				}
			}
		}
	}

	private Comic findComic(String target) {
		return super.parseId(target, id -> database.getComic(id));
	}

	/**
	 * Builds an unpaged navigation feed of the root folders, keeping only those filterAuthorized
	 * allows for the user.
	 */
	private String buildRootFeed(final User user, long lastUpdate) throws XMLStreamException, IOException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter xmlWriter = createXmlWriter(sb);

		// Write the header
		writeFeedHeader(xmlWriter, "comicsLocalRootDirectory", "Comics shared directories", lastUpdate);

		// Write links
		writeLink(xmlWriter, OpdsMediaType.NAVIGATION, OpdsRel.SELF, getUrlPrefix() + "all" + "?groupByFolder=true");
		writeLink(xmlWriter, OpdsMediaType.NAVIGATION, OpdsRel.START, getUrlPrefix());

		// Write root entries
		for (Triple<String,String,Long> root: filterAuthorized(database.listRootComics(), user)) {
			// The third value of each root triple is the folder id, and a blank second value (the
			// title) falls back to the first.
			long id = root.getThird();
			String url = getUrlPrefix() + id + "/";
			String title = root.getSecond(); 
			if (TextUtils.isBlank(title))
				title = root.getFirst();
			long lastFolderUpdate = getFeedLastUpdate(id);
			OpdsMediaType mediaType = OpdsMediaType.NAVIGATION;
			// A root without subfolders links directly to its files as an acquisition feed with
			// displayFiles=true.
			if (database.countChildrenOfType(id, EntryKind.FOLDERS) == 0) {
				// list files
				mediaType = OpdsMediaType.ACQUISITION;
				url += "?displayFiles=true";
			}
			writeEntry(xmlWriter, title, String.valueOf(id), lastFolderUpdate, "", mediaType, OpdsRel.SUBSECTION, url);
		}

		// Write the footer
		writeFeedFooter(xmlWriter);

		// The XML is read from the builder only after the writer is closed.
		xmlWriter.close();
		return sb.toString();
	}

	/**
	 * Writes the feed header, self and start links, plus previous and next links where they apply;
	 * the title shows maxItemsCount, and the id is the entry id or "allcomics" when there is no
	 * entry.
	 */
	private void addPagingLinks(XMLStreamWriter xmlWriter, Comic entry, int maxItemsCount, int offset, OpdsMediaType type, String selfUrl, String searchString, boolean latest) throws XMLStreamException {
		String id = null;
		if (entry != null) {
			id = String.valueOf(entry.getId());
		} else {
			id = "allcomics";
		}

		// A null entry yields NO_ID, which takes the library-wide latest update.
		long lastFolderUpdate = getFeedLastUpdate(entry != null ? entry.getId() : NO_ID);
		
		int pageSize = preferences.getComicsPaginationNumber();
		writeFeedHeader(xmlWriter, id, "Comics - " + String.valueOf(maxItemsCount) + " items", lastFolderUpdate);
		writeLink(xmlWriter, type, OpdsRel.SELF, selfUrl);
		writeLink(xmlWriter, OpdsMediaType.NAVIGATION, OpdsRel.START, getUrlPrefix());

		// Handle paging arguments
		String url = "", base = "";
		Map<String, String> paging = new HashMap<>();
		if (entry != null) {
			base = getUrlPrefix() + entry.getId() + "/";
			// Folder navigation pages carry groupByFolders=true and acquisition pages carry
			// displayFiles=true, so the previous and next links stay on the same kind of listing.
			if (OpdsMediaType.NAVIGATION.equals(type)) paging.put("groupByFolders", "true");
		} else {
			base = getUrlPrefix() + "all";
		}
		if (OpdsMediaType.ACQUISITION.equals(type)) {
			paging.put("displayFiles", "true");
		}
		
		// The previous link steps back one page; e.g. with pageSize 20 at offset 10 the index
		// becomes -10, which handle clamps to 0.
		int toIndex = offset - pageSize;
		if (offset > 0 && !latest) {
			Map<String, String> params = new HashMap<>(paging);
			params.put("index", String.valueOf(toIndex));
			if (searchString != null) {
				params.put("search", "true");
				params.put("searchstring", searchString);
			}
			url = appendQuery(base, params);
			writeLink(xmlWriter, type, OpdsRel.PREVIOUS, url);
		}
		
		toIndex = offset + pageSize;
		// A next link exists only while items remain past the current page: with 45 items and
		// pageSize 20, offsets 0 and 20 get one (0<25, 20<25) and offset 40 does not.
		if (offset < (maxItemsCount - pageSize) && !latest) {
			Map<String, String> params = new HashMap<>(paging);
			params.put("index", String.valueOf(toIndex));
			if (searchString != null) {
				params.put("search", "true");
				params.put("searchstring", searchString);
			}
			url = appendQuery(base, params);
			writeLink(xmlWriter, type, OpdsRel.NEXT, url);
		}
	}

	/**
	 * Only non-folder comics become entries; folders in the list are skipped, while the header
	 * count still comes from maxItemsCount.
	 */
	private String buildAcquisitionFeed(Comic entry, List<Comic> comics, int maxItemsCount, int offset, String searchString, String selfUrl, boolean latest) throws IOException, XMLStreamException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter xmlWriter = createXmlWriter(sb);

		addPagingLinks(xmlWriter, entry, maxItemsCount, offset, OpdsMediaType.ACQUISITION, selfUrl, searchString, latest);

		// Write comic entries
		for (Comic comic : comics) {
			if (!comic.isFolder()) {
				List<OpdsLink> links = new ArrayList<>();
				// Image and thumbnail share one URL with cover=true.
				links.add(new OpdsLink(OpdsMediaType.JPEG_FILE, OpdsRel.IMAGE, comicUrl(comic) + "?cover=true"));
				links.add(new OpdsLink(OpdsMediaType.JPEG_FILE, OpdsRel.THUMBNAIL, comicUrl(comic) + "?cover=true"));
				links.add(new OpdsLink(getLinkType(comic), OpdsRel.ACQUISITION, comicUrl(comic)));
				int pageCount = comic.getPageCount();
				// The page stream link is added only for a positive page count, which it carries
				// as text.
				if (pageCount > 0) {
					links.add(new OpdsLink(OpdsMediaType.JPEG_FILE, OpdsRel.PAGE_STREAM, readerUrl(comic), String.valueOf(pageCount)));
				}

				String summary = buildSummary(comic);
				
				// Tags stay null when blank; otherwise the whole tags string is sent as a single
				// tag.
				List<String> tags = null;
				if (!TextUtils.isBlank(comic.getTags())) {
					tags = new ArrayList<>();
					tags.add(comic.getTags());
				}
				// The preference decides whether the entry title is the comic's title or its file
				// name.
				writeEntry(xmlWriter, 
						preferences.isDisplayTitleInsteadOfFileName() ? comic.getTitle() : comic.getFileName(),
						String.valueOf(comic.getId()), comic.getLastModified(), summary, getAuthors(comic), comic.getLanguage(), links, tags);
			}
		}

		// Write the footer
		writeFeedFooter(xmlWriter);

		xmlWriter.close();
		return sb.toString();
	}
	
	/**
	 * Plain text built from the title (or the file name if the title is blank), upper-cased
	 * extension, size, series info and description; e.g. "Title \nCBZ (1.5 MB) \n [Series - 2] \n
	 * desc".
	 */
	private String buildSummary(Comic comic) {
		String summary = ((TextUtils.isBlank(comic.getTitle())) ? comic.getFileName() : comic.getTitle()) + " \n";
		summary += FilenameUtils.getExtension(comic.getPath()).toUpperCase() + " (" + SIZE_FORMAT.format(comic.getSize() / BYTES_PER_MB) + " MB) \n";

		summary += buildSeriesInfo(comic);

		if (!TextUtils.isBlank(comic.getSummary())) {
			summary += "\n " + comic.getSummary();
		}
		return summary;
	}
	
	/**
	 * Returns an empty string when the series is blank; the volume is added only together with a
	 * series.
	 */
	private String buildSeriesInfo(Comic comic) {
		StringBuilder sb = new StringBuilder("");
		String series = comic.getSeries();
		String volume = comic.getVolume();
		if (!TextUtils.isBlank(series)) {
			sb.append(" [");
			sb.append(series);
			if (!TextUtils.isBlank(volume)) {
				sb.append(" - ");
				sb.append(volume);
			}
			sb.append("] ");
		}
		return sb.toString();
	}
	
	/**
	 * Only a path ending in .pdf, in any case, gives the PDF type; every other file is sent as a
	 * generic octet stream.
	 */
	private OpdsMediaType getLinkType(Comic comic) {
		OpdsMediaType result = OpdsMediaType.ARCHIVE_FILE;
		if (comic.getPath().toLowerCase().endsWith(".pdf")) {
			result = OpdsMediaType.PDF_FILE;
		}
		return result;
	}
	
	/**
	 * Null when there is no entry or the author is blank, so pencillers never appear alone.
	 */
	private String getAuthors(Comic entry) {
		String result = null;
		if (entry != null && !TextUtils.isBlank(entry.getAuthor())) {
			result = entry.getAuthor();
			if (!TextUtils.isBlank(entry.getPencillers())) {
				// The pencillers follow the writers, separated by " - ".
				result += " - " + entry.getPencillers();
			}
		}
		return result;
	}
	
	/**
	 * Builds a paged navigation feed from the folders in comics; handle always passes a non-null
	 * entry here.
	 */
	private String buildNavigationFeed(Comic entry, List<Comic> comics, int maxItemsCount, int offset, String selfUrl, int fileCount) throws IOException, XMLStreamException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter xmlWriter = createXmlWriter(sb);

		addPagingLinks(xmlWriter, entry, maxItemsCount, offset, OpdsMediaType.NAVIGATION, selfUrl, null, false);

		// Display files entry
		if (fileCount > 0 && offset <= 0) {
			String url = getUrlPrefix() + entry.getId() + "/?displayFiles=true";
			List<OpdsLink> links = new ArrayList<>();
			// The final true marks the link as the current folder's content.
			links.add(new OpdsLink(OpdsMediaType.ACQUISITION, OpdsRel.SUBSECTION, url, null, true));
			// The "-files" suffix keeps this entry's id apart from the folder's own id.
			writeEntry(xmlWriter, "Files in current folder (" + String.valueOf(fileCount) + ")", String.valueOf(entry.getId()) + "-files", entry.getLastModified(), "", null, null, links, null);
		}
		
		// Write a navigation entry for each folder
		for (Comic comic : comics) {
			if (comic.isFolder()) {
				OpdsMediaType type = OpdsMediaType.NAVIGATION;
				// One count query runs per listed folder; a folder without subfolders links
				// straight to its files as acquisition.
				int countDirs = database.countChildrenOfType(comic.getId(), EntryKind.FOLDERS);
				String url = getUrlPrefix() + comic.getId() + "/";
				if (countDirs == 0) {
					type = OpdsMediaType.ACQUISITION;
					url += "?displayFiles=true";
				}
				List<OpdsLink> links = new ArrayList<>();
				links.add(new OpdsLink(type, OpdsRel.SUBSECTION, url));
				writeEntry(xmlWriter, comic.getFileName(), String.valueOf(comic.getId()), comic.getLastModified(), "", null, null, links, null);
			}
		}

		// Write the footer
		writeFeedFooter(xmlWriter);

		xmlWriter.close();
		return sb.toString();
	}

	private long getFeedLastUpdate(long id) {
		long lastUpdate;
		// Per folder for positive ids, library-wide otherwise.
		if (id > 0)
			lastUpdate = database.getLastUpdate(id);
		else
			lastUpdate = database.getLatestUpdate();
		return lastUpdate;
	}

	/**
	 * Builds the download URL under the comics/ route, which handle forwards to the comic
	 * provider; files end with their URL-encoded last path segment, folders end with an empty
	 * name, and a null comic gives "".
	 */
	public String comicUrl(Comic comic) throws UnsupportedEncodingException {
		String result = "";
		if (comic != null) {
			String filename = "";
			if (!comic.isFolder()) {
				String path = comic.getPath();
				// lastIndexOf returns -1 when there is no separator, so +1 keeps the whole path.
				filename = urlEncode(path.substring(path.lastIndexOf(Ixranix.fileSeparator) + 1));
			}
			result = getUrlPrefix() + "comics/" + comic.getId() + "/" + filename;
		}
		return result;
	}

	public String readerUrl(Comic comic) throws UnsupportedEncodingException {
		String result = "";
		if (comic != null) {
			// {pageNumber} and {maxWidth} stay literal for the client to fill in; handle sends the
			// comicreader/ route to the page provider.
			result = getUrlPrefix() + "comicreader/" + comic.getId() + "?page={pageNumber}&width={maxWidth}";
		}
		return result;
	}
	
}
