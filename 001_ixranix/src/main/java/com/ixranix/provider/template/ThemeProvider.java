/*
 * Renders Mustache page and CSS templates and serves theme assets for the configured theme. Any
 * file missing from the theme's directory falls back to the built-in "default" theme on the
 * classpath. Requests ending in .css are rendered as templates filled with cover dimensions and
 * the root path. Other requests with a known MIME type are streamed as they are. Compiled
 * templates are cached per file name in maps guarded by their own monitors, and theme templates
 * are recompiled when the file's modification time advances. Placeholder images are scaled once,
 * on first use, and re-encoded as PNG on every call.
 */
package com.ixranix.provider.template;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.ixranix.Ixranix;
import com.ixranix.util.ImageScaler;
import com.ixranix.util.ParameterFormatter;
import com.ixranix.util.StringUtils;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.BaseProvider;
import com.ixranix.server.ResponseUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeProvider extends BaseProvider {

    private static final Logger log = LoggerFactory.getLogger(ThemeProvider.class.getName());
    /**
     * Appended by both render methods, but not to CSS output.
     */
    private static final String POWERED_BY_FOOTER = "\n<!-- Powered by Ixranix -->";
    private static final int CACHE_MAX_AGE = 3600;

    public static final String THEMES_DIR = "themes";
    public static final String TEMPLATES_DIR = "templates";
    private static final String THEME_PATH = "theme";
    private static final String NO_COVER_IMAGE = "library/nocover.png";
    private static final String FOLDER_IMAGE = "library/folder.png";

    public static final String DEFAULT_THEME = "default";

    /**
     * Compiled templates read through openThemeResource, keyed by theme-relative file name, and
     * accessed only while holding this map's monitor.
     */
    private final Map<String, Template> themeTemplateCache = new HashMap<String, Template>();
    /**
     * Null for the built-in theme; otherwise it ends in "/" so a relative file name can be
     * appended directly.
     */
    private final String themeDirectory;
    /**
     * Theme name plus version, so switching themes or upgrading both invalidate cached assets.
     */
    private final String themeEtag;
    /**
     * Templates from the classpath "templates" directory, compiled once and never invalidated.
     */
    private final Map<String, Template> templateCache = new HashMap<String, Template>();
    /**
     * Last modification time seen per theme file; a missing entry counts as 0.
     */
    private final Map<String, Long> lastModifiedTimes = new HashMap<String, Long>();
    /**
     * Lazily scaled placeholder images, each guarded by its own lock object.
     */
    private BufferedImage noCoverImage = null;
    private final Object noCoverLock = new Object();
    private BufferedImage folderImage = null;
    private final Object folderImageLock = new Object();

    public ThemeProvider(UserPreferences preferences) {
        super(THEME_PATH, preferences);
        // Selecting the "default" theme means no file is ever read from disk; everything comes
        // from the classpath.
        if (DEFAULT_THEME.equals(preferences.getTheme())) {
            themeDirectory = null; // Using built-in resources
        } else {
            themeDirectory = Ixranix.getThemesPath() + "/" + preferences.getTheme() + "/";
        }
        themeEtag = preferences.getTheme() + Ixranix.getVersion();
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    @Override
    public void processRequest(String target, Request request, HttpServletResponse response, User user) throws Exception {
        String url = decodeURL(target);
        // The extension is lowercased so that "STYLE.CSS" is also rendered as a template.
        String extension = FilenameUtils.getExtension(url).toLowerCase();
        String relativePath = url.substring(getProviderVirtualPath().length());
        String ifNoneMatch = request.getHeader(HttpHeader.IF_NONE_MATCH.asString());
        if ("css".equals(extension)) {
            serveCssTemplate(request, response, relativePath, ifNoneMatch);
        } else {
            // Types with no known MIME mapping are rejected with a 500 rather than served.
            String mime = ResponseUtils.MIME_TYPES.getMimeByExtension(relativePath);
            if (mime != null) {
                serveThemeResource(request, response, relativePath, mime, ifNoneMatch);
            } else {
                log.error("Trying to access unknown resource type from theme: " + target);
                serveError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Trying to access unknown resource type from theme: " + target);
            }
        }
    }

    public String renderPage(PageTemplate template, Map<String, Object> scopes) throws IOException {
        if (Ixranix.isDebug()) {
            log.info("Using template {} with following parameters:\n{}", template, ParameterFormatter.format(scopes));
        }
        // The file name comes from the PageTemplate and is resolved through the theme lookup, so
        // themes can override pages.
        return loadThemeTemplate(template.getTemplateFileName()).execute(scopes) + POWERED_BY_FOOTER;
    }

    public String renderTemplate(String templateFileName, Map<String, Object> scopes) throws IOException {
        // The root template always comes from the classpath, but its partials still go through
        // ThemeTemplateLoader and so follow the theme-then-default lookup.
        return loadTemplate(templateFileName).execute(scopes) + POWERED_BY_FOOTER;
    }

    private void serveCssTemplate(Request request, HttpServletResponse response, String cssFileName, String ifNoneMatch) {
        // CSS uses the separate CSS version as its etag, not themeEtag, because its content also
        // depends on user preferences.
        String cssEtag = Ixranix.getCssVersion();
        if (StringUtils.isEtagMatch(ifNoneMatch, cssEtag)) {
            serveNotModified(request, response, cssEtag, CACHE_MAX_AGE);
        } else {
            try {
                Map<String, String> scopes = new HashMap<String, String>();
                scopes.put("coverWidth", String.valueOf(userPrefs.getOpusWidth()));
                scopes.put("coverHeight", String.valueOf(userPrefs.getOpusHeight()));
                scopes.put("rootPath", getRootPath());
                // A missing file makes openThemeResource throw a RuntimeException, which the catch
                // below turns into a 404.
                String css = loadThemeTemplate(cssFileName).execute(scopes);
                serveCss(request, response, css, cssEtag, CACHE_MAX_AGE);
            } catch (Exception e) {
                log.error("Could not provide theme resource: " + cssFileName, e);
                serveError(request, response, HttpServletResponse.SC_NOT_FOUND, "Theme resource could not be provided");
            }
        }
    }

    private Template loadThemeTemplate(String themeFileName) throws IOException {
        Template themeTemplate = null;
        synchronized (themeTemplateCache) {
            // The staleness check runs inside the cache lock and records the new time, so only one
            // thread sees a given change as dirty.
            boolean templateDirty = isTemplateStale(themeFileName);
            themeTemplate = themeTemplateCache.get(themeFileName);
            if (themeTemplate == null || templateDirty) {
                try (InputStream is = openThemeResource(themeFileName)) {
                    // Variables that resolve to null render as empty text, output is not
                    // HTML-escaped, and partials are loaded through the theme lookup.
                    themeTemplate = Mustache.compiler().escapeHTML(false).nullValue("").withLoader(new ThemeTemplateLoader())
                            .compile(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
                }
                themeTemplateCache.put(themeFileName, themeTemplate);
            }
        }
        return themeTemplate;
    }

    private Template loadTemplate(String templateFileName) throws IOException {
        Template template = null;
        synchronized (templateCache) {
            template = templateCache.get(templateFileName);
            if (template == null) {
                String resourceName = TEMPLATES_DIR + "/" + templateFileName;
                try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourceName)) {
                    if (is != null) {
                        template = Mustache.compiler().escapeHTML(false).nullValue("").withLoader(new ThemeTemplateLoader())
                                .compile(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
                    }
                }
                templateCache.put(templateFileName, template);
            }
        }
        return template;
    }

    /**
     * Example: the file was modified at 5000 and the recorded time is 0, so the template is stale
     * and 5000 is stored; a later call still sees 5000 and returns false. File.lastModified
     * returns 0 for a missing file, so the template is not stale. With the built-in theme this is
     * always false.
     */
    private boolean isTemplateStale(String templateFileName) {
        boolean templateDirty = false;
        if (themeDirectory != null) {
            File file = new File(themeDirectory + templateFileName);
            long fileModified = file.lastModified();
            synchronized (lastModifiedTimes) {
                if (lastModifiedTimes.getOrDefault(templateFileName, 0L) < fileModified) {
                    lastModifiedTimes.put(templateFileName, fileModified);
                    templateDirty = true;
                }
            }
        }
        return templateDirty;
    }

    private void serveThemeResource(Request request, HttpServletResponse response, String themeFileName, String mime, String ifNoneMatch) {
        // All non-CSS assets share one etag, so a single match covers any file in the theme.
        if (StringUtils.isEtagMatch(ifNoneMatch, themeEtag)) {
            serveNotModified(request, response, themeEtag, CACHE_MAX_AGE);
        } else {
            try (InputStream is = openThemeResource(themeFileName)) {
                serveStream(request, response, is, mime, themeEtag, CACHE_MAX_AGE);
            } catch (Exception e) {
                log.error("Theme resource not found: " + themeFileName, e);
                serveError(request, response, HttpServletResponse.SC_NOT_FOUND, "Theme resource not found");
            }
        }
    }

    public InputStream getNoCoverImage() throws IOException {
        synchronized (noCoverLock) {
            // The image is scaled to the cover size from preferences at first use; later
            // preference changes do not rescale the cached image.
            if (noCoverImage == null) {
                noCoverImage = loadScaledImage(NO_COVER_IMAGE, userPrefs.getOpusWidth(), userPrefs.getOpusHeight());
            }
        }
        // Encoding happens outside the lock and yields a fresh stream per call, so callers never
        // share a stream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(noCoverImage, "png", baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public InputStream getFolderImage() throws IOException {
        synchronized (folderImageLock) {
            if (folderImage == null) {
                folderImage = loadScaledImage(FOLDER_IMAGE, userPrefs.getOpusWidth(), userPrefs.getOpusHeight());
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(folderImage, "png", baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public String getThemeEtag() {
        return themeEtag;
    }

    private BufferedImage loadScaledImage(String imageFileName, int width, int height) throws IOException {
        BufferedImage image;
        try (InputStream is = openThemeResource(imageFileName)) {
            // ImageIO.read returns null when no reader recognizes the data, in which case scaling
            // is skipped and null is returned.
            image = ImageIO.read(is);
        }
        if (image != null) {
            image = ImageScaler.scale(image, width, height);
        }
        return image;
    }

    /**
     * Resolves the theme's own file first, then the same path under the default theme on the
     * classpath. It throws when neither exists, so callers never receive null.
     */
    private InputStream openThemeResource(String themeFileName) {
        InputStream is = null;
        if (themeDirectory != null) {
            String themeFilePath = themeDirectory + themeFileName;
            File themeFile = new File(themeFilePath);
            // The containment check runs before any read. For example, "../other/x.css" resolves
            // outside the theme directory and throws at once, without falling back to the
            // classpath.
            if (!isInsideThemeDirectory(themeFile)) {
                throw new RuntimeException("Could not read theme file: " + themeFileName);
            }
            // A directory or a missing path falls through to the classpath default.
            if (themeFile.isFile()) {
                try {
                    is = new FileInputStream(themeFile);
                } catch (FileNotFoundException e) {
                    log.debug("Failed to load theme resource: " + themeFilePath);
                }
            }
        }
        if (is == null) {
            String defaultThemeResource = THEMES_DIR + "/" + DEFAULT_THEME + "/" + themeFileName;
            is = getClass().getClassLoader().getResourceAsStream(defaultThemeResource);
        }
        if (is == null) {
            throw new RuntimeException("Could not read theme file: " + themeFileName);
        }
        return is;
    }

    private boolean isInsideThemeDirectory(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
            // elements, so "/themes/dark2" does not count as inside "/themes/dark". An I/O failure
            // is treated as outside.
            return file.getCanonicalFile().toPath().startsWith(new File(themeDirectory).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    public static List<String> listThemes() {
        List<String> themes = new ArrayList<String>();
        // The built-in theme is listed first even though it has no directory.
        themes.add(DEFAULT_THEME);
        // listFiles returns null if the themes path is not a readable directory, leaving only the
        // default entry.
        File[] files = new File(Ixranix.getThemesPath()).listFiles(File::isDirectory);
        if (files != null) {
            for (File dir : files) {
                themes.add(dir.getName());
            }
        }
        return themes;
    }

    /**
     * Resolves Mustache partials by name through openThemeResource, so a missing partial raises a
     * RuntimeException when the template is compiled.
     */
    private class ThemeTemplateLoader implements Mustache.TemplateLoader {
        public Reader getTemplate(String name) {
            InputStream is = openThemeResource(name);
            return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        }
    }
}
