/*
 * Stores per-user reading positions for books and comics in the H2 table bookmark. Each row is
 * keyed by user name, document id and a flag that tells books from comics. DatabaseManager builds
 * the DAO on the shared connection pool and calls createTable at start-up, before the other
 * methods run. Each public method borrows a pooled connection, runs one parameterised statement
 * and passes statement and connection to DbUtils.close in a finally block. SQL errors are logged
 * and swallowed, so callers get null, false or no effect rather than an exception. Only
 * createTable rethrows, which makes start-up fail when the schema cannot be built.
 */
package com.ixranix.data.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ixranix.provider.api.user.Bookmark;
import com.ixranix.util.DbUtils;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookmarkDao {

    public static final String PUBLIC_USER = "public_usr";

    private static Logger LOGGER = LoggerFactory.getLogger(BookmarkDao.class.getName());

    /**
     * Pool created and owned by DatabaseManager and shared with every other DAO; this class only
     * borrows connections from it.
     */
    private JdbcConnectionPool pool;

    /**
     * Package-private, so only code in this package, such as DatabaseManager, can build it.
     */
    BookmarkDao(JdbcConnectionPool pool) {
        this.pool = pool;
    }

    public void saveBookmark(String username, long documentId, boolean isBook, String mark, boolean isFinished) {
        Connection connection = null;
        PreparedStatement statement = null;
        // MERGE with KEY updates the row whose username, documentid and isbook match, or inserts
        // one if none does, so saving twice for the same document replaces the mark instead of
        // adding a row. Because username is varchar_ignorecase, "Alice" and "alice" hit the same
        // row.
        String sql = "merge into bookmark(username, documentid, isbook, mark, isfinished, lastupdate) key(username, documentid, isbook) values(?, ?, ?, ?, ?, ?)";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, username);
            statement.setLong(2, documentId);
            statement.setBoolean(3, isBook);
            statement.setString(4, mark);
            statement.setBoolean(5, isFinished);
            // lastupdate always comes from the wall clock in milliseconds, never from the caller,
            // so every save refreshes it.
            statement.setLong(6, System.currentTimeMillis());
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while creating/updating generic bookmark in database: documentId={}, username={}, isbook={}, mark={}", new Object[] {documentId, username, isBook, mark});
            LOGGER.error("Exception:", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    /**
     * Returns null both when no row matches and when the query fails, so callers cannot tell the
     * two apart. At most one row can match, because the three filter columns form the primary key.
     * The username is not put into the Bookmark; only the document id, type flag and stored
     * columns are.
     */
    public Bookmark getBookmark(String username, long documentId, boolean isBook) {
        Bookmark bookmark = null;
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "select mark, isfinished, lastupdate from bookmark where documentid=? and username=? and isbook=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, documentId);
            statement.setString(2, username);
            statement.setBoolean(3, isBook);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String mark = resultSet.getString(1);
                boolean isFinished = resultSet.getBoolean(2);
                // JDBC getLong returns 0 for SQL NULL, so a row whose lastupdate was never set
                // comes back with lastUpdate 0.
                long lastUpdate = resultSet.getLong(3);
                bookmark = new Bookmark(documentId, isBook, mark, isFinished, lastUpdate);
            }
        } catch (SQLException e) {
            LOGGER.error("Cound not get bookmark for parameters: documentId={}, username={}, isbook={}", new Object[] {documentId, username, isBook});
            LOGGER.error("Exception: ", e);
        } finally {
            DbUtils.close(statement, connection);
        }
        return bookmark;
    }

    /**
     * Deletes at most one row, the one matching the full primary key; a missing row is not an
     * error.
     */
    public void deleteBookmark(String username, long documentId, boolean isBook) {
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "delete from bookmark where documentid=? and username=? and isbook=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, documentId);
            statement.setString(2, username);
            statement.setBoolean(3, isBook);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while deleting bookmark from database: documentId={}, username={}, isbook={}", new Object[] {documentId, username, isBook});
            LOGGER.error("Exception: ", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    /**
     * Removes every bookmark of the user across both books and comics; the match is
     * case-insensitive through the varchar_ignorecase column.
     */
    public void deleteUserBookmarks(String username) {
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "delete from bookmark where username=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, username);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while deleting bookmark from database: username={}", username);
            LOGGER.error("Exception: ", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    /**
     * Removes the bookmarks of all users for one document; isBook is needed because a book and a
     * comic can share the same numeric id.
     */
    public void deleteDocumentBookmarks(long documentId, boolean isBook) {
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "delete from bookmark where documentid=? and isbook=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, documentId);
            statement.setBoolean(2, isBook);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while deleting bookmark from database: documentId={}", documentId);
            LOGGER.error("Exception: ", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    public boolean documentExists(long documentId, boolean isBook) {
        // The table name is concatenated into the SQL below, but it can only be one of these two
        // literals; the id stays a bound parameter.
        String table = isBook?"book":"comic";
        int count = 0;
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "select count(*) from " + table + " where id=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, documentId);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            LOGGER.error("Could not check document existence for docId: {}, isBook: {}", documentId, isBook);
            LOGGER.error("Exception: ", e);
        } finally {
            DbUtils.close(statement, connection);
        }
        // True only when exactly one row has the id. Zero rows, or a failed query that leaves
        // count at 0, both give false.
        return count == 1;
    }

    /**
     * Every statement uses "if not exists", so this can run at every start. lastupdate is added by
     * a separate ALTER after the CREATE, so an existing table without that column gains it as
     * well. The lastupdate index must come after that ALTER because it names the column. Failures
     * are logged and rethrown, so DatabaseManager's constructor fails.
     */
    void createTable() throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        PreparedStatement createIndexStatement = null;
        PreparedStatement createDocumentIndexStatement = null;
        PreparedStatement addColumnStatement = null;
        PreparedStatement createLastUpdateIndexStatement = null;

        // The primary key enforces the one-row-per-user-and-document rule that saveBookmark's
        // MERGE relies on.
        String sql_table = "create table if not exists bookmark(" + "username varchar_ignorecase(255)," + "documentid bigint, " + "isbook boolean, " + "mark varchar(255), " + "isfinished boolean, " + "primary key(documentid, username, isbook)" + ")";
        String sql_index = "create index if not exists bookmarkUserIndex on bookmark(username)";
        String sql_index_document = "create index if not exists bookmarkDocumentIndex on bookmark(documentid)";
        String sql_add_column = "alter table bookmark add column if not exists lastupdate bigint;";
        String sql_index_last_update = "create index if not exists bookmarkUpdateIndex on bookmark(lastupdate)";

        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql_table);
            statement.execute();
            createIndexStatement = connection.prepareStatement(sql_index);
            createIndexStatement.execute();
            createDocumentIndexStatement = connection.prepareStatement(sql_index_document);
            createDocumentIndexStatement.execute();
            addColumnStatement = connection.prepareStatement(sql_add_column);
            addColumnStatement.execute();
            createLastUpdateIndexStatement = connection.prepareStatement(sql_index_last_update);
            createLastUpdateIndexStatement.execute();
        } catch (SQLException e) {
            LOGGER.error("Could not create BOOKMARK table", e);
            throw e;
        } finally {
            // All five statements and the connection go to one close call; statements that were
            // never prepared are still null here.
            DbUtils.close(statement, createIndexStatement, createDocumentIndexStatement, addColumnStatement, createLastUpdateIndexStatement, connection);
        }
    }

}
