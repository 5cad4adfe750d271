/*
 * Serves directory trees that the preferences expose as named roots, under the provider's virtual
 * path, to users who are authorized for them. The constructor indexes the configured roots by path
 * string. Each request first filters those roots through getAuthorizedPaths for the current user.
 * It then either renders an HTML list of the roots or maps the rest of the URL onto one root's
 * directory. A mapped path that stays inside its root is served as a file or as an HTML directory
 * listing with sizes, and anything else gets a 404.
 */
package com.ixranix.provider.files;

import com.ixranix.pref.ContentPath;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.BaseProvider;
import com.ixranix.provider.ProviderUtils;
import com.ixranix.util.StringHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesProvider extends BaseProvider {
    private static final Logger logger = LoggerFactory.getLogger(FilesProvider.class.getName());
    private static final String STYLESHEET = "rawfiles.css";
    private static final long KILOBYTE = 1024;
    private static final long MEGABYTE = 1024 * 1024;
    /**
     * All three size limits are computed in int arithmetic before widening; 1024 * 1024 * 1024 is
     * 1073741824, which still fits in an int.
     */
    private static final long GIGABYTE = 1024 * 1024 * 1024;
    /**
     * Formats sizes with at most one decimal, always rounded up, with a trailing zero dropped.
     */
    private final DecimalFormat sizeFormat;
    /**
     * Keyed by each root's path string; filled once in the constructor and only read afterwards,
     * while getAuthorizedPaths copies it per request.
     */
    private final Map<String, ContentPath> pathsByName = new HashMap<>();

    public FilesProvider(final UserPreferences userPrefs) {
        super("files", userPrefs);
        sizeFormat = new DecimalFormat("#.#");
        sizeFormat.setRoundingMode(RoundingMode.CEILING);

        for (ContentPath entry : userPrefs.getFilesPaths()) {
            // Two entries with the same path string collapse into one, the later replacing the
            // earlier.
            pathsByName.put(entry.getPathString(), entry);
        }
    }

    @Override
    public boolean isSecured() {
        return true;
    }

    @Override
    public void processRequest(String target, Request baseRequest, HttpServletResponse response, User user)
            throws UnsupportedEncodingException, XMLStreamException {

        // When the provider is disabled in the preferences, this method writes nothing to the
        // response.
        if (userPrefs.isFilesProviderEnabled()) {
            final String decodedTarget = decodeURL(target);
            // Only a decoded target equal to the provider path gets the list of roots; any other
            // target is matched against the user's roots below.
            if (getProviderVirtualPath().equals(decodedTarget)) {
                /* Root listing */
                serveHtml(baseRequest, response, buildRootListing(user));
            } else {
                /* Serving files and directories */
                for (Map.Entry<String, ContentPath> entry : getAuthorizedPaths(user).entrySet()) {
                    final String rootPath = StringHelper.normalizePath(entry.getKey());
                    final String name = FilenameUtils.getName(rootPath);
                    final String folderUrl = getProviderVirtualPath() + name;
                    // For example, if getProviderVirtualPath() returned /files/ and a root were
                    // /data/books, folderUrl is /files/books. Both /files/books and
                    // /files/books/a.txt match, while /files/books2 does not because a slash must
                    // follow the name. If no authorized root matches, the loop ends without
                    // writing a response here.
                    if (decodedTarget.equals(folderUrl) || decodedTarget.startsWith(folderUrl + "/")) {
                        final String pathString = entry.getValue().getPathString();
                        // The part of the target after folderUrl is appended to the root's own
                        // path string, so /files/books/a/b.txt becomes /data/books/a/b.txt.
                        final String fullPath = new StringBuilder(pathString)
                                .append(decodedTarget.substring(folderUrl.length()))
                                .toString();

                        final File file = new File(fullPath);
                        // A path that resolves outside its root is rejected before any existence
                        // check, and it gets the same 404 as a missing file.
                        if (!isInsideBase(new File(pathString), file)) {
                            logger.error("File not found: " + file.getAbsolutePath());
                            serveError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "File not found");
                        } else if (file.exists() && file.isFile()) {
                            serveFile(baseRequest, response, file.toPath());
                        } else if (file.exists() && file.isDirectory()) {
                            // Links in the listing are built from the decoded target, and encoded once there.
                            serveHtml(baseRequest, response, buildDirectoryListing(decodedTarget, fullPath));
                        } else {
                            logger.error("File not found: " + file.getAbsolutePath());
                            serveError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "File not found");
                        }
                        // Only the first matching root is used; if two roots end in the same name,
                        // which one wins depends on HashMap iteration order.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both paths are made absolute and normalized, so .. segments are resolved before comparing.
     * Path.startsWith compares whole name elements, so /data/books2 is not inside /data/books, and
     * the root itself counts as inside.
     */
    private static boolean isInsideBase(final File base, final File file) {
        final Path basePath = base.toPath().toAbsolutePath().normalize();
        final Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath);
    }

    private String buildDirectoryListing(final String target, final String fullPath) throws XMLStreamException {
        final StringBuilder sb = new StringBuilder();
        final XMLStreamWriter writer = createXmlStreamWriter(sb);
        writeHeader(writer, STYLESHEET);
        writer.writeStartElement("table");
        writeLink(writer, "../", "../", null, null);
        writer.writeEmptyElement("br");
        // Ensures one slash between the current directory and each child name, e.g. /files/books
        // plus a.txt gives /files/books/a.txt.
        final String parent = target.endsWith("/") ? target : target + "/";

        // listFiles returns null when the path cannot be listed as a directory, and then the table
        // holds only the parent link.
        File[] files = new File(fullPath).listFiles();
        if (files != null) {
            // File ordering compares the abstract pathnames, so entries are listed by name within
            // each group.
            Arrays.sort(files);

            // find subfolders
            for (File entry : files) {
                // Two passes over the same sorted array put all subdirectories before all files;
                // directory names get a trailing slash in both label and link.
                if (entry.isDirectory()) {
                    writer.writeStartElement("tr");
                    writer.writeStartElement("td");
                    writer.writeAttribute("colspan", "2");
                    String filename = entry.getName() + "/";
                    String linkURL = parent + filename;
                    linkURL = ProviderUtils.encodePath(linkURL);
                    writeLink(writer, filename, linkURL, null, null);
                    writer.writeEndElement();
                    writer.writeEndElement();
                }
            }

            // find files
            for (File entry : files) {
                if (entry.isFile()) {
                    writer.writeStartElement("tr");
                    writer.writeStartElement("td");
                    String filename = entry.getName();
                    String linkURL = parent + filename;
                    // The whole link, including the already decoded prefix, is encoded once here.
                    linkURL = ProviderUtils.encodePath(linkURL);
                    writeLink(writer, filename, linkURL, null, null);
                    writer.writeEmptyElement("br");
                    writer.writeEndElement();
                    writer.writeStartElement("td");
                    writer.writeCharacters(formatSize(entry));
                    writer.writeEndElement();
                    writer.writeEndElement();
                }
            }
        }
        writer.writeEndElement();
        writeFooter(writer);
        // Closing the writer ends the document, so the buffer holds the complete page before it is
        // returned.
        writer.close();
        return sb.toString();
    }

    private String buildRootListing(final User user) throws XMLStreamException {
        final StringBuilder sb = new StringBuilder();
        final XMLStreamWriter writer = createXmlStreamWriter(sb);
        writeHeader(writer, STYLESHEET);
        writeLink(writer, "../", "../", null, null);
        writer.writeEmptyElement("br");
        final List<Map.Entry<String, ContentPath>> entries = new ArrayList<>(getAuthorizedPaths(user).entrySet());
        // Roots are ordered by the final name of their path string, which is also the name shown
        // in each link below.
        entries.sort((o1, o2) -> FilenameUtils.getName(o1.getValue().getPathString())
                .compareTo(FilenameUtils.getName(o2.getValue().getPathString())));
        for (Map.Entry<String, ContentPath> entry : entries) {
            final String rootPath = StringHelper.normalizePath(entry.getKey());
            final String name = FilenameUtils.getName(rootPath);
            // Each link ends with a slash, so following it goes through the directory branch of
            // processRequest.
            writeLink(writer, name, getProviderVirtualPath() + name + "/", null, null);
            writer.writeEmptyElement("br");
        }
        writeFooter(writer);
        writer.close();
        return sb.toString();
    }

    /**
     * Writes one table row with one text cell per value, each escaped by the writer; with no
     * values the row is empty.
     */
    public static void writeRow(final XMLStreamWriter writer, final String... values) throws XMLStreamException {
        writer.writeStartElement("tr");
        for (String value : values) {
            writer.writeStartElement("td");
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private String formatSize(final File file) {
        final String result;
        final long value = file.length();
        if (value < KILOBYTE) { /* 0byte - 1kiB */
            result = sizeFormat.format(value) + " B";
        } else if (value < MEGABYTE) { /* 1kiB - 1MiB */
            // Units are chosen by strict comparison, so exactly 1024 bytes gives 1 KiB. 1100 bytes
            // is 1.07421875 KiB, which the ceiling rounding shows as 1.1 KiB, and 2048 bytes shows
            // as 2 KiB.
            result = sizeFormat.format(value / (double) KILOBYTE) + " KiB";
        } else if (value < GIGABYTE) { /* 1MiB - 1GiB */
            result = sizeFormat.format(value / (double) MEGABYTE) + " MiB";
        } else { /* 1GiB+ */
            result = sizeFormat.format(value / (double) GIGABYTE) + " GiB";
        }
        return result;
    }

    public Map<String, ContentPath> getAuthorizedPaths(final User user) {
        // Returns a new map on each call, so callers may change it without affecting the
        // configured roots.
        final Map<String, ContentPath> paths = new HashMap<>(pathsByName);
        // With no user every configured root is returned; otherwise a root stays only if its
        // authorized-user list contains the user's name.
        if (user != null) {
            for (String name : pathsByName.keySet()) {
                if (!pathsByName.get(name).getAuthorizedUsers().contains(user.getName())) {
                    paths.remove(name);
                }
            }
        }
        return paths;
    }
}
