/*
 * Scans every configured shared folder depth-first on a background thread and compares each
 * directory and supported book file with a map of indexed entries loaded from BookDao. New or
 * changed books are parsed and inserted, and they get thumbnails. Each path found on disk is
 * removed from that map, so entries still left after a full, unaborted walk are treated as gone
 * and deleted, with an exception for unreachable shared folders. startScan lets one scan thread
 * run at a time, and abortScan sets a shared flag that every loop checks. The scan thread writes
 * the counters and status strings, and the getters read them.
 */
package com.ixranix.scan;

import com.ixranix.data.BookRecord;
import com.ixranix.book.BookMetadata;
import com.ixranix.book.BookParserFactory;
import com.ixranix.db.BookDao;
import com.ixranix.db.DatabaseManager;
import com.ixranix.db.SeriesDao;
import com.ixranix.db.SettingsDao;
import com.ixranix.db.ThumbnailCache;
import com.ixranix.util.Pair;
import com.ixranix.util.StringUtils;
import com.ixranix.pref.Category;
import com.ixranix.pref.ContentPath;
import com.ixranix.pref.UserPreferences;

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
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans and updates the database for updated, new, or removed books.
 *
 */
public class LibraryScanner {
    private static final Logger log = LoggerFactory.getLogger(LibraryScanner.class
            .getName());

    /**
     * Parent id given to each shared folder's root directory when it is pushed, since the root has
     * no parent folder entry.
     */
    private static final Long NO_PARENT = -1L;
    /**
     * Compared with endsWith against the lower-cased file name, so ".CBZ" also matches; ".azw3" is
     * listed separately because "x.azw3" does not end with ".azw".
     */
    private static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList(".cbz", ".cbr", ".pdf", ".epub", ".mobi", ".djvu", ".azw", ".azw3",
            ".fb2", ".fb2.zip");

    private Thread scanThread;
    private final UserPreferences preferences;
    private final BookDao bookDao;
    private final ThumbnailCache thumbnailCache;
    private final SettingsDao settingsDao;
    private final SeriesDao seriesDao;

    /**
     * Shared between the thread that calls abortScan and the scan thread; an AtomicBoolean makes a
     * set from one thread visible to the other.
     */
    private final AtomicBoolean abortRequested = new AtomicBoolean(false);
    /**
     * Reset to zero at the start of each scan; it counts every insert, both new books and
     * re-indexed changed ones.
     */
    private int addedCount;
    private int removedCount;
    private int totalCount;
    private String scanStatus = "unknown";
    private String currentTask = "";

    private final BookParserFactory parserFactory = new BookParserFactory();
    /**
     * Formats the completion time that replaces "In progress..." in scanStatus.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

    /**
     * Constructor
     *
     * @param preferences    user specified preferences
     * @param databaseManager DB manager that will be used to launch database operations
     */
    public LibraryScanner(UserPreferences preferences,
                          DatabaseManager databaseManager) {
        this.preferences = preferences;
        bookDao = databaseManager.getBookDao();
        thumbnailCache = databaseManager.getThumbnailCache();
        settingsDao = databaseManager.getSettingsDao();
        seriesDao = databaseManager.getSeriesDao();
        // Filled from the existing database so getTotalCount returns a real figure before any scan
        // has run.
        totalCount = bookDao.countBooks(null);
    }

    /**
     * Launch a scan, building the database index as required.
     *
     * @param request Details about the scan. A scan will not be launched if
     *                one is already running.
     */
    public void startScan(ScanRequest request) {
        // A second request made during a running scan is dropped, not queued.
        if (isScanning()) {
            log.info("Ignoring scan request as another scan is already running.");
            return;
        }
        scanThread = new Thread(() -> {
            // The merged hints are saved before any work starts and are removed only after an
            // unaborted run, so an aborted or crashed scan leaves them stored for the next request
            // to merge with.
            ScanRequest effective = ScanRequest.merge(settingsDao.getValue("FeedingHints"), request);
            settingsDao.setValue("FeedingHints", ScanRequest.serialize(effective));
            addedCount = 0;
            removedCount = 0;
            scanStatus = "In progress...";
            bookDao.resetScanState();
            String exclusionPattern = preferences.getScanExclusionPattern();
            Matcher exclusionMatcher = null;
            if (!StringUtils.isEmpty(exclusionPattern)) {
                Pattern pattern = Pattern.compile(exclusionPattern);
                // The pattern is compiled once per scan, and the matcher is created on an empty
                // string and then reset with each path in matchesExclusion.
                exclusionMatcher = pattern.matcher("");
            }
            log.info("Scanning directories");
            scanFolders(effective, exclusionMatcher);
            // After an abort the caches are not repopulated, but the status, total and duplicate
            // report below are still updated.
            if (!abortRequested.get()) {
                log.info("Finished scanning directories. Populating caches...");
                bookDao.populateCaches();
                log.info("Caches populated");
            }
            currentTask = "Scan complete";
            scanStatus = DATE_FORMAT.format(new Date());
            totalCount = bookDao.countBooks(null);

            log.info("Statistics: [total: {}, added or updated: {}, removed: {}]",
                    totalCount, addedCount, removedCount);

            logDuplicates();
            if (!abortRequested.get()) {
                settingsDao.removeValue("FeedingHints");
            }
            parserFactory.reset();
        }, "Scanner thread");
        // The flag is cleared before the thread starts so that an abort from an earlier scan does
        // not stop the new one at once.
        abortRequested.set(false);
        scanThread.start();
    }

    private void logDuplicates() {
        List<String> duplicates = bookDao.findDuplicates();
        if (!duplicates.isEmpty()) {
            log.info("The following duplicates were found: "
                    + System.lineSeparator() + String.join(System.lineSeparator(), duplicates));
        }
    }

    /**
     * Stop the scan thread, interrupting it if it is still alive after five seconds.
     */
    public void abortScan() {
        log.info("Aborting content scan...");
        abortRequested.set(true);

        try {
            if (scanThread != null) {
                log.info("Waiting for scanner thread to stop");
                // Waits at most 5000 ms, then interrupts the thread only if it is still alive.
                scanThread.join(5000);
                if (scanThread.isAlive()) {
                    scanThread.interrupt();
                    log.info("Interrupting stuck scanner thread");
                }
                log.info("Scanner thread stopped");
            }
            parserFactory.reset();
        } catch (InterruptedException e) {
            log.error("Main thread was interrupted while stopping scanner thread", e);
        }
    }


    /**
     * Uses find, so a match anywhere in the path excludes it: with pattern "/tmp/",
     * "/home/x/tmp/a.cbz" is excluded.
     */
    private boolean matchesExclusion(String path, Matcher exclusionMatcher) {
        exclusionMatcher.reset(path);
        return exclusionMatcher.find();
    }

    private boolean isSupportedBook(File file) {
        String name = file.getName().toLowerCase();
        return SUPPORTED_EXTENSIONS.stream().anyMatch(name::endsWith);
    }

    /**
     * Called only for new or changed books; an exception from parsing or inserting goes up to the
     * per-book catch in scanFolders, so a book that fails to parse is never inserted.
     */
    private void indexFile(File file, long parentId, long rootId,
                           Category category, boolean isCalibreLibrary) throws IOException {
        BookMetadata metadata = parserFactory.getParser(file).parse(file);
        String name;
        // Strips the eight characters of ".fb2.zip", in any case: "tale.fb2.zip" gives "tale",
        // where getBaseName would leave "tale.fb2".
        if (file.getName().toLowerCase().endsWith(".fb2.zip")) {
            name = file.getName().substring(0, file.getName().length() - 8);
        } else {
            name = FilenameUtils.getBaseName(file.getName());
        }
        long lastModified = file.lastModified();
        String path = file.getCanonicalPath();
        long fileSize = file.length();
        if (isCalibreLibrary) {
            // for Calibre libraries, attach the book to the parent of its own folder
            BookRecord parentFolder = bookDao.getBook(parentId);
            // A book directly under the shared root has a parent whose own parent id is not above
            // zero, so it stays attached to the root.
            if (parentFolder != null && parentFolder.getParentId() > 0) {
                parentId = parentFolder.getParentId();
            }
        }
        long rowId = bookDao.insertBook(parentId, rootId, category,
                lastModified, path, name, fileSize, metadata);
        addedCount += 1;
        ThumbnailGenerator.generate(rowId, metadata.getCover(), preferences);
        // Only CBZ and CBR books are queued in the thumbnail cache, and only when shrinking is
        // enabled.
        if (isComicArchive(file) && preferences.isShrinkingCacheEnabled()) {
            thumbnailCache.addBook(rowId);
        }
    }

    private void scanFolders(ScanRequest request, Matcher exclusionMatcher) {
        // Access rights are refreshed even when the request asks for no indexing, because this
        // call comes before the early return.
        bookDao.updateAccessRights(preferences.getOpusPaths(), preferences.getUsers());
        if (!request.shouldIndex() && !request.shouldRegenerateThumbnails()) {
            // no indexing or thumbnail regeneration requested, don't need to do anything here.
            return;
        }
        // Each value holds the id at [0], the last-modified time at [1] and the shared folder root
        // id at [2], keyed by canonical path.
        Map<String, long[]> dbEntries = bookDao.getIndexedEntries();
        Stack<Pair<File, Long>> stack = new Stack<>();
        List<ContentPath> opusPathList = preferences.getOpusPaths();
        updateCategories(opusPathList);
        boolean hasWrittenToDB = false;
        // This only logs; the loop below checks the flag again and leaves before processing
        // anything.
        if (abortRequested.get()) {
            log.info("Scan aborted. Skipping scan.");
        }
        scanLoop:
        for (ContentPath opusPath : opusPathList) {
            // Each shared folder starts with its own root on the stack, and rootId is reset to -1
            // for it.
            stack.push(new Pair<>(new File(opusPath.getPathString()), NO_PARENT));
            // id of the shared folder's root entry, known once the root directory has been processed
            long rootId = -1;
            while (stack.size() > 0) {
                if (abortRequested.get()) {
                    break scanLoop;
                }
                try {
                    Pair<File, Long> pair = stack.pop();
                    File currentFile = pair.getLeft();
                    // The canonical path is the key used for dbEntries lookups and for the
                    // exclusion match.
                    String currentPath = currentFile.getCanonicalPath();
                    Long parentId = pair.getRight();

                    currentTask = StringUtils.truncate("Scanning " + currentPath, 100);
                    // An excluded directory's children are never pushed, so the whole subtree is
                    // skipped; its indexed entries stay in dbEntries and are removed at the end
                    // like missing files.
                    if (exclusionMatcher != null && matchesExclusion(currentPath, exclusionMatcher)) {
                        // this path or folder matches the exclusion so we should ignore it
                        continue;
                    }
                    if (currentFile.isDirectory()) {
                        // Removing the path from the map marks it as still present on disk.
                        long[] thisDir = dbEntries.remove(currentPath);
                        Long dirId;
                        // For the shared folder's own directory rootId is still -1 here, so its
                        // stored entry is reused only when its root id is also -1.
                        if (thisDir == null || rootId != thisDir[2]) {
                            // this dir is not in the db or is registered under another shared folder, add it:
                            Category category = opusPath.getCategory();
                            dirId = bookDao.insertFolder(currentFile, parentId, rootId, category);
                        } else {
                            // it's in the DB, no need to add it
                            dirId = thisDir[0];
                        }
                        // The root is popped first, so the first directory id seen for a shared
                        // folder becomes rootId for everything below it.
                        if (rootId == -1) {
                            rootId = dirId;
                        }
                        File[] listing = currentFile.listFiles();
                        // listFiles returns null when the folder cannot be read.
                        if (listing == null) {
                            // The folder cannot be listed now: keep the entries indexed below it
                            // instead of removing them as gone.
                            dbEntries.keySet().removeIf(p -> p.startsWith(currentPath + File.separator));
                            continue;
                        }
                        List<File> files = Arrays.asList(listing);
                        Collections.reverse(files); // reversed so that the stack pops them in listing order
                        for (File f : files) {
                            if (abortRequested.get()) {
                                // Children pushed before the abort are never popped, because the
                                // outer loop checks the flag again and exits.
                                break;
                            }
                            stack.push(new Pair<>(f, dirId));
                        }
                    } else if (currentFile.isFile() && currentFile.canRead() && isSupportedBook(currentFile)) {
                        try {
                            long actualLastModified = currentFile.lastModified();
                            long[] dbEntry = dbEntries.remove(currentPath);
                            // db entry: id, last modified date, shared folder id
                            if (dbEntry != null && dbEntry[1] >= actualLastModified && rootId == dbEntry[2]) {
                                // this entry is up to date, only regenerate its thumbnail if requested
                                if (request.shouldRegenerateThumbnails()) {
                                    log.info("Regenerating cover thumbnail for " + currentFile.getCanonicalPath());
                                    BookMetadata metadata = parserFactory.getParser(currentFile).parse(currentFile);
                                    ThumbnailGenerator.generate(dbEntry[0], metadata.getCover(), preferences);
                                }
                                continue;
                            }
                            indexFile(currentFile, parentId, rootId, opusPath.getCategory(),
                                    opusPath.isCalibreLibrary());
                            hasWrittenToDB = true;
                        } catch (Throwable e) {
                            // Catch any exceptions at the level of a single book, so one bad book doesn't stop the whole library scan
                            log.error("Failed to insert " + currentPath, e);
                        }
                    }
                } catch (Exception e) {
                    log.error("Error while scanning shared book folders", e);
                }
            }
            // Rights are refreshed again after each shared folder, so newly inserted entries get
            // them.
            bookDao.updateAccessRights(preferences.getOpusPaths(), preferences.getUsers());
        }
        // Removal runs only after a full walk, because after an abort the map still holds paths
        // that were never visited.
        if (!abortRequested.get()) {
            // entries still left in the map were not found on disk anymore
            List<Long> unreachableRoots = new ArrayList<>();
            if (preferences.isKeepUnreachableSharedFolders()) {
                // Roots whose stored path no longer exists on disk, such as a folder on an
                // unmounted drive.
                unreachableRoots = bookDao.getRootFolders(null, null).stream()
                        .filter(folder -> !Files.exists(Paths.get(folder.getPath())))
                        .map(BookRecord::getId)
                        .collect(Collectors.toList());
            }
            for (long[] dbEntry : dbEntries.values()) {
                if (abortRequested.get()) {
                    break;
                }
                long rowId = dbEntry[0];
                // When some roots are unreachable, each leftover entry is loaded and kept if it
                // belongs to one of them or has root id -1; if every root is reachable, all
                // leftovers are removed.
                if (preferences.isKeepUnreachableSharedFolders() && unreachableRoots.size() > 0) {
                    // keep the entries of shared folders that are currently unreachable
                    BookRecord record = bookDao.getBook(rowId);
                    if (!unreachableRoots.contains(record.getRootId()) && record.getRootId() != -1L) {
                        removeBook(rowId);
                    }
                    continue;
                }
                removeBook(rowId);
            }
        }
        // These cleanup steps run even after an abort or a short walk.
        bookDao.removeOrphanEntries();
        bookDao.updateFolderSizes();
        bookDao.removeEmptyFolders();
        if (hasWrittenToDB) {
            // Indexes are rebuilt only when at least one book was inserted during this scan.
            bookDao.updateIndexes();
        }
    }

    private void updateCategories(List<ContentPath> opusPathList) {
        // Collectors.toMap throws IllegalStateException if two root folders share a path.
        Map<String, BookRecord> rootsByPath = bookDao.getRootFolders(null, null).stream().collect(Collectors.toMap(
                BookRecord::getPath, Function.identity()));

        List<ContentPath> updates = opusPathList.stream().filter(opusPath -> {
            BookRecord root = rootsByPath.get(opusPath.getPathString());
            return root != null && opusPath.getCategory() != root.getCategory();
        }).collect(Collectors.toList());
        // Only roots whose configured category differs from the stored one are updated; shared
        // folders not yet in the database are skipped.
        updates.forEach(p -> {
            bookDao.updateCategory(rootsByPath.get(p.getPathString()).getId(), p.getCategory());
        });

    }

    /**
     * Deletes the book row, its series link and its thumbnail, and counts it as removed.
     */
    private void removeBook(long bookRowId) {
        bookDao.deleteBook(bookRowId);
        seriesDao.removeBook(bookRowId);
        ThumbnailGenerator.delete(bookRowId);
        removedCount += 1;
    }

    /**
     * Same lower-cased suffix test as isSupportedBook, limited to the two comic archive formats.
     */
    private boolean isComicArchive(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".cbz") || name.endsWith(".cbr");
    }

    public String getStatus() {
        return scanStatus;
    }

    public int getRemovedCount() {
        return removedCount;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Text of the current task.
     *
     * @return current task: may be "Scanning ..." or "Scan complete"
     */
    public String getCurrentTask() {
        return currentTask;
    }

    public boolean isScanning() {
        // False before the first scan and again once the scan thread has finished or stopped.
        return (scanThread != null && scanThread.isAlive());
    }
}
