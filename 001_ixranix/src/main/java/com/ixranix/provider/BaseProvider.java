package com.ixranix.provider;

import com.ixranix.util.StringUtils;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.server.ResponseUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Path;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.output.StringBuilderWriter;
import org.eclipse.jetty.http.CompressedContentFormat;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ResourceContentFactory;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for request handlers mounted under a virtual path. It offers HTML writing helpers and sends
 * responses through ResponseUtils or Jetty's ResourceService.
 */
public abstract class BaseProvider {

    private static final Logger logger = LoggerFactory.getLogger(BaseProvider.class.getName());

    private final String providerVirtualPath;
    private final String rootPath;
    private final ResourceService resourceService;
    /**
     * One ResourceService is shared by all requests to this provider. The file to serve is
     * therefore passed per thread, set just before doGet and cleared right after.
     */
    private final ThreadLocal<Path> servedFilePath = new ThreadLocal<>();

    protected UserPreferences userPrefs;

    protected BaseProvider(String path, UserPreferences userPrefs) {
        this.userPrefs = userPrefs;

        String reverseProxyPrefix = userPrefs.getReverseProxyPrefix();
        if (!StringUtils.isBlank(reverseProxyPrefix)) {
            // A prefix of "books" gives "/books". A blank prefix gives "", so every generated link
            // starts at "/".
            rootPath = "/" + reverseProxyPrefix;
        } else {
            rootPath = "";
        }

        // With prefix "books" and path "comics" this gives "/books/comics/". A null path gives
        // "/books/", or "/" when there is no prefix.
        this.providerVirtualPath = ((path != null) ? rootPath + "/" + path + "/" : rootPath + "/");

        // Initialize a ResourceService which is used for serving files (delegated to Jetty)
        this.resourceService = new ResourceService();
        this.resourceService.setAcceptRanges(true);
        // Directory URLs are never listed.
        this.resourceService.setDirAllowed(false);
        this.resourceService.setEtags(true);
        this.resourceService.setPathInfoOnly(true);

        // The requested name s is ignored. Only the path that serveFile pinned on the current
        // thread is ever served, whatever the request URL says.
        ResourceFactory resourceFactory = s -> new PathResource(this.servedFilePath.get());
        // MIME types come from ResponseUtils.MIME_TYPES, and no precompressed variants are looked
        // up.
        this.resourceService.setContentFactory(new ResourceContentFactory(resourceFactory, ResponseUtils.MIME_TYPES, CompressedContentFormat.NONE));
    }

    public String getProviderVirtualPath() {
        return this.providerVirtualPath;
    }

    public String getRootPath() {
        return this.rootPath;
    }

    public abstract boolean isSecured();

    public abstract void processRequest(String target, Request baseRequest, HttpServletResponse response, User principal) throws Exception;

    // *****************************************************
    // Various URL-related helpers
    // *****************************************************

    protected void writeLink(XMLStreamWriter writer, String linkName, String linkURL, String attributeName, String attributeValue, String scriptName) throws XMLStreamException {
        // attributeName becomes the id and attributeValue the class. A null optional attribute is
        // simply omitted. linkName goes through writeCharacters, so markup characters in it are
        // escaped.
        writer.writeStartElement("a");
        writer.writeAttribute("href", linkURL);
        if(attributeName != null){writer.writeAttribute("id", attributeName);}
        if(attributeValue != null){writer.writeAttribute("class", attributeValue);}
        if(scriptName != null){writer.writeAttribute("onclick", scriptName);}
        writer.writeCharacters(linkName);
        writer.writeEndElement();
    }
    protected void writeLink(XMLStreamWriter writer, String linkName, String linkURL, String attributeName, String attributeValue) throws XMLStreamException {
        writeLink(writer, linkName, linkURL, attributeName, attributeValue, null);
    }

    protected String decodeURL(String linkURL) {
        // Only each "%20" is rewritten to "+". Other escapes are kept, so "a%20b%2C" becomes
        // "a+b%2C".
        String url = linkURL.replace("%20", "+");
        return url;
    }

    // *****************************************************
    // Various HTML-related helpers
    // *****************************************************

    protected XMLStreamWriter createXmlStreamWriter(StringBuilder buffer) throws XMLStreamException {
        Writer stringWriter = new StringBuilderWriter(buffer);
        // Output is appended to the caller's buffer. A new factory is obtained on every call.
        return XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);
    }

    /**
     * Leaves html and body open. The caller must write its content and then call writeFooter, or
     * the document stays unclosed.
     */
    protected void writeHeader(XMLStreamWriter writer, String cssFileName) throws XMLStreamException {
        writer.writeDTD("<!doctype html>");
        writer.writeStartElement("html");
        writer.writeStartElement("head");
        writer.writeStartElement("meta");
        writer.writeAttribute("http-equiv", "Content-Type");
        writer.writeAttribute("content", "text/html; charset=UTF-8");
        writer.writeEndElement();
        writer.writeStartElement("link");
        writer.writeAttribute("rel", "stylesheet");
        writer.writeAttribute("type", "text/css");
        // With a null cssFileName the stylesheet link is still written, just without an href.
        if(cssFileName != null){writer.writeAttribute("href", getRootPath() + "/theme/" + cssFileName);}
        writer.writeEndElement();
        writer.writeStartElement("title");
        writer.writeCharacters("Ixranix");
        writer.writeEndElement();

        // Some more info to add mobile web app functionality on iOS devices
        writer.writeStartElement("meta");
        writer.writeAttribute("name", "mobile-web-app-capable");
        writer.writeAttribute("content", "yes");
        writer.writeEndElement();
        writer.writeStartElement("link");
        writer.writeAttribute("rel", "apple-touch-icon");
        writer.writeAttribute("sizes", "120x120");
        writer.writeAttribute("href", getRootPath() + "/theme/common/apple-touch-icon-120x120.png");
        writer.writeEndElement();
        writer.writeStartElement("link");
        writer.writeAttribute("rel", "apple-touch-icon");
        writer.writeAttribute("sizes", "152x152");
        writer.writeAttribute("href", getRootPath() + "/theme/common/apple-touch-icon-152x152.png");
        writer.writeEndElement();
        writer.writeStartElement("link");
        writer.writeAttribute("rel", "apple-touch-icon");
        writer.writeAttribute("sizes", "180x180");
        writer.writeAttribute("href", getRootPath() + "/theme/common/apple-touch-icon-180x180.png");
        writer.writeEndElement();

        // Icons of various sizes
        writer.writeStartElement("link");
        writer.writeAttribute("rel", "icon");
        writer.writeAttribute("type", "image/png");
        writer.writeAttribute("sizes", "16x16");
        writer.writeAttribute("href", getRootPath() + "/theme/common/favicon-16x16.png");
        writer.writeEndElement();
        writer.writeStartElement("link");
        writer.writeAttribute("rel", "icon");
        writer.writeAttribute("type", "image/png");
        writer.writeAttribute("sizes", "32x32");
        writer.writeAttribute("href", getRootPath() + "/theme/common/favicon-32x32.png");
        writer.writeEndElement();

        writer.writeStartElement("link");
        writer.writeAttribute("rel", "icon");
        writer.writeAttribute("type", "image/png");
        writer.writeAttribute("sizes", "96x96");
        writer.writeAttribute("href", getRootPath() + "/theme/common/favicon-96x96.png");
        writer.writeEndElement();
        writer.writeStartElement("link");
        writer.writeAttribute("rel", "icon");
        writer.writeAttribute("type", "image/png");
        writer.writeAttribute("sizes", "192x192");
        writer.writeAttribute("href", getRootPath() + "/theme/common/android-chrome-192x192.png");
        writer.writeEndElement();

        writer.writeStartElement("meta");
        writer.writeAttribute("name", "msapplication-TileColor");
        writer.writeAttribute("content", "#2b5797");
        writer.writeEndElement();
        writer.writeStartElement("meta");
        writer.writeAttribute("name", "msapplication-TileImage");
        writer.writeAttribute("content", getRootPath() + "/theme/common/mstile-144x144.png");
        writer.writeEndElement();

        // Our own scripts
        writer.writeStartElement("script");
        writer.writeAttribute("type", "text/javascript");
        writer.writeAttribute("src", getRootPath() + "/scripts/tools.js");
        writer.writeEndElement();
        writer.writeStartElement("script");
        writer.writeAttribute("type", "text/javascript");
        writer.writeAttribute("src", getRootPath() + "/theme/common/themeScript.js");
        writer.writeEndElement();

        writer.writeEndElement(); // Close HEAD.
        // Body stays open for the caller's content.
        writer.writeStartElement("body");
    }

    /**
     * Closes exactly two elements, so the caller must have closed everything it opened after
     * writeHeader.
     */
    protected void writeFooter(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeEndElement(); // Close BODY.
        writer.writeEndElement(); // Close HTML.
    }

    // *****************************************************
    // Generic HTTP method helpers
    // *****************************************************

    public void serveError(Request request, HttpServletResponse response, int status, String html) {
        ResponseUtils.sendError(request, response, status, html);
    }

    public void serveHtml(Request request, HttpServletResponse response, String html) {
        ResponseUtils.sendHtml(request, response, html);
    }

    public void serveXml(Request request, HttpServletResponse response, String xml) {
        ResponseUtils.sendXml(request, response, xml);
    }
    public void serveText(Request request, HttpServletResponse response, String mimeType, String text, String fileName, int mDays) {
        ResponseUtils.sendContent(text, request, response, HttpServletResponse.SC_OK, mimeType,fileName,mDays);
    }
    public void serveText(Request request, HttpServletResponse response, String mimeType, String text) {
        ResponseUtils.sendContent(text, request, response, HttpServletResponse.SC_OK, mimeType);
    }
    public void serveText(Request request, HttpServletResponse response, int status, String mimeType, String text, String fileName, int mDays) {
        ResponseUtils.sendContent(text, request, response, status, mimeType,fileName,mDays);
    }
    public void serveText(Request request, HttpServletResponse response, int status, String mimeType, String text) {
        ResponseUtils.sendContent(text, request, response, status, mimeType);
    }

    public void serveFile(Request request, HttpServletResponse response, Path filePath) {
        ResponseUtils.checkNotHandled(request);

        // Delegate to Jetty's ResourceService the correct serving of the file (ranges, etags, etc.)
        try {
            this.servedFilePath.set(filePath);
            this.resourceService.doGet(request, response);
            // The request is only marked handled once doGet returns without throwing. On failure,
            // serveError sends the response instead.
            request.setHandled(true);
        } catch (ServletException | IOException e) {
            logger.error("Could not serve file with URI: " + request.getRequestURI(), e);
            // The response body includes the exception's class name and message.
            serveError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "An error occurred while serving file: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        } finally {
            // Cleared in finally so a thread that handles a later request never sees this path.
            this.servedFilePath.remove();
        }
    }

    public void serveFileAndForceMimeType(Request request, HttpServletResponse response, Path filePath) {
        serveFile(request, response, filePath);
    }

    public void serveStream(Request request, HttpServletResponse response, InputStream stream, String mimeType, String filename, int maxDays) {
        ResponseUtils.sendStream(request, response, stream, mimeType, filename, maxDays);
    }

    public void serveCss(Request request, HttpServletResponse response, String css, String filename, int mDays) {
        ResponseUtils.sendCss(request, response, css, filename, mDays);
    }

    public void serveNotModified(Request request, HttpServletResponse response, String fileName, int mDays) {
        ResponseUtils.sendNotModified(request, response, fileName, mDays);
    }

    public void serveRedirection(Request request, HttpServletResponse response, String redirectionTarget) {
        ResponseUtils.sendRedirect(request, response, redirectionTarget);
    }

}
