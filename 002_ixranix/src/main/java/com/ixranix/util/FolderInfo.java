package com.ixranix.util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ixranix.library.LibraryItem;

/**
 * Folder metadata shown when folder metadata display is enabled: a folder image used as the
 * folder's cover, and a description shown above the folder's listing.
 * <ul>
 * <li>Image: the first of folder.jpg, folder.png, cover.jpg, cover.png found in the folder (the
 * name's case is ignored).</li>
 * <li>Description: description.html (an HTML fragment; its relative links and images are served
 * from the folder), or else description.txt (plain text, UTF-8).</li>
 * </ul>
 */
public class FolderInfo {

	private static final Logger LOG = LoggerFactory.getLogger(FolderInfo.class);

	private static final String[] IMAGE_NAMES = { "folder.jpg", "folder.png", "cover.jpg", "cover.png" };
	private static final String HTML_DESCRIPTION = "description.html";
	private static final String TEXT_DESCRIPTION = "description.txt";

	private FolderInfo() {
	}

	/** Returns the folder image of the folder at folderPath, or null when it has none. */
	public static File findFolderImage(String folderPath) {
		if (folderPath == null) {
			return null;
		}
		File[] files = new File(folderPath).listFiles(File::isFile);
		if (files == null) {
			return null;
		}
		for (String name : IMAGE_NAMES) {
			for (File f : files) {
				if (f.getName().equalsIgnoreCase(name)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the HTML of the folder's description, or null when it has none. Relative links and
	 * image sources are rewritten to folderUrl?folderinfo=&lt;file&gt;, the route that serves the
	 * folder's own files.
	 */
	public static String loadFolderInfo(LibraryItem folder, String folderUrl) {
		if (folder == null || folder.getFilePath() == null) {
			return null;
		}
		File dir = new File(folder.getFilePath());
		try {
			File html = new File(dir, HTML_DESCRIPTION);
			if (html.isFile()) {
				Document doc = Jsoup.parseBodyFragment(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8));
				for (Element e : doc.select("[src], [href]")) {
					for (String attr : new String[] { "src", "href" }) {
						String value = e.attr(attr);
						if (!value.isEmpty() && isRelative(value)) {
							e.attr(attr, folderUrl + "?folderinfo=" + URLEncoder.encode(value, "UTF-8"));
						}
					}
				}
				return doc.body().html();
			}
			File text = new File(dir, TEXT_DESCRIPTION);
			if (text.isFile()) {
				String content = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
				Document doc = Jsoup.parseBodyFragment("");
				String[] lines = content.split("\r?\n", -1);
				for (int i = 0; i < lines.length; i++) {
					if (i > 0) {
						doc.body().appendElement("br");
					}
					doc.body().appendText(lines[i]);
				}
				return doc.body().html();
			}
		} catch (IOException e) {
			LOG.warn("Could not read the description of folder {}", dir, e);
		}
		return null;
	}

	private static boolean isRelative(String url) {
		return !(url.startsWith("/") || url.startsWith("#") || url.startsWith("?") || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"));
	}
}
