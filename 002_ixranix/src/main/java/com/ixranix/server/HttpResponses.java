/*
 * Static helpers that write a complete response for a Jetty request and then mark the base request
 * handled, which the dispatcher checks after each request. HTML, XML and CSS go through
 * sendContent, which sets UTF-8, type and status and prints the text; sendStream copies bytes,
 * sendRedirect and sendNotModified set status and headers only. The stream, redirect and content
 * helpers fall back to sendError with status 500 when an IOException occurs, and every writer
 * first calls warnIfHandled, which only logs a second write. The shared MimeTypes instance gains
 * e-book and web-font extensions when the class loads.
 */
package com.ixranix.server;

import com.ixranix.util.HmacSigner;
import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utility static methods to create HTTP responses with correct encoding, content-type and headers.
 *
 */
public class HttpResponses {
    /**
     * Registered under WebHandler's name, so these entries appear in that logger's category rather
     * than this class's.
     */
    private static Logger log = LoggerFactory.getLogger(WebHandler.class.getName());

    /**
     * The static block below runs at class load, so the extra mappings are present before any
     * method of this class can be called.
     */
    public static final MimeTypes mimeTypes = new MimeTypes();

    static {
        mimeTypes.addMimeMapping("epub", "application/epub+zip");
        mimeTypes.addMimeMapping("mobi", "application/x-mobipocket-ebook");
        mimeTypes.addMimeMapping("azw", "application/vnd.amazon.ebook");
        mimeTypes.addMimeMapping("azw3", "application/vnd.amazon.ebook");
        
        mimeTypes.addMimeMapping("eot", "application/vnd.ms-fontobject");
        mimeTypes.addMimeMapping("otf", "application/font-sfnt");
        mimeTypes.addMimeMapping("ttf", "application/font-sfnt");
        mimeTypes.addMimeMapping("woff", "application/font-woff");
        mimeTypes.addMimeMapping("woff2", "application/font-woff2");
    }

    public static final String TEXT_PLAIN = "text/plain";

    public static final String htmlType = "text/html";
    private static final String xmlType = "text/xml";
    private static final String cssType = "text/css";
    public static final String binaryType = "application/octet-stream";
    public static final String jsonType = "application/json";
    

    /**
     * The headers give the client a salt and the current server clock; the login checks in
     * UserHandler require a timestamp within 300000 ms of that clock.
     */
    public static void sendUnauthorized(Request baseRequest, HttpServletResponse response) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("WWW-Authenticate", "Ixranix token");
        headers.put("Server-Salt", HmacSigner.getSalt());
        headers.put("Server-Time", String.valueOf(System.currentTimeMillis()));

        sendErrorWithHeaders(baseRequest, response, HttpServletResponse.SC_UNAUTHORIZED,
                "You must be authenticated to access this resource", headers);
    }

    public static void sendError(Request baseRequest, HttpServletResponse response, int status, String message) {
        sendErrorWithHeaders(baseRequest, response, status, message, null);
    }

    /**
     * Headers are added before sendError because the container commits the response when it writes
     * the error page.
     */
    public static void sendErrorWithHeaders(Request baseRequest, HttpServletResponse response, int status, String message,
            Map<String, String> headers) {
        warnIfHandled(baseRequest);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        // A null map, as passed by sendError, adds no headers.
        if (headers != null) {
            headers.forEach((k, v) -> response.addHeader(k, v));
        }

        try {
            response.sendError(status, message);
        } catch (IOException e) {
            log.error("Could not serve error message: " + message, e);
        } finally {
            // In finally so the request counts as handled even when the error page could not be
            // written.
            baseRequest.setHandled(true);
        }
    }

    public static void sendHtml(Request baseRequest, HttpServletResponse response, String html) {
        sendContent(htmlType, baseRequest, response, HttpServletResponse.SC_OK, html);
    }

    public static void sendXml(Request baseRequest, HttpServletResponse response, String xml) {
        sendContent(xmlType, baseRequest, response, HttpServletResponse.SC_OK, xml);
    }

    public static void sendCss(Request baseRequest, HttpServletResponse response, String css, String etag, int maxAgeSeconds) {
        sendContent(cssType, baseRequest, response, HttpServletResponse.SC_OK, css, etag, maxAgeSeconds);
    }

    /**
     * The input stream is only read here; closing it is left to the caller, as UserHandler does
     * with try-with-resources.
     */
    public static void sendStream(Request baseRequest, HttpServletResponse response, InputStream is, String contentType, String etag, int maxAgeSeconds) {
        warnIfHandled(baseRequest);

        // The try-with-resources closes the output stream after the copy, ending the response
        // body.
        try (OutputStream os = response.getOutputStream()) {
            response.setContentType(contentType);
            // Headers must be set before the body is written, which commits the response.
            setCacheHeaders(response, etag, maxAgeSeconds);
            IOUtils.copy(is, os);
            os.flush();
            baseRequest.setHandled(true);
        } catch (IOException e) {
            log.error("Could not serve stream with URI: " + baseRequest.getRequestURI(), e);
            sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "An error occurred while serving stream: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }

    /**
     * A 304 carries no body; the cache headers let the client keep its copy for maxAgeSeconds.
     */
    public static void sendNotModified(Request baseRequest, HttpServletResponse response, String etag, int maxAgeSeconds) {
        warnIfHandled(baseRequest);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(TEXT_PLAIN);
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        setCacheHeaders(response, etag, maxAgeSeconds);
        baseRequest.setHandled(true);
    }

    public static void sendRedirect(Request baseRequest, HttpServletResponse response, String url) {
        warnIfHandled(baseRequest);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try {
            // The redirect target is handed as given to the servlet container, which builds the
            // Location header.
            response.sendRedirect(url);
            baseRequest.setHandled(true);
        } catch (IOException e) {
            log.error("Could not redirect request with URI: " + baseRequest.getRequestURI(), e);
            sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "An error occurred while redirecting: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }

    /**
     * A blank etag skips ETag and a max age of 0 or less skips Cache-Control; for example etag
     * "v1" with 3600 sets ETag "v1" and Cache-Control "max-age=3600".
     */
    private static void setCacheHeaders(HttpServletResponse response, String etag, int maxAgeSeconds) {
        if (!TextUtils.isBlank(etag)) {
            response.setHeader(HttpHeader.ETAG.asString(), etag);
        }
        if (maxAgeSeconds > 0) {
            response.setHeader(HttpHeader.CACHE_CONTROL.asString(), "max-age=" + String.valueOf(maxAgeSeconds));
        }
    }

    /**
     * Only logs; the caller still goes on to write the response.
     */
    public static void warnIfHandled(Request baseRequest) {
        if (baseRequest.isHandled()) {
            log.error("Request already handled: " + baseRequest.getOriginalURI());
        }
    }

    public static void sendContent(String type, Request baseRequest, HttpServletResponse response, int status, String content, String etag, int maxAgeSeconds) {
        warnIfHandled(baseRequest);
        // The encoding must be set before getWriter is called below, otherwise the writer would
        // not use UTF-8.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        try {
            response.setContentType(type);
            response.setStatus(status);

            // Caching headers are sent only with a non-null etag, so a max age on its own is
            // ignored. A blank etag still gets Cache-Control but no ETag. They are set before the
            // body, which may commit the response.
            if (etag != null) {
                setCacheHeaders(response, etag, maxAgeSeconds);
            }
            // Printing through the writer uses the UTF-8 encoding set above; a null content prints
            // the text "null".
            response.getWriter().print(content);

            baseRequest.setHandled(true);
        } catch (IOException e) {
            log.error("Could not serve " + type + " content with URI: " + baseRequest.getRequestURI(), e);
            sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "An error occurred while serving " + type + " content : " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }

    /**
     * Passing a null etag skips caching headers entirely, so HTML and XML responses carry no ETag
     * or Cache-Control.
     */
    public static void sendContent(String type, Request baseRequest, HttpServletResponse response, int status, String content) {
        sendContent(type, baseRequest, response, status, content, null, 0);
    }

}
