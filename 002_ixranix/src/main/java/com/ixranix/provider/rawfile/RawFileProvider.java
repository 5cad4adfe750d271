/*
 * Serves a browsable view of the configured file folders. The prefix URL itself lists each root
 * folder the user may see. Deeper URLs map onto a file or folder under the matching root: files
 * are sent directly, and folders are rendered as HTML tables of links. Listings are written with a
 * StAX writer into a string, subfolders before files, each file with a readable size. Requested
 * paths that normalize to a location outside their root are answered as not found.
 */
package com.ixranix.provider.rawfile;

import com.ixranix.pref.ContentPath;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawFileProvider extends WebHandler {
	private static Logger logger = LoggerFactory.getLogger(RawFileProvider.class.getName());

	private static final String CSS_NAME = "rawfiles.css";

	/**
	 * Binary units, so KB is 1024.
	 */
	private static final long KB = 1 << 10;
	private static final long MB = 1 << 20;
	private static final long GB = 1 << 30;

	/**
	 * Allows at most one decimal, rounded up, so a size is never shown smaller than it is.
	 */
	DecimalFormat sizeFormat = new DecimalFormat("#.#");

	public RawFileProvider(UserPreferences preferences) {
		super(preferences, preferences.getFilesPaths());
		sizeFormat.setRoundingMode(RoundingMode.CEILING);
	}

	@Override
	public String getServletPath() {
		return Section.files.toString();
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletResponse response, User user) throws UnsupportedEncodingException, XMLStreamException {
		if (preferences.isFilesProviderEnabled()) {
			// The target is decoded before matching, so escaped characters such as %20 compare
			// against real folder names.
			String decodedUrl = urlDecode(target);
			// Root listing
			if (getUrlPrefix().equals(decodedUrl)) {
				sendHtml(baseRequest, response, buildRootListing(user));
				return;
			}
			// Subfolder listing: find the requested sub-path, which is either authorized directly,
			// or a child of an authorized path
			for (Map.Entry<String, ContentPath> root : getAuthorizedPaths(user).entrySet()) {
				// A root is addressed by the last name of its key, so a key "/data/ebooks/" is
				// reached at the prefix followed by "ebooks".
				String folderName = FilenameUtils.getName(TextUtils.stripTrailingSlash(root.getKey()));
				String folderUrl = getUrlPrefix() + folderName;
				// The second form requires a slash, so a root "ebooks" does not also match
				// "ebooks2".
				if (decodedUrl.equals(folderUrl) || decodedUrl.startsWith(folderUrl + "/")) {
					// The rest of the URL after the folder name is appended to the root's
					// filesystem path, so "ebooks/sf/a.pdf" maps to the root path plus
					// "/sf/a.pdf".
					String path = root.getValue().getPathString() + decodedUrl.substring(folderUrl.length());
					File f = new File(path);
					Path basePath = Paths.get(root.getValue().getPathString()).toAbsolutePath().normalize();
					// Normalizing collapses ".." segments, so a URL such as "ebooks/../other"
					// resolves outside the root and gets a 404.
					if (!f.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
						logger.error("File not found: " + f.getAbsolutePath());
						sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "File not found");
						return;
					}
					if (f.exists() && f.isFile()) {
						serveFile(baseRequest, response, f.toPath());
						return;
					} else if (f.exists() && f.isDirectory()) {
						// Links are built from the still-encoded target, not the decoded URL.
						sendHtml(baseRequest, response, buildDirectoryListing(target, path));
						return;
					} else {
						logger.error("File not found: " + f.getAbsolutePath());
						sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "File not found");
						return;
					}
				}
			}
		}
	}

	/**
	 * Writes a table that starts with a link to the parent folder, then one row per subfolder and
	 * one row per file with its size. A folder that cannot be listed, where listFiles returns
	 * null, yields only the parent link.
	 */
	private String buildDirectoryListing(String url, String folderPath) throws XMLStreamException, UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter writer = createXmlWriter(sb);

		writeHtmlHeader(writer, CSS_NAME);

		writer.writeStartElement("table");

		// Link to parent folder
		writeLink(writer, "../", "../", null, null);
		writer.writeEmptyElement("br");		

		// Ensures child links extend the folder, so "…/ebooks" plus "a.pdf" gives
		// "…/ebooks/a.pdf".
		String folderUrl = url.endsWith("/") ? url : url + "/";
		
		File[] files = new File(folderPath).listFiles();
		if (files != null) {
			// Show links to sub folders
			Arrays.sort(files);
			// The array is sorted once by path name; the two passes then put all folders before
			// all files.
			for (File f : files) {
				if (f.isDirectory()) {
					writer.writeStartElement("tr");
					writer.writeStartElement("td");
					// Folder rows span both columns because they have no size.
					writer.writeAttribute("colspan", "2");
					String name = f.getName() + "/";
					writeLink(writer, name, urlEncode(folderUrl + name), null, null);
					writer.writeEndElement();
					writer.writeEndElement();
				}
			}
			
			// Show links to downloadable files
			for (File f : files) {
				if (f.isFile()) {
					writer.writeStartElement("tr");
					writer.writeStartElement("td");
					String name = f.getName();
					writeLink(writer, name, urlEncode(folderUrl + name), null, null);
					writer.writeEmptyElement("br");
					writer.writeEndElement();
					writer.writeStartElement("td");
	                writer.writeCharacters(formatSize(f));
	                writer.writeEndElement();
					writer.writeEndElement();
				}
			}
		}

		writer.writeEndElement();
		writeHtmlFooter(writer);
		writer.close();

		return sb.toString();
	}

	/**
	 * Lists only the roots the user is authorized for, each linking to the prefix plus its folder
	 * name and a trailing slash.
	 */
	private String buildRootListing(User user) throws XMLStreamException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter writer = createXmlWriter(sb);

		writeHtmlHeader(writer, CSS_NAME);

		// Link to parent folder
		writeLink(writer, "../", "../", null, null);
		writer.writeEmptyElement("br");
		
		List<Map.Entry<String, ContentPath>> entries = new ArrayList<>(getAuthorizedPaths(user).entrySet());
		// Sorting uses the last name of each content path's path string, while the displayed name
		// comes from the map key.
		Collections.sort(entries, (e1, e2) -> {
			String s1 = FilenameUtils.getName(TextUtils.stripTrailingSlash(e1.getValue().getPathString()));
			String s2 = FilenameUtils.getName(TextUtils.stripTrailingSlash(e2.getValue().getPathString()));
			return s1.compareTo(s2);
		});
		for (Map.Entry<String, ContentPath> e : entries) {
			String name = FilenameUtils.getName(TextUtils.stripTrailingSlash(e.getKey()));
			// Link to each authorized root folder
			writeLink(writer, name, getUrlPrefix() + name + "/", null, null);
			writer.writeEmptyElement("br");
		}

		writeHtmlFooter(writer);
		writer.close();

		return sb.toString();
	}
	
    /**
     * Writes one table row with one cell per string, in order. writeCharacters escapes markup
     * characters in the content.
     */
    public static void writeRow(XMLStreamWriter writer, String... contents) throws XMLStreamException {
        writer.writeStartElement("tr");
        for (String content : contents) {
        	writer.writeStartElement("td");
            writer.writeCharacters(content);
            writer.writeEndElement();
        }        
        writer.writeEndElement();
    }

    /**
     * Picks the largest unit the size reaches and formats it with one rounded-up decimal. For
     * example, 1,025 bytes is 1.0009 KiB and shows as "1.1 KiB", while 500 bytes shows as "500 B".
     */
    private String formatSize(File f) {
    	String result = "?";
    	double fsize = f.length();
    	if (fsize < KB) {
    		result = sizeFormat.format(fsize) + " B";
    	} else if (fsize < MB) {
    		result = sizeFormat.format(fsize / KB) + " KiB";
    	} else if (fsize < GB) {
    		result = sizeFormat.format(fsize / MB) + " MiB";
    	} else {
    		result = sizeFormat.format(fsize / GB) + " GiB";
    	}
    	return result;
    }
}
