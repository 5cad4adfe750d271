package com.ixranix.db;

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

/**
 * Factory class for the different DAOs.
 */
public class DatabaseManager {
    private static Logger log = LoggerFactory.getLogger(DatabaseManager.class.getName());

    /**
     * Current schema version. Used in database name (ixranix-6.h2.db).
     */
    private static final int SCHEMA_VERSION = 6;
    private static final String DB_NAME_PREFIX = "ixranix-";
    public static final String DATABASE_NAME = DB_NAME_PREFIX + SCHEMA_VERSION;
    private static final String DB_FILE_SUFFIX = ".h2.db";

    private JdbcConnectionPool pool;
    private BookDao bookDao;
    private CoverDao coverDao;
    private ThumbnailCache thumbnailCache;
    private SettingsDao settingsDao;
    private SeriesDao seriesDao;

    /**
     * Constructor for a database manager instance. This will also configure the collation of a new database
     * and initialize the tables of the DAOs.
     *
     * @param dbPath Path to the database
     * @throws SQLException when an error occurs
     */
    public DatabaseManager(String dbPath) throws SQLException {
        // H2 resolves the relative database name below against this JVM-wide property, so it must
        // be set before the pool is created.
        System.setProperty("h2.baseDir", dbPath);
        try {
            // A failure to load the driver is only logged, and pool creation still goes ahead.
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            log.error("Could not find H2 library", e);
        }
        // The database name carries SCHEMA_VERSION, so raising it opens a new, empty file (version
        // 6 gives "ixranix-6") rather than upgrading the old one.
        pool = JdbcConnectionPool.create("jdbc:h2:" + DATABASE_NAME, "sa", "");
        // H2 accepts a collation change only while no tables exist, so this runs only on a fresh
        // database. countTables also returns 0 when the count query fails.
        if (countTables() == 0) {
            setCollation();
        }

        bookDao = new BookDao(pool);
        coverDao = new CoverDao(pool);
        thumbnailCache = new ThumbnailCache(pool);
        settingsDao = new SettingsDao(pool);
        seriesDao = new SeriesDao(pool);

        // Each table is created before its indexes and upgrade. finishInitialization runs last,
        // once every DAO's table exists.
        bookDao.createTable();
        bookDao.createIndexes();
        bookDao.upgradeTable();
        coverDao.createTable();
        thumbnailCache.createTable();
        settingsDao.createTable();
        seriesDao.createTable();
        bookDao.finishInitialization();
    }

    /**
     * Attempt to find a database file that is of an older format.
     *
     * @return the database found or {@code null} if it could not be found. If several older DBs are found, then no DB is returned.
     */
    public static File findDatabaseFile() {
        // Looks in the working directory, not in dbPath. It returns null whenever a
        // current-version file is already present.
        File db = null;
        File current = new File(DATABASE_NAME + DB_FILE_SUFFIX);
        if (!current.isFile()) {
            Pattern pattern = Pattern.compile("(" + DB_NAME_PREFIX + ")([0-9]*)(" + DB_FILE_SUFFIX + ")");
            File[] results = new File(".").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return pattern.matcher(file.getName()).matches() && file.isFile();
                }
            });
            // With more than one candidate it cannot choose, so none is returned.
            if (results.length > 1) {
                log.warn("Several database files were found, this should not happen...");
            } else if (results.length == 1) {
                db = results[0];
            }
        }
        return db;
    }

    public BookDao getBookDao() {
        return bookDao;
    }

    public CoverDao getCoverDao() {
        return coverDao;
    }

    public ThumbnailCache getThumbnailCache() {
        return thumbnailCache;
    }

    public SettingsDao getSettingsDao() {
        return settingsDao;
    }

    public SeriesDao getSeriesDao() {
        return seriesDao;
    }

    /**
     * Counts only regular tables. Returns 0 on error, which the constructor treats as an empty
     * database.
     */
    private int countTables() {
        int numTables = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "select count(*) from information_schema.tables where table_class = 'org.h2.table.RegularTable'";
        try {
            conn = pool.getConnection();
            ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                numTables = rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("Cound not get number of existing tables", e);
        } finally {
            DbUtils.close(ps, conn);
        }
        return numTables;
    }

    private void setCollation() {
        Connection conn = null;
        PreparedStatement ps = null;
        // Tertiary strength keeps case and accent differences significant when strings are
        // compared.
        String sql = "set collation english STRENGTH TERTIARY;";
        try {
            conn = pool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.execute();
        } catch (SQLException e) {
            log.error("Could not configure collation strength", e);
        } finally {
            DbUtils.close(ps, conn);
        }
    }
}
