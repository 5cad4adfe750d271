/*
 * Reads the opus table of files and folders, sometimes left-joined with bookmark rows, and turns
 * the rows into Book objects, id lists or counts. Each public method takes a connection from the
 * DataSource, builds SQL text from fixed select lists plus fragments made by buildRootFilter,
 * buildCategoryFilter and buildOrderBy, binds positional parameters and closes the statement and
 * connection through use. Book rows are mapped by readOpusList and readReadingStatus, which read
 * columns by position, so every select that returns books keeps one column order. Per-user access
 * works by limiting rootid to the ids that userRootIds holds for the user name, and a null name
 * means no limit. The folder tree is stored as parentid links with roots at parentid -1, and two
 * recursive queries walk it.
 */
package com.ixranix.opus.db

import com.ixranix.opus.Book
import com.ixranix.opus.ReadingStatus
import com.ixranix.opus.RootType
import com.ixranix.opus.db.ListFilter
import com.ixranix.util.StringUtils
import com.ixranix.pref.Category
import com.ixranix.provider.opus.BrowseMode
import com.ixranix.provider.opus.DisplaySettings
import com.ixranix.provider.opus.SortDirection
import com.ixranix.provider.opus.SortField
import java.sql.ResultSet
import javax.sql.DataSource

/**
 * Data access object for the opus table. userRootIds maps a user name to the root ids that user
 * may see, and it is read only inside buildRootFilter under the map's own lock.
 */
class OpusDao(val dataSource: DataSource, private val userRootIds: Map<String, Set<Long>>) {
    /**
     * Returns the single entry with this id and its reading status, or null when no row matches.
     */
    fun findOpus(id: Long): Book? {
        // The left join keeps entries that have no bookmark row; their three bookmark columns come
        // back as SQL NULL, and readReadingStatus turns that into a null status.
        val sql = "select o.id,\n" +
                "                                o.parentid,\n" +
                "                                o.rootid,\n" +
                "                                o.category,\n" +
                "                                o.isdirectory,\n" +
                "                                o.title,\n" +
                "                                o.dbdate,\n" +
                "                                o.filedate,\n" +
                "                                o.filepath,\n" +
                "                                o.filename,\n" +
                "                                o.filesize,\n" +
                "                                o.description,\n" +
                "                                o.language,\n" +
                "                                o.seriesname,\n" +
                "                                o.seriesindex,\n" +
                "                                o.altseriesname,\n" +
                "                                o.altseriesindex,\n" +
                "                                o.volume,\n" +
                "                                o.publisher,\n" +
                "                                o.publicationdate,\n" +
                "                                o.writers,\n" +
                "                                o.pencillers,\n" +
                "                                o.elementcount,\n" +
                "                                o.embedded_rating,\n" +
                "                                o.user_rating,\n" +
                "                                o.identifier,\n" +
                "                                o.tags,\n" +
                "                                b.mark,\n" +
                "                                b.status,\n" +
                "                                b.updatedate \n" +
                "                            from opus as o left join bookmark as b on o.id=b.documentid " +
                " where o.id=?"

        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                ps.setLong(1, id)
                val rs = ps.executeQuery()
                // True is passed because this select ends with the three bookmark columns after
                // the 27 opus columns.
                val opus = readOpusList(rs, true)
                // The select filters on one id, so at most the first mapped row is used and an
                // empty result gives null.
                return if (opus.isNotEmpty()) opus[0] else null
            }
        }
    }

    /**
     * Builds a lookup from file path to a three-slot array holding id, file date and root id, in
     * that order. For example, a row (12, 1700, "/a/b.cbz", 3) becomes "/a/b.cbz" -> [12, 1700,
     * 3].
     */
    fun mapFilePaths(): Map<String, LongArray> {
        val result = HashMap<String, LongArray>()
        val sql = "select id, filedate, filepath, rootid from opus"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                // Every opus row is read, folders included, because the select has no where
                // clause.
                while (rs.next()) {
                    val id = rs.getLong(1)
                    val fileDate = rs.getLong(2)
                    val filePath = rs.getString(3)
                    val rootId = rs.getLong(4)
                    // If two rows share a file path, the row read later overwrites the earlier
                    // entry, so only one id per path remains.
                    result[filePath] = longArrayOf(id, fileDate, rootId)
                }
            }
        }
        // Returns an empty map when the table has no rows.
        return result;
    }

    /**
     * @param userName May be 'null' if there is no authentication
     */
    fun listRoots(category: Category?, userName: String?): List<Book> {
        // Root entries are the rows with parentid -1. This select has no bookmark join and no
        // order by, so the rows come back in whatever order the database returns them.
        val sql = "select id,\n" +
                "                                    parentid,\n" +
                "                                    rootid,\n" +
                "                                    category,\n" +
                "                                    isdirectory,\n" +
                "                                    title,\n" +
                "                                    dbdate,\n" +
                "                                    filedate,\n" +
                "                                    filepath,\n" +
                "                                    filename,\n" +
                "                                    filesize,\n" +
                "                                    description,\n" +
                "                                    language,\n" +
                "                                    seriesname,\n" +
                "                                    seriesindex,\n" +
                "                                    altseriesname,\n" +
                "                                    altseriesindex,\n" +
                "                                    volume,\n" +
                "                                    publisher,\n" +
                "                                    publicationdate,\n" +
                "                                    writers,\n" +
                "                                    pencillers,\n" +
                "                                    elementcount,\n" +
                "                                    embedded_rating,\n" +
                "                                    user_rating,\n" +
                "                                    identifier,\n" +
                "                                    tags\n" +
                "                                from opus where parentid = -1 " +
                buildRootFilter(userName, false) +
                buildCategoryFilter(category)

        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                // False is passed because this select has only the 27 opus columns, so no bookmark
                // columns are read past them.
                return readOpusList(rs, false)
            }
        }
    }

    /**
     * Returns one page of the direct children of parentId, with folders first, then sorted by the
     * display settings. limit and offset are passed to SQL without checks.
     */
    fun listChildren(parentId: Long, limit: Int, offset: Int, displaySettings: DisplaySettings, listFilter: ListFilter): List<Book> {
        // Picks an extra where clause so that callers can page through files only, folders only or
        // both with the same query.
        val extraFilter = when (listFilter) {
            ListFilter.FILES -> " and o.isdirectory = false "
            ListFilter.FOLDERS -> " and o.isdirectory = true "
            ListFilter.BOTH -> ""
        }

        // The order of the fragments matters: the extra filter must come before buildOrderBy, and
        // limit and offset must come last, or the SQL would not parse.
        val sql = "select o.id,\n" +
            "                                    o.parentid,\n" +
            "                                    o.rootid,\n" +
            "                                    o.category,\n" +
            "                                    o.isdirectory,\n" +
            "                                    o.title,\n" +
            "                                    o.dbdate,\n" +
            "                                    o.filedate,\n" +
            "                                    o.filepath,\n" +
            "                                    o.filename,\n" +
            "                                    o.filesize,\n" +
            "                                    o.description,\n" +
            "                                    o.language,\n" +
            "                                    o.seriesname,\n" +
            "                                    o.seriesindex,\n" +
            "                                    o.altseriesname,\n" +
            "                                    o.altseriesindex,\n" +
            "                                    o.volume,\n" +
            "                                    o.publisher,\n" +
            "                                    o.publicationdate,\n" +
            "                                    o.writers,\n" +
            "                                    o.pencillers,\n" +
            "                                    o.elementcount,\n" +
            "                                    o.embedded_rating,\n" +
            "                                    o.user_rating,\n" +
            "                                    o.identifier,\n" +
            "                                    o.tags,\n" +
            "                                    b.mark,\n" +
            "                                    b.status,\n" +
            "                                    b.updatedate \n" +
            "                                from opus as o left join bookmark as b on o.id=b.documentid " +
            " where parentid=? " +
            extraFilter +
            buildOrderBy(displaySettings) +
            " limit ? offset ?"

        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                ps.setLong(1, parentId)
                // Placeholders are numbered by where they appear in the text, so parent id is 1,
                // limit 2 and offset 3; adding a placeholder before them shifts these numbers.
                ps.setInt(2, limit)
                ps.setInt(3, offset)
                val rs = ps.executeQuery()
                return readOpusList(rs, true)
            }
        }
    }

    /**
     * Counts the non-folder entries in the subtree rooted at id, the starting entry included. If
     * id itself is a file, the result is 1; if the id does not exist, it is 0.
     */
    fun countFilesInTree(id: Long): Int {
        var result = 0
        // The recursive link table starts with the row for id and then adds every row whose
        // parentid is an id already in link, so it walks down to every depth. The id is a Long, so
        // placing it straight into the text can only give a number.
        val sql = "with link(id, parentid, isdirectory) as\n" +
            "                                (select id, parentid, isdirectory from opus where id=$id union all select opus.id, opus.parentid, opus.isdirectory\n" +
            "                                from link inner join opus on link.id = opus.parentid)\n" +
            "                                select count(*) from link where isdirectory = false"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                // count(*) always returns one row, and the check only guards the read; result
                // stays 0 if no row comes back.
                if (rs.next()) {
                    result = rs.getInt(1)
                }
            }
        }
        return result
    }

    /**
     * Counts direct children of parentId with the same file or folder filter that listChildren
     * uses, so the two can serve as page count and page content.
     */
    fun countChildren(parentId: Long, listFilter: ListFilter): Int {
        var result = 0
        val extraFilter = when(listFilter) {
            ListFilter.FILES -> " and isdirectory = false"
            ListFilter.FOLDERS -> " and isdirectory = true"
            ListFilter.BOTH -> ""
        }
        // The filter is added straight after the placeholder, and each filter string starts with a
        // space so the SQL stays valid.
        val sql = "select count(*) from opus where parentid=?$extraFilter"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                ps.setLong(1, parentId)
                val rs = ps.executeQuery()
                if (rs.next()) {
                    result = rs.getInt(1)
                }
            }
        }
        return result
    }

    /**
     * Returns the id of the file whose path sorts first among all files at any depth below
     * parentId, or null when the subtree holds no files.
     */
    fun findFirstFile(parentId: Long): Long? {
        var result: Long? = null
        // Unlike countFilesInTree, the recursion starts from the children of parentId rather than
        // from parentId itself. So the parent row is never a candidate, even when it is a file.
        val sql = "with folderEntries(id, parentid, isdirectory, filepath) as (\n" +
            "\t                                select id, parentid, isdirectory, filepath from opus where parentid = " + parentId +
            " union all\n" +
            "                select opus.id, opus.parentid, opus.isdirectory, opus.filepath from folderEntries inner join opus on folderEntries.id = opus.parentid\n" +
            "            )\n" +
            "            select id from folderEntries where isdirectory = false order by filepath asc limit 1\n" +
            "            "
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                // Because of limit 1 there is at most one row; without it result stays null.
                if (rs.next()) {
                    result = rs.getLong(1)
                }
            }
        }
        return result
    }

    /**
     * Returns one page of files from all roots the user may see, optionally in one category,
     * sorted by the display settings. Folders are excluded by the where clause, so the isdirectory
     * key that buildOrderBy puts first has no effect here.
     */
    fun listFiles(category: Category?, userName: String?, limit: Int, offset: Int, displaySettings: DisplaySettings): List<Book> {

        // The root and category fragments each begin with "and", so they can follow the fixed
        // where clause in any order. buildOrderBy must come after both of them.
        val sql = "select o.id,\n" +
                "                                    o.parentid,\n" +
                "                                    o.rootid,\n" +
                "                                    o.category,\n" +
                "                                    o.isdirectory,\n" +
                "                                    o.title,\n" +
                "                                    o.dbdate,\n" +
                "                                    o.filedate,\n" +
                "                                    o.filepath,\n" +
                "                                    o.filename,\n" +
                "                                    o.filesize,\n" +
                "                                    o.description,\n" +
                "                                    o.language,\n" +
                "                                    o.seriesname,\n" +
                "                                    o.seriesindex,\n" +
                "                                    o.altseriesname,\n" +
                "                                    o.altseriesindex,\n" +
                "                                    o.volume,\n" +
                "                                    o.publisher,\n" +
                "                                    o.publicationdate,\n" +
                "                                    o.writers,\n" +
                "                                    o.pencillers,\n" +
                "                                    o.elementcount,\n" +
                "                                    o.embedded_rating,\n" +
                "                                    o.user_rating,\n" +
                "                                    o.identifier,\n" +
                "                                    o.tags,\n" +
                "                                    b.mark,\n" +
                "                                    b.status,\n" +
                "                                    b.updatedate  \n" +
                "                                from opus as o left join bookmark as b on o.id=b.documentid\n" +
                "                                where isdirectory = false " +
                buildRootFilter(userName, false) +
                buildCategoryFilter(category) +
                buildOrderBy(displaySettings) +
                " limit ? offset ?"

        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                ps.setInt(1, limit)
                // Limit is placeholder 1 and offset is placeholder 2, because the filters add text
                // but no placeholders.
                ps.setInt(2, offset)
                val rs = ps.executeQuery()
                // True is passed because the bookmark columns follow the opus columns in this
                // select.
                return readOpusList(rs, true)
            }
        }
    }

    /**
     * @param userName May be 'null' if there is no authentication
     */
    fun listRandomFiles(category: Category, userName: String?, limit: Int): List<Book> {
        // rand() in the order by shuffles the matching files, so each call can return a different
        // set of up to limit files. No offset is used, so paging over random results is not
        // possible.
        val sql = "select o.id,\n" +
                "                                    o.parentid,\n" +
                "                                    o.rootid,\n" +
                "                                    o.category,\n" +
                "                                    o.isdirectory,\n" +
                "                                    o.title,\n" +
                "                                    o.dbdate,\n" +
                "                                    o.filedate,\n" +
                "                                    o.filepath,\n" +
                "                                    o.filename,\n" +
                "                                    o.filesize,\n" +
                "                                    o.description,\n" +
                "                                    o.language,\n" +
                "                                    o.seriesname,\n" +
                "                                    o.seriesindex,\n" +
                "                                    o.altseriesname,\n" +
                "                                    o.altseriesindex,\n" +
                "                                    o.volume,\n" +
                "                                    o.publisher,\n" +
                "                                    o.publicationdate,\n" +
                "                                    o.writers,\n" +
                "                                    o.pencillers,\n" +
                "                                    o.elementcount,\n" +
                "                                    o.embedded_rating,\n" +
                "                                    o.user_rating,\n" +
                "                                    o.identifier,\n" +
                "                                    o.tags,\n" +
                "                                    b.mark,\n" +
                "                                    b.status,\n" +
                "                                    b.updatedate \n" +
                "                                from opus as o left join bookmark as b on o.id=b.documentid\n" +
                "                                where isdirectory=false " +
                buildRootFilter(userName, false) +
                buildCategoryFilter(category) +
                " order by rand() limit ?"
        // The only placeholder is the limit, so the category and root ids are part of the SQL text
        // and not bound values.
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                ps.setInt(1, limit)
                val rs = ps.executeQuery()
                return readOpusList(rs, true)
            }
        }
    }

    /**
     * @param userName May be 'null' if there is no authentication
     */
    fun countFiles(category: Category, userName: String?): Int {
        // Counts the files that listFiles would page over for the same category and user, with no
        // paging.
        var result = 0
        // The inner select lists matching ids and the outer count(*) counts them; the closing
        // parenthesis must stay after the last filter fragment.
        val sql = "select count(*) from\n" +
                "                                (select id from opus \n" +
                "                                where isdirectory = false " +
                buildRootFilter(userName, false) +
                buildCategoryFilter(category) + ")"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                if (rs.next()) {
                    result = rs.getInt(1)
                }
            }
        }
        return result
    }
    /**
     * @param userName May be 'null' if there is no authentication
     */
    fun countCategorizedFiles(userName: String?): Int {
        // Counts the user's files whose category is anything other than 'none', across all
        // categories.
        var result = 0
        // The category test is fixed text here, so buildCategoryFilter is not used; only the root
        // filter is added.
        val sql = "select count(*) from\n" +
                "                                (select id from opus \n" +
                "                                where isdirectory = false \n" +
                "                                and category != 'none' " +
                buildRootFilter(userName, false) + ")"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                if (rs.next()) {
                    result = rs.getInt(1)
                }
            }
        }
        return result
    }

    /**
     * Returns one page of entries that match the search text either through a tag name or through
     * title, file name, writers, pencillers or series name. In flat browse mode only files can
     * match; otherwise folders can match too.
     */
    fun searchFiles(category: Category?, userName: String?, searchValue: String,
                    limit: Int, offset: Int, displaySettings: DisplaySettings): List<Book> {
        // The same extraFilter is added to both halves of the union, so the mode gives the same
        // limit to tag matches and field matches.
        val extraFilter = if (BrowseMode.FLAT == displaySettings.browseMode) " and isdirectory = false " else ""
        // Union combines both selects and drops rows that are equal in every column, so an entry
        // that matches by tag and by title appears once. The order by, limit and offset placed
        // after the second half apply to the combined result, which is why they use bare column
        // names.
        val sql = "select o.id,\n" +
                "                                        o.parentid,\n" +
                "                                        o.rootid,\n" +
                "                                        o.category,\n" +
                "                                        o.isdirectory,\n" +
                "                                        o.title,\n" +
                "                                        o.dbdate,\n" +
                "                                        o.filedate,\n" +
                "                                        o.filepath,\n" +
                "                                        o.filename,\n" +
                "                                        o.filesize,\n" +
                "                                        o.description,\n" +
                "                                        o.language,\n" +
                "                                        o.seriesname,\n" +
                "                                        o.seriesindex,\n" +
                "                                        o.altseriesname,\n" +
                "                                        o.altseriesindex,\n" +
                "                                        o.volume,\n" +
                "                                        o.publisher,\n" +
                "                                        o.publicationdate,\n" +
                "                                        o.writers,\n" +
                "                                        o.pencillers,\n" +
                "                                        o.elementcount,\n" +
                "                                        o.embedded_rating,\n" +
                "                                        o.user_rating,\n" +
                "                                        o.identifier,\n" +
                "                                        o.tags,\n" +
                "                                        b.mark,\n" +
                "                                        b.status,\n" +
                "                                        b.updatedate\n" +
                "                                from opus o left join bookmark b on o.id=b.documentid, opustag t, opustagassociation a  \n" +
                "                                where t.norm_name like ? and t.id = a.tagid and a.opusid = o.id " +
                buildCategoryFilter(category) +
                buildRootFilter(userName, false) + extraFilter +
                " union select o.id,\n" +
                "                                        o.parentid,\n" +
                "                                        o.rootid,\n" +
                "                                        o.category,\n" +
                "                                        o.isdirectory,\n" +
                "                                        o.title,\n" +
                "                                        o.dbdate,\n" +
                "                                        o.filedate,\n" +
                "                                        o.filepath,\n" +
                "                                        o.filename,\n" +
                "                                        o.filesize,\n" +
                "                                        o.description,\n" +
                "                                        o.language,\n" +
                "                                        o.seriesname,\n" +
                "                                        o.seriesindex,\n" +
                "                                        o.altseriesname,\n" +
                "                                        o.altseriesindex,\n" +
                "                                        o.volume,\n" +
                "                                        o.publisher,\n" +
                "                                        o.publicationdate,\n" +
                "                                        o.writers,\n" +
                "                                        o.pencillers,\n" +
                "                                        o.elementcount,\n" +
                "                                        o.embedded_rating,\n" +
                "                                        o.user_rating,\n" +
                "                                        o.identifier,\n" +
                "                                        o.tags,\n" +
                "                                        b.mark,\n" +
                "                                        b.status,\n" +
                "                                        b.updatedate \n" +
                "                                from opus o left join bookmark b on o.id=b.documentid\n" +
                "                                where (o.norm_title like ? or o.norm_filename like ? or o.norm_writers like ? or o.norm_pencillers like ? or o.norm_seriesname like ?) " +
                buildCategoryFilter(category) +
                buildRootFilter(userName, false) + extraFilter +
                buildOrderBy(displaySettings) +
                " limit ? offset ?"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val searchTerm = "%" + StringUtils.normalize(searchValue) + "%"
                // Placeholder 1 is the tag name test in the first half of the union.
                ps.setString(1, searchTerm)
                // Placeholders 2 to 6 are the five normalized fields in the second half, in the
                // order they are written in the SQL.
                ps.setString(2, searchTerm)
                ps.setString(3, searchTerm)
                ps.setString(4, searchTerm)
                ps.setString(5, searchTerm)
                ps.setString(6, searchTerm)
                // Limit and offset come last, as 7 and 8, because they follow every like test in
                // the text.
                ps.setInt(7, limit)
                ps.setInt(8, offset)
                val rs = ps.executeQuery()
                return readOpusList(rs, true)
            }
        }
    }

    /**
     * Counts the distinct entries that searchFiles would return for the same arguments, so that
     * callers can work out how many pages there are.
     */
    fun countSearchResults(category: Category?, userName: String?, searchValue: String, displaySettings: DisplaySettings): Int {
        var result = 0
        val extraFilter = if (BrowseMode.FLAT == displaySettings.browseMode) " and isdirectory = false " else ""
        // Here opus is aliased as b, so the filter fragments use column names without a prefix, as
        // in searchFiles. The union inside the subquery removes duplicate ids before the outer
        // count.
        val sql = "select count(*) from (select b.id from opus b, opustag t, opustagassociation a " +
                "where t.norm_name like ? and t.id = a.tagid and a.opusid = b.id " +
                buildCategoryFilter(category) +
                buildRootFilter(userName, false) + extraFilter +
                "union select b.id from opus b " +
                "where (b.norm_title like ? or b.norm_filename like ? or b.norm_writers like ? or b.norm_pencillers like ? or b.norm_seriesname like ?) " +
                buildCategoryFilter(category) +
                buildRootFilter(userName, false) + extraFilter +
                ")"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val searchTerm = "%" + StringUtils.normalize(searchValue) + "%"
                // The six placeholders match the six like tests in order: one for the tag name,
                // then five for the fields.
                ps.setString(1, searchTerm)
                ps.setString(2, searchTerm)
                ps.setString(3, searchTerm)
                ps.setString(4, searchTerm)
                ps.setString(5, searchTerm)
                ps.setString(6, searchTerm)
                val rs = ps.executeQuery()
                if (rs.next()) {
                    result = rs.getInt(1)
                }
            }
        }
        return result
    }

    /**
     * Returns the dbdate of the entry with this id, or 0 when there is no such entry.
     */
    fun getDbDateById(id: Long): Long {
        val sql = "select dbdate from opus where id=?"
        var result = 0L
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                ps.setLong(1, id)
                val rs = ps.executeQuery()
                if (rs.next()) {
                    result = rs.getLong(1)
                }
            }
        }
        return result
    }

    /**
     * Returns the newest dbdate among all rows the user may see, folders included. max over no
     * rows gives SQL NULL, which getLong reads as 0, so an empty result also returns 0.
     */
    fun getMaxDbDate(userName: String?): Long {
        var result = 0L
        // True is passed because no where clause comes before the root filter in this select. With
        // a null user name the fragment is empty, and the whole table is used.
        val sql = "select max(dbdate) from opus " + buildRootFilter(userName, true)

        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                if (rs.next()) {
                    result = rs.getLong(1)
                }
            }
        }
        return result
    }

    /**
     * Returns the names of tags linked to one entry through the association table.
     */
    @Deprecated("")
    fun getTagNames(id: Long): List<String> {
        val result = ArrayList<String>()
        // The three tables are joined in the where clause, so an entry with no tags gives an empty
        // list.
        val sql = "select t.name from opus b, opustag t, opustagassociation a " +
                "where b.id=? and t.id = a.tagid and a.opusid = b.id"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                ps.setLong(1, id)
                val rs = ps.executeQuery()
                while (rs.next()) {
                    result.add(rs.getString(1))
                }
            }
        }
        return result
    }

    /**
     * @param userName May be 'null' if there is no authentication
     */
    fun countByCategory(userName: String?): Map<Category, Int> {
        // A LinkedHashMap keeps the categories in the order the database returns the grouped rows.
        val result: MutableMap<Category, Int> = LinkedHashMap()
        // Only files are counted and only in roots the user may see. Categories with no files get
        // no key at all, not a zero.
        val sql = "select category, count(*) from opus where isdirectory = false " +
                buildRootFilter(userName, false) +
                " group by category"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                while (rs.next()) {
                    val key = rs.getString(1)
                    // The stored text is parsed with the enum's valueOf, which throws
                    // IllegalArgumentException for any value that is not a Category constant name.
                    result[Category.valueOf(key)] = rs.getInt(2)
                }
            }
        }
        return result
    }

    /**
     * Returns the paths of every entry whose file name and size together occur in more than one
     * row. For example, two rows named "a.cbz" of 100 bytes both have their paths returned.
     */
    fun findDuplicateFilePaths() : List<String> {
        // The subquery finds the repeated (filename, filesize) pairs and the join brings back
        // every row that has one of them. Ordering by filename places the members of each group
        // next to each other.
        val sql = "\n" +
                "            select o.filepath from opus o\n" +
                "                join (select filename, filesize, count(*) from opus\tgroup by filename, filesize\thaving count(*) > 1 ) b\n" +
                "                on o.filename = b.filename and o.filesize  = b.filesize\n" +
                "                order by o.filename;\n" +
                "        "

        // The list may hold many paths for one file name, and it is empty when no pair repeats.
        val result = ArrayList<String>()
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                while (rs.next()) {
                    result.add(rs.getString(1))
                }
            }
        }
        return result
    }

    /**
     * Columns are read by position, so every select that feeds this method must list the 27 opus
     * columns in exactly this order. When withBookmark is true, the three bookmark columns must
     * follow at positions 28 to 30. Adding, removing or reordering a column in any of those
     * selects shifts every later field.
     */
    private fun readOpusList(rs: ResultSet, withBookmark: Boolean): List<Book> {
        val result = ArrayList<Book>()
        while (rs.next()) {
            // The index starts at 1 because JDBC columns are numbered from 1. After the 27 reads
            // it is 28, which is where readReadingStatus starts.
            var i = 1
            val id = rs.getLong(i++)
            val parentId = rs.getLong(i++)
            val rootId = rs.getLong(i++)
            // The category column is parsed as an enum constant name, so a stored value that is no
            // constant name throws and ends the whole list read.
            val category = Category.valueOf(rs.getString(i++))
            val isDirectory = rs.getBoolean(i++)
            val title = rs.getString(i++)
            val dbDate = rs.getLong(i++)
            val fileDate = rs.getLong(i++)
            val filePath = rs.getString(i++)
            val fileName = rs.getString(i++)
            val fileSize = rs.getLong(i++)
            val description = rs.getString(i++)
            val language = rs.getString(i++)
            val seriesName = rs.getString(i++)
            val seriesIndex = rs.getString(i++)
            val altSeriesName = rs.getString(i++)
            val altSeriesIndex = rs.getString(i++)
            // getInt and getLong return 0 for SQL NULL, so a missing volume, count, rating, size
            // or date shows up as 0 and not as null. getString keeps nulls.
            val volume = rs.getInt(i++)
            val publisher = rs.getString(i++)
            val publicationDate = rs.getString(i++)
            val writers = rs.getString(i++)
            val pencillers = rs.getString(i++)
            val elementCount = rs.getInt(i++)
            val embeddedRating = rs.getInt(i++)
            val userRating = rs.getInt(i++)
            val identifier = rs.getString(i++)
            val tags = rs.getString(i++)
            // The Book arguments follow the same order as the columns, with the reading status
            // last.
            result.add(Book(
                id, parentId, rootId, category,
                isDirectory, title, dbDate, fileDate,
                filePath, fileName, fileSize, description, language,
                seriesName, seriesIndex, altSeriesName, altSeriesIndex,
                volume, publisher, publicationDate, writers, pencillers, elementCount,
                embeddedRating, userRating, identifier, tags,
                readReadingStatus(rs, i, withBookmark)
            ))
        }
        // Returns an empty list when the result set has no rows.
        return result
    }

    /**
     * Reads the bookmark columns (mark, status, update date) that follow the opus columns.
     */
    private fun readReadingStatus(rs: ResultSet, idx: Int, withBookmark: Boolean): ReadingStatus? {
        // When withBookmark is false nothing past the opus columns is read, because those selects
        // have no bookmark columns.
        if (withBookmark) {
            var i = idx
            val mark = rs.getString(i++)
            val status = rs.getString(i++)
            // A missing bookmark gives 0 here, which is never used because the null check below
            // then returns null.
            val updateDate = rs.getLong(i++)
            // A row from the left join with no bookmark has null mark and status, so it gets no
            // status; both must be present to build one.
            if (mark != null && status != null) {
                // The status text is parsed with RootType.valueOf, which throws for any value that
                // is no constant name of that enum.
                return ReadingStatus(mark, RootType.valueOf(status), updateDate)
            }
        }
        return null
    }

    /**
     * @param absolutePath Path to root ref.
     * @return -1 if not found
     */
    fun findRootIdByPath(absolutePath: String): Long {
        // -1 is the value returned when no root row has this path.
        var rootId: Long = -1
        // Only top-level folders qualify, so a file or a nested folder with the same path is never
        // returned.
        val sql = "select id from opus where filepath=? and isdirectory=true and parentid=-1"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                ps.setString(1, absolutePath)
                val rs = ps.executeQuery()
                // If more than one root row had this path, only the first row returned would be
                // used.
                if (rs.next()) {
                    rootId = rs.getLong(1)
                }
            }
        }
        return rootId
    }

    /**
     * Returns the ids of every folder in every root, with no per-user filter, in the order the
     * database returns them.
     */
    fun getFolderIds(): MutableList<Long> {
        val result = mutableListOf<Long>()
        dataSource.connection.use { connection ->
            connection.prepareStatement("select id from opus where isdirectory = true").use { ps ->
                val rs = ps.executeQuery()
                while(rs.next()) {
                    result.add(rs.getLong(1))
                }
            }
        }
        return result
    }

    /**
     * @return "where rootid in (...)" or "and rootid in (...)" if filtered or an empty string if not filtered.
     */
    private fun buildRootFilter(userName: String?, startWithWhere: Boolean): String {
        // Reads lock the map itself, so code that changes userRootIds needs the same monitor for
        // this read to see a consistent set.
        // An empty set, like an unknown user, gives "in (null)", which matches no row.
        val rootIds = synchronized(userRootIds) {
            userRootIds[userName]?.takeIf { it.isNotEmpty() }?.joinToString(",")
        }

        // The filter depends only on whether a user name was given. A null name adds no
        // restriction, while a given name always adds one. For example, ids {3, 7} for "u1" give
        // "and rootid in (3,7) ", or the same text starting with "where" when startWithWhere is
        // true.
        return if (userName != null) {
            (if (startWithWhere) "where" else "and") + " rootid in (" + rootIds + ") "
        } else ""
    }

    /**
     * The category's string form is placed inside single quotes in the SQL text. A null category
     * adds no condition, so every category matches.
     */
    private fun buildCategoryFilter(category: Category?): String {
        // The fragment starts with "and", so callers must place it after a where clause that
        // already has a condition.
        return if (category != null) "and category = '$category' " else ""
    }

    /**
     * Counts folders whose id never appears as a parentid, meaning folders with no children of any
     * kind.
     */
    fun countLeafFolders(): Int {
        var result = 0
        // distinct only trims the subquery list. The not in test is what excludes every folder
        // that is some row's parent.
        val sql = "select count(*) from opus where id not in (select distinct parentid from opus) and isdirectory=true"
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { ps ->
                val rs = ps.executeQuery()
                if (rs.next()) {
                    result = rs.getInt(1)
                }
            }
        }
        return result
    }

    /**
     * Builds the order by clause shared by the paged queries. Folders always come before files,
     * whatever the sort direction.
     */
    private fun buildOrderBy(displaySettings: DisplaySettings) : String {
        // Any direction other than ASC, a null one included, sorts descending.
        val direction = if (SortDirection.ASC == displaySettings.sortDirection) "asc" else "desc"
        // Any sort field not listed here throws IllegalArgumentException before a query is built,
        // so the whole list call fails and no page is returned.
        val criteria = when (displaySettings.sortField) {
            SortField.FILE_PATH -> "filepath $direction"
            SortField.FILE_NAME -> "filename $direction"
            // File path is the second sort key so that entries by the same writers keep a stable
            // order across pages. For example, ASC with WRITERS gives "order by isdirectory desc,
            // writers asc, filepath asc".
            SortField.WRITERS -> "writers $direction, filepath $direction"
            SortField.TITLE -> "title $direction"
            SortField.DATE_UPDATED -> "dbdate $direction"
            else -> throw IllegalArgumentException("Unsupported sorting criterion: ${displaySettings.sortField}")
        }

        // isdirectory desc puts true before false, which groups folders ahead of files. The
        // fragment has no leading space, so callers must end their text with a space before it.
        return "order by isdirectory desc, $criteria"
    }
}
