/*
 * Keeps a catalog of book files and their folders in three H2 tables, reached through a pooled
 * JDBC connection: book (a tree linked by parentid, with rootid naming the top folder), booktag,
 * and booktagassociation linking the two. Writes go through saveBook, which merges a row keyed on
 * filepath and then rewrites its tag links. Reads build SQL from rootFilter, which limits rows to
 * the roots a user may see, and orderClause, which turns the display settings into an order by
 * clause; toBookList maps the rows. Three in-memory maps cache tag ids, per-user root ids and
 * per-folder file counts. The create*Table methods must run before anything else, and
 * updateUserAccess only finds roots whose folder rows are already stored. Most failures are logged
 * and turned into an empty, zero, -1 or null result rather than thrown.
 */
package com.ixranix.data.database;

import com.ixranix.library.LibraryEntry;
import com.ixranix.library.LibraryItem.ReadingStatus;
import com.ixranix.pref.ContentPath;
import com.ixranix.pref.User;
import com.ixranix.provider.book.BookDisplaySettings;
import com.ixranix.provider.book.BookDisplaySettings.GroupingMode;
import com.ixranix.provider.book.BookDisplaySettings.SortOrder;
import com.ixranix.provider.book.BookSearch;
import com.ixranix.provider.book.BookSearch.SearchField;
import com.ixranix.provider.book.SortCriterion;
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

public class BookDatabase {

	/**
	 * Selects which children a query returns: FILES adds "isdirectory = false", FOLDERS adds
	 * "isdirectory = true", and BOTH adds no condition.
	 */
	public enum ChildFilter {
		FILES,
		FOLDERS,
		BOTH
	}

	private static Logger log = LoggerFactory.getLogger(BookDatabase.class.getName());

	/**
	 * Each database method borrows its own connection from this pool and releases it in a finally
	 * block through DbUtils.closeAll.
	 */
	private JdbcConnectionPool connectionPool;
	/**
	 * Maps a lower-cased tag name to its booktag id. It is filled by loadTagIds and saveBookTags
	 * and emptied by clearBooks and deleteOrphanTags. Unlike the other two maps, it is used
	 * without a lock.
	 */
	private Map<String, Long> tagIds;
	/**
	 * Maps a user name to that user's allowed root ids, already joined with commas so rootFilter
	 * can paste the string into "rootid in (...)". For example, roots 3 and 7 are stored as "3,7".
	 * The map is read and written only while holding its own monitor.
	 */
	private final Map<String, String> userRootIds;
	/**
	 * Caches, per folder id, the number of non-directory rows anywhere below that folder, as
	 * computed by countDescendantFiles. Every access locks this map.
	 */
	private final Map<Long, Integer> folderCounts;

	/**
	 * Only wires up the pool and empty caches. The tables are not created here, so
	 * createBookTable, createBookTagTable and createBookTagAssociationTable must be called before
	 * any query.
	 */
	public BookDatabase(JdbcConnectionPool connectionPool) {
		tagIds = new HashMap<>();
		userRootIds = new HashMap<>();
		folderCounts = new HashMap<>();
		this.connectionPool = connectionPool;
	}

	/**
	 * Stores a file entry, meaning a row with isdirectory false. It returns the row id, or -1 if
	 * the save fails. Calling it again with the same filePath updates the existing row rather than
	 * adding a new one, because saveBook merges on filepath.
	 */
	public long addBook(long parentId,
			long rootId,
			String title,
			String authors,
			String description,
			List<String> tags,
			String language,
			int rating,
			String seriesName,
			int seriesIndex,
			long fileDate,
			String filePath,
			String fileName,
			String identifier,
			String publisher,
			long fileSize,
			String publicationDate,
			int pageCount) {
		return saveBook(parentId, rootId, false, title, authors, description, tags, language, rating, seriesName, seriesIndex, fileDate, filePath, fileName, identifier, publisher, fileSize, publicationDate, pageCount);
	}

	/**
	 * Stores the folder as a directory entry (isdirectory true) under its canonical path. Rating, series
	 * index and file date are -1, and size and page count are 0. The canonical form matters
	 * because filepath is the merge key: another spelling of the same path would create a second
	 * row.
	 */
	public long addFolder(File folder, long parentId, long rootId) throws IOException {
		return saveBook(parentId, rootId, true, null, null, null, null, null, -1, null, -1, -1, folder.getCanonicalPath(), folder.getName(), null, null, 0, null, 0);
	}

	/**
	 * Rebuilds the user-to-roots map from the configured roots. Only users present in userList get
	 * an entry. Authorized names on a root that match no listed user are skipped, and a user with
	 * no matching roots ends up with an empty list.
	 */
	public void updateUserAccess(List<ContentPath> rootList, List<User> userList) {
		Map<String, List<Long>> newRootIds = new HashMap<>();
		for (User user : userList) {
			newRootIds.put(user.getName(), new ArrayList<>());
		}
		for (ContentPath cp : rootList) {
			// Only a stored top-level folder row (parentid -1) with this exact path is found. A
			// root not yet written through addFolder gives -1 and is left out until the next call.
			long rootId = findBookIdByPath(cp.getPathString());
			if (rootId >= 0) {
				for (String userName : cp.getAuthorizedUsers()) {
					List<Long> userRoots = newRootIds.get(userName);
					if (userRoots != null) {
						userRoots.add(rootId);
					}
				}
			} else {
				log.warn("Could not find id of root path {} (ignore this warning if you just added a new root directory)", cp.getPathString());
			}
		}
		// The new map is computed outside the lock and swapped in under it, so rootFilter never
		// sees a half-filled map.
		synchronized (userRootIds) {
			userRootIds.clear();
			for (Map.Entry<String, List<Long>> entry : newRootIds.entrySet()) {
				userRootIds.put(entry.getKey(), TextUtils.join(entry.getValue(), ","));
			}
		}
	}

	/**
	 * Empties all three tables along with the tag and user-root caches. folderCounts is not
	 * touched here; clearFolderCounts resets it separately. On an SQL error, the truncations
	 * already run stay done.
	 */
	public void clearBooks() {
		log.info("Clearing books database");
		Connection c = null;
		PreparedStatement p1 = null;
		PreparedStatement p2 = null;
		PreparedStatement p3 = null;
		String sql1 = "truncate table book";
		String sql2 = "truncate table booktag";
		String sql3 = "truncate table booktagassociation";
		try {
			tagIds.clear();
			synchronized (userRootIds) {
				userRootIds.clear();
			}
			c = connectionPool.getConnection();
			p1 = c.prepareStatement(sql1);
			p1.execute();
			p2 = c.prepareStatement(sql2);
			p2.execute();
			p3 = c.prepareStatement(sql3);
			p3.execute();
		} catch (SQLException e) {
			log.error("Could not clear book database", e);
		} finally {
			DbUtils.closeAll(p1, p2, p3, c);
		}
	}

	/**
	 * Returns every row keyed by filepath, each holding {id, filedate, rootid} in that order, so a
	 * caller can check stored entries by path without loading full rows. The map is empty when the
	 * query fails.
	 */
	public Map<String, long[]> getBookIndexByPath() {
		Map<String, long[]> entries = new HashMap<>();
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select id, filedate, filepath, rootid from book";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			ResultSet rs = p.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				long fileDate = rs.getLong(2);
				String filePath = rs.getString(3);
				long rootId = rs.getLong(4);
				entries.put(filePath, new long[] { id, fileDate, rootId });
			}
		} catch (SQLException e) {
			log.error("Could not get complete list of books", e);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return entries;
	}

	/**
	 * Deletes one row and then its tag links. Child rows and booktag rows are left alone; tags
	 * with no remaining links are removed only by deleteOrphanTags.
	 */
	public void deleteBook(long id) {
		log.info("Deleting book with id {} from database", id);
		Connection c = null;
		PreparedStatement p1 = null;
		PreparedStatement p2 = null;
		String sql1 = "delete from book where id=?";
		String sql2 = "delete from booktagassociation where bookid=?";
		try {
			c = connectionPool.getConnection();
			p1 = c.prepareStatement(sql1);
			p1.setLong(1, id);
			p1.execute();
			p2 = c.prepareStatement(sql2);
			p2.setLong(1, id);
			p2.execute();
		} catch (SQLException e) {
			log.error("Error while deleting books from database", e);
		} finally {
			DbUtils.closeAll(p1, p2, c);
		}
	}

	/**
	 * Returns the names of the tags linked to the given id, in no set order. The list is empty
	 * when the id has no tags, does not exist, or the query fails.
	 */
	public List<String> getBookTags(long id) {
		List<String> list = new ArrayList<>();
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select t.name from book b, booktag t, booktagassociation a where b.id=? and t.id = a.tagid and a.bookid = b.id";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setLong(1, id);
			ResultSet rs = p.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (SQLException e) {
			log.error("Could not get tags for book with id : {}", id, e);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Reads one row by id and returns null when there is no such row or the query fails. Its tags
	 * are fetched through getBookTags on a second connection, and the reading status is always set
	 * to unread.
	 */
	public LibraryEntry getBook(long id) {
		LibraryEntry entry = null;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select parentid, rootid, isdirectory, title, authors, description, language, rating, seriesname, seriesindex, filedate, filepath, filename, identifier, publisher, lastupdatedate, filesize, publicationdate, pagecount from book where id=?";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setLong(1, id);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				long parentId = rs.getLong(1);
				long rootId = rs.getLong(2);
				boolean isDirectory = rs.getBoolean(3);
				String title = rs.getString(4);
				String authors = rs.getString(5);
				String description = rs.getString(6);
				String language = rs.getString(7);
				int rating = rs.getInt(8);
				String seriesName = rs.getString(9);
				int seriesIndex = rs.getInt(10);
				long fileDate = rs.getLong(11);
				String filePath = rs.getString(12);
				String fileName = rs.getString(13);
				String identifier = rs.getString(14);
				String publisher = rs.getString(15);
				long lastUpdateDate = rs.getLong(16);
				long fileSize = rs.getLong(17);
				String publicationDate = rs.getString(18);
				int pageCount = rs.getInt(19);
				List<String> tags = getBookTags(id);
				entry = new LibraryEntry(id, parentId, rootId, isDirectory, title, authors, description, tags, language, rating, seriesName, seriesIndex, fileDate, filePath, fileName, identifier, publisher, lastUpdateDate, fileSize, publicationDate, pageCount, ReadingStatus.unread);
			}
		} catch (SQLException ex) {
			log.error("Could not get book entry with id : {}", id, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return entry;
	}

	/**
	 * Same as getChildrenOfKind with ChildFilter.BOTH, so both files and folders are returned.
	 */
	public List<LibraryEntry> getChildren(long parentId, int limit, int offset, BookDisplaySettings settings) {
		return getChildrenOfKind(parentId, limit, offset, settings, ChildFilter.BOTH);
	}

	/**
	 * Get children of book entry
	 * 
	 * @param parentId
	 *            id of book entry
	 * @param limit
	 *            max number of elements
	 * @param offset
	 *            offset into list of elements
	 * @param settings
	 *            display settings giving the sort order
	 * @param children
	 *            kind of children to return
	 * @return list of contained childs
	 */
	public List<LibraryEntry> getChildrenOfKind(Long parentId, int limit, int offset, BookDisplaySettings settings, ChildFilter children) {
		// Starts as an empty list, so a failed query returns an empty list, not null.
		List<LibraryEntry> list = new ArrayList<>();
		Connection c = null;
		PreparedStatement p = null;
		String childFilter = "";
		switch (children) {
		case FILES:
			childFilter = " and isdirectory = false ";
			break;
		case FOLDERS:
			childFilter = " and isdirectory = true ";
			break;
		default:
		}
		// The parameter order is parentid, limit, offset. orderClause may return an empty string,
		// in which case the database picks the row order, and paging across calls is then only
		// stable if that order happens to stay the same.
		String sql = "select id, parentid, rootid, isdirectory, title, authors, description, language, rating, seriesname, seriesindex, filedate, filepath, filename, identifier, publisher, lastupdatedate, filesize, publicationdate, pagecount from book where parentid=? " + childFilter + orderClause(settings) + " limit ? offset ?";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setLong(1, parentId);
			p.setInt(2, limit);
			p.setInt(3, offset);
			ResultSet rs = p.executeQuery();
			list = toBookList(rs);
		} catch (SQLException ex) {
			log.error("Could not get list of children for book entry : {}", parentId, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Get number of children of book entry
	 * 
	 * @param parentId
	 *            id of book entry
	 * @return number of contained childs
	 */
	public int countChildren(long parentId) {
		// Counts files and folders alike, one level down only.
		return countChildrenOfKind(parentId, ChildFilter.BOTH);
	}

	/**
	 * Counts the direct children of parentId, filtered the same way as getChildrenOfKind, and
	 * returns 0 on error.
	 */
	public int countChildrenOfKind(long parentId, ChildFilter children) {
		int n = 0;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select count(*) from book where parentid=?";
		switch (children) {
		case FILES:
			sql = sql + " and isdirectory = false";
			break;
		case FOLDERS:
			sql = sql + " and isdirectory = true";
			break;
		default:
		}
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setLong(1, parentId);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get number of children for book entry : {}", parentId, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return n;
	}

	/**
	 * Counts files at any depth using a recursive query that starts at the given row and
	 * repeatedly adds rows whose parentid is already in the set. Example: folder A holds file f1
	 * and folder B, and B holds f2; the set becomes A, f1, B, f2, so the result is 2. Because
	 * parentId is a long, only digits are concatenated into the SQL.
	 */
	private int countDescendantFiles(long parentId) {
		int n = 0;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "with link(id, parentid, isdirectory) as (select id, parentid, isdirectory from book where id=" + parentId
				+ " union all select book.id, book.parentid, book.isdirectory from link inner join book on link.id = book.parentid) select count(*) from link where isdirectory = false";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get number of children for book entry : {}", parentId, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return n;
	}

	/**
	 * Lists the top-level rows (parentid -1) as (filepath, filename, id), sorted by filename. The
	 * list is empty on error.
	 */
	public List<Triple<String, String, Long>> getRootFolders() {
		List<Triple<String, String, Long>> list = new ArrayList<>();
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select filepath, filename, id from book where parentid=-1 order by filename asc";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			ResultSet rs = p.executeQuery();
			while (rs.next()) {
				String filePath = rs.getString(1);
				String fileName = rs.getString(2);
				long rootId = rs.getLong(3);
				list.add(new Triple<>(filePath, fileName, rootId));
			}
		} catch (SQLException ex) {
			log.error("Could not get books root directories", ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Searches for the phrase in tag names and in the title, file name, authors and series name,
	 * merging the two result sets with union, which drops duplicates, so a book matching both ways
	 * appears once. Under flat grouping only files are kept. The result is null when the query
	 * fails. The placeholders are bound in order: the tag pattern, the four field patterns, then
	 * limit and offset.
	 */
	public List<LibraryEntry> searchBooks(String userName, String phrase, int limit, int offset, BookDisplaySettings settings) {
		List<LibraryEntry> list = null;
		Connection c = null;
		PreparedStatement p = null;
		String childFilter = GroupingMode.flat.equals(settings.getGrouping()) ? " and isdirectory = false " : "";
		String sql = "select b.id, b.parentid, b.rootid, b.isdirectory, b.title, b.authors, b.description, b.language, b.rating, b.seriesname, b.seriesindex, b.filedate, b.filepath, b.filename, b.identifier, b.publisher, b.lastupdatedate, b.filesize, b.publicationdate, b.pagecount from book b, booktag t, booktagassociation a where t.norm_name like ? and t.id = a.tagid and a.bookid = b.id " + rootFilter(userName, true) + childFilter
				+ "union select b.id, b.parentid, b.rootid, b.isdirectory, b.title, b.authors, b.description, b.language, b.rating, b.seriesname, b.seriesindex, b.filedate, b.filepath, b.filename, b.identifier, b.publisher, b.lastupdatedate, b.filesize, b.publicationdate, b.pagecount from book b where (b.norm_title like ? or b.norm_filename like ? or b.norm_authors like ? or b.norm_seriesname like ?) "
				+ rootFilter(userName, true) + childFilter + orderClause(settings) + " limit ? offset ?";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			// The phrase is normalized the same way the norm_ columns are filled when saving, then
			// wrapped in % so it matches anywhere inside the stored value.
			String searchString = "%" + TextUtils.normalizeForSearch(phrase) + "%";

			p.setString(1, searchString);
			p.setString(2, searchString);
			p.setString(3, searchString);
			p.setString(4, searchString);
			p.setString(5, searchString);
			p.setInt(6, limit);
			p.setInt(7, offset);
			ResultSet rs = p.executeQuery();
			list = toBookList(rs);
		} catch (SQLException ex) {
			log.error("Could not get list of results for search : {}", phrase, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Uses the same two-part union and filters as searchBooks, without sort or paging, and counts
	 * the distinct ids. This keeps page counts consistent with searchBooks results. Returns 0 on
	 * error.
	 */
	public int countSearchResults(String userName, String phrase, BookDisplaySettings settings) {
		int n = 0;
		Connection c = null;
		PreparedStatement p = null;
		String childFilter = GroupingMode.flat.equals(settings.getGrouping()) ? " and isdirectory = false " : "";
		String sql = "select count(*) from (select b.id from book b, booktag t, booktagassociation a where t.norm_name like ? and t.id = a.tagid and a.bookid = b.id " + rootFilter(userName, true) + childFilter
				+ "union select b.id from book b where (b.norm_title like ? or b.norm_filename like ? or b.norm_authors like ? or b.norm_seriesname like ?) " + rootFilter(userName, true) + childFilter + ")";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			String searchString = "%" + TextUtils.normalizeForSearch(phrase) + "%";
			p.setString(1, searchString);
			p.setString(2, searchString);
			p.setString(3, searchString);
			p.setString(4, searchString);
			p.setString(5, searchString);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get number of results for search : {}", phrase, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return n;
	}

	/**
	 * Search books in the database
	 * 
	 * @param search
	 *            object containing the search properties of a book
	 * @return list of entries matching search
	 */
	@Deprecated
	public List<LibraryEntry> searchDetailed(String userName, BookSearch search, int limit, int offset, BookDisplaySettings settings) {
		// Builds one condition for each search field that has a value and joins them with "and".
		// Each fragment ends with a space, so the appended "and" stays a separate word. Example:
		// authors plus rating "3" gives " norm_authors like ? and rating >= ? ", bound as 1 author
		// pattern, 2 the number 3, 3 limit, 4 offset. The result is null when the query fails.
		List<LibraryEntry> list = null;
		Connection c = null;
		PreparedStatement p = null;
		StringBuilder sql = new StringBuilder("select b.id, b.parentid, b.rootid, b.isdirectory, b.title, b.authors, b.description, b.language, b.rating, b.seriesname, b.seriesindex, b.filedate, b.filepath, b.filename, b.identifier, b.publisher, b.lastupdatedate, b.filesize, b.publicationdate, b.pagecount from book b where ");
		String svAuthors = search.getFieldValue(SearchField.authors);
		String svTitle = search.getFieldValue(SearchField.title);
		String svFile = search.getFieldValue(SearchField.filename);
		String svSeriesName = search.getFieldValue(SearchField.seriesname);
		String svTag = search.getFieldValue(SearchField.tag);
		String svLanguage = search.getFieldValue(SearchField.language);
		String svRating = search.getFieldValue(SearchField.rating);
		boolean needAnd = false;
		if (svAuthors != null) {
			sql.append(" norm_authors like ? ");
			needAnd = true;
		}
		if (svTitle != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" norm_title like ? ");
		}
		if (svFile != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" norm_filename like ? ");
		}
		if (svSeriesName != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" norm_seriesname like ? ");
		}
		if (svTag != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" b.id in (select a.bookid from booktag t, booktagassociation a where t.norm_name like ? and t.id = a.tagid) ");
		}
		if (svLanguage != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" norm_language like ? ");
		}
		// searchedRating is only set when the text parses. A rating that does not parse is logged,
		// and its condition is neither written nor bound.
		Integer searchedRating = null;
		if (svRating != null) {
			try {
				searchedRating = Integer.parseInt(svRating);
				if (needAnd) {
					sql.append("and");
				} else {
					needAnd = true;
				}
				sql.append(" rating >= ? ");
			} catch (NumberFormatException e) {
				log.error("Could not parse rating for search: {}", svRating, e);
			}
		}
		sql.append(rootFilter(userName, true));
		sql.append(orderClause(settings));
		sql.append(" limit ? offset ?");
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql.toString());
			// The binding below must walk the fields in exactly the order the conditions were
			// appended above; adding or reordering a field means changing both blocks.
			int n = 1;
			if (svAuthors != null) {
				p.setString(n++, "%" + TextUtils.normalizeForSearch(svAuthors) + "%");
			}
			if (svTitle != null) {
				p.setString(n++, "%" + TextUtils.normalizeForSearch(svTitle) + "%");
			}
			if (svFile != null) {
				p.setString(n++, "%" + TextUtils.normalizeForSearch(svFile) + "%");
			}
			if (svSeriesName != null) {
				p.setString(n++, "%" + TextUtils.normalizeForSearch(svSeriesName) + "%");
			}
			if (svTag != null) {
				p.setString(n++, "%" + TextUtils.normalizeForSearch(svTag) + "%");
			}
			if (svLanguage != null) {
				p.setString(n++, "%" + TextUtils.normalizeForSearch(svLanguage) + "%");
			}
			if (searchedRating != null) {
				p.setInt(n++, searchedRating);
			}
			p.setInt(n++, limit);
			p.setInt(n++, offset);

			ResultSet rs = p.executeQuery();
			list = toBookList(rs);
		} catch (SQLException ex) {
			log.error("Could not get list of results for search : {}", search, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Counts the matches of the same condition-building as searchDetailed, wrapped in a count over
	 * a subquery with no order or paging. The two builders must be kept in step, or counts and
	 * pages will disagree. Returns 0 on error.
	 */
	@Deprecated
	public int countDetailedResults(String userName, BookSearch search) {
		int n = 0;
		Connection c = null;
		PreparedStatement p = null;
		StringBuilder sql = new StringBuilder("select count(*) from (select b.parentid, b.rootid, b.isdirectory, b.title, b.authors, b.description, b.language, b.rating, b.seriesname, b.seriesindex, b.filedate, b.filepath, b.filename, b.lastupdatedate, b.filesize, b.publicationdate, b.pagecount from book b where ");
		String svAuthors = search.getFieldValue(SearchField.authors);
		String svTitle = search.getFieldValue(SearchField.title);
		String svFile = search.getFieldValue(SearchField.filename);
		String svSeriesName = search.getFieldValue(SearchField.seriesname);
		String svTag = search.getFieldValue(SearchField.tag);
		String svLanguage = search.getFieldValue(SearchField.language);
		String svRating = search.getFieldValue(SearchField.rating);
		boolean needAnd = false;
		if (svAuthors != null) {
			sql.append(" norm_authors like ? ");
			needAnd = true;
		}
		if (svTitle != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" norm_title like ? ");
		}
		if (svFile != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" norm_filename like ? ");
		}
		if (svSeriesName != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" norm_seriesname like ? ");
		}
		if (svTag != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" b.id in (select a.bookid from booktag t, booktagassociation a where t.norm_name like ? and t.id = a.tagid) ");
		}
		if (svLanguage != null) {
			if (needAnd) {
				sql.append("and");
			} else {
				needAnd = true;
			}
			sql.append(" norm_language like ? ");
		}
		Integer searchedRating = null;
		if (svRating != null) {
			try {
				searchedRating = Integer.parseInt(svRating);
				if (needAnd) {
					sql.append("and");
				} else {
					needAnd = true;
				}
				sql.append(" rating >= ? ");
			} catch (NumberFormatException e) {
				log.error("Could not parse rating for search: {}", svRating, e);
			}
		}
		sql.append(rootFilter(userName, true));
		sql.append(")");
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql.toString());
			int i = 1;
			if (svAuthors != null) {
				p.setString(i++, "%" + TextUtils.normalizeForSearch(svAuthors) + "%");
			}
			if (svTitle != null) {
				p.setString(i++, "%" + TextUtils.normalizeForSearch(svTitle) + "%");
			}
			if (svFile != null) {
				p.setString(i++, "%" + TextUtils.normalizeForSearch(svFile) + "%");
			}
			if (svSeriesName != null) {
				p.setString(i++, "%" + TextUtils.normalizeForSearch(svSeriesName) + "%");
			}
			if (svTag != null) {
				p.setString(i++, "%" + TextUtils.normalizeForSearch(svTag) + "%");
			}
			if (svLanguage != null) {
				p.setString(i++, "%" + TextUtils.normalizeForSearch(svLanguage) + "%");
			}
			if (searchedRating != null) {
				p.setInt(i++, searchedRating);
			}
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get number of results for detailed search : {}", search, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return n;
	}

	/**
	 * Picks up to limit files at random from the user's roots, using order by rand(). Folders are
	 * never returned. The result is null on error.
	 */
	public List<LibraryEntry> getRandomBooks(String userName, int limit) {
		List<LibraryEntry> list = null;
		Connection c = null;
		PreparedStatement p = null;
		String userFilter = rootFilter(userName, true);
		String sql = ("select id, parentid, rootid, isdirectory, title, authors, description, language, rating, seriesname, seriesindex, filedate, filepath, filename, identifier, publisher, lastupdatedate, filesize, publicationdate, pagecount from book where isdirectory=false " + userFilter + " order by rand() limit ?");
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setInt(1, limit);
			ResultSet rs = p.executeQuery();
			list = toBookList(rs);
		} catch (SQLException ex) {
			log.error("Could not get random books for user : {}", userName, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Lists files from every folder level within the user's roots, sorted by the settings and
	 * paged by limit and offset. The result is null on error.
	 */
	public List<LibraryEntry> getFlatBooks(String userName, int limit, int offset, BookDisplaySettings settings) {
		List<LibraryEntry> list = null;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select id, parentid, rootid, isdirectory, title, authors, description, language, rating, seriesname, seriesindex, filedate, filepath, filename, identifier, publisher, lastupdatedate, filesize, publicationdate, pagecount from book where isdirectory = false " + rootFilter(userName, true) + " " + orderClause(settings) + " limit ? offset ?";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setInt(1, limit);
			p.setInt(2, offset);
			ResultSet rs = p.executeQuery();
			list = toBookList(rs);
		} catch (SQLException ex) {
			log.error("Could not get books for user : {}", userName, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Counts the same rows that getFlatBooks pages through, so the two stay consistent. Returns 0
	 * on error.
	 */
	public int countFlatBooks(String userName) {
		int n = 0;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select count(*) from(select id from book where isdirectory = false " + rootFilter(userName, true) + ")";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get number of books (flat) for user : {}", userName, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return n;
	}

	/**
	 * The filter opens with "where" because the query has no other condition. Every row under the
	 * user's roots matches, folders and files at all depths. With a null userName the whole table
	 * is returned. The result is null on error.
	 */
	public List<LibraryEntry> getRootBooks(String userName, int limit, int offset, BookDisplaySettings settings) {
		List<LibraryEntry> list = null;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select id, parentid, rootid, isdirectory, title, authors, description, language, rating, seriesname, seriesindex, filedate, filepath, filename, identifier, publisher, lastupdatedate, filesize, publicationdate, pagecount from book " + rootFilter(userName, false) + " " + orderClause(settings) + " limit ? offset ?";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setInt(1, limit);
			p.setInt(2, offset);
			ResultSet rs = p.executeQuery();
			list = toBookList(rs);
		} catch (SQLException ex) {
			log.error("Could not get books for user : {}", userName, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Runs the same SQL with the same parameters as getRootBooks.
	 */
	public List<LibraryEntry> getRootBooksPaged(String userName, int limit, int offset, BookDisplaySettings settings) {
		List<LibraryEntry> list = null;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select id, parentid, rootid, isdirectory, title, authors, description, language, rating, seriesname, seriesindex, filedate, filepath, filename, identifier, publisher, lastupdatedate, filesize, publicationdate, pagecount from book " + rootFilter(userName, false) + " " + orderClause(settings) + " limit ? offset ?";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setInt(1, limit);
			p.setInt(2, offset);
			ResultSet rs = p.executeQuery();
			list = toBookList(rs);
		} catch (SQLException ex) {
			log.error("Could not get books for user : {}", userName, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return list;
	}

	/**
	 * Reads columns by position, so each caller's select list must name these 20 columns in this
	 * order, starting with id. Every row triggers a separate getBookTags query, and every entry is
	 * marked unread.
	 */
	private List<LibraryEntry> toBookList(ResultSet rs) throws SQLException {
		List<LibraryEntry> list = new ArrayList<>();
		while (rs.next()) {
			long id = rs.getLong(1);
			long parentId = rs.getLong(2);
			long rootId = rs.getLong(3);
			boolean isDirectory = rs.getBoolean(4);
			String title = rs.getString(5);
			String authors = rs.getString(6);
			String description = rs.getString(7);
			String language = rs.getString(8);
			int rating = rs.getInt(9);
			String seriesName = rs.getString(10);
			int seriesIndex = rs.getInt(11);
			long fileDate = rs.getLong(12);
			String filePath = rs.getString(13);
			String fileName = rs.getString(14);
			String identifier = rs.getString(15);
			String publisher = rs.getString(16);
			long lastUpdateDate = rs.getLong(17);
			long fileSize = rs.getLong(18);
			String publicationDate = rs.getString(19);
			int pageCount = rs.getInt(20);
			List<String> tags = getBookTags(id);
			list.add(new LibraryEntry(id, parentId, rootId, isDirectory, title, authors, description, tags, language, rating, seriesName, seriesIndex, fileDate, filePath, fileName, identifier, publisher, lastUpdateDate, fileSize, publicationDate, pageCount, ReadingStatus.unread));
		}
		return list;
	}

	/**
	 * Adds every stored tag to tagIds under its lower-cased name. Existing keys are overwritten
	 * but not removed, so callers clear the map first when they need an exact reload.
	 */
	void loadTagIds() {
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select id, name from booktag";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			ResultSet rs = p.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				String tagName = rs.getString(2);
				tagIds.put(tagName.toLowerCase(), id);
			}
		} catch (SQLException ex) {
			log.error("Could not get complete list of book tags", ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
	}

	/**
	 * Inserts a new row or updates the one with the same filepath. Each text value is trimmed and
	 * cut to its column width: 255 characters, or 100 for language. Its norm_ copy comes from
	 * normalizeForSearch so the searches can match on it. Description, filepath and
	 * publicationDate are stored as given. lastupdatedate is set to the current time on every
	 * save. Returns the row id, or -1 on failure.
	 */
	private long saveBook(long parentId,
			long rootId,
			boolean isDirectory,
			String title,
			String authors,
			String description,
			List<String> tags,
			String language,
			int rating,
			String seriesName,
			int seriesIndex,
			long fileDate,
			String filePath,
			String fileName,
			String identifier,
			String publisher,
			long fileLength,
			String publicationDate,
			int pageCount) {
		log.info("Inserting/updating book entry in database : {}", filePath);
		Connection c = null;
		PreparedStatement p = null;
		PreparedStatement p2 = null;
		String sql = "merge into book(parentid, rootid, isdirectory, title, norm_title, authors, norm_authors, description, language, norm_language, rating, seriesname, norm_seriesname, seriesindex, filedate, filepath, filename, norm_filename, identifier, publisher, lastupdatedate,filesize,publicationdate,pagecount) key(filepath)values(?, ?, ? ,? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		String sql2 = "select id from book where filepath=?";
		long currentTime = System.currentTimeMillis();
		long id = -1;
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setLong(1, parentId);
			p.setLong(2, rootId);
			p.setBoolean(3, isDirectory);
			p.setString(4, TextUtils.truncate(TextUtils.trimNullable(title), 255));
			p.setString(5, TextUtils.truncate(TextUtils.normalizeForSearch(title), 255));
			p.setString(6, TextUtils.truncate(TextUtils.trimNullable(authors), 255));
			p.setString(7, TextUtils.truncate(TextUtils.normalizeForSearch(authors), 255));
			p.setString(8, description);
			p.setString(9, TextUtils.truncate(TextUtils.trimNullable(language), 100));
			p.setString(10, TextUtils.truncate(TextUtils.normalizeForSearch(language), 100));
			p.setInt(11, rating);
			p.setString(12, TextUtils.truncate(TextUtils.trimNullable(seriesName), 255));
			p.setString(13, TextUtils.truncate(TextUtils.normalizeForSearch(seriesName), 255));
			p.setInt(14, seriesIndex);
			p.setLong(15, fileDate);
			p.setString(16, filePath);
			p.setString(17, TextUtils.truncate(TextUtils.trimNullable(fileName), 255));
			p.setString(18, TextUtils.truncate(TextUtils.normalizeForSearch(fileName), 255));
			p.setString(19, TextUtils.truncate(TextUtils.trimNullable(identifier), 255));
			p.setString(20, TextUtils.truncate(TextUtils.trimNullable(publisher), 255));
			p.setLong(21, currentTime);
			p.setLong(22, fileLength);
			p.setString(23, publicationDate);
			p.setInt(24, pageCount);
			p.execute();
			// When the driver returns a generated key, the row is treated as new and its tags are
			// simply added. Otherwise the id is looked up by filepath, and that row's old tag
			// links are deleted before the new ones are written, so an update does not pile up
			// stale tags.
			ResultSet rs = p.getGeneratedKeys();
			if (rs.next()) {
				id = rs.getLong(1);
			}
			if (id == -1) {
				p2 = c.prepareStatement(sql2);
				p2.setString(1, filePath);
				rs = p2.executeQuery();
				if (rs.next()) {
					id = rs.getLong(1);
				}
				saveBookTags(id, tags, true);
			} else {
				saveBookTags(id, tags, false);
			}
		} catch (SQLException ex) {
			log.error("Error while creating/updating book in database", ex);
		} finally {
			DbUtils.closeAll(p, p2, c);
		}
		return id;
	}

	/**
	 * Makes sure each tag exists in booktag, creating it through insertTag when tagIds lacks it,
	 * and then links it to the book with an insert that looks the tag id up by name. A tag that
	 * cannot be created never reaches tagIds, so it is skipped. All links are sent in a single
	 * batch. The cache lower-cases names and booktag.name is case-insensitive, so "SciFi" and
	 * "scifi" share one tag.
	 */
	private void saveBookTags(long id, List<String> tags, boolean deleteFirst) {
		Connection c = null;
		PreparedStatement p = null;
		PreparedStatement p2 = null;
		String sql = "delete from booktagassociation where bookid=?";
		String sql2 = "insert into booktagassociation (bookid, tagid) values (?, select id from booktag where name=?)";
		try {
			c = connectionPool.getConnection();
			if (deleteFirst) {
				p = c.prepareStatement(sql);
				p.setLong(1, id);
				p.execute();
			}
			if (tags != null && tags.size() > 0) {
				p2 = c.prepareStatement(sql2);
				for (String tagName : tags) {
					if (!tagIds.containsKey(tagName.toLowerCase())) {
						long tagId = insertTag(tagName);
						if (tagId > 0) {
							tagIds.put(tagName.toLowerCase(), tagId);
						}
					}
					if (tagIds.containsKey(tagName.toLowerCase())) {
						p2.setLong(1, id);
						p2.setString(2, tagName);
						p2.addBatch();
					}
				}
				p2.executeBatch();
			}
		} catch (SQLException ex) {
			log.error("Could not set book tags for book with id {}", id, ex);
		} finally {
			DbUtils.closeAll(p, p2, c);
		}
	}

	/**
	 * Adds a tag row, storing the name plus its normalized search form. Returns the generated id,
	 * or -1 when the name is null, longer than 255 characters, or the insert fails.
	 */
	private long insertTag(String tagName) {
		long id = -1;
		if (tagName != null && tagName.length() <= 255) {
			log.info("Inserting tag in database : {}", tagName);
			Connection c = null;
			PreparedStatement p = null;
			String sql = "insert into booktag(name, norm_name)values(?,?)";
			try {
				c = connectionPool.getConnection();
				p = c.prepareStatement(sql);
				p.setString(1, tagName);
				p.setString(2, TextUtils.normalizeForSearch(tagName));
				p.execute();
				ResultSet rs = p.getGeneratedKeys();
				if (rs.next()) {
					id = rs.getLong(1);
				}
			} catch (SQLException ex) {
				log.error("Error while creating/updating book in database", ex);
			} finally {
				DbUtils.closeAll(p, c);
			}
		} else {
			log.info("Ignoring tag (too long) : {}", tagName);
		}
		return id;
	}

	/**
	 * Creates the book table and its indexes if they are missing. filepath is unique, which the
	 * merge in saveBook depends on, and the parentid index serves the child and recursive queries.
	 * Errors are rethrown so setup fails instead of continuing without the table.
	 */
	void createBookTable() throws SQLException {
		Connection c = null;
		PreparedStatement p1 = null;
		PreparedStatement p2 = null;
		PreparedStatement p3 = null;
		String sql1 = "create table if not exists book(id identity,parentid bigint,rootid bigint,isdirectory boolean,title varchar_ignorecase(255),norm_title varchar(255),authors varchar_ignorecase(255),norm_authors varchar(255),description clob,language varchar_ignorecase(100),norm_language varchar(100),rating int,seriesname varchar_ignorecase(255),norm_seriesname varchar(255),seriesindex int, filedate bigint,filepath varchar(4096) unique,filename varchar_ignorecase(255), norm_filename varchar(255), identifier varchar(255), publisher varchar(255), lastupdatedate bigint,filesize bigint,publicationdate varchar(10),pagecount int)";
		String sql2 = "create unique index if not exists bookPathIndex on book(filepath)";
		String sql3 = "create index if not exists bookParentIndex on book(parentid)";
		try {
			c = connectionPool.getConnection();
			p1 = c.prepareStatement(sql1);
			p1.execute();
			p2 = c.prepareStatement(sql2);
			p2.execute();
			p3 = c.prepareStatement(sql3);
			p3.execute();
		} catch (SQLException e) {
			log.error("Could not create BOOK table", e);
			throw e;
		} finally {
			DbUtils.closeAll(p1, p2, p3, c);
		}
	}

	/**
	 * Creates the link table with separate indexes on tagid and bookid, which serve the tag joins
	 * and the deletes by bookid. Errors are rethrown.
	 */
	void createBookTagAssociationTable() throws SQLException {
		Connection c = null;
		PreparedStatement p1 = null;
		PreparedStatement p2 = null;
		PreparedStatement p3 = null;
		String sql1 = "create table if not exists booktagassociation(tagid bigint,bookid bigint)";
		String sql2 = "create index if not exists tagIdIndex on booktagassociation(tagid)";
		String sql3 = "create index if not exists bookIdIndex on booktagassociation(bookid)";
		try {
			c = connectionPool.getConnection();
			p1 = c.prepareStatement(sql1);
			p1.execute();
			p2 = c.prepareStatement(sql2);
			p2.execute();
			p3 = c.prepareStatement(sql3);
			p3.execute();
		} catch (SQLException e) {
			log.error("Could not create BOOKTAGASSOCIATION table", e);
			throw e;
		} finally {
			DbUtils.closeAll(p1, p2, p3, c);
		}
	}

	/**
	 * Creates the tag table. The unique case-insensitive index on name makes names differing only
	 * in case collide, matching how the tagIds cache lower-cases its keys. Errors are rethrown.
	 */
	void createBookTagTable() throws SQLException {
		Connection c = null;
		PreparedStatement p1 = null;
		PreparedStatement p2 = null;
		String sql1 = "create table if not exists booktag(id identity,name varchar_ignorecase(255),norm_name varchar(255))";
		String sql2 = "create unique index if not exists tagIndex on booktag(name)";
		try {
			c = connectionPool.getConnection();
			p1 = c.prepareStatement(sql1);
			p1.execute();
			p2 = c.prepareStatement(sql2);
			p2.execute();
		} catch (SQLException e) {
			log.error("Could not create BOOKTAG table", e);
			throw e;
		} finally {
			DbUtils.closeAll(p1, p2, c);
		}
	}

	/**
	 * Finds only top-level folder rows (isdirectory true, parentid -1) with exactly this path, and
	 * returns -1 when there is none or the query fails.
	 */
	private long findBookIdByPath(String filePath) {
		long id = -1;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select id from book where filepath=? and isdirectory=true and parentid=-1";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setString(1, filePath);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (SQLException e) {
			log.error("Could not get book entry id from path : {}", filePath, e);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return id;
	}

	/**
	 * @param userName
	 *            name of the user
	 * @param and
	 *            true to start the fragment with "and", false with "where"
	 * @return a sql query fragment to filter books by root path accessible to
	 *         user
	 */
	private String rootFilter(String userName, boolean and) {
		// Returns an empty string for a null userName, so that caller sees every root. Otherwise
		// it returns, for example, "and rootid in (3,7)", or "where ..." when and is false. The
		// ids are read from the cached string while the map is locked.
		String userFilter = "";
		synchronized (userRootIds) {
			if (userName != null) {
				String joinStatement = and ? "and" : "where";
				userFilter = joinStatement + " rootid in (" + userRootIds.get(userName) + ")";
			}
		}
		return userFilter;
	}

	/**
	 * Combines up to three sort criteria, skipping any that sortClause rejects, and separates them
	 * with commas. Example: title ascending then series descending gives "order by title
	 * asc,seriesname desc, seriesindex desc". With no usable criterion it returns an empty string.
	 */
	private String orderClause(BookDisplaySettings settings) {
		StringBuilder ord = new StringBuilder("");

		String clause1 = sortClause(settings.getSortingCriterion(), settings.getOrder());
		String clause2 = sortClause(settings.getSecondCriterion(), settings.getSecondOrder());
		String clause3 = sortClause(settings.getThirdCriterion(), settings.getThirdOrder());
		boolean clauseWritten = false;

		if (clause1 != null || clause2 != null || clause3 != null) {
			ord.append("order by ");
			if (clause1 != null) {
				ord.append(clause1);
				clauseWritten = true;
			}
			if (clause2 != null) {
				if (clauseWritten) {
					ord.append(",");
				}
				ord.append(clause2);
				clauseWritten = true;
			}
			if (clause3 != null) {
				if (clauseWritten) {
					ord.append(",");
				}
				ord.append(clause3);
				clauseWritten = true;
			}
		}
		return ord.toString();
	}

	/**
	 * @param criterion
	 *            one of the SortCriterion values (path, rating, date, title,
	 *            filename, authors, series, language)
	 * @param order
	 *            order
	 * @return the sql order clause associated with given SortCriterion, or null
	 *         if {@code criterion} is not valid and cannot be used as order by
	 *         criteria
	 */
	private String sortClause(SortCriterion criterion, SortOrder order) {
		// Any order other than asc, null included, sorts descending. criterion must not be null,
		// because a switch on a null enum throws NullPointerException. Criteria not listed here
		// return null and are dropped by orderClause.
		String clause = null;
		String orderStr = SortOrder.asc.equals(order) ? "asc" : "desc";
		switch (criterion) {
		case path:
			clause = "filepath " + orderStr;
			break;
		case rating:
			clause = "rating " + orderStr;
			break;
		case date:
			clause = "lastupdatedate " + orderStr;
			break;
		case title:
			clause = "title " + orderStr;
			break;
		case filename:
			clause = "filename " + orderStr;
			break;
		case authors:
			clause = "authors " + orderStr;
			break;
		case series:
			// Series sorting orders by name first and then by index within the series, both in the
			// same direction.
			clause = "seriesname " + orderStr + ", seriesindex " + orderStr;
			break;
		case language:
			clause = "language " + orderStr;
			break;
		default:
		}
		return clause;
	}

	/**
	 * Returns the ids of all folder rows, or whatever was read before an error stopped the query.
	 */
	private List<Long> getFolderIds() {
		List<Long> ids = new ArrayList<>();
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select id from book where isdirectory = true";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			ResultSet rs = p.executeQuery();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (SQLException ex) {
			log.error("Could not get all books folder ids", ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return ids;
	}

	/**
	 * Deletes tags that no book links to, then reloads tagIds so that it lists only the tags left.
	 */
	public void deleteOrphanTags() {
		// The cache is rebuilt only after the delete succeeds. If the delete fails, tagIds keeps
		// its old contents.
		Connection c = null;
		PreparedStatement p = null;
		String sql = "delete from booktag where id in (select id from booktag left outer join booktagassociation on (booktag.id = booktagassociation.tagid) where booktagassociation.tagid is null)";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.execute();
			tagIds.clear();
			loadTagIds();
		} catch (SQLException ex) {
			log.error("Could not delete orphan book tags", ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
	}

	/**
	 * Empties the cache, so later getFolderCount calls run the query again.
	 */
	public void clearFolderCounts() {
		synchronized (folderCounts) {
			folderCounts.clear();
		}
	}

	/**
	 * Runs one recursive count for each folder and stores the results one at a time. Readers may
	 * therefore see a mix of old and new counts while a refresh is running. Entries for folders
	 * that no longer exist stay until clearFolderCounts is called.
	 */
	public void refreshFolderCounts() {
		List<Long> folderIds = getFolderIds();
		for (Long folderId : folderIds) {
			int n = countDescendantFiles(folderId);
			synchronized (folderCounts) {
				folderCounts.put(folderId, n);
			}
		}
	}

	/**
	 * Returns the cached count or computes and stores it. The lookup and the store take the lock
	 * separately, so two callers may both run the query; whichever stores last wins.
	 */
	public int getFolderCount(long folderId) {
		int n = 0;
		Integer cachedCount;
		synchronized (folderCounts) {
			cachedCount = folderCounts.get(folderId);
		}
		if (cachedCount != null) {
			n = cachedCount;
		} else {
			n = countDescendantFiles(folderId);
			synchronized (folderCounts) {
				folderCounts.put(folderId, n);
			}
		}
		return n;
	}

	/**
	 * Returns the row's lastupdatedate, which saveBook sets to the save time in milliseconds, or 0
	 * when the id is unknown or the query fails.
	 */
	public long getLastUpdate(long folderId) {
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select lastupdatedate from book where id=?";
		long lastUpdate = 0;
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			p.setLong(1, folderId);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				lastUpdate = rs.getLong(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get book entry lastupdatedate with id : {}", folderId, ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return lastUpdate;
	}

	/**
	 * Returns the newest save time across all rows. On an empty table max yields SQL NULL, which
	 * getLong reads as 0.
	 */
	public long getGlobalLastUpdate() {
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select max(lastupdatedate) from book";
		long lastUpdate = 0;
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				lastUpdate = rs.getLong(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get global lastupdatedate with id : {}", ex);
		} finally {
			DbUtils.closeAll(p, c);
		}
		return lastUpdate;
	}

	/**
	 * Delete all empty folders from database
	 */
	public void deleteEmptyFolders() {
		// Runs repeatedly because removing an empty folder can leave its parent empty. Example: A
		// holds only folder B, and B is empty. The first pass deletes B, the second deletes A, and
		// the third count is 0. Top-level folders are removed too when they have no children.
		// Setting n to 0 on an error ends the loop.
		int n = countEmptyFolders();
		while (n > 0) {
			log.info("Found {} empty folders", n);
			Connection c = null;
			PreparedStatement p = null;
			String sql = "delete from book where id not in (select distinct parentid from book) and isdirectory=true";
			try {
				c = connectionPool.getConnection();
				p = c.prepareStatement(sql);
				p.execute();
				log.info("Deleted empty folders from database. Looking for new ones...");
				n = countEmptyFolders();
			} catch (SQLException ex) {
				log.error("Error while deleting empty folders from database", ex);
				n = 0;
			} finally {
				DbUtils.closeAll(p, c);
			}
		}
	}

	/**
	 * Uses the same condition as the delete in deleteEmptyFolders, a folder row that no row names
	 * as its parent. Returns 0 on error, which also stops that loop.
	 */
	private int countEmptyFolders() {
		int n = 0;
		Connection c = null;
		PreparedStatement p = null;
		String sql = "select count(*) from book where id not in (select distinct parentid from book) and isdirectory=true";
		try {
			c = connectionPool.getConnection();
			p = c.prepareStatement(sql);
			ResultSet rs = p.executeQuery();
			if (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get number of empty folders");
		} finally {
			DbUtils.closeAll(p, c);
		}
		return n;
	}
}
