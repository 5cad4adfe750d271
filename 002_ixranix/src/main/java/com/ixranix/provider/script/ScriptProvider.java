/*
 * Serves JavaScript files bundled on the classpath under the scripts directory, without requiring
 * authentication. The request path, after its URL prefix is removed, picks the resource. The build
 * id is the single ETag for every script: a matching If-None-Match header gets a not-modified
 * reply with a one-hour max age. Otherwise the resource is streamed as application/javascript, or
 * a 404 is sent and logged when it does not exist.
 */
package com.ixranix.provider.script;

import com.ixranix.Ixranix;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptProvider extends WebHandler {

	private static Logger LOG = LoggerFactory.getLogger(ScriptProvider.class.getName());
	
	public static final String DIR_NAME = "scripts";
	private static final String DIRECTORY = "scripts";
	private static final int CACHE_MAX_AGE = 3600; // 1 hour

	private String etag;

	public ScriptProvider(UserPreferences preferences) {
		super(preferences, null);

		// All scripts share this one ETag, so a new build id makes clients fetch every script
		// again.
		etag = Ixranix.getBuildId();
	}

	@Override
	public String getServletPath() {
		return DIRECTORY;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public void handle(String urlPath, Request baseRequest, HttpServletResponse response, User user) throws Exception {
		String path = urlDecode(urlPath);
		// Leaves a path relative to the scripts directory; for example, with a prefix of
		// "/scripts/", "/scripts/app.js" becomes "app.js" and resolves to "scripts/app.js".
		path = path.substring(getUrlPrefix().length());

		String resourcePath = DIRECTORY + "/" + path;
		
		String clientEtag = baseRequest.getHeader(HttpHeader.IF_NONE_MATCH.asString());
		// This check runs before the lookup, so a matching ETag gets not-modified even for a path
		// that has no resource.
		if (TextUtils.equalsNullSafe(clientEtag, etag)) {
			sendNotModified(baseRequest, response, etag, CACHE_MAX_AGE);
			return;
		}

		InputStream stream = getClass().getClassLoader().getResourceAsStream(resourcePath);
		if (stream != null) {
			sendStream(baseRequest, response, stream, "application/javascript", etag, CACHE_MAX_AGE);
			return;
		}
		
		LOG.error("Script not found: " + path);
		sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Script not found");
	}
}
