/*
 * Keeps a library of comic files and folders in one H2 table, `comic`, shaped as a tree: each
 * row's `parentid` points to its folder, and root folders use -1. Rows are written through a MERGE
 * keyed on `filepath`. Reads return `Comic` objects that `readComics` builds from a fixed column
 * order. Per-user visibility comes from a cached map of root ids, which `refreshUserRoots` fills
 * and `buildRootFilter` splices into the SQL. Folder file counts live in a second lazily filled
 * cache. `createSchema` must run before any other call; after that, each method borrows its own
 * pooled connection, logs any `SQLException` and returns a default value.
 */
package com.ixranix.data.database;

import com.ixranix.library.Comic;
import com.ixranix.library.LibraryItem;
import com.ixranix.pref.ContentPath;
import com.ixranix.pref.User;
import com.ixranix.provider.comic.ComicDisplaySettings;
import com.ixranix.util.DbUtils;
import com.ixranix.util.TextUtils;
import com.ixranix.util.Triple;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two in-memory caches are shared by all callers of an instance, and each one is guarded by
 * synchronizing on the map itself.
 */
public class ComicDatabase {
	private static Logger log = LoggerFactory.getLogger(ComicDatabase.class.getName());

	/**
	 * Maps a user name to that user's root ids as comma-separated text, for example "3,7", ready
	 * to drop into an SQL `in (...)` list. `refreshUserRoots` replaces the whole map and
	 * `clearComics` empties it.
	 */
	private final Map<String, String> rootIdsByUser = new HashMap<>();
	/**
	 * Maps a folder id to the number of non-directory rows below it. Inserts and deletes in this
	 * class never touch it; only `clearFileCounts` empties it.
	 */
	private final Map<Long, Integer> fileCountCache = new HashMap<>();

	/**
	 * Each method takes its own connection from this pool and hands it back through
	 * `DbUtils.close` in a `finally` block, so no connection is held between calls.
	 */
	private JdbcConnectionPool connectionPool;

	public ComicDatabase(JdbcConnectionPool connectionPool) {
		this.connectionPool = connectionPool;
	}

	/**
	 * Adds or updates a comic file entry (not a directory).
	 */
	public long addComic(long parentId, long rootId, String title, long fileDate, String filePath, String fileName, long fileSize,
			String description, String language, String seriesName, String seriesIndex, String altSeriesName, String altSeriesIndex,
			int volume, String publisher, String publicationDate, String writers, String pencillers, String genre,
			int pageCount) {
		// Returns the row id, or -1 if the database write failed.
		return upsertComic(parentId, rootId, false, title, fileDate, filePath, fileName, fileSize, description, language,
				seriesName, seriesIndex, altSeriesName, altSeriesIndex, volume, publisher, publicationDate, writers, pencillers,
				genre, pageCount);
	}

	/**
	 * Adds or updates a directory entry.
	 */
	public long addComicFolder(File folder, long parentId, long rootId) throws IOException {
		// Using the canonical path as the merge key means the same folder, reached through
		// different relative paths, still maps to a single row. Folders carry no metadata, a file
		// date of -1 and a size of 0.
		return upsertComic(parentId, rootId, true, null, -1, folder.getCanonicalPath(), folder.getName(), 0, null, null, null, null,
				null, null, 0, null, null, null, null, null, 0);
	}

	/**
	 * Builds the new user-to-roots map without holding the lock, then swaps it in under the lock,
	 * so readers see either the old map or the new one and never a half-built one. Example: users
	 * alice and bob, root A (id 3) open to both, root B (id 7) open only to alice, gives alice
	 * "3,7" and bob "3".
	 */
	public void refreshUserRoots(List<ContentPath> roots, List<User> users) {
		Map<String, List<Long>> newRootIds = new HashMap<>();
		// Each listed user gets an entry up front, so a user with no roots still maps to an empty
		// list rather than being missing.
		for (User user : users) {
			newRootIds.put(user.getName(), new ArrayList<Long>());
		}

		for (ContentPath root : roots) {
			// A root is found only if it was already stored as a directory with `parentid` -1
			// under exactly this path string.
			long rootId = findRootId(root.getPathString());
			if (rootId >= 0) {
				for (String rootUser : root.getAuthorizedUsers()) {
					List<Long> idsForUser = newRootIds.get(rootUser);
					// Authorized names that are not in `users` are dropped here.
					if (idsForUser != null) {
						idsForUser.add(rootId);
					}
				}
			} else {
				log.warn("Could not find id of root path {} (ignore this warning if you just added a new root directory)",
						root.getPathString());
			}
		}

		synchronized (rootIdsByUser) {
			rootIdsByUser.clear();
			for (Map.Entry<String, List<Long>> newRootIdsEntry : newRootIds.entrySet()) {
				rootIdsByUser.put(newRootIdsEntry.getKey(), TextUtils.join(newRootIdsEntry.getValue(), ","));
			}
		}
	}

	/**
	 * Empties the whole table and the root mapping. `fileCountCache` is left as it is. Until
	 * `refreshUserRoots` runs again, every user-filtered query finds no entry for its user.
	 */
	public void clearComics() {
		log.info("Clearing comics database");
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "truncate table comic";
		try {
			synchronized (rootIdsByUser) {
				rootIdsByUser.clear();
			}
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.execute();
		} catch (SQLException e) {
			log.error("Could not clear comics table", e);
		} finally {
			DbUtils.close(ps, conn);
		}
	}

	/**
	 * Returns a map containing each comic path with key terms (id, last modified date, root id)
	 */
	public Map<String, long[]> listComicStamps() {
		// Each file path maps to an array of {id, filedate, rootid}. If an SQL error occurs, the
		// map returned holds whatever rows were read before the error.
		Map<String, long[]> result = new HashMap<>();
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "select id, filedate, filepath, rootid from comic";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				long id = rs.getLong(1);
				long lastModified = rs.getLong(2);
				String comicFilepath = rs.getString(3);
				long rootId = rs.getLong(4);

				result.put(comicFilepath, new long[] { id, lastModified, rootId });
			}
		} catch (SQLException e) {
			log.error("Could not get complete list of comics", e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Deletes a comic entry from the database, based on its id.
	 */
	public void deleteComic(long id) {
		// Only the row with this id is removed; rows whose `parentid` points to it are left
		// unchanged.
		log.info("Deleting comic with id {} from database", id);
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "delete from comic where id=?";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.setLong(1, id);
			ps.execute();
		} catch (SQLException e) {
			log.error("Error while deleting comics from database", e);
		} finally {
			DbUtils.close(ps, conn);
		}
	}

	/**
	 * Returns (path, name, id) for all root folders.
	 */
	public List<Triple<String, String, Long>> listRootComics() {
		List<Triple<String, String, Long>> result = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		// Root folders are the rows with `parentid` -1, and they are returned sorted by name.
		String query = "select filepath, filename, id from comic where parentid=-1 order by filename asc";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String path = rs.getString(1);
				String name = rs.getString(2);
				long id = rs.getLong(3);

				result.add(new Triple<>(path, name, id));
			}
		} catch (SQLException e) {
			log.error("Could not get comics root directories", e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Returns a {@link Comic} represented by given id.
	 */
	public Comic getComic(long id) {
		// Returns null when no row has this id or when the query fails.
		Comic result = null;
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "select parentid, rootid, isdirectory, title, filedate, filepath, filename, lastupdatedate, filesize, description, language, seriesname, seriesindex, altseriesname, altseriesindex, volume, publisher, publicationdate, writers, pencillers, genre, pagecount from comic where id=?";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				long parentId = rs.getLong(1);
				long rootId = rs.getLong(2);
				boolean isDirectory = rs.getBoolean(3);
				String title = rs.getString(4);
				long fileDate = rs.getLong(5);
				String filePath = rs.getString(6);
				String fileName = rs.getString(7);
				long lastUpdateDate = rs.getLong(8);
				long fileSize = rs.getLong(9);
				String description = rs.getString(10);
				String language = rs.getString(11);
				String seriesName = rs.getString(12);
				String seriesIndex = rs.getString(13);
				String altSeriesName = rs.getString(14);
				String altSeriesIndex = rs.getString(15);
				int volume = rs.getInt(16);
				String publisher = rs.getString(17);
				String pubDate = rs.getString(18);
				String writers = rs.getString(19);
				String pencillers = rs.getString(20);
				String genre = rs.getString(21);
				int pageCount = rs.getInt(22);

				// The constructor takes arguments in a different order from the select list
				// (series fields come before description). The reading status is always set to
				// unread because the table does not store one.
				result = new Comic(id, parentId, rootId, isDirectory, title, fileDate, filePath, fileName, lastUpdateDate, fileSize,
						seriesName, seriesIndex, altSeriesName, altSeriesIndex, volume, description, language, writers,
						pencillers, genre, publisher, pubDate, pageCount, LibraryItem.ReadingStatus.unread);
			}
		} catch (SQLException e) {
			log.error("Could not get comic entry with id : {}", id, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Returns a list of {@link Comic} whose parent id is the one provided.
	 */
	public List<Comic> listChildren(long parentId, int limit, int offset, ComicDisplaySettings comicDisplaySettings) {
		return listChildrenOfType(parentId, limit, offset, comicDisplaySettings, EntryKind.BOTH);
	}

	/**
	 * Returns a list of {@link Comic} whose parent id is the one provided and whose type matches the one given.
	 */
	public List<Comic> listChildrenOfType(long parentId, int limit, int offset, ComicDisplaySettings comicDisplaySettings,
			EntryKind type) {
		List<Comic> result = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		String requestEnd = "";
		// Adds an extra condition on top of the parent filter; `BOTH` adds nothing.
		switch (type) {
		case FILES:
			requestEnd = " and isdirectory = false ";
			break;
		case FOLDERS:
			requestEnd = " and isdirectory = true ";
			break;
		case BOTH:
			break;
		}
		// The order clause is built before the `try` block, so an `IllegalStateException` from
		// `buildOrderClause` reaches the caller without being logged. Bind positions are fixed: 1
		// is the parent id, 2 the limit, 3 the offset.
		String query = "select id, parentid, rootid, isdirectory, title, filedate, filepath, filename, lastupdatedate, filesize,  description, language, seriesname, seriesindex, altseriesname, altseriesindex, volume, publisher, publicationdate, writers, pencillers, genre, pagecount from comic where parentid=? "
				+ requestEnd + buildOrderClause(comicDisplaySettings) + " limit ? offset ?";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.setLong(1, parentId);
			ps.setInt(2, limit);
			ps.setInt(3, offset);
			ResultSet rs = ps.executeQuery();

			result = readComics(rs);
		} catch (SQLException e) {
			log.error("Could not get list of children for comic entry : {}", parentId, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Returns up to `size` files, never folders, in random order from the user's roots. A null
	 * user gets no root restriction.
	 */
	public List<Comic> listRandomComics(String user, int size) {
		List<Comic> result = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;

		// Passing `true` produces an "and ..." fragment, because this query already has a `where`
		// clause.
		String rootFilter = buildRootFilter(user, true);

		String query = "select id, parentid, rootid, isdirectory, title, filedate, filepath, filename, lastupdatedate, filesize,  description, language, seriesname, seriesindex, altseriesname, altseriesindex, volume, publisher, publicationdate, writers, pencillers, genre, pagecount from comic where isdirectory=false "
				+ rootFilter + " order by rand() limit ?";

		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.setInt(1, size);
			ResultSet rs = ps.executeQuery();

			result = readComics(rs);
		} catch (SQLException e) {
			log.error("Could not get random comics for user : {}", user, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Returns the number of children ({@link Comic}) whose parent id is the one provided.
	 */
	public int countChildren(long parentId) {
		return countChildrenOfType(parentId, EntryKind.BOTH);
	}

	/**
	 * Returns the number of children ({@link Comic}) whose parent id is the one provided and whose type matches the one given.
	 */
	public int countChildrenOfType(long parentId, EntryKind type) {
		int result = 0;
		Connection conn = null;
		PreparedStatement ps = null;
		// The type condition is appended as text after the single `parentid` parameter, so the
		// bind index stays 1.
		String query = "select count(*) from comic where parentid=?";
		switch (type) {
		case FILES:
			query += " and isdirectory = false";
			break;
		case FOLDERS:
			query += " and isdirectory = true";
			break;
		case BOTH:
			break;
		}
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.setLong(1, parentId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			log.error("Could not get number of children for comic entry : {}", parentId, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * A recursive CTE starts at the row with the given id and repeatedly joins on `parentid` to
	 * collect every descendant, then counts the rows that are not directories. Example: folder 5
	 * holds file 8 and folder 9, and folder 9 holds files 10 and 11; the link rows are 5, 8, 9, 10
	 * and 11, so the count is 3. The id is a `long` concatenated into the SQL, which is why the
	 * statement has no bind parameter.
	 */
	private int countFilesUnder(long id) {
		int result = 0;
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "with link(id, parentid, isdirectory) as ("
				+ "select id, parentid, isdirectory from comic where id="
				+ id
				+ " "
				+ "union all select comic.id, comic.parentid, comic.isdirectory from link inner join comic on link.id = comic.parentid"
				+ ") select count(*) from link where isdirectory = false";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			log.error("Could not get number of children for comic entry : {}", id, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Returns a list of {@link Comic} whose metadata contains the provided string.
	 */
	public List<Comic> searchComics(String user, String search, int limit, int offset, boolean flat) {
		// Matches the normalized search text against seven `norm_` columns filled by
		// `upsertComic`. `flat` drops folders from the results. Folders are sorted before files,
		// then everything by title.
		List<Comic> result = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;

		// A null user turns off root filtering; otherwise only rows under that user's roots match.
		String rootFilter = buildRootFilter(user, true);
		String flatFilter = (flat ? " and isdirectory = false " : "");

		String query = "select id, parentid, rootid, isdirectory, title, filedate, filepath, filename, lastupdatedate, filesize,  description, language, seriesname, seriesindex, altseriesname, altseriesindex, volume, publisher, publicationdate, writers, pencillers, genre, pagecount from comic where (norm_filename like ? or norm_title like ? or norm_writers like ? or norm_pencillers like ? or norm_seriesname like ? or norm_altseriesname like ? or norm_genre like ?) "
				+ flatFilter + rootFilter + " order by isdirectory desc, title asc limit ? offset ?";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);

			// The normalized text is wrapped in % on both sides for a substring match, and the
			// same pattern is bound to all seven placeholders.
			String askedSearch = "%" + TextUtils.normalizeForSearch(search) + "%";
			ps.setString(1, askedSearch);
			ps.setString(2, askedSearch);
			ps.setString(3, askedSearch);
			ps.setString(4, askedSearch);
			ps.setString(5, askedSearch);
			ps.setString(6, askedSearch);
			ps.setString(7, askedSearch);
			// Limit and offset come after the seven search placeholders, at positions 8 and 9.
			ps.setInt(8, limit);
			ps.setInt(9, offset);
			ResultSet rs = ps.executeQuery();

			result = readComics(rs);
		} catch (SQLException e) {
			log.error("Could not get list of comic entry with metadata containing: {}", search, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Returns the number of {@link Comic} whose metadata contains the provided string.
	 */
	public int countSearchResults(String user, String search, boolean flat) {
		// Uses the same `where` clause as `searchComics`, so the total lines up with its pages;
		// any change to one condition needs the same change in the other.
		int result = 0;
		Connection conn = null;
		PreparedStatement ps = null;

		String rootFilter = buildRootFilter(user, true);
		String flatFilter = (flat ? " and isdirectory=false " : "");

		String query = "select count(*) from comic where (norm_filename like ? or norm_title like ? or norm_writers like ? or norm_pencillers like ? or norm_seriesname like ? or norm_altseriesname like ? or norm_genre like ?) "
				+ flatFilter + rootFilter;
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			String askedSearch = "%" + TextUtils.normalizeForSearch(search) + "%";
			ps.setString(1, askedSearch);
			ps.setString(2, askedSearch);
			ps.setString(3, askedSearch);
			ps.setString(4, askedSearch);
			ps.setString(5, askedSearch);
			ps.setString(6, askedSearch);
			ps.setString(7, askedSearch);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			log.error("Could not get number of result for search : {}", search, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Chooses whether child queries return files only, folders only, or both.
	 */
	public enum EntryKind {
		FILES, FOLDERS, BOTH
	}

	/**
	 * Returns the time in milliseconds when `upsertComic` last wrote the row, or 0 if there is no
	 * such row or the query fails.
	 */
	public long getLastUpdate(long id) {
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "select lastupdatedate from comic where id=?";
		long result = 0;
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (SQLException e) {
			log.error("Could not get comic entry lastupdatedate with id : {}", id, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * On an empty table `max` yields SQL NULL, which `getLong` reads as 0, so the method returns
	 * 0.
	 */
	public long getLatestUpdate() {
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "select max(lastupdatedate) from comic";
		long result = 0;
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (SQLException e) {
			log.error("Could not get global lastupdatedate with id : {}", e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Deletes empty folders (folders whose id is not referenced anywhere as a parent id).
	 */
	public void deleteEmptyFolders() {
		// Repeats until nothing is left, because deleting a folder can leave its parent empty, and
		// each pass removes one level. Example: nested empty folders A/B/C take three passes: C,
		// then B, then A. A root folder is a directory too, so an empty root is deleted as well.
		int nbEmptyFolders = countEmptyFolders();
		while (nbEmptyFolders > 0) {
			log.info("Found {} empty folders", nbEmptyFolders);
			Connection conn = null;
			PreparedStatement ps = null;
			// Removes every directory row whose id is never used as any row's `parentid`.
			String query = "delete from comic where id not in (select distinct parentid from comic) and isdirectory=true";
			try {
				conn = connectionPool.getConnection();
				ps = conn.prepareStatement(query);
				ps.execute();
				log.info("Deleted empty folders from database. Looking for new ones...");
				// Counts again after each pass to decide whether another pass is needed.
				nbEmptyFolders = countEmptyFolders();
			} catch (SQLException e) {
				log.error("Error while deleting empty folders from database", e);
				// Setting the count to 0 ends the loop on error, instead of retrying the same
				// failing delete forever.
				nbEmptyFolders = 0;
			} finally {
				DbUtils.close(ps, conn);
			}
		}
	}

	/**
	 * Uses the same condition as the delete in `deleteEmptyFolders`, and returns 0 when the query
	 * fails.
	 */
	private int countEmptyFolders() {
		int nbEmptyFolders = 0;
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "select count(*) from comic where id not in (select distinct parentid from comic) and isdirectory=true";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				nbEmptyFolders = rs.getInt(1);
			}
		} catch (SQLException e) {
			log.error("Could not get number of empty folders");
		} finally {
			DbUtils.close(ps, conn);
		}
		return nbEmptyFolders;
	}

	/**
	 * H2's MERGE with KEY(filepath) updates the row that has the same path, or inserts a new one.
	 * Display text is trimmed and cut to its column width (255 characters, 100 for language, 10
	 * for publication date). Each searchable field is also stored in normalized form in its
	 * `norm_` column for the LIKE queries. `lastupdatedate` is set to the current time on every
	 * call. Returns the row id, or -1 on failure.
	 */
	private long upsertComic(long parentId, long rootId, boolean isDirectory, String title, long fileDate, String filePath,
			String fileName, long fileSize, String description, String language, String seriesName, String seriesIndex,
			String altSeriesName, String altSeriesIndex, int volume, String publisher, String publicationDate, String writers,
			String pencillers, String genre, int pageCount) {
		log.info("Inserting/updating comic entry in database : {}", filePath);
		Connection conn = null;
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;

		long idInserted = -1;
		// The column list and the 30 placeholders must stay in the same order as the `setXxx`
		// indexes below.
		String upsertSql = "merge into comic" +
				"(parentid, rootid, isdirectory, title, norm_title, filedate, filepath, filename, norm_filename, lastupdatedate," +
				"filesize,description,language,norm_language,seriesname,norm_seriesname,seriesindex,altseriesname,norm_altseriesname," +
				"altseriesindex,volume,publisher,publicationdate,writers,norm_writers,pencillers,norm_pencillers,genre,norm_genre,pagecount)" +
				" key(filepath)" +
				"values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		String lookupSql = "select id from comic where filepath=?";
		long now = System.currentTimeMillis();

		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(upsertSql);

			ps.setLong(1, parentId);
			ps.setLong(2, rootId);
			ps.setBoolean(3, isDirectory);
			ps.setString(4, TextUtils.truncate(TextUtils.trimNullable(title), 255));
			ps.setString(5, TextUtils.truncate(TextUtils.normalizeForSearch(title), 255));
			ps.setLong(6, fileDate);
			ps.setString(7, filePath);
			ps.setString(8, TextUtils.truncate(TextUtils.trimNullable(fileName), 255));
			ps.setString(9, TextUtils.truncate(TextUtils.normalizeForSearch(fileName), 255));
			// Every merge stamps the current time, which `getLastUpdate` and `getLatestUpdate`
			// later report.
			ps.setLong(10, now);
			ps.setLong(11, fileSize);
			// The description goes into a CLOB column, so it is stored without being cut to
			// length.
			ps.setString(12, description);
			ps.setString(13, TextUtils.truncate(TextUtils.trimNullable(language), 100));
			ps.setString(14, TextUtils.truncate(TextUtils.normalizeForSearch(language), 100));
			ps.setString(15, TextUtils.truncate(TextUtils.trimNullable(seriesName), 255));
			ps.setString(16, TextUtils.truncate(TextUtils.normalizeForSearch(seriesName), 255));
			// The series index and the alternate series index are cut to length but not trimmed,
			// and they have no normalized copy, so search does not match on them.
			ps.setString(17, TextUtils.truncate(seriesIndex, 255));
			ps.setString(18, TextUtils.truncate(TextUtils.trimNullable(altSeriesName), 255));
			ps.setString(19, TextUtils.truncate(TextUtils.normalizeForSearch(altSeriesName), 255));
			ps.setString(20, TextUtils.truncate(altSeriesIndex, 255));
			ps.setInt(21, volume);
			ps.setString(22, TextUtils.truncate(publisher, 255));
			ps.setString(23, TextUtils.truncate(publicationDate, 10));
			ps.setString(24, TextUtils.truncate(TextUtils.trimNullable(writers), 255));
			ps.setString(25, TextUtils.truncate(TextUtils.normalizeForSearch(writers), 255));
			ps.setString(26, TextUtils.truncate(TextUtils.trimNullable(pencillers), 255));
			ps.setString(27, TextUtils.truncate(TextUtils.normalizeForSearch(pencillers), 255));
			ps.setString(28, TextUtils.truncate(TextUtils.trimNullable(genre), 255));
			ps.setString(29, TextUtils.truncate(TextUtils.normalizeForSearch(genre), 255));
			ps.setInt(30, pageCount);

			ps.execute();

			// Get id of inserted or updated entry
			ResultSet keyIds = ps.getGeneratedKeys();
			if (keyIds.next()) {
				idInserted = keyIds.getLong(1);
			}
			// If not found, look by path
			if (idInserted == -1) {
				// The path lookup reuses the same connection; `ps2` stays null unless this branch
				// runs, and it is closed in the `finally` block along with `ps`.
				ps2 = conn.prepareStatement(lookupSql);
				ps2.setString(1, filePath);
				ResultSet rs = ps2.executeQuery();
				if (rs.next()) {
					idInserted = rs.getLong(1);
				}
			}

		} catch (SQLException e) {
			log.error("Error while creating/updating comic in database", e);
		} finally {
			DbUtils.close(ps, ps2, conn);
		}

		return idInserted;
	}

	/**
	 * Must run before any other method. It is the only method that rethrows `SQLException`. The
	 * `if not exists` clauses make repeated calls harmless. In H2, `varchar_ignorecase` columns
	 * compare without regard to case, and `id identity` generates row ids on its own. The
	 * `parentid` index supports child listing, the empty-folder checks and the recursive count.
	 */
	void createSchema() throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		String createTableRequest = "create table if not exists comic("
				+ "id identity," +
				"parentid bigint, " +
				"rootid bigint, " +
				"isdirectory boolean, " +
				"title varchar_ignorecase(255), " +
				"norm_title varchar(255), " +
				"filedate bigint, " +
				"filepath varchar(4096) unique, " +
				"filename varchar_ignorecase(255), " +
				"norm_filename varchar(255), " +
				"lastupdatedate bigint, " +
				"filesize bigint, " +
				"description clob, " +
				"language varchar_ignorecase(100), " +
				"norm_language varchar(100), " +
				"seriesname varchar_ignorecase(255), " +
				"norm_seriesname varchar(255), " +
				"seriesindex varchar(255), " +
				"altseriesname varchar_ignorecase(255), " +
				"norm_altseriesname varchar(255), " +
				"altseriesindex varchar(255), " +
				"volume int, " +
				"publisher varchar(255), " +
				"publicationdate varchar(10), " +
				"writers varchar_ignorecase(255), " +
				"norm_writers varchar(255), " +
				"pencillers varchar_ignorecase(255), " +
				"norm_pencillers varchar(255), " +
				"genre varchar_ignorecase(255), " +
				"norm_genre varchar(255), " +
				"pagecount int" +
				")";
		String createIndexRequest = "create unique index if not exists comicPathIndex on comic(filepath)";
		String createParentIdIndexRequest = "create index if not exists parentIndex on comic(parentid)";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(createTableRequest);
			ps.execute();

			ps2 = conn.prepareStatement(createIndexRequest);
			ps2.execute();
			ps3 = conn.prepareStatement(createParentIdIndexRequest);
			ps3.execute();
		} catch (SQLException e) {
			log.error("Could not create COMIC table", e);
			throw e;
		} finally {
			DbUtils.close(ps, ps2, ps3, conn);
		}
	}

	/**
	 * Returns -1 when there is no matching root row or when the query fails. The path must match
	 * the stored canonical path exactly.
	 */
	private long findRootId(String path) {
		long result = -1;
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "select id from comic where filepath=? and isdirectory=true and parentid=-1";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.setString(1, path);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (SQLException e) {
			log.error("Could not get comic entry id from path : {}", path, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Every caller passes `true`, which produces "and rootid in (...)", for example "and rootid in
	 * (3,7)". The fragment has no leading space, so callers must end their preceding SQL with one.
	 * A null user gives an empty string, meaning no restriction. A user missing from the map
	 * produces "rootid in (null)", which matches no rows.
	 */
	private String buildRootFilter(String user, boolean andSyntax) {
		String result = "";
		synchronized (rootIdsByUser) {
			if (user != null) {
				String keyword = andSyntax ? "and" : "where";
				result = keyword + " rootid in (" + rootIdsByUser.get(user) + ")";
			}
		}

		return result;
	}

	/**
	 * Returns the number of simple comic files (no folders).
	 */
	public int countFlatComics(String user) {
		int result = 0;
		Connection conn = null;
		PreparedStatement ps = null;
		// Counts files only, limited to the user's roots through a subquery.
		String query = "select count(*) from(select id from comic where isdirectory = false " + buildRootFilter(user, true) + ")";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}

		} catch (SQLException e) {
			log.error("Could not get number of comics (flat) for user : {}", user, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Pages through the user's files, never folders, in the chosen order. Unlike the other list
	 * methods, it returns null when the query fails.
	 */
	public List<Comic> listUserComics(String user, int limit, int offset, ComicDisplaySettings comicDisplaySettings) {
		List<Comic> result = null;
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "select id, parentid, rootid, isdirectory, title, filedate, filepath, filename, lastupdatedate, filesize, "
				+ "description, language, seriesname, seriesindex, altseriesname, altseriesindex, volume, "
				+ "publisher, publicationdate, writers, pencillers, genre, pagecount from comic where isdirectory = false " + buildRootFilter(user, true)
				+ " " + buildOrderClause(comicDisplaySettings) + " limit ? offset ?";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ps.setInt(1, limit);
			ps.setInt(2, offset);

			result = readComics(ps.executeQuery());
		} catch (SQLException e) {
			log.error("Could not get comics for user : {}", user, e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	/**
	 * Reads columns by position and expects the 23-column select list that starts with `id`, as
	 * used in `listChildrenOfType`, `listRandomComics`, `searchComics` and `listUserComics`.
	 * Changing any of those select lists means changing this method to match.
	 */
	private List<Comic> readComics(ResultSet rs) throws SQLException {
		List<Comic> result = new ArrayList<>();
		while (rs.next()) {
			long id = rs.getLong(1);
			long parentId = rs.getLong(2);
			long rootId = rs.getLong(3);
			boolean isDirectory = rs.getBoolean(4);
			String title = rs.getString(5);
			long fileDate = rs.getLong(6);
			String filePath = rs.getString(7);
			String fileName = rs.getString(8);
			long lastUpdateDate = rs.getLong(9);
			long fileSize = rs.getLong(10);
			String description = rs.getString(11);
			String language = rs.getString(12);
			String seriesName = rs.getString(13);
			String seriesIndex = rs.getString(14);
			String altSeriesName = rs.getString(15);
			String altSeriesIndex = rs.getString(16);
			int volume = rs.getInt(17);
			String publisher = rs.getString(18);
			String pubDate = rs.getString(19);
			String writers = rs.getString(20);
			String pencillers = rs.getString(21);
			String genre = rs.getString(22);
			int pageCount = rs.getInt(23);

			result.add(new Comic(id, parentId, rootId, isDirectory, title, fileDate, filePath, fileName, lastUpdateDate, fileSize,
					seriesName, seriesIndex, altSeriesName, altSeriesIndex, volume, description, language, writers, pencillers,
					genre, publisher, pubDate, pageCount, LibraryItem.ReadingStatus.unread));
		}
		return result;
	}

	/**
	 * Folders always come first, because `isdirectory desc` puts true before false. Example:
	 * sorting by path, descending, gives "order by isdirectory desc, filepath desc". A null or
	 * unrecognized criterion or order throws `IllegalStateException`.
	 */
	private String buildOrderClause(ComicDisplaySettings comicDisplaySettings) {
		String orderClause = "order by isdirectory desc, ";
		if (ComicDisplaySettings.SortingCriterion.path.equals(comicDisplaySettings.getSortingCriterion())) {
			orderClause += "filepath";
		} else if (ComicDisplaySettings.SortingCriterion.date.equals(comicDisplaySettings.getSortingCriterion())) {
			orderClause += "lastupdatedate";
		} else {
			throw new IllegalStateException("Could not understand provided comic display settings : " + comicDisplaySettings.toString());
		}

		if (ComicDisplaySettings.SortingOrder.asc.equals(comicDisplaySettings.getSortingOrder())) {
			orderClause += " asc";
		} else if (ComicDisplaySettings.SortingOrder.desc.equals(comicDisplaySettings.getSortingOrder())) {
			orderClause += " desc";
		} else {
			throw new IllegalStateException("Could not understand provided comic display settings : " + comicDisplaySettings.toString());
		}
		return orderClause;
	}

	private List<Long> listFolderIds() {
		List<Long> result = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "select id from comic where isdirectory = true";
		try {
			conn = connectionPool.getConnection();
			ps = conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			log.error("Could not get all comics folder ids", e);
		} finally {
			DbUtils.close(ps, conn);
		}
		return result;
	}

	public void clearFileCounts() {
		synchronized (fileCountCache) {
			this.fileCountCache.clear();
		}
	}

	/**
	 * Runs one recursive count per folder. The lock is held only for each `put`, so readers may
	 * see old and new counts mixed while this runs. Entries for folders that no longer exist are
	 * kept, so call `clearFileCounts` first for a full reset.
	 */
	public void rebuildFileCounts() {
		List<Long> folderIds = listFolderIds();
		for (Long folderId : folderIds) {
			int nbFiles = countFilesUnder(folderId);
			synchronized (fileCountCache) {
				fileCountCache.put(folderId, nbFiles);
			}
		}
	}

	/**
	 * Returns the cached count if there is one; otherwise it computes the count and caches it.
	 * Checking and filling are not atomic, so two threads may both compute the same value, and the
	 * second write simply repeats the first. If the query fails, `countFilesUnder` returns 0 and
	 * that 0 is cached.
	 */
	public int getFileCount(long folderId) {
		int result = -1;
		Integer cachedValue = null;
		synchronized (fileCountCache) {
			cachedValue = fileCountCache.get(folderId);
		}
		if (cachedValue != null) {
			result = cachedValue;
		} else {
			result = countFilesUnder(folderId);
			synchronized (fileCountCache) {
				fileCountCache.put(folderId, result);
			}
		}
		return result;
	}
}
