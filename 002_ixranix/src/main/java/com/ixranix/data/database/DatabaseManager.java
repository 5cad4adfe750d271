/*
 * Opens the application's H2 database under a base directory, builds its schema and hands out
 * data-access objects that share one connection pool. The constructor runs in a fixed order: set
 * the H2 base directory, create the pool, apply the collation if the database has no tables, build
 * each DAO on the pool, create every table, then load tag ids. An SQLException from any create
 * call propagates out of the constructor, so a DatabaseManager that exists has completed every
 * create call. The static findDatabaseFile looks for a database file of another version without
 * opening a connection.
 */
package com.ixranix.data.database;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import com.ixranix.util.DbUtils;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager {

    private static Logger LOGGER = LoggerFactory.getLogger(DatabaseManager.class.getName());

    /**
     * The version is part of the file name: DB_NAME is "ixranix-5", so raising it makes the pool
     * open a differently named, new database.
     */
    private static final int DB_VERSION = 5;

    private static final String DB_NAME_PREFIX = "ixranix-";
    public static final String DB_NAME = DB_NAME_PREFIX + DB_VERSION;

    private static final String DB_NAME_SUFFIX = ".h2.db";

    /**
     * Single pool owned here; every DAO receives this same instance.
     */
    private JdbcConnectionPool pool;

    private BookDatabase bookDao;
    private ComicDatabase comicDao;
    private SessionDao sessionDao;
    private ShrinkingJobDao shrinkingJobDao;
    private GenericParamDao genericParamDao;
    private BookmarkDao bookmarkDao;

    public DatabaseManager(String baseDir) throws SQLException {
        // This must be set before the pool is created, so that the relative URL
        // "jdbc:h2:ixranix-5" resolves under baseDir.
        System.setProperty("h2.baseDir", baseDir);
        try {
            // Loading this class registers the H2 JDBC driver; a ClassNotFoundException is
            // ignored.
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            // forget it
        }
        pool = JdbcConnectionPool.create("jdbc:h2:" + DB_NAME, "sa", "");

        // H2 accepts SET COLLATION only while the database has no tables, so it is applied here,
        // before any create call below. If countTables fails it reports 0, so setCollation is
        // attempted anyway; its own failure is only logged.
        int tableCount = countTables();
        if (tableCount == 0) {
            // first database opening, set collation
            setCollation();
        }

        bookDao = new BookDatabase(pool);
        comicDao = new ComicDatabase(pool);
        sessionDao = new SessionDao(pool);
        shrinkingJobDao = new ShrinkingJobDao(pool);
        genericParamDao = new GenericParamDao(pool);
        bookmarkDao = new BookmarkDao(pool);

        // Tables are created only after all six DAOs exist, and loadTagIds is called only after
        // every create call has returned.
        comicDao.createSchema();
        bookDao.createBookTable();
        bookDao.createBookTagTable();
        bookDao.createBookTagAssociationTable();
        sessionDao.createTable();
        shrinkingJobDao.createTable();
        genericParamDao.createTable();
        bookmarkDao.createTable();

        // load tag ids
        bookDao.loadTagIds();
    }

    /**
     * Returns null when a file for the current version exists in the working directory, which is
     * not necessarily baseDir. Otherwise it returns the single file matching
     * ixranix-<digits>.h2.db, for example "ixranix-4.h2.db". It returns null when no file or
     * several files match.
     */
    public static File findDatabaseFile() {
        File file = null;
        if (!new File(DB_NAME + DB_NAME_SUFFIX).isFile()) {
            // "[0-9]*" also accepts zero digits, so "ixranix-.h2.db" matches too. The groups are
            // never read; only the whole-name match counts. Listing uses the working directory
            // ".", the same place the existence check above looks.
            final Pattern pattern = Pattern.compile("(" + DB_NAME_PREFIX + ")([0-9]*)(" + DB_NAME_SUFFIX + ")");
            File[] found = new File(".").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pattern.matcher(pathname.getName()).matches() && pathname.isFile();
                }
            });

            // With two or more matches no file is chosen, and the method returns null after
            // logging a warning.
            if (found.length > 1) {
                LOGGER.warn("Several database files were found, this should not happen...");
            } else if (found.length == 1) {
                file = found[0];
            }
        }
        return file;
    }

    public BookDatabase getBookDao() {
        return bookDao;
    }

    public ComicDatabase getComicDao() {
        return comicDao;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public ShrinkingJobDao getShrinkingJobDao() {
        return shrinkingJobDao;
    }

    public GenericParamDao getGenericParamDao() {
        return genericParamDao;
    }
    
    public BookmarkDao getBookmarkDao() {
        return bookmarkDao;
    }

    /**
     * Counts rows of information_schema.tables whose table_class is H2's regular-table class.
     * Returns 0 when the query fails, which the constructor treats the same as an empty database.
     */
    private int countTables() {
        int count = 0;

        Connection connection = null;
        PreparedStatement statement = null;

        ResultSet resultSet;
        String sql = "select count(*) from information_schema.tables where table_class = 'org.h2.table.RegularTable'";

        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
        } catch (SQLException ex) {
            LOGGER.error("Cound not get number of existing tables", ex);
        } finally {
            DbUtils.close(statement, connection);
        }

        return count;
    }

    private void setCollation() {
        Connection connection = null;
        PreparedStatement statement = null;

        // With TERTIARY strength, English comparisons still treat letters that differ only in case
        // as different.
        String sql = "set collation english STRENGTH TERTIARY;";

        try {
            connection = pool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.execute();

        } catch (SQLException ex) {
            LOGGER.error("Could not configure collation strength", ex);

        } finally {
            DbUtils.close(statement, connection);
        }
    }

}
