/*
 * Starts the application and holds its process-wide state. main parses command-line options into
 * static fields, publishes the work directory as a system property, configures logging, logs
 * system and build info, creates the working folders and preferences file, then builds the
 * database manager and server controller and runs either a console loop or the desktop window.
 * ServerController reads the ports, host and remote-admin flag back through the package getters,
 * so parseArguments has to run before the server starts. A daily timer compares the manifest
 * version with the one the vendor reports and keeps the newer one for getLatestVersion. Static
 * helpers also manage the theme and cache folders and the web admin credential file under the work
 * directory.
 */
package com.ixranix;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.ixranix.data.database.DatabaseManager;
import com.ixranix.guifx.ErrorDialog;
import com.ixranix.pref.UserPreferences;
import com.ixranix.pref.WritableUserPreferences;
import com.ixranix.provider.api.admin.BuildInfo;
import com.ixranix.util.ComicArchives;
import com.ixranix.util.DbUtils;
import com.ixranix.util.Pair;
import com.ixranix.util.TextUtils;
import com.ixranix.util.WebUtils;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.application.Platform;

import javax.imageio.spi.IIORegistry;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpecBuilder;

import org.apache.commons.io.FileUtils;
import org.jpedal.jbig2.jai.JBIG2ImageReaderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ixranix {

    private static Logger logger = LoggerFactory.getLogger(Ixranix.class.getName());
    public static final String fileSeparator = File.separator;
    public static final String logFileName = "ixranix.log";
    private static final String logConfigFileName = "log-config.xml";
    /**
     * Name of the system property that main sets to the work directory before configureLogging
     * runs.
     */
    private static final String workDirProperty = "IXRANIX_WORK_DIR";
    private static final String cacheDirName = "cache";
    private static final String logsDirName = "logs";
    private static final String themesDirName = "themes";
    private static final String fontsDirName = "fonts";
    /**
     * Folder on the classpath that holds the bundled fonts and their toc.txt index, as opposed to
     * fontsDirName, which is the folder on disk.
     */
    private static final String fontsResourceDirName = "fonts";
    private static final String preferencesFileName = "preferences.json";
    private static final String webAdminCredFileName = "webadmin.cred";
    private static final String tocFileName = "toc.txt";
    /**
     * Equal to tocFileName; createTheme uses it to skip the index's own entry, so toc.txt is not
     * copied into a new theme.
     */
    private static final String tocListFileName = "toc.txt";
    /**
     * Placeholder for the version and build date until the manifest is read. While the version is
     * still this value, the update check does no version comparison.
     */
    private static final String unknownValue = "unknown";

    private static DatabaseManager database;
    private static ServerController server;
    private static boolean headless = false;
    /**
     * -1 means the option was not given. ServerController only uses a value above zero and
     * otherwise falls back to the preferences.
     */
    private static int libraryPort = -1;
    private static int adminPort = -1;
    private static boolean remoteAdmin = false;
    private static boolean debug = false;
    private static String host = null;
    /**
     * Defaults to the JVM's current directory; --workdir replaces it. Every path helper below is
     * built from it at call time.
     */
    private static String workDir = System.getProperty("user.dir");
    private static Timer updateTimer;

    /**
     * Set by disableExit. It only stops the System.exit(0) after Q is typed in headless mode; the
     * help and error exits still happen.
     */
    private static boolean skipExit = false;
    /**
     * Stays null until the update check finds a newer version, and is never cleared after that.
     */
    private static String latestVersion = null;
    private static BuildInfo buildInfo = new BuildInfo(unknownValue, unknownValue);
    /**
     * Random fallback build id, used until loadLocalVersionInfo derives one from the manifest's
     * Built-on value.
     */
    private static String buildId = String.valueOf(new Random().nextLong());

    /**
     * The path is built from workDir on each call, so it follows --workdir. For example, with a
     * work directory of /srv/ix on Unix the result is /srv/ix/cache.
     */
    public static String getCacheDir() {
        return workDir + fileSeparator + cacheDirName;
    }

    public static String getLogsDir() {
        return workDir + fileSeparator + logsDirName;
    }

    public static String getThemesDir() {
        return workDir + fileSeparator + themesDirName;
    }

    public static String getFontsDir() {
        return workDir + fileSeparator + fontsDirName;
    }

    /**
     * File.mkdir is not recursive, so the cache folder is created before its comics and books
     * subfolders. The return values are not checked, so a folder that already exists or can't be
     * created is passed over silently.
     */
    private static void createAppFolders() {
        logger.info("Creating application folders");

        String coversCacheDir = getCacheDir() + fileSeparator + "comics";
        String booksCacheDir = getCacheDir() + fileSeparator + "books";

        new File(getCacheDir()).mkdir();
        new File(coversCacheDir).mkdir();
        new File(booksCacheDir).mkdir();
        new File(getLogsDir()).mkdir();
        new File(getThemesDir()).mkdir();
        new File(getFontsDir()).mkdir();

        // Runs at each startup, so the bundled fonts are extracted into the fonts folder every
        // time.
        extractDefaultFonts();
    }

    /**
     * If preferences.json is present it is deserialized. If not, defaults are created and written
     * at once, so the file exists from the first launch on.
     */
    private static WritableUserPreferences loadPreferences() throws IOException {
        logger.info("Loading preferences");
        String filePath = workDir + fileSeparator + preferencesFileName;
        File file = new File(filePath);

        WritableUserPreferences preferences;
        if (file.exists()) {
            preferences = WritableUserPreferences.deserialize(FileUtils.readFileToString(file, StandardCharsets.UTF_8));

        } else {
            preferences = new WritableUserPreferences();
            savePreferences(preferences);
        }
        return preferences;
    }

    public static void savePreferences(UserPreferences preferences) throws IOException {
        logger.info("Saving preferences");
        String filePath = workDir + fileSeparator + preferencesFileName;
        // Replaces the whole file with the serialized preferences, in UTF-8.
        FileUtils.writeStringToFile(new File(filePath), WritableUserPreferences.serialize(preferences), StandardCharsets.UTF_8);
    }

    public static boolean isHeadless() {
        return headless;
    }

    public static void main(String[] args) {
        // Runs first because workDir and the flags feed every later step. A bad option exits with
        // status 1 before logging is configured.
        parseArguments(args);
        System.setProperty(workDirProperty, workDir);
        configureLogging();

        // Use the KCMS color management module
        System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");

        // Enable support for JBIG2
        IIORegistry.getDefaultInstance().registerServiceProvider(new JBIG2ImageReaderSpi());

        logger.info("Running with the following parameters - headless: {}, libraryport: {}, adminport: {}, remoteadmin: {}, host: {}, debug: {}, execdir: {}",
                headless, libraryPort, adminPort, remoteAdmin, host, debug, workDir);
        logger.info("#############################");
        logger.info("#     Starting Ixranix    #");
        logger.info("#############################");

        logSystemInfo();

        // Log uncaught exceptions from any thread
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> logger.error("Uncaught exception on thread: " + thread.getName(), throwable));

        // Reads the manifest before any update check is scheduled, so the version comparison uses
        // the manifest values rather than the placeholder.
        loadLocalVersionInfo();

        // Headless mode is forced when no display is available, even without --headless.
        headless = headless || GraphicsEnvironment.isHeadless();
        if (headless) {
            System.getProperties().setProperty("java.awt.headless", "true");
        }

        try {
            createAppFolders();
            WritableUserPreferences preferences = loadPreferences();

            // When DatabaseManager.findDatabaseFile returns a file, that file is deleted and both
            // caches are emptied before a new DatabaseManager is created in the work directory.
            File oldDatabase = DatabaseManager.findDatabaseFile();
            if (oldDatabase != null) {
                logger.info("Deleting obsolete database file and cleaning cache folders");
                oldDatabase.delete();
                cleanComicsCache();
                cleanBooksCache();
            }

            database = new DatabaseManager(workDir);
            server = new ServerController(preferences, database);

            // Stops the server when the JVM shuts down, including after the System.exit calls
            // below.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                server.stopServer();
                logger.info("Ixranix has closed.");
            }));

            if (headless) {
                server.startServer(null);
                scheduleUpdateCheck();

                System.out.println("Type Q then ENTER to exit");

                // Checks System.in.available() and sleeps one second when there is no input,
                // rather than blocking on read, so an interrupt can end the loop. Each pass
                // consumes one character, and any character other than Q or q is ignored.
                char key = '0';
                while ('Q' != key && 'q' != key) {
                    if (System.in.available() > 0) {
                        key = (char) System.in.read();

                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            logger.warn("Thread has been interrupted, stopping Ixranix...");
                            break;
                        }
                    }
                }
                server.stopServer();
                if (!skipExit) {
                    System.exit(0);
                }

            } else {
                // launchGui returns only after the window is up and the server has started, so the
                // update check is scheduled after both.
                new ApplicationRunner(server, preferences).launchGui();
                scheduleUpdateCheck();
            }

        } catch (Exception e) {
            // This catch covers the failures raised from the folders step onward, including a
            // server start failure in either mode.
            logger.error("Exiting application because of exception", e);

            // With the desktop interface, a port clash (Jetty wraps the BindException in an
            // IOException) shows the port hint on the FX thread without an explicit exit. Every
            // other exception shows the dialog on the FX thread and then exits with status 1.
            if (!headless && isBindFailure(e)) {
                try {
                    // The dialog is shown with false, and no exit is called on this path.
                    Platform.runLater(() -> ErrorDialog.show(e, false, "The port number you chose is probably already used by another application.\nTry changing it."));
                } catch (Exception exception) {
                    logger.error("Failed to display error dialog", exception);
                }

            } else {
                // futureTask.get() blocks until the task has run on the FX thread, so
                // System.exit(1) does not run before ErrorDialog.show returns. If the JavaFX
                // toolkit is not running, as in headless mode, Platform.runLater throws, the
                // failure is logged, and the process still exits.
                FutureTask<Integer> futureTask = new FutureTask<>(() -> {
                    ErrorDialog.show(e, true, null);
                    return null;
                });
                try {
                    Platform.runLater(futureTask);
                    futureTask.get();

                } catch (Exception exception) {
                    logger.error("Failed to display error dialog", exception);
                }
                System.exit(1);
            }
        }
    }

    /**
     * True when the exception or one of its causes is a BindException.
     */
    private static boolean isBindFailure(Throwable e) {
        // Follows the getCause chain. For example, an IOException whose cause is a BindException
        // matches on the second step.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof BindException) {
                return true;
            }
        }
        return false;
    }

    /**
     * A log-config.xml that is readable in the work directory takes priority over the one on the
     * classpath.
     */
    private static void configureLogging() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            InputStream inputStream;
            Path possibleLogConfigFile = Paths.get(workDir, logConfigFileName);

            if (Files.isReadable(possibleLogConfigFile)) {
                inputStream = Files.newInputStream(possibleLogConfigFile);

            } else {
                inputStream = Ixranix.class.getClassLoader().getResourceAsStream(logConfigFileName);
            }

            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            // The context is reset before the null check, so when no configuration is found the
            // previous setup is already cleared.
            context.reset();

            if (inputStream == null) {
                // IllegalStateException is neither a JoranException nor an IOException, so neither
                // catch below handles it and it propagates out of main.
                throw new IllegalStateException("Log configuration file not found");
            }

            configurator.doConfigure(inputStream);

        } catch (JoranException je) {
            StatusPrinter.printInCaseOfErrorsOrWarnings(context);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void logSystemInfo() {
        try {
            logger.info("Java version: " + System.getProperty("java.version"));
            logger.info("Java vendor: " + System.getProperty("java.vendor"));
            // Converts bytes to MB with integer division. For example, 4294967296 bytes gives 4096
            // MB.
            logger.info("Max heap size available: " + String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MB");
            logger.info("OS name: " + System.getProperty("os.name"));
            logger.info("OS version: " + System.getProperty("os.version"));
            logger.info("OS architecture: " + System.getProperty("os.arch"));

        } catch (Exception e) {
            logger.error("Error while logging system info", e);
        }
    }

    /**
     * The first check runs one second after scheduling and then repeats every 24 hours.
     */
    private static void scheduleUpdateCheck() {
        updateTimer = new Timer();
        // Equals 86,400,000 milliseconds, which fits in an int.
        int twentyFourHours = 60 * 24 * 60 * 1000;
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.info("Checking latest available Ixranix version from website");
                // The second element of the pair is treated as the latest version.
                Pair<String, String> vendorInfo = WebUtils.fetchVendorInfo(headless, buildInfo.getVersion());
                if (vendorInfo != null) {
                    logger.info("Latest version available: " + vendorInfo.getSecond() + " - Current version: " + buildInfo.getVersion());

                    if (!unknownValue.equals(buildInfo.getVersion())) {
                        // latestVersion is set only when compareVersions reports the current
                        // version as older.
                        if (TextUtils.compareVersions(buildInfo.getVersion(), vendorInfo.getSecond()) < 0) {
                            latestVersion = vendorInfo.getSecond();
                        }
                    }
                }
            }
        }, 1000, twentyFourHours); // 1 sec delay
    }

    /**
     * Runs before logging is configured, so errors are printed to stdout. Any exception in this
     * block prints a message and exits with status 1; this includes unknown options and
     * non-integer ports rejected by the parser, and the range checks below.
     */
    private static void parseArguments(String[] args) {
        OptionParser parser = new OptionParser();
        OptionSpecBuilder headlessOpt = parser.accepts("headless", "Prevent Ixranix from displaying a desktop user interface");
        ArgumentAcceptingOptionSpec<Integer> libraryPortOpt = parser.accepts("libraryport", "Specify on which port Ixranix library will be available").withRequiredArg().ofType(Integer.class).describedAs("Library port number");
        ArgumentAcceptingOptionSpec<Integer> adminPortOpt = parser.accepts("adminport", "Specify on which port Ixranix administration page will be available").withRequiredArg().ofType(Integer.class).describedAs("Admin page port number");
        OptionSpecBuilder remoteAdminOpt = parser.accepts("remoteadmin", "Allow access to the administration page from a remote machine");
        OptionSpecBuilder debugOpt = parser.accepts("debug", "Activate debug mode");
        ArgumentAcceptingOptionSpec<String> hostOpt = parser.accepts("host", "Specify the hostname or IP address to which Ixranix is going to bind itself to").withRequiredArg().ofType(String.class).describedAs("hostname or IP address");
        ArgumentAcceptingOptionSpec<String> workDirOpt = parser.accepts("workdir", "Specify the working directory of Ixranix").withRequiredArg().ofType(String.class).describedAs("directory path");
        OptionSpecBuilder helpOpt = parser.accepts("help", "Display command line help");
        try {
            OptionSet options = parser.parse(args);
            if (options.has(helpOpt)) {
                System.out.println("");
                parser.printHelpOn(System.out);
                System.exit(0);
            }
            headless = options.has(headlessOpt);

            if (options.has(libraryPortOpt)) {
                Integer port = libraryPortOpt.value(options);
                // Accepts ports from 1 to 65535. For example, 0 or 70000 ends the program.
                if (port <= 0 || port > 65535) {
                    throw new IllegalArgumentException("Library port must be between 1 and 65535");
                }
                libraryPort = port;
            }
            if (options.has(adminPortOpt)) {
                Integer port = adminPortOpt.value(options);
                if (port <= 0 || port > 65535) {
                    throw new IllegalArgumentException("Admin port must be between 1 and 65535");
                }
                adminPort = port;
            }
            // This check covers only ports given on the command line. Ports taken from the
            // preferences are not compared here.
            if (adminPort != -1 && adminPort == libraryPort) {
                throw new IllegalArgumentException("Admin port and library port must be different");
            }
            remoteAdmin = options.has(remoteAdminOpt);
            debug = options.has(debugOpt);

            if (options.has(hostOpt)) {
                host = hostOpt.value(options);
            }

            if (options.has(workDirOpt)) {
                String directory = workDirOpt.value(options);
                Path directoryPath = Paths.get(directory);
                // The directory must already exist and be writable; it is not created.
                if (!Files.isDirectory(directoryPath) || !Files.isWritable(directoryPath)) {
                    throw new IllegalArgumentException("The provided execution directory does not exist or is not writable");
                }
                workDir = Paths.get(directory).toString();
            }

        } catch (Exception e) {
            System.out.println("Command line arguments error: " + e.toString());
            System.out.println("Launch Ixranix with the \"--help\" option to display available commands");
            System.out.println("Ixranix has stopped");
            System.exit(1);
        }
    }

    /**
     * Replaces the whole credentials file with the given string, written as is in UTF-8.
     */
    public static void saveWebAdminCredentials(String credentials) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        FileUtils.writeStringToFile(new File(workDir, webAdminCredFileName), credentials, "UTF-8");
    }

    /**
     * Returns null when the file is missing or when reading it fails.
     */
    public static String loadWebAdminCredentials() {
        String credentials = null;
        File credentialsFile = new File(workDir, webAdminCredFileName);
        if (credentialsFile.isFile()) {
            try {
                credentials = FileUtils.readFileToString(credentialsFile, StandardCharsets.UTF_8);

            } catch (IOException e) {
                logger.error("Could not read web admin hash file", e);
            }
        }
        return credentials;
    }

    static int getLibraryPort() {
        return libraryPort;
    }

    static int getAdminPort() {
        return adminPort;
    }

    static boolean isRemoteAdmin() {
        return remoteAdmin;
    }

    public static boolean isDebug() {
        return debug;
    }

    static String getHost() {
        return host;
    }

    public static BuildInfo getBuildInfo() {
        return buildInfo;
    }

    public static String getBuildId() {
        return buildId;
    }

    public static String getServerId() {
        // Uses the server object's hash code once the server controller exists, and buildId before
        // that.
        return server != null ? String.valueOf(server.hashCode()) : buildId;
    }

    public static String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Scans every manifest on the classpath and uses only the first whose Main-Class contains
     * "ixranix" (case-sensitive).
     */
    private static void loadLocalVersionInfo() {
        logger.info("Loading local version info");
        try {
            // Load local version info from manifest
            Enumeration<URL> resources = Ixranix.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                InputStream manifestStream = resources.nextElement().openStream();
                Manifest manifest = new Manifest(manifestStream);
                manifestStream.close();
                Attributes attributes = manifest.getMainAttributes();
                String mainClass = attributes.getValue("Main-Class");
                // Only the first manifest that matches is used, because of the break below.
                if (mainClass != null && mainClass.contains("ixranix")) {
                    String versionInfo = attributes.getValue("Implementation-Version");
                    String buildDateInfo = attributes.getValue("Built-on");
                    // Removes hyphens, whitespace, colons and every "at" from Built-on. For
                    // example, "ab-cd at ef:gh" becomes "abcdefgh".
                    buildId = buildDateInfo.replaceAll("-|\\s|at|:", "");
                    buildInfo = new BuildInfo(versionInfo, buildDateInfo);
                    logger.info("Ixranix {} built on {}", versionInfo, buildDateInfo);
                    break;
                }
            }
        } catch (IOException e) {
            logger.error("Could not read version infos from manifest", e);
        }
    }

    /**
     * Deletes the contents of cache/comics but keeps the folder itself; an I/O failure is logged
     * and not thrown.
     */
    public static void cleanComicsCache() {
        String coversCacheDir = getCacheDir() + fileSeparator + "comics";
        try {
            FileUtils.cleanDirectory(new File(coversCacheDir));

        } catch (IOException e) {
            logger.error("Could not clear comics cover cache", e);
        }
    }

    /**
     * Deletes the contents of cache/books but keeps the folder itself; an I/O failure is logged
     * and not thrown.
     */
    public static void cleanBooksCache() {
        String booksCacheDir = getCacheDir() + fileSeparator + "books";
        try {
            FileUtils.cleanDirectory(new File(booksCacheDir));

        } catch (IOException e) {
            logger.error("Could not clear books cache", e);
        }
    }

    /**
     * Returns null on success, or an error message when it fails.
     */
    public static String createTheme(String name) {
        String result = null;

        // Rejects any name that contains / \ : * > < | or a double quote.
        if (!name.contains("/") && !name.contains("\\") && !name.contains(":") && !name.contains("*")
                && !name.contains(">") && !name.contains("<") && !name.contains("|") && !name.contains("\"")) {
            String themesDir = getThemesDir();
            File themeFolder = new File(themesDir, name);
            // If a folder with that name already exists, the method returns the error without
            // changing anything.
            if (!themeFolder.exists()) {
                themeFolder.mkdir();
            } else {
                result = "A theme with the same name already exists";
                logger.error(result + " : " + name);
                return result;
            }

            String defaultThemeFolder = "themes/default/";

            InputStream tocStream = null;
            BufferedReader tocReader = null;

            try {
                // The default theme's toc.txt lists one resource file name per line. Each listed
                // file is copied from themes/default/ on the classpath into the new theme folder.
                tocStream = Ixranix.class.getClassLoader().getResourceAsStream(defaultThemeFolder + tocFileName);
                tocReader = new BufferedReader(new InputStreamReader(tocStream));
                String resourceFileName;
                while ((resourceFileName = tocReader.readLine()) != null) {
                    if (!tocListFileName.equals(resourceFileName)) {
                        ComicArchives.extractResource(defaultThemeFolder + resourceFileName, new File(themeFolder, resourceFileName));
                    }
                }
                logger.info("New theme created: " + name);

            } catch (IOException e) {
                result = "Could not extract default theme";
                logger.error(result, e);

            } finally {
                // Closes both the stream and the reader, on success and on failure.
                DbUtils.closeQuietly(tocStream, tocReader);
            }

        } else {
            result = "Provided theme name contains illegal characters";
            logger.error(result + " : " + name);
        }
        return result;
    }

    private static void extractDefaultFonts() {
        InputStream tocStream = null;
        BufferedReader tocReader = null;
        String fontsDir = getFontsDir();
        try {
            tocStream = Ixranix.class.getClassLoader().getResourceAsStream(fontsResourceDirName + "/" + tocFileName);
            tocReader = new BufferedReader(new InputStreamReader(tocStream));
            String resourceFileName;
            while ((resourceFileName = tocReader.readLine()) != null) {
                // Unlike createTheme, this loop does not skip the index's own entry, so every line
                // of fonts/toc.txt is extracted.
                ComicArchives.extractResource(fontsResourceDirName + "/" + resourceFileName, new File(fontsDir, resourceFileName));
            }

        } catch (IOException e) {
            logger.error("Could not extract default fonts", e);

        } finally {
            DbUtils.closeQuietly(tocStream, tocReader);
        }
    }

    public static void disableExit() {
        skipExit = true;
    }
}
