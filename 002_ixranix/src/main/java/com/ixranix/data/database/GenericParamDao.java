/*
 * Keeps free-form string settings as key/value rows in the genericparam table. Reads return the
 * stored value or null, writes upsert by key, and deletes remove by key; all three log and swallow
 * SQL errors. createTable is called by DatabaseManager at start-up and is the only method that
 * rethrows.
 */
package com.ixranix.data.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ixranix.util.DbUtils;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericParamDao {

    private static Logger LOGGER = LoggerFactory.getLogger(GenericParamDao.class.getName());

    private JdbcConnectionPool pool;

    public GenericParamDao(JdbcConnectionPool pool) {
        this.pool = pool;
    }

    /**
     * Returns null both when the key has no row and when the query fails, so callers cannot tell
     * the two apart. Only the first returned row is read. SLF4J logs the trailing exception after
     * the single placeholder argument as the throwable.
     */
    public String getGenericParam(String key) {
        String value = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet;
        String sql = "select paramvalue from genericparam where paramkey=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, key);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                value = resultSet.getString(1);
            }
        } catch (SQLException e) {
            LOGGER.error("Cound not get generic parameter for key : {}", key, e);
        } finally {
            DbUtils.close(statement, connection);
        }
        return value;
    }

    public void setGenericParam(String key, String value) {
        Connection connection = null;
        PreparedStatement statement = null;
        // MERGE with KEY(paramkey) replaces the value of an existing row with that key or inserts
        // a new row. This keeps one row per key when all writes come through here, since the table
        // itself has no primary key or unique index.
        String sql = "merge into genericparam(paramkey, paramvalue)key(paramkey) values(?, ?)";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, key);
            statement.setString(2, value);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while creating/updating generic param in database: " + key + "/" + value, e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    public void deleteGenericParam(String key) {
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "delete from genericparam where paramkey=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, key);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while deleting generic param from database: " + key, e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    void createTable() throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        // paramvalue holds up to 4000 characters and paramkey up to 255. A longer value makes
        // setGenericParam's statement fail, and that failure is only logged.
        String sql = "create table if not exists genericparam(" + "paramkey varchar(255), " + "paramvalue varchar(4000)" + ")";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Cound not create GENERICPARAM table", e);
            throw e;
        } finally {
            DbUtils.close(statement, connection);
        }
    }

}
