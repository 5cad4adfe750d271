/*
 * Serves the authenticated admin API. handle strips the handler's URL prefix from the target, and
 * dispatch routes the remaining command name to one method per command, with anything unknown
 * answered with a 404. Request bodies are read as plain text lines, and results go out as plain
 * text, HTML or JSON from the shared mapper through the inherited send helpers. Clearing comics or
 * books and applying new preferences stop and restart the server on a new background thread, so
 * the reply does not wait for that work. One ScanStatus and one ThemeList instance are shared by
 * all requests and refreshed in place before each serialization.
 */
package com.ixranix.provider.api.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixranix.ServerController;
import com.ixranix.Ixranix;
import com.ixranix.data.feeder.FeedScanner;
import com.ixranix.data.feeder.FeedingHints;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.pref.WritableUserPreferences;
import com.ixranix.provider.theme.ThemeProvider;
import com.ixranix.server.HttpResponses;
import com.ixranix.util.JsonMappers;
import com.ixranix.util.SystemInfoWriter;
import com.ixranix.web.WebHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminApiHandler extends WebHandler {
    private static Logger logger = LoggerFactory.getLogger(AdminApiHandler.class.getName());

    private static final String API_NAME = "admin-api";
    /**
     * Caps how many log lines sendLogs renders into the page.
     */
    private static final int MAX_LOG_LINES = 1000;
    /**
     * Milliseconds; sendVersion divides by 1000 and so passes a max age of 3600 seconds.
     */
    public static final int CACHE_MAX_AGE_MS = 60*60*1000; // 1h

    private ServerController server;
    private FeedScanner feeder;
    /**
     * Reused across requests; sendStatus and sendThemes overwrite the contents through update just
     * before serializing, rather than building new objects.
     */
    private ScanStatus status = new ScanStatus();
    private ThemeList themes = new ThemeList();

    public AdminApiHandler(UserPreferences preferences, FeedScanner feeder, ServerController server) {
        super(preferences, null);
        this.feeder = feeder;
        this.server = server;
    }

    @Override
    public String getServletPath() {
        return API_NAME;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void handle(String target, Request request, HttpServletResponse response, User user) throws Exception {
        // A missing user gets a 403 here, even though isAuthenticationRequired already returns
        // true.
        if (user == null) {
            HttpResponses.sendError(request, response, HttpServletResponse.SC_FORBIDDEN, "You must be authenticated to access this resource");
        } else {
            // The command is whatever follows the URL prefix: for example, if the prefix is
            // "/admin-api/", the target "/admin-api/status" yields "status".
            String path = target.substring(getUrlPrefix().length());
            dispatch(path, request, response);
        }
    }

    private void dispatch(String path, Request request, HttpServletResponse response) throws Exception {
        // Names match exactly and case-sensitively, so a path such as "status/" or "Status" falls
        // through to the 404 default.
        switch (path) {
        case "config":
            handleConfig(request, response);
            break;
        case "status":
            sendStatus(request, response);
            break;
        case "version":
            sendVersion(request, response);
            break;
        case "newversionavailable":
            sendNewVersionAvailable(request, response);
            break;
        case "scan":
            startScan(request, response);
            break;
        case "themes":
            sendThemes(request, response);
            break;
        case "newtheme":
            createTheme(request, response);
            break;
        case "logs":
            sendLogs(request, response);
            break;
        case "info":
            sendInfo(request, response);
            break;
        case "clearcomics":
            clearComics(request, response);
            break;
        case "clearbooks":
            clearBooks(request, response);
            break;
        case "explore":
            listDirectories(request, response);
            break;
        default:
            logger.error("Admin API error, could not understand request: " + path);
            sendError(request, response, HttpServletResponse.SC_NOT_FOUND, "Could not understand request: " + path);
            break;
        }
    }

    private void sendNewVersionAvailable(Request request, HttpServletResponse response) {
        // Replies "true" when Ixranix.getLatestVersion() returns non-null, otherwise "false".
        sendText(request, response, String.valueOf(Ixranix.getLatestVersion() != null), "text/plain");
    }

    /**
     * Lists folders for a directory picker. An empty or absent body lists the readable filesystem
     * roots. Otherwise it lists the readable subdirectories of the given path, preceded by a back
     * entry that points to the parent.
     */
    private void listDirectories(Request request, HttpServletResponse response) throws IOException {
        List<FileEntry> paths = new ArrayList<>();
        // Only the first line of the body is used; it is null when the body is empty.
        String requestedPath = request.getReader().readLine();
        if (requestedPath == null || requestedPath.length() == 0) {
            FileSystems.getDefault().getRootDirectories().forEach((root) -> {
                if (Files.isReadable(root)) {
                    paths.add(new FileEntry(root.toString(), root.toString(), true));
                }
            });
        } else {
            Path path = Paths.get(requestedPath);
            try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                for (Path child : children) {
                    if (Files.isDirectory(child) && Files.isReadable(child)) {
                        paths.add(new FileEntry(child.getFileName().toString(), child.toString(), true));
                    }
                }
            } catch (IOException e) {
                logger.warn("Could not list directory content", e);
            }
            // For example, "/home/x" gives "/home", while a root such as "/" has no parent and
            // gives "". The next request then sends "", which lists the roots again.
            String parent = path.getParent() != null ? path.getParent().toString() : "";
            // Inserted at index 0 so the back entry comes first, whatever order the directory
            // stream returned.
            paths.add(0, new FileEntry("\u276e Back", parent, false));
        }
        sendText(request, response, JsonMappers.getMapper().writeValueAsString(paths), "application/json");
    }

    private void clearComics(Request request, HttpServletResponse response) {
        logger.info("Stopping server before clearing comics database (from webadmin)");
        // The "cleared" reply is sent without waiting for this thread. The stop, the cache reset
        // and the restart run in that order, and the reset happens while the server is stopped.
        new Thread(() -> {
            server.stopServer();
            server.resetComicsCache();

            FeedingHints hints = new FeedingHints(true, false, false, false, true);
            try {
                server.startServer(hints);
            } catch (Exception e) {
                // A failed restart is only logged; the client has already received the success
                // text.
                logger.error("Could not restart server", e);
            }
        }).start();
        sendText(request, response, "Comics database cleared", "text/plain");
    }

    private void clearBooks(Request request, HttpServletResponse response) {
        logger.info("Stopping server before clearing books database (from webadmin)");
        new Thread(() -> {
            server.stopServer();
            server.resetBooksCache();

            FeedingHints hints = new FeedingHints(false, true, false, false, false);
            try {
                server.startServer(hints);
            } catch (Exception e) {
                logger.error("Could not restart server", e);
            }
        }).start();
        sendText(request, response, "Books database cleared", "text/plain");
    }

    /**
     * Renders the browser and system information as an HTML page built in memory by the XML
     * writer. The writer is closed before the builder's text is sent.
     */
    private void sendInfo(Request request, HttpServletResponse response) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        XMLStreamWriter xmlWriter = createXmlWriter(sb);
        writeHtmlHeader(xmlWriter, null);
        SystemInfoWriter.writeBrowserInfo(xmlWriter, preferences);
        writeHtmlFooter(xmlWriter);
        xmlWriter.close();
        sendMessage(request, response, sb.toString());
    }

    private void sendLogs(Request request, HttpServletResponse response) {
        // The file is ixranix.log inside the directory returned by Ixranix.getLogsDir().
        File f = new File(new File(Ixranix.getLogsDir()), "ixranix.log");
        if (f.isFile()) {
            StringBuilder sb = new StringBuilder("<!doctype html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><style>body{font-family: courier, courier new, monaco, monospace;}</style></head>");
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String line;
                int i = 0;
                while ((line = r.readLine()) != null && i++ < MAX_LOG_LINES) {
                    appendLogLine(line, sb);
                }
            } catch (IOException e) {
                logger.error("Error while reading log file", e);
                sb.append("Error while reading log file: " + e.getClass().getName() + " - " + e.getMessage());
            }
            sb.append("</div></html>");
            sendMessage(request, response, sb.toString());
        } else {
            logger.error("Log file not found: " + f.getPath());
            sendError(request, response, HttpServletResponse.SC_NOT_FOUND, "Log file not found: " + f.getPath());
        }
    }

    /**
     * Appends one log line as HTML, always followed by a line break, so an empty line still shows
     * up as a blank row.
     */
    private void appendLogLine(String line, StringBuilder sb) {
        // The ampersand must be replaced before < and >. Otherwise the "&lt;" produced from "<"
        // would be re-escaped into "&amp;lt;".
        if (line != null && line.length() > 0) {
            // log lines may contain request data, show them as text
            line = line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // Stack-frame lines ("\tat ...") get two em-space indents and no colouring. Other
            // lines get only the first occurrence of " INFO ", " WARN " or " ERROR " wrapped in a
            // coloured tag. These patterns hold no regex metacharacters, so replaceFirst matches
            // them literally.
            if (line.startsWith("\tat ")) {
                sb.append("&emsp;&emsp;");
            } else {
                line = line.replaceFirst(" INFO ", " <font color=\"blue\"> INFO </font>")
                        .replaceFirst(" WARN ", " <font color=\"orange\"><b> WARN </b></font>")
                        .replaceFirst(" ERROR ", " <font color=\"red\"><b> ERROR </b></font>");
            }
            sb.append(line);
        }
        sb.append("<br/>");
    }

    private void createTheme(Request request, HttpServletResponse response) throws IOException {
        String themeName = request.getReader().readLine();
        String failureMessage;
        if (themeName != null && themeName.length() > 0) {
            // Ixranix.createTheme's result is read as a failure message: null means success.
            failureMessage = Ixranix.createTheme(themeName);
        } else {
            failureMessage = "Theme name was empty";
        }
        sendText(request, response, (failureMessage != null ? "Theme creation failed: " + failureMessage : "New theme creation successful"), "text/plain");
    }

    private void sendThemes(Request request, HttpServletResponse response) throws JsonProcessingException {
        // Refreshes the list with the currently selected theme and the themes ThemeProvider finds
        // now, so the reply reflects themes created since the last call.
        themes.update(preferences.getTheme(), ThemeProvider.listThemes());
        sendText(request, response, JsonMappers.getMapper().writeValueAsString(themes), "application/json");
    }

    private void startScan(Request request, HttpServletResponse response) {
        // Starts a scan only when none is running; either way the reply is plain text saying which
        // case applied.
        if (!feeder.isScanning()) {
            feeder.startScan(null);
            sendText(request, response, "New scan launched", "text/plain");
        } else {
            sendText(request, response, "A scan is already in progress", "text/plain");
        }
    }

    private void sendVersion(Request request, HttpServletResponse response) throws JsonProcessingException {
        BuildInfo info = Ixranix.getBuildInfo();
        // Sent with the build id as ETag and a one-hour max age, so clients may reuse the cached
        // version info until the build changes.
        sendText(request, response, JsonMappers.getMapper().writeValueAsString(info), "application/json", Ixranix.getBuildId(), CACHE_MAX_AGE_MS / 1000);
    }

    private void sendStatus(Request request, HttpServletResponse response) throws JsonProcessingException {
        // Copies the feeder's current counters and flags into the shared status object; while a
        // scan runs, the totals come out blank (see ScanStatus.update).
        status.update(feeder.getStatus(), feeder.getBooksAdded(), feeder.getBooksRemoved(), feeder.getBooksTotal(), feeder.getComicsAdded(), feeder.getComicsRemoved(), feeder.getComicsTotal(), feeder.getStatusMessage(), feeder.isScanning());
        sendText(request, response, JsonMappers.getMapper().writeValueAsString(status), "application/json");
    }

    private void handleConfig(Request request, HttpServletResponse response) throws JsonProcessingException {
        // GET returns the serialized preferences, and PUT replaces them. Any other method is only
        // logged, and this code writes no reply for it.
        switch (request.getMethod()) {
        case "GET":
            sendText(request, response, WritableUserPreferences.serialize(preferences), "application/json");
            break;
        case "PUT":
            boolean error = false;
            StringBuilder sb = new StringBuilder();
            WritableUserPreferences newPreferences = null;
            try {
                BufferedReader reader = request.getReader();
                String line;
                // Lines are joined without separators; for JSON input this only removes whitespace
                // between tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                newPreferences = WritableUserPreferences.deserialize(sb.toString());
            } catch (Exception e) {
                logger.error("Failed to read or deserialize configuration from request", e);
                error = true;
            }
            // The reply goes out before the preferences are applied. On a read or parse failure,
            // newPreferences stays null and nothing is applied.
            sendText(request, response, (error ? "Configuration could not be saved, see details in logs" : "Configuration saved, server will restart"), "text/plain");
            if (newPreferences != null) {
                applyPreferences(newPreferences);
            }
            break;
        default:
            logger.warn("Unexpected method for config access: " + request.getMethod());
            break;
        }
    }

    private void applyPreferences(WritableUserPreferences newPreferences) {
        // Both resize flags are computed on the request thread, before updatePreferences
        // overwrites the current values. Afterwards, the old and new sizes would always compare
        // equal.
        final boolean comicResizeChanged = (newPreferences.getComicWidth() != preferences.getComicWidth()) || (newPreferences.getComicHeight() != preferences.getComicHeight());
        final boolean bookResizeChanged = (newPreferences.getBookWidth() != preferences.getBookWidth()) || (newPreferences.getBookHeight() != preferences.getBookHeight());
        new Thread(() -> {
            logger.info("Applying preferences modifications and restarting server");
            server.stopServer();
            // Computed after the stop but before the update, while preferences still holds the old
            // user list.
            List<String> removedUserNames = findRemovedUserNames(preferences, newPreferences);
            ((WritableUserPreferences) preferences).updatePreferences(newPreferences);
            try {
                // Save, then clear the caches of removed users, then restart. An exception in any
                // step skips the ones after it and is only logged.
                Ixranix.savePreferences(preferences);
                removedUserNames.forEach(server::clearUserCache);

                // The resize flags tell the restart whether the comic or book size settings
                // changed.
                FeedingHints hints = new FeedingHints(true, true, comicResizeChanged, bookResizeChanged, false);
                server.startServer(hints);
            } catch (Exception e) {
                logger.error("Failed to save preferences to disk and restart server", e);
            }
        }).start();
    }

    /**
     * Returns the old user names that are absent from the new user list, in their old order. For
     * example, old [a, b, c] and new [a, c, d] give [b]; a name listed twice in the old list
     * appears twice.
     */
    static List<String> findRemovedUserNames(UserPreferences oldPreferences, UserPreferences newPreferences) {
        List<String> remainingUserNames = newPreferences.getUsers().stream().map(User::getName).collect(Collectors.toList());
        return oldPreferences.getUsers().stream().map(User::getName).filter((name) -> !remainingUserNames.contains(name)).collect(Collectors.toList());
    }
}
