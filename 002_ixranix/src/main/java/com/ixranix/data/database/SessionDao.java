/*
 * Persists login sessions in the session table as rows of user name, token, token date and
 * last-activity time. saveSession adds rows and findSession looks one up by user and token.
 * updateLastActivity stamps every row of a user, and deleteSessions removes them all. SQL errors
 * in these calls are logged and swallowed; only createTable, run by DatabaseManager at start-up,
 * rethrows.
 */
package com.ixranix.data.database;

import com.ixranix.NamedValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ixranix.util.DbUtils;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionDao {

    private static Logger LOGGER = LoggerFactory.getLogger(SessionDao.class.getName());

    private JdbcConnectionPool pool;

    public SessionDao(JdbcConnectionPool pool) {
        this.pool = pool;
    }

    /**
     * Returns a NamedValue pairing the given token with its stored token date, or null when no row
     * matches or the query fails. Only the first matching row is used. The username comparison is
     * case-insensitive because the column is varchar_ignorecase; the token comparison is not.
     */
    public NamedValue findSession(String username, String token) {
        NamedValue session = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet;
        String sql = "select tokendate from session where username=? and token=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, username);
            statement.setString(2, token);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                long tokenDate = resultSet.getLong(1);
                session = new NamedValue(token, tokenDate);
            }
        } catch (SQLException e) {
            LOGGER.error("Cound not get session token entry for user : {}", username, e);
        } finally {
            DbUtils.close(statement, connection);
        }
        return session;
    }

    public void saveSession(String username, String token, long tokenDate) {
        Connection connection = null;
        PreparedStatement statement = null;
        // A plain INSERT with no key, so each call adds a row and one user can hold several
        // sessions at once. lastactivity starts at 0 until updateLastActivity sets it.
        String sql = "insert into session(username, token, tokendate, lastactivity)values(?, ?, ? ,?)";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, username);
            statement.setString(2, token);
            statement.setLong(3, tokenDate);
            statement.setLong(4, 0L);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while creating/updating session in database", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    public void deleteSessions(String username) {
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "delete from session where username=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, username);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while deleting sessions from database for user {}", username, e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    /**
     * Updates every session row of the user, not only the one for the current token, so all of a
     * user's sessions share the same lastactivity value afterwards.
     */
    public void updateLastActivity(String username, long lastActivity) {
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "update session set lastactivity=? where username=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, lastActivity);
            statement.setString(2, username);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while updating session in database for user {}", username, e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    void createTable() throws SQLException {
        Connection connection = null;
        PreparedStatement tableStatement = null;
        PreparedStatement indexStatement = null;
        // token varchar(64) limits stored tokens to 64 characters; a longer token makes
        // saveSession's insert fail, and that failure is only logged.
        String sql_table = "create table if not exists session(" + "username varchar_ignorecase(255)," + "token varchar(64), " + "tokendate bigint, " + "lastactivity bigint)";
        // This step drops sessionNameIndex when it is present rather than creating it, so after
        // start-up the session table has no such index. Both statements are idempotent, so this
        // runs at every start.
        String sql_index = "drop index if exists sessionNameIndex";
        try {
            connection = pool.getConnection();
            tableStatement = connection.prepareStatement(sql_table);
            tableStatement.execute();
            indexStatement = connection.prepareStatement(sql_index);
            indexStatement.execute();
        } catch (SQLException e) {
            LOGGER.error("Cound not create SESSION table", e);
            throw e;
        } finally {
            DbUtils.close(tableStatement, indexStatement, connection);
        }
    }

}
