/*
 * Walks the configured book and comic folders on a background thread and keeps the database in
 * step with the files found there. New or changed files are read by format-specific metadata
 * readers and inserted; unchanged ones keep their rows; index entries not met during the walk are
 * removed together with their bookmarks, covers and shrunk copies. startScan drives one pass: it
 * merges stored and requested FeedingHints and persists them, scans books and then comics, and
 * refreshes folder counts. It then rebuilds the shrunk comic cache if enabled and deletes the
 * stored hints only when nothing aborted. The abortRequested flag is shared with ShrunkComicCache
 * so that abortScan can stop either stage.
 */
package com.ixranix.data.feeder;

import com.ixranix.comic.ComicBase;
import com.ixranix.comic.ComicInfoReader;
import com.ixranix.data.database.BookDatabase;
import com.ixranix.data.database.BookmarkDao;
import com.ixranix.data.database.ComicDatabase;
import com.ixranix.data.database.DatabaseManager;
import com.ixranix.data.database.GenericParamDao;
import com.ixranix.data.database.ShrinkingJobDao;
import com.ixranix.data.shrinker.ShrunkComicCache;
import com.ixranix.fileformat.djvu.DjvuMetadataReader;
import com.ixranix.fileformat.epub.EpubMetadataReader;
import com.ixranix.fileformat.mobi.MobiMetadataReader;
import com.ixranix.fileformat.pdf.PdfMetadataReader;
import com.ixranix.library.Comic;
import com.ixranix.library.LibraryEntry;
import com.ixranix.pref.ContentPath;
import com.ixranix.pref.UserPreferences;
import com.ixranix.util.Pair;
import com.ixranix.util.TextUtils;
import com.ixranix.util.Triple;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedScanner {
	private static Logger logger = LoggerFactory.getLogger(FeedScanner.class.getName());
	/**
	 * Parent id pushed with each configured root path; the separate passRootId value of -1 means
	 * the root folder of the current path has not been assigned an id yet.
	 */
	private static final Long ROOT_PARENT_ID = -1L;
	private Thread scanThread;
	private UserPreferences preferences;
	private BookDatabase bookTable;
	private ComicDatabase comicTable;
	private ShrinkingJobDao shrinkingJobDao;
	private GenericParamDao genericParamDao;
	private BookmarkDao bookmarkDao;
	private ShrunkComicCache shrinker;
	/**
	 * The same instance is handed to the shrinker, so one abort stops both the walk and cache
	 * building. It is reset only in startScan.
	 */
	private AtomicBoolean abortRequested = new AtomicBoolean(false);
	/**
	 * The added and removed counters are zeroed at the start of each scan; the totals are only set
	 * once both scans have returned.
	 */
	private int booksAdded;
	private int booksRemoved;
	private int booksTotal;
	private int comicsAdded;
	private int comicsRemoved;
	private int comicsTotal;
	/**
	 * Moves from "unknown" to "In progress..." and then to the formatted completion time of the
	 * last scan.
	 */
	private String status = "unknown";
	private String statusMessage = "";
	/**
	 * Each reader is reused for every file of its format: bookReaderFor calls open on it before
	 * any of its getters are read.
	 */
	private ComicBase epubReader = new EpubMetadataReader();
	private ComicBase mobiReader = new MobiMetadataReader();
	private ComicBase pdfReader = new PdfMetadataReader();
	private ComicBase djvuReader = new DjvuMetadataReader();
	private ComicInfoReader comicReader = new ComicInfoReader();
	/**
	 * Used only to turn the end of a scan into the status string.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	
	public FeedScanner(UserPreferences preferences, DatabaseManager databaseManager) {
		this.preferences = preferences;
		bookTable = databaseManager.getBookDao();
		comicTable = databaseManager.getComicDao();
		shrinkingJobDao = databaseManager.getShrinkingJobDao();
		genericParamDao = databaseManager.getGenericParamDao();
		bookmarkDao = databaseManager.getBookmarkDao();
		shrinker = new ShrunkComicCache(shrinkingJobDao, comicTable, preferences, abortRequested);
	}
	
	/**
	 * A call while a scan thread is alive is ignored, and its hints are not stored.
	 */
	public void startScan(FeedingHints preScanHints) {
		if (scanThread != null && scanThread.isAlive()) {
			logger.info("Ignoring scan request as another scan is already running.");
			return;
		}
		scanThread = new Thread(() -> {
			// read current hints
			FeedingHints hints = FeedingHints.parseWith(genericParamDao.getGenericParam(FeedingHints.HINTS_KEY), preScanHints);
			// Stored hints are ORed with the requested ones and written back before any work
			// starts. If the run aborts, the next scan reads them again and repeats the requested
			// work.
			genericParamDao.setGenericParam(FeedingHints.HINTS_KEY, FeedingHints.serialize(hints));

			// init stats
			booksAdded = 0;
			booksRemoved = 0;
			comicsAdded = 0;
			comicsRemoved = 0;
			status = "In progress...";
			// Counts are cleared up front and rebuilt only if the matching scan was not aborted.
			comicTable.clearFileCounts();
			bookTable.clearFolderCounts();

			// build exclusion matcher
			String patternString = preferences.getScanExclusionPattern();
			// One matcher is compiled per scan and reset for each path. A blank pattern disables
			// exclusion, while an invalid pattern makes Pattern.compile throw inside the thread
			// before any scanning.
			Matcher exclusionMatcher = null;
			if (!TextUtils.isBlank(patternString)) {
				exclusionMatcher = Pattern.compile(patternString).matcher("");
			}

			// book scan
			logger.info("Scanning books directories");
			scanBooks(hints, exclusionMatcher);
			if (!abortRequested.get()) {
				logger.info("Finished scanning books directories, populating folders content cache");
				bookTable.refreshFolderCounts();
				logger.info("Books folder content cache populated");
			}

			// comic scan
			logger.info("Scanning comics directories");
			// Runs even after an abort during the book scan; scanComics then only refreshes user
			// roots before its loop returns.
			scanComics(hints, exclusionMatcher);
			if (!abortRequested.get()) {
				logger.info("Finished scanning comics directories, populating folders content cache");
				comicTable.rebuildFileCounts();
				logger.info("Comics folder content cache populated");
			}

			statusMessage = "Scan complete";
			status = dateFormat.format(new Date());
			// The totals are counted from the database whether or not a scan was aborted.
			booksTotal = bookTable.countFlatBooks(null);
			comicsTotal = comicTable.countFlatComics(null);
			logger.info("Comics statistics: [total: {}, added or updated: {}, removed: {}]", comicsTotal,
					comicsAdded, comicsRemoved);
			logger.info("Books statistics: [total: {}, added or updated: {}, removed: {}]", booksTotal,
					booksAdded, booksRemoved);
			if (!abortRequested.get()) {
				if (preferences.isShrinkingCacheEnabled()) {
					statusMessage = "Scan complete, building shrunk comics cache...";
					// The cache is cleared only once per request. Rewriting the stored hints with
					// shrinkCache false means an interrupted shrink does not clear the cache again
					// on the next run.
					if (hints.getShrinkCache()) {
						clearShrunkCache();
						hints = new FeedingHints(hints.getComicsScan(), hints.getBooksScan(),
								hints.getComicCovers(), hints.getBookCovers(), false);
						genericParamDao.setGenericParam(FeedingHints.HINTS_KEY, FeedingHints.serialize(hints));
					}
					shrinker.createShrunkCopies();
					statusMessage = "Scan complete";
				} else {
					clearShrunkCache();
				}
			}
			// The hints stay stored after an abort, so unfinished work is merged into the next
			// scan.
			if (!abortRequested.get()) {
				genericParamDao.deleteGenericParam(FeedingHints.HINTS_KEY);
			}
		}, "Scanner thread");
		// The flag is reset on the caller's thread before start, so the new thread cannot see an
		// abort left over from a previous one.
		abortRequested.set(false);
		scanThread.start();
	}

	// this should wait a moment ; scan threads will abort
	public void abortScan() {
		logger.info("Aborting content scan...");
		abortRequested.set(true);
		try {
			if (scanThread != null) {
				logger.info("Waiting for scanner thread to stop");
				scanThread.join(5000);
				if (scanThread.isAlive()) {
					scanThread.interrupt();
					logger.info("Interrupting stuck scanner thread");
				}
				logger.info("Scanner thread stopped");
			}
		} catch (InterruptedException e) {
			logger.error("Main thread was interrupted while stopping scanner thread", e);
		}
	}

	/**
	 * Uses find, so the pattern may match any part of the canonical path; for example "tmp"
	 * excludes "/data/tmpbooks/a.epub". An excluded folder's children are never pushed, so their
	 * index entries stay as leftovers and are removed as stale.
	 */
	private boolean matchesExclusion(String canonicalFilePath, Matcher exclusionMatcher) {
		exclusionMatcher.reset(canonicalFilePath);
		return exclusionMatcher.find();
	}

	/**
	 * Case-insensitive extension check. It accepts exactly the extensions that bookReaderFor maps
	 * to a reader, so insertBook never gets a null reader from it.
	 */
	private boolean isBookFile(File file) {
		String lowCaseFileName = file.getName().toLowerCase();
		return lowCaseFileName.endsWith(".epub")
				|| lowCaseFileName.endsWith(".mobi")
				|| lowCaseFileName.endsWith(".pdf")
				|| lowCaseFileName.endsWith(".djvu")
				|| lowCaseFileName.endsWith(".azw")
				|| lowCaseFileName.endsWith(".azw3");
	}

	/**
	 * The row is written before the cover, so booksAdded counts the book even if saving its cover
	 * then throws.
	 */
	private void insertBook(File file, long parentId, long rootId) throws InterruptedException, IOException {
		ComicBase reader = bookReaderFor(file);
		String baseName = FilenameUtils.getBaseName(file.getName());
		String title = reader.getTitle();
		String authors = reader.getAuthors();
		String description = reader.getDescription();
		List<String> tags = reader.getTags();
		String language = reader.getLanguage();
		int rating = reader.getRating();
		String seriesName = reader.getSeriesName();
		int seriesIndex = reader.getSeriesIndex();
		long lastModified = file.lastModified();
		String publicationDate = reader.getPublicationDate();
		int pageCount = reader.getPageCount();
		String identifier = reader.getIdentifier();
		String publisher = reader.getPublisher();
		
		long id = bookTable.addBook(parentId, rootId, title, authors, description, tags, language,
				rating, seriesName, seriesIndex, lastModified, file.getCanonicalPath(), baseName, identifier,
				publisher, file.length(), publicationDate, pageCount);
		booksAdded += 1;
		
		CoverExtractor.saveBookCover(id, reader.getCover(), preferences);
	}

	/**
	 * Depth-first walk with an explicit stack of (file, parent folder id) pairs. bookIndex maps
	 * each canonical path to a stamp used as id, modification time and root id. Every visited path
	 * is removed from the map, so after the walk the map holds only entries that were not found.
	 */
	private void scanBooks(FeedingHints hints, Matcher exclusionMatcher) {
		bookTable.updateUserAccess(preferences.getBooksPaths(), preferences.getUsers());
		// if no tasks, we can return directly
		if (!hints.getBooksScan() && !hints.getBookCovers()) {
			// Nothing is walked or cleaned up when neither scanning nor cover regeneration was
			// requested.
			return;
		}
		Map<String, long[]> bookIndex = bookTable.getBookIndexByPath();
		Stack<Pair<File, Long>> stack = new Stack<>();
		List<ContentPath> bookPaths = preferences.getBooksPaths();
		if (abortRequested.get()) {
			logger.info("Scan aborted. Skipping book scan.");
		}
		// an abort skips the remaining folders and the removal of stale entries
		scan: {
			for (ContentPath contentPath : bookPaths) {
				// The root path is pushed with parent -1 and passRootId restarts at -1. The first
				// directory popped is the root itself, and its id becomes the root id for
				// everything below it.
				stack.push(new Pair<>(new File(contentPath.getPathString()), ROOT_PARENT_ID));
				long passRootId = -1;
				while (stack.size() > 0) {
					if (abortRequested.get()) {
						break scan;
					}
					try {
						Pair<File, Long> entry = stack.pop();
						File file = entry.getFirst();
						String path = file.getCanonicalPath();
						long parentId = entry.getSecond();
						statusMessage = TextUtils.abbreviateMiddle("Scanning " + path, 100);
						if (exclusionMatcher != null && matchesExclusion(path, exclusionMatcher)) {
							continue;
						}
						if (file.isDirectory()) {
							long id;
							long[] oldStamp = bookIndex.remove(path);
							// skip folders setup 
							if (oldStamp != null && (passRootId == oldStamp[2])) {
								id = oldStamp[0];
							} else {
								id = bookTable.addFolder(file, parentId, passRootId);
							}
							if (passRootId == -1) {
								passRootId = id;
							}
							// A folder that cannot be listed now keeps the entries indexed below
							// it, instead of having them removed as gone.
							File[] listing = file.listFiles();
							if (listing == null) {
								bookIndex.keySet().removeIf(p -> p.startsWith(path + File.separator));
								continue;
							}
							List<File> children = Arrays.asList(listing);
							// Reversing before pushing makes the stack pop the children in the
							// order listFiles returned them.
							Collections.reverse(children);
							for (File child : children) {
								if (abortRequested.get()) {
									break scan;
								}
								stack.push(new Pair<>(child, id));
							}
						} else if (file.isFile() && file.canRead() && isBookFile(file)) {
							try {
								long lastModified = file.lastModified();
								long[] oldStamp = bookIndex.remove(path);
								// A file is reinserted when it is unknown, newer than its stamp
								// (e.g. stored 1000, on disk 2000) or stored under another root.
								// Otherwise its row is kept and, if requested, only the thumbnail
								// is rebuilt under the existing id.
								if ((oldStamp == null) || (oldStamp[1] < lastModified) || (passRootId != oldStamp[2])) {
									insertBook(file, parentId, passRootId);
								} else if (hints.getBookCovers()) {
									logger.info("Regenerating cover thumbnail for " + file.getCanonicalPath());
									BufferedImage cover = bookReaderFor(file).getCover();
									CoverExtractor.saveBookCover(oldStamp[0], cover, preferences);
								}
							} catch (Throwable t) {
								logger.error("Failed to insert " + path, t);
							}
						}
					} catch (Exception e) {
						logger.error("Error while scanning shared book folders", e);
					}
				}
				// User access is refreshed after each root as well as at the start.
				bookTable.updateUserAccess(preferences.getBooksPaths(), preferences.getUsers());
			}
			// roots whose folder can no longer be reached
			List<Long> unreachableRootIds = new ArrayList<>();
			if (preferences.isKeepUnreachableSharedFolders()) {
				// Each root triple gives a path as its first value and a root id as its third; the
				// roots whose path no longer exists are kept.
				unreachableRootIds = bookTable.getRootFolders().stream()
						.filter((p) -> !Files.exists(Paths.get(p.getFirst())))
						.map(Triple::getThird).collect(Collectors.toList());
			}
			for (long[] oldStamp : bookIndex.values()) {
				if (abortRequested.get()) {
					break;
				}			
				long id = oldStamp[0];
				// A leftover entry is removed only when its root id is neither -1 nor one
				// of those root ids. With no such roots, every leftover entry is removed.
				if (preferences.isKeepUnreachableSharedFolders() && unreachableRootIds.size() > 0) {
					LibraryEntry entry = bookTable.getBook(id);
					if (!unreachableRootIds.contains(entry.getRootId())
							&& entry.getRootId() != -1) {
						removeBook(id);
					} 
				} else {
					removeBook(id);
				}
			}
		}
		// Runs after an abort too, because the labelled block is left by break rather than return.
		bookTable.deleteEmptyFolders();
		bookTable.deleteOrphanTags();
	}

	private void removeBook(long id) {
		bookTable.deleteBook(id);
		// The second argument is true for books and false for comics in removeComic.
		bookmarkDao.deleteDocumentBookmarks(id, true);
		CoverExtractor.deleteBookCover(id);
		booksRemoved += 1;
	}

	/**
	 * Returns null for any other extension, after logging it.
	 */
	private ComicBase bookReaderFor(File file) {
		ComicBase reader;
		switch (FilenameUtils.getExtension(file.getName()).toLowerCase()) {
			case "epub":
				reader = epubReader;
				break;
			case "mobi":
			case "azw":
			case "azw3":
				reader = mobiReader;
				break;
			case "pdf":
				reader = pdfReader;
				break;
			case "djvu":
				reader = djvuReader;
				break;
			default:
				// unsupported file
				logger.info("Type of file not managed by Ixranix: " + file.getName());
				reader = null;
				break;
		}
		if (reader != null) {
			reader.open(file);
		}
		return reader;
	}
	
	private boolean isComicFile(File file) {
		String lowCaseFileName = file.getName().toLowerCase();
		// .pdf is accepted here and by isBookFile, so a PDF under both a book path and a comic
		// path is indexed in both tables.
		return lowCaseFileName.endsWith(".cbz") || lowCaseFileName.endsWith(".cbr")
				|| lowCaseFileName.endsWith(".pdf");
	}

	/**
	 * Follows the same walk, stamp and stale-entry rules as scanBooks. An abort here returns from
	 * the method, so deleteEmptyFolders is skipped, unlike in the book scan.
	 */
	private void scanComics(FeedingHints hints, Matcher exclusionMatcher) {
		comicTable.refreshUserRoots(preferences.getComicsPaths(), preferences.getUsers());
		if (!hints.getComicsScan() && !hints.getComicCovers()) {
			return;
		}
		Map<String, long[]> comicIndex = comicTable.listComicStamps();
		Stack<Pair<File, Long>> stack = new Stack<>();
		List<ContentPath> comicsPaths = preferences.getComicsPaths();
		if (abortRequested.get()) {
			logger.info("Scan aborted. Skipping comic scan.");
		}
		for (ContentPath contentPath : comicsPaths) {
			stack.push(new Pair<>(new File(contentPath.getPathString()), ROOT_PARENT_ID));
			long passRootId = -1;
			while (stack.size() > 0) {
				if (abortRequested.get()) {
					return;
				}
				try {
					Pair<File, Long> entry = stack.pop();
					File file = entry.getFirst();
					String path = file.getCanonicalPath();
					long parentId = entry.getSecond();
					statusMessage = TextUtils.abbreviateMiddle("Scanning " + path, 100);
					if (exclusionMatcher != null && matchesExclusion(path, exclusionMatcher)) {
						continue;
					}
					if (file.isDirectory()) {
						long id;
						long[] oldStamp = comicIndex.remove(path);
						if (oldStamp != null && (passRootId == oldStamp[2])) {
							id = oldStamp[0];
						} else {
							id = comicTable.addComicFolder(file, parentId, passRootId);
						}
						if (passRootId == -1) {
							passRootId = id;
						}
						// As for books, a folder that cannot be listed keeps its entries.
						File[] listing = file.listFiles();
						if (listing == null) {
							comicIndex.keySet().removeIf(p -> p.startsWith(path + File.separator));
							continue;
						}
						List<File> children = Arrays.asList(listing);
						Collections.reverse(children);
						for (File child : children) {
							if (abortRequested.get()) {
								return;
							}
							stack.push(new Pair<>(child, id));
						}
					} else if (file.isFile() && file.canRead() && isComicFile(file)) {
						try {
							long lastModified = file.lastModified();
							long[] oldStamp = comicIndex.remove(path);
							if ((oldStamp == null) || (oldStamp[1] < lastModified) || (passRootId != oldStamp[2])) {
								insertComic(file, parentId, passRootId);
							} else if (hints.getComicCovers()) {
								logger.info("Regenerating cover thumbnail for " + file.getCanonicalPath());
								// The boolean result is ignored; a failed regeneration is only
								// logged inside saveComicCover.
								CoverExtractor.saveComicCover(oldStamp[0], file, preferences);
							}
						} catch (Throwable t) {
							logger.error("Failed to insert " + path, t);
						}
					}
				} catch (Exception e) {
					logger.error("Error while scanning comics shared directories", e);
				}
			}
			comicTable.refreshUserRoots(preferences.getComicsPaths(), preferences.getUsers());
		}
		// roots whose folder can no longer be reached
		List<Long> unreachableRootIds = new ArrayList<>();
		if (preferences.isKeepUnreachableSharedFolders()) {
			unreachableRootIds = comicTable.listRootComics().stream()
					.filter((p) -> !Files.exists(Paths.get(p.getFirst())))
					.map(Triple::getThird).collect(Collectors.toList());
		} 
		for (long[] oldStamp : comicIndex.values()) {
			if (abortRequested.get()) {
				return;
			}			
			long id = oldStamp[0];
			if (preferences.isKeepUnreachableSharedFolders() && unreachableRootIds.size() > 0) {
				Comic comic = comicTable.getComic(id);
				if (!unreachableRootIds.contains(comic.getRootId())
						&& comic.getRootId() != -1) {
					removeComic(id);
				} 
			} else {
				removeComic(id);
			}
		}
		comicTable.deleteEmptyFolders();		
	}

	private void removeComic(long id) {
		// The shrunk copy is deleted before the database row.
		ShrunkComicCache.deleteShrunkComic(id, preferences);
		comicTable.deleteComic(id);
		bookmarkDao.deleteDocumentBookmarks(id, false);
		CoverExtractor.deleteComicCover(id);
		comicsRemoved += 1;
	}

	/**
	 * A shrinking job is queued only while the cache is enabled. The cover comes from the
	 * archive's first page, and a failure there is logged rather than thrown, so comicsAdded still
	 * counts the comic.
	 */
	private void insertComic(File file, long parentId, long rootId) throws Exception {
		long lastModified = file.lastModified();
		comicReader.open(file);
		String baseName = FilenameUtils.getBaseName(file.getName());
		String title = comicReader.getTitle();
		String description = comicReader.getDescription();
		String language = comicReader.getLanguage();
		String series = comicReader.getSeries();
		String issueNumber = comicReader.getIssueNumber();
		String alternateSeries = comicReader.getAlternateSeries();
		String alternateIssueNumber = comicReader.getAlternateIssueNumber();
		String publisher = comicReader.getPublisher();
		int volume = comicReader.getVolume();
		String pubDate = comicReader.getPubDate();
		String writer = comicReader.getWriter();
		String penciller = comicReader.getPenciller();
		String genre = comicReader.getGenre();
		int pageCount = comicReader.getPageCount();
		long id = comicTable.addComic(parentId, rootId, title, lastModified, file.getCanonicalPath(), baseName,
				file.length(), description, language, series, issueNumber, alternateSeries,
				alternateIssueNumber, volume, publisher, pubDate, writer, penciller, genre, pageCount);
		if (preferences.isShrinkingCacheEnabled()) {
			shrinkingJobDao.addShrinkingJob(id);
		}
		CoverExtractor.saveComicCover(id, file, preferences);
		comicsAdded += 1;
	}

	/**
	 * Drops the cached files and all jobs, then has the DAO refill the job list.
	 */
	private void clearShrunkCache() {
		shrinker.clearCache();
		shrinkingJobDao.clearShrinkingJobs();
		shrinkingJobDao.fillShrinkingJobs();
	}

	public String getStatus() {
		return status;
	}

	public int getBooksRemoved() {
		return booksRemoved;
	}

	public int getComicsRemoved() {
		return comicsRemoved;
	}

	public int getBooksAdded() {
		return booksAdded;
	}

	public int getComicsAdded() {
		return comicsAdded;
	}

	public int getBooksTotal() {
		return booksTotal;
	}

	public int getComicsTotal() {
		return comicsTotal;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	/**
	 * True only while a started scan thread is still running.
	 */
	public boolean isScanning() {
		return (scanThread != null && scanThread.isAlive());
	}
}
