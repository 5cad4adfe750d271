/*
 * Serves the admin page's static files from the classpath folder "admin/" without authentication.
 * The one path "cryptoparams" instead returns JSON holding HmacSigner's salt and the current time
 * in milliseconds. Text files are read as UTF-8, and their built-in "/admin-res/" prefix is
 * rewritten when the server root is not "/"; other files are streamed unchanged. Direct requests
 * are cacheable for an hour, with the build id as ETag. AdminPageHandler calls sendResource with
 * caching disabled.
 */
package com.ixranix.provider.api.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixranix.Ixranix;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.server.HttpResponses;
import com.ixranix.util.HmacSigner;
import com.ixranix.util.JsonMappers;
import com.ixranix.web.WebHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceHandler extends WebHandler {
    private static Logger logger = LoggerFactory.getLogger(ResourceHandler.class.getName());

    public static final int CACHE_MAX_AGE_MS = 60*60*1000; // 1h

    private static final String CRYPTO_PARAMS_PATH = "cryptoparams";
    private static final String RESOURCE_NAME = "admin-res";

    private static final String ADMIN_CSS = "admin.css";
    private static final String ROBOTO_CSS = "roboto.css";

    static final String ADMIN_PAGE = "admin.html";
    static final String LOGIN_PAGE = "login.html";
    static final String PASSWORD_PAGE = "password.html";

    /**
     * Only these names are loaded as text and prefix-rewritten; every other resource is streamed
     * as bytes.
     */
    private static final List<String> TEXT_RESOURCES = Arrays.asList(ADMIN_CSS, ROBOTO_CSS, ADMIN_PAGE, LOGIN_PAGE, PASSWORD_PAGE);

    private String resourceVersion;
    private String prefix;

    public ResourceHandler(UserPreferences preferences) {
        super(preferences, null);
        // The build id serves as ETag, so cached resources get a new tag with each build.
        this.resourceVersion = Ixranix.getBuildId();
        this.prefix = "/" + getServletPath() + "/";
    }

    @Override
    public String getServletPath() {
        return RESOURCE_NAME;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void handle(String target, Request request, HttpServletResponse response, User user) throws Exception {
        String path = target.substring(getUrlPrefix().length());
        // Only an exact match returns the crypto parameters; every other path, including nested
        // ones, is looked up as "admin/" plus the path.
        if (CRYPTO_PARAMS_PATH.equals(path)) {
            sendCryptoParams(request, response);
        } else {
            sendResource(request, response, path, false);
        }
    }

    void sendResource(Request request, HttpServletResponse response, String name, boolean disableCache) throws IOException {
        // With caching disabled, there is no ETag and the max age is 0; otherwise, the max age is
        // 3600 seconds.
        String etag = disableCache ? null : resourceVersion;
        int maxAge = disableCache ? 0 : CACHE_MAX_AGE_MS / 1000;

        InputStream resource = this.getClass().getClassLoader().getResourceAsStream("admin/" + name);
        if (resource != null) {
            // The MIME type comes from the file extension; an unknown extension gets a 500 rather
            // than a guessed type.
            String mimeType = HttpResponses.mimeTypes.getMimeByExtension(name);
            if (mimeType != null) {
                if (TEXT_RESOURCES.contains(name)) {
                    StringWriter writer = new StringWriter();
                    // The stream is closed here after copying. In the streamed branch below it is
                    // passed to sendStream instead.
                    try (resource) {
                        IOUtils.copy(resource, writer, "UTF-8");
                    }
                    String text = writer.toString();
                    // fix API prefix
                    if (!"/".equals(getRootUrl())) {
                        // For example, if getUrlPrefix() returns "/lib/admin-res/", every
                        // "/admin-res/" in the text becomes "/lib/admin-res/". The prefix contains
                        // no regex metacharacters, so replaceAll matches it literally.
                        text = text.replaceAll(prefix, getUrlPrefix());
                    }
                    sendText(request, response, text, mimeType, etag, maxAge);
                } else {
                    sendStream(request, response, resource, mimeType, etag, maxAge);
                }
            } else {
                logger.error("Trying to access unknown resource type from admin page");
                sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Trying to access unknown resource type from admin page");
            }
        } else {
            logger.error("Admin page resource not found: " + name);
            sendError(request, response, HttpServletResponse.SC_NOT_FOUND, "Admin page resource not found");
        }
    }

    private void sendCryptoParams(Request request, HttpServletResponse response) throws JsonProcessingException {
        CryptoParamsResponse cryptoParams = new CryptoParamsResponse(HmacSigner.getSalt(), String.valueOf(System.currentTimeMillis()));
        // Sent with no ETag and a max age of 0, so every request receives a fresh timestamp.
        sendText(request, response, JsonMappers.getMapper().writeValueAsString(cryptoParams), "application/json", null, 0);
    }
}
