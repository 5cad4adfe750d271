/*
 * Keeps a queue of comic ids awaiting shrinking in the shrinkingjob table, where a unique index
 * allows each id at most once. Jobs are added one at a time with an upsert, read back as a list,
 * removed one by one, cleared all at once, or filled in bulk from every non-directory comic.
 * DatabaseManager calls createTable at start-up, which rethrows SQL errors; the other methods only
 * log them.
 */
package com.ixranix.data.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.ixranix.util.DbUtils;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShrinkingJobDao {

    private static Logger LOGGER = LoggerFactory.getLogger(ShrinkingJobDao.class.getName());

    private JdbcConnectionPool pool;

    public ShrinkingJobDao(JdbcConnectionPool pool) {
        this.pool = pool;
    }

    /**
     * Creates the table first and then the unique index on comicid; the index needs the table, so
     * the order matters. Both statements use "if not exists" and can run at every start.
     */
    void createTable() throws SQLException {
        Connection connection = null;
        PreparedStatement tableStatement = null;
        PreparedStatement indexStatement = null;
        String sql_table = "create table if not exists shrinkingjob(" + "comicid bigint)";
        String sql_index = "create unique index if not exists comicIdIndex on shrinkingjob(comicid)";
        try {
            connection = pool.getConnection();
            tableStatement = connection.prepareStatement(sql_table);
            tableStatement.execute();
            indexStatement = connection.prepareStatement(sql_index);
            indexStatement.execute();
        } catch (SQLException e) {
            LOGGER.error("Cound not create SHRINKINGJOB table", e);
            throw e;
        } finally {
            DbUtils.close(tableStatement, indexStatement, connection);
        }
    }

    public void addShrinkingJob(long comicId) {
        Connection connection = null;
        PreparedStatement statement = null;
        // MERGE keyed on comicid turns adding an already queued id into an update of the same row
        // instead of a unique-index violation, so repeated adds leave one row.
        String sql = "merge into shrinkingjob(comicid) key(comicid)values(?)";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, comicId);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while adding shrinking job in database", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    public List<Long> getShrinkingJobs() {
        // The list exists before the query runs, so the method returns an empty list, never null,
        // when the table is empty or the query fails. There is no ORDER BY, so the order of ids is
        // whatever the database returns.
        List<Long> jobs = new ArrayList<Long>();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet;
        String sql = "select comicid from shrinkingjob";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                long comicId = resultSet.getLong(1);
                jobs.add(comicId);
            }
        } catch (SQLException e) {
            LOGGER.error("Cound not get all shrinking jobs", e);
        } finally {
            DbUtils.close(statement, connection);
        }
        return jobs;
    }

    /**
     * comicId is unboxed for setLong, so a null argument throws NullPointerException, which the
     * SQLException handler does not catch; the finally block still runs.
     */
    public void removeShrinkingJob(Long comicId) {
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "delete from shrinkingjob where comicid=?";
        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, comicId);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Error while removing shrinking job from database", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    public void clearShrinkingJobs() {
        Connection connection = null;
        PreparedStatement statement = null;

        // TRUNCATE removes every queued job in one statement.
        String sql = "truncate table shrinkingjob";

        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Could not clear shrinking jobs table", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

    public void fillShrinkingJobs() {
        Connection connection = null;
        PreparedStatement statement = null;

        // Queues the id of every comic whose isdirectory is false. This is a plain INSERT, so the
        // unique index on comicid makes it fail with a key violation if any selected id is already
        // queued, and that error is only logged. Calling clearShrinkingJobs first avoids the
        // clash.
        String sql = "insert into shrinkingjob (select id from comic where isdirectory = false)";

        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.execute();
        } catch (SQLException e) {
            LOGGER.error("Could not fill jobs table with complete comics list", e);
        } finally {
            DbUtils.close(statement, connection);
        }
    }

}
