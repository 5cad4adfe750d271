/*
 * Serves the files of the configured theme: CSS, images and any other type with a known MIME type,
 * without requiring authentication. Each resource is first read from the theme's directory on disk
 * and, failing that, from the default theme bundled on the classpath. CSS is rewritten before
 * sending, with [[name]] placeholders replaced by integer preference values and "/theme/" links
 * rebased when the root URL isn't "/". Plain files use theme name plus build id as their ETag,
 * while CSS uses the server id. Placeholder cover and folder images for books and comics are
 * loaded once, scaled, and handed out as fresh PNG streams.
 */
package com.ixranix.provider.theme;

import com.ixranix.Ixranix;
import com.ixranix.params.ParamValues;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.server.HttpResponses;
import com.ixranix.util.ImageUtils;
import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeProvider extends WebHandler {

	private static Logger LOG = LoggerFactory.getLogger(ThemeProvider.class.getName());

	private static final int CACHE_MAX_AGE = 3600; // 1 hour
	public static final String THEMES_DIR = "themes";
	private static final String THEME_DIR = "theme";

	private static final String NO_COVER_FILE = "nocover.png";
	private static final String FOLDER_IMAGE_FILE = "folder.png";
	public static final String DEFAULT_THEME = "default";

	/**
	 * Null selects the default theme, and openResource then reads only from the classpath.
	 */
	private String themeDir = null;
	/**
	 * Non-greedy, so "[[a]] x [[b]]" yields two placeholders rather than one spanning both.
	 */
	private Pattern PLACEHOLDER_PATTERN;
	private ParamValues substitutor;
	/**
	 * Combines theme name and build id, so switching theme or build invalidates cached files.
	 */
	private String cacheKey;
	/**
	 * Each image has its own lock, so loading one does not block callers of the other three.
	 */
	private BufferedImage bookCover = null;
	private final Object bookCoverLock = new Object();
	private BufferedImage comicCover = null;
	private final Object comicCoverLock = new Object();
	private BufferedImage bookFolder = null;
	private final Object bookFolderLock = new Object();
	private BufferedImage comicFolder = null;
	private final Object comicFolderLock = new Object();
	private String themeUrlPath;

	public ThemeProvider(UserPreferences preferences) {
		super(preferences, null);

		if (DEFAULT_THEME.equals(preferences.getTheme())) {
			themeDir = null;
		} else {
			// The trailing slash is required because openResource appends the relative path
			// directly.
			themeDir = Ixranix.getThemesDir() + "/" + preferences.getTheme() + "/";
		}

		cacheKey = preferences.getTheme() + Ixranix.getBuildId();

		// theming management
		PLACEHOLDER_PATTERN = Pattern.compile("(\\[\\[.*?\\]\\])");
		substitutor = new ParamValues();
		for (String param : preferences.getAllSubstituableParams()) {
			// The cast throws at construction if a substitutable preference does not hold an
			// Integer.
			substitutor.setValue(param, (Integer) preferences.getProperty(param));
		}

		themeUrlPath = "/" + THEME_DIR + "/";
	}

	@Override
	public String getServletPath() {
		return THEME_DIR;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public void handle(String urlPath, Request baseRequest, HttpServletResponse response, User user) throws Exception {
		String path = urlDecode(urlPath);
		// The extension is lowercased, so "STYLE.CSS" also takes the CSS path; other types fail
		// with 500 when no MIME type is known.
		String extension = FilenameUtils.getExtension(path).toLowerCase();
		path = path.substring(getUrlPrefix().length());
		String clientEtag = baseRequest.getHeader(HttpHeader.IF_NONE_MATCH.asString());

		if ("css".equals(extension)) {
			serveCss(baseRequest, response, path, clientEtag);
		} else {
			String mimeType = HttpResponses.mimeTypes.getMimeByExtension(path);
			if (mimeType != null) {
				serveFile(baseRequest, response, path, mimeType, clientEtag);
			} else {
				LOG.error("Trying to access unknown resource type from theme: " + urlPath);
				sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Trying to access unknown resource type from theme: " + urlPath);
			}
		}
	}

	private void serveFile(Request baseRequest, HttpServletResponse response, String path, String mimeType, String clientEtag) throws IOException {
		// Plain files are validated against cacheKey, unlike CSS, which uses the server id.
		if (TextUtils.equalsNullSafe(clientEtag, cacheKey)) {
			sendNotModified(baseRequest, response, cacheKey, CACHE_MAX_AGE);
			return;
		}

		try (InputStream stream = openResource(path)) {
			if (stream != null) {
				sendStream(baseRequest, response, stream, mimeType, cacheKey, CACHE_MAX_AGE);
				return;
			}

			LOG.error("Theme resource not found: " + path);
			sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Theme resource not found");
		}
	}

	private void serveCss(Request baseRequest, HttpServletResponse response, String path, String clientEtag) throws IOException {
		String serverId = Ixranix.getServerId();
		if (TextUtils.equalsNullSafe(clientEtag, serverId)) {
			sendNotModified(baseRequest, response, serverId, CACHE_MAX_AGE);
			return;
		}

		try (InputStream stream = openResource(path)) {
			if (stream != null) {
				StringWriter writer = new StringWriter();
				IOUtils.copy(stream, writer, "UTF-8");
				String input = writer.toString();

				Matcher matcher = PLACEHOLDER_PATTERN.matcher(input);
				StringBuffer output = new StringBuffer(input.length());
				// Each "[[key]]" is cut to "key" and replaced by its value printed as an int; the
				// digits need no escaping in appendReplacement.
				while (matcher.find()) {
					String key = matcher.group(1);
					key = key.substring(2, key.length() - 2); // eliminate
																	// enclosing
																	// [[]]
					matcher.appendReplacement(output, String.valueOf((int) substitutor.getValue(key)));
				}
				// Copies the text after the last placeholder, or the whole input if none matched.
				matcher.appendTail(output);
				// pack and send
				String sendData = output.toString();
				// As a regex "/theme/" has no special characters, so every literal occurrence is
				// replaced by the URL prefix.
				if (!"/".equals(getRootUrl()))
					sendData = sendData.replaceAll(themeUrlPath, getUrlPrefix());

				sendCss(baseRequest, response, sendData, serverId, CACHE_MAX_AGE);
				return;
			}

			LOG.error("Theme resource not found: " + path);
			sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Theme resource not found");
		}
	}

	/**
	 * The image is decoded and scaled once under its lock; every call then encodes a new PNG, so
	 * callers never share a stream.
	 */
	public InputStream getBookCoverStream() throws IOException {
		synchronized (bookCoverLock) {
			if (bookCover == null) {
				bookCover = loadImage(NO_COVER_FILE, preferences.getBookWidth(), preferences.getBookHeight());
			}
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ImageIO.write(bookCover, "png", stream);
		return new ByteArrayInputStream(stream.toByteArray());
	}

	public InputStream getBookFolderStream() throws IOException {
		synchronized (bookFolderLock) {
			if (bookFolder == null) {
				bookFolder = loadImage(FOLDER_IMAGE_FILE, preferences.getBookWidth(), preferences.getBookHeight());
			}
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ImageIO.write(bookFolder, "png", stream);
		return new ByteArrayInputStream(stream.toByteArray());
	}
	
	public InputStream getComicCoverStream() throws IOException {
		synchronized (comicCoverLock) {
			if (comicCover == null) {
				comicCover = loadImage(NO_COVER_FILE, preferences.getComicWidth(), preferences.getComicHeight());
			}
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ImageIO.write(comicCover, "png", stream);
		return new ByteArrayInputStream(stream.toByteArray());
	}

	public InputStream getComicFolderStream() throws IOException {
		synchronized (comicFolderLock) {
			if (comicFolder == null) {
				comicFolder = loadImage(FOLDER_IMAGE_FILE, preferences.getComicWidth(), preferences.getComicHeight());
			}
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ImageIO.write(comicFolder, "png", stream);
		return new ByteArrayInputStream(stream.toByteArray());
	}

	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * Scales the decoded image to fit width by height; an image ImageIO cannot decode stays null.
	 */
	private BufferedImage loadImage(String path, int width, int height) throws IOException {
		BufferedImage image;
		try (InputStream stream = openResource(path)) {
			image = ImageIO.read(stream);
		}
		if (image != null) {
			image = ImageUtils.fitToBox(image, width, height);
		}
		return image;
	}

	/**
	 * A missing file, a path outside the theme directory, or an open failure all fall through to
	 * the classpath copy in the default theme.
	 */
	private InputStream openResource(String path) {
		InputStream stream = null;
		if (themeDir != null) {
			String file = themeDir + path;
			File f = new File(file);
			// For example, themeDir "/t/dark/" with path "../x.css" normalizes to "/t/x.css",
			// which is rejected, so the default theme's copy is used.
			if (isInsideDirectory(new File(themeDir), f) && f.isFile()) {
				try {
					stream = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					LOG.debug("Failed to load theme resource: " + file);
				}
			}
		}
		if (stream == null) {
			String file = THEMES_DIR + "/" + DEFAULT_THEME + "/" + path;
			stream = getClass().getClassLoader().getResourceAsStream(file);
		}
		return stream;
	}

	private static boolean isInsideDirectory(File dir, File f) {
		// Normalizing removes "." and ".." segments; Path.startsWith compares whole segments, so
		// "/t/darker" does not count as inside "/t/dark".
		Path base = dir.toPath().toAbsolutePath().normalize();
		Path target = f.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	public static List<String> listThemes() {
		List<String> themes = new ArrayList<>();
		// The default is listed first, so a themes-folder directory named "default" would appear a
		// second time.
		themes.add(DEFAULT_THEME);
		final File[] files = new File(Ixranix.getThemesDir()).listFiles(File::isDirectory);
		// null when the themes folder is missing or unreadable: only the default theme is listed.
		if (files != null) {
			for (File file : files) {
				themes.add(file.getName());
			}
		}
		return themes;
	}
}
