/*
 * Serves JavaScript files packaged on the classpath under the "scripts" directory, with no login
 * required. A request whose If-None-Match header matches the application-version etag gets a
 * not-modified reply. Any other request streams the classpath resource as application/javascript
 * with that etag and cache age, or gets a 404 when no such resource exists.
 */
package com.ixranix.provider.script;

import com.ixranix.Ixranix;
import com.ixranix.util.StringUtils;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.BaseProvider;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptProvider extends BaseProvider {
    private static Logger log = LoggerFactory.getLogger(ScriptProvider.class.getName());
    public static final String SCRIPTS_PATH = "scripts";
    private static final String SCRIPTS_RESOURCE_DIR = "scripts";
    private static final int CACHE_MAX_AGE = 3600;
    /**
     * The application version is the etag, so a client's cached copy of a script matches until the
     * version changes.
     */
    private String etag = Ixranix.getVersion();

    public ScriptProvider(UserPreferences preferences) {
        super(SCRIPTS_PATH, preferences);
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    @Override
    public void processRequest(String target, Request request, HttpServletResponse response, User user) throws Exception {
        // Whatever follows the provider's virtual-path prefix in the decoded target is taken as
        // the script's file name inside the resource directory.
        String filename = decodeURL(target).substring(getProviderVirtualPath().length());
        String relativePath = SCRIPTS_RESOURCE_DIR + "/" + filename;
        String ifNoneMatch = request.getHeader(HttpHeader.IF_NONE_MATCH.asString());
        if (StringUtils.isEtagMatch(ifNoneMatch, etag)) {
            serveNotModified(request, response, etag, CACHE_MAX_AGE);
        } else {
            // getResourceAsStream returns null when there is no such resource, which is the case
            // routed to the 404 branch.
            InputStream is = getClass().getClassLoader().getResourceAsStream(relativePath);
            if (is != null) {
                serveStream(request, response, is, "application/javascript", etag, CACHE_MAX_AGE);
            } else {
                log.error("Script not found: " + filename);
                serveError(request, response, HttpServletResponse.SC_NOT_FOUND, "Script not found");
            }
        }
    }
}
