package com.ixranix.util;

import java.awt.Desktop;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cookie, browser and version check helpers.
 */
public final class WebUtils {
	private static final Logger logger = LoggerFactory.getLogger(WebUtils.class.getName());

	/**
	 * System property holding the address of the version service. Unset means no update check.
	 */
	public static final String VERSION_URL_PROPERTY = "ixranix.versionUrl";

	private static final int TIMEOUT_MS = 10000;

	private WebUtils() {
	}

	/** The value of the named cookie, or null when the request has none. */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/** Opens the URL in the desktop browser, on a background thread. Failures are logged. */
	public static void openInBrowser(String url) {
		Thread t = new Thread(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI(url));
				} else {
					logger.warn("No browser available to open " + url);
				}
			} catch (Exception e) {
				logger.error("Could not open browser at " + url, e);
			}
		}, "OpenBrowser");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Asks the version service for the latest version: GET
	 * &lt;url&gt;?version=&lt;currentVersion&gt;&amp;headless=&lt;true|false&gt;, answered with the
	 * latest version as plain text (status 200). Returns (service address, latest version), or null
	 * when the service is not configured or does not answer.
	 */
	public static Pair<String, String> fetchVendorInfo(boolean headless, String currentVersion) {
		String serviceUrl = System.getProperty(VERSION_URL_PROPERTY);
		if (TextUtils.isBlank(serviceUrl)) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			String query = "version=" + URLEncoder.encode(TextUtils.nullToEmpty(currentVersion), StandardCharsets.UTF_8.name())
					+ "&headless=" + headless;
			URL url = new URL(serviceUrl + (serviceUrl.contains("?") ? "&" : "?") + query);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.warn("Version service answered " + connection.getResponseCode());
				return null;
			}
			String latest;
			try (InputStream in = connection.getInputStream()) {
				latest = IOUtils.toString(in, StandardCharsets.UTF_8).trim();
			}
			if (latest.isEmpty()) {
				return null;
			}
			return new Pair<>(serviceUrl, latest);
		} catch (Exception e) {
			logger.warn("Could not fetch latest version: " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
