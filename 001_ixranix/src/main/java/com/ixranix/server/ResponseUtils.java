/*
 * Static helpers that write every kind of response the providers send: error pages, HTML, XML or
 * CSS text, raw streams, 304 replies and redirects. Each writer logs if the Jetty request is
 * already handled, sets status, headers and body, then marks the request handled so
 * ProviderHandler sees it as done. I/O failures other than a client disconnect (EofException) are
 * logged and turned into a 500 error page, and disconnects are dropped silently. MIME_TYPES
 * extends Jetty's table with the ebook and font extensions from MimeType.
 */
package com.ixranix.server;

import com.ixranix.util.PasswordHash;
import com.ixranix.util.StringUtils;
import com.ixranix.provider.BaseProvider;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseUtils {

    /**
     * Logs under BaseProvider's logger name.
     */
    private static Logger LOG = LoggerFactory.getLogger(BaseProvider.class.getName());

    /**
     * Shared table, filled once by the static block below.
     */
    public static final MimeTypes MIME_TYPES = new MimeTypes();
    static {
        // Register all the extra MIME types that Ixranix can handle
        MIME_TYPES.addMimeMapping("epub", MimeType.EPUB_FILE.toString());
        MIME_TYPES.addMimeMapping("mobi", MimeType.MOBI_FILE.toString());
        MIME_TYPES.addMimeMapping("azw", MimeType.AZW_FILE.toString());
        // azw3 maps to the same type as azw.
        MIME_TYPES.addMimeMapping("azw3", MimeType.AZW_FILE.toString());
        MIME_TYPES.addMimeMapping("eot", MimeType.EOT_FILE.toString());
        MIME_TYPES.addMimeMapping("otf", MimeType.OTF_FILE.toString());
        MIME_TYPES.addMimeMapping("ttf", MimeType.TTF_FILE.toString());
        MIME_TYPES.addMimeMapping("woff", MimeType.WOFF_FILE.toString());
        MIME_TYPES.addMimeMapping("woff2", MimeType.WOFF2_FILE.toString());
        MIME_TYPES.addMimeMapping("fb2", MimeType.FB2_FILE.toString());
        MIME_TYPES.addMimeMapping("fb2.zip", MimeType.FB2ZIP_FILE.toString());
        MIME_TYPES.addMimeMapping("cbz", MimeType.CBZ_FILE.toString());
        MIME_TYPES.addMimeMapping("cbr", MimeType.CBR_FILE.toString());
    }

    public static final String TEXT_PLAIN = "text/plain", TEXT_HTML = "text/html";
    private static final String TEXT_XML = "text/xml", TEXT_CSS = "text/css";
    public static final String BINARY_CONTENT = "application/octet-stream";
    public static final String JSON_CONTENT = "application/json";

    /**
     * Sends a 401 with the "Ixranix token" scheme, a fresh salt and the current server time in
     * milliseconds, which a client can use to build a time-stamped login hash.
     */
    public static void sendUnauthorized(Request request, HttpServletResponse response) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeader.WWW_AUTHENTICATE.asString(), "Ixranix token");
        headers.put("Server-Salt", PasswordHash.generateSalt());
        headers.put("Server-Time", String.valueOf(System.currentTimeMillis()));
        sendErrorWithHeaders(request, response, HttpServletResponse.SC_UNAUTHORIZED,
                "You must be authenticated to access this resource", headers);
    }

    public static void sendError(Request request, HttpServletResponse response,
            int errorCode, String message) {
        sendErrorWithHeaders(request, response, errorCode, message, null);
    }

    /**
     * The request is marked handled in finally, so even a failed sendError counts as handled.
     */
    public static void sendErrorWithHeaders(Request request, HttpServletResponse response,
            int errorCode, String message, Map<String, String> headers) {

        // Only logs; it does not prevent a second write.
        checkNotHandled(request);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        if (headers != null) {
            headers.forEach(response::addHeader);
        }
        try {
            response.sendError(errorCode, message);
        } catch (IOException e) {
            LOG.error("Could not serve error message: " + message, e);
        } finally {
            request.setHandled(true);
        }

    }

    public static void sendHtml(Request request, HttpServletResponse response, String content) {
        sendContent(ResponseUtils.TEXT_HTML, request, response, HttpServletResponse.SC_OK, content);
    }

    public static void sendXml(Request request, HttpServletResponse response, String content) {
        sendContent(ResponseUtils.TEXT_XML, request, response, HttpServletResponse.SC_OK, content);
    }

    public static void sendCss(Request request, HttpServletResponse response,
            String content, String hash, int etagTimeoutSeconds) {
        sendContent(ResponseUtils.TEXT_CSS, request, response, HttpServletResponse.SC_OK, content,
                hash, etagTimeoutSeconds);
    }

    /**
     * Copies the whole stream to the response and closes the output stream. The input stream is
     * left to the caller to close.
     */
    public static void sendStream(Request request, HttpServletResponse response, InputStream inputStream,
            String contentType, String hash, int etagTimeoutSeconds) {

        checkNotHandled(request);
        try (OutputStream os = response.getOutputStream()) {
            response.setContentType(contentType);
            // Headers must be set before the body is written, which commits the response.
            setCacheHeaders(response, hash, etagTimeoutSeconds);
            IOUtils.copy(inputStream, os);
            os.flush();
            // Set only after a complete copy; on failure, sendError sets it instead.
            request.setHandled(true);
        } catch (IOException e) {
            if (!(e instanceof EofException)) {
                // Don't log EofException, the client has probably cancelled the request
                LOG.error("Could not serve stream with URI: " + request.getRequestURI(), e);
                sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "An error occurred while serving stream: " + e.getClass().getSimpleName()
                                + " - " + e.getMessage());

            }
        }
    }

    /**
     * Sends a 304 carrying the cache headers and no body.
     */
    public static void sendNotModified(Request request, HttpServletResponse response, String hash, int etagTimeoutSeconds) {
        checkNotHandled(request);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(TEXT_PLAIN);
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        setCacheHeaders(response, hash, etagTimeoutSeconds);
        request.setHandled(true);
    }

    public static void sendRedirect(Request request, HttpServletResponse response, String redirectTarget) {
        checkNotHandled(request);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try {
            response.sendRedirect(redirectTarget);
            request.setHandled(true);
        } catch (IOException e) {
            if (!(e instanceof EofException)) {
                // Don't log EofException, the client has probably cancelled the request
                LOG.error("Could not redirect request with URI: " + request.getRequestURI(), e);
                sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "An error occurred while redirecting: " + e.getClass().getSimpleName()
                                + " - " + e.getMessage());
            }
        }
    }

    /**
     * A null or empty etag skips ETag, and a timeout of zero or less skips Cache-Control; 3600
     * gives "max-age=3600".
     */
    private static void setCacheHeaders(HttpServletResponse res, String etag, int etagTimeoutSeconds) {

        if (!StringUtils.isEmpty(etag)) {
            res.setHeader(HttpHeader.ETAG.asString(), etag);
        }

        if (etagTimeoutSeconds > 0) {
            res.setHeader(HttpHeader.CACHE_CONTROL.asString(), "max-age=" + etagTimeoutSeconds);
        }
    }

    /**
     * Diagnostic only; the caller continues either way.
     */
    public static void checkNotHandled(Request baseRequest) {
        if (baseRequest.isHandled()) {
            // This should not occur
            LOG.error("Request already handled: " + baseRequest.getOriginalURI());
        }
    }

    /**
     * Any non-null hash triggers cache headers. An empty hash still sends max-age when the timeout
     * is positive, but sends no ETag.
     */
    public static void sendContent(String contentType, Request request, HttpServletResponse response,
            int statusCode, String content, String hash, int etagTimeoutSeconds) {

        checkNotHandled(request);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        try {
            response.setContentType(contentType);
            response.setStatus(statusCode);
            // The short overload passes a null hash and 0, so no cache headers are sent. They are
            // set before the body, which may commit the response.
            if (hash != null) {
                setCacheHeaders(response, hash, etagTimeoutSeconds);
            }
            // Written through getWriter, so the text is encoded with the UTF-8 set above.
            response.getWriter().print(content);

            request.setHandled(true);
        } catch (IOException e) {
            if (!(e instanceof EofException)) {
                // Don't log EofException, the client has probably cancelled the request
                LOG.error("Could not serve " + contentType + " content with URI: " + request.getRequestURI(), e);
                sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "An error occurred while serving " + contentType + " content : "
                                + e.getClass().getSimpleName() + " - " + e.getMessage());
            }
        }
    }

    /**
     * Short form with no cache headers.
     */
    public static void sendContent(String contentType, Request request, HttpServletResponse response,
            int statusCode, String content) {
        sendContent(contentType, request, response, statusCode, content, null, 0);
    }

}
