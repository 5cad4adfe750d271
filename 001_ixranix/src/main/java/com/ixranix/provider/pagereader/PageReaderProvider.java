/*
 * Serves single pages of stored documents as JPEG images, and the page reader's own static
 * resources from the classpath. processRequest strips the provider path from the target. A
 * remainder starting with a digit is a document id, checked through BookService, and the requested
 * page is extracted, resized to the client's width and encoded. Any other remainder names a
 * resource. Both branches answer a matching If-None-Match with not-modified and otherwise send
 * content cached for an hour, while unreadable documents or failed pages get an uncached error
 * image.
 */
package com.ixranix.provider.pagereader;

import com.ixranix.Ixranix;
import com.ixranix.data.Document;
import com.ixranix.data.access.BookService;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.BaseProvider;
import com.ixranix.server.ResponseUtils;
import com.ixranix.util.ImageResizer;
import com.ixranix.util.PageExtractor;
import com.ixranix.util.RequestUtils;
import com.ixranix.util.StringHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageReaderProvider extends BaseProvider {
    private static final Logger logger = LoggerFactory.getLogger(PageReaderProvider.class.getName());
    /**
     * One hour, used as the max age of every cached response.
     */
    private static final int maxAgeSeconds = 60 * 60;
    private static final String errorImageName = "fileerror.png";

    /**
     * Etag for streamed reader resources; servePage declares a local etag of the same name that
     * hides this field.
     */
    private final String etag = Ixranix.getResourceEtag();
    private final String virtualPathPrefix;

    public static final String PROVIDER_NAME = "pagereader";
    private static final String READER_NAME = "pagereader";
    /**
     * Exact relative names of resources whose text is rewritten before serving; other resources
     * are streamed unchanged.
     */
    private static final List<String> TEXT_RESOURCES = Arrays.asList(
            READER_NAME + ".css",
            "reader.html");
    private final BookService bookService;

    public PageReaderProvider(final UserPreferences userPrefs, final BookService bookService) {
        super(PROVIDER_NAME, userPrefs);
        this.bookService = bookService;
        // The literal /pagereader/ prefix that serveResource replaces inside text resources.
        this.virtualPathPrefix = "/" + READER_NAME + "/";
    }

    @Override
    public boolean isSecured() {
        return true;
    }

    @Override
    public void processRequest(final String target, final Request baseRequest, final HttpServletResponse response,
                               final User user) throws Exception {

        // What follows the provider's virtual path, e.g. 42 for a page request or pagereader.css
        // for a resource.
        final String requestPath = target.substring(getProviderVirtualPath().length());
        final String etagRequest = baseRequest.getHeader(HttpHeader.IF_NONE_MATCH.asString());

        if (Character.isDigit(requestPath.charAt(0))) { // page reading request

            // The whole remainder must parse as a long, so a page request path holds only the id.
            final long idEntry = Long.parseLong(requestPath);
            final Document document = bookService.getDocument(idEntry);
            // A missing document and one the user may not read are answered alike, with the error
            // image, no etag and max age 0.
            if (document == null || !bookService.canRead(user, document)) {
                logger.warn("Entry not available, either you don't have the right to see it or it is a file format not supported for online reading. ID: " + idEntry);
                serveStream(baseRequest, response, this.getClass().getClassLoader().getResourceAsStream(errorImageName),
                        "image/png", null, 0);
                return;
            }

            // Only requests with opening set to true are logged; the parameter defaults to false.
            final boolean opening = Boolean.parseBoolean(RequestUtils.getParameter(baseRequest, "opening", "false"));
            final String readerName = (user != null) ? user.getName() : "Someone";
            if (opening) {
                logger.info("{} is reading {}", readerName, document.getName());
            }

            final String pageStr = baseRequest.getParameter("page");
            final String widthStr = baseRequest.getParameter("width");

            // The width parameter may be fractional and is rounded, e.g. 799.6 becomes 800;
            // without it width is -1, which disables resizing.
            servePage(baseRequest, response, document, Integer.parseInt(pageStr),
                    (widthStr != null) ? Math.round(Float.parseFloat(widthStr)) : -1, etagRequest);
        } else { // resource request
            serveResource(baseRequest, response, requestPath, etagRequest);
        }
    }

    private void servePage(final Request baseRequest, final HttpServletResponse response, final Document document,
                           final int pageNumber, final int width, final String etagRequest) {

        // The page etag is the document's last-modified value alone, so it is the same for every
        // page and width of one document.
        final String etag = String.valueOf(document.getLastModified());
        if (StringHelper.matchesEtag(etagRequest, etag)) {
            serveNotModified(baseRequest, response, etag, maxAgeSeconds);
        } else {
            String mimeType;
            InputStream inputStream;
            String pageEtag = etag;
            int pageMaxAge = maxAgeSeconds;
            try {
                final BufferedImage bufferedImage = PageExtractor.extractPage(new File(document.getFilePath()), pageNumber);

                // resize if needed
                final int imageWidth = bufferedImage.getWidth();
                final int imageHeight = bufferedImage.getHeight();
                BufferedImage resizedBufferedImage = bufferedImage;
                // Only images wider than the requested width are reduced. With width 800, a
                // portrait 1200x1800 page is scaled to 800 wide and a 2000x1400 page to 1600. A
                // 1400x1000 page stays as is because it is not wider than 1600.
                if (width > 0 && imageWidth > width) {
                    if (imageWidth < imageHeight) {
                        resizedBufferedImage = ImageResizer.resizeToWidth(resizedBufferedImage, width);
                    } else if (imageWidth > 2 * width) {
                        resizedBufferedImage = ImageResizer.resizeToWidth(resizedBufferedImage, 2 * width);
                    }
                }

                // Takes the first registered JPEG writer; if none exists, next() throws and the
                // catch below serves the error image.
                final ImageWriter imageWriter = ImageIO.getImageWritersByFormatName("jpeg").next();
                final ImageWriteParam param = imageWriter.getDefaultWriteParam();
                // Explicit mode is required for setCompressionQuality to take effect; 0.8 is the
                // quality used for every page.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(0.8F);

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                imageWriter.setOutput(new MemoryCacheImageOutputStream(baos));
                final IIOImage image = new IIOImage(resizedBufferedImage, null, null);
                try {
                    imageWriter.write(null, image, param);
                } finally {
                    // Dispose after write, also when it fails, to release the writer's native resources.
                    imageWriter.dispose();
                }

                mimeType = "image/jpeg";
                inputStream = new ByteArrayInputStream(baos.toByteArray());
            } catch (Exception e) {
                logger.warn("Could not extract page {} from document {} ({})", pageNumber, document.getFilePath(), e.getClass().getSimpleName());
                mimeType = "image/png";
                inputStream = this.getClass().getClassLoader().getResourceAsStream(errorImageName);
                // As for a missing entry, the error image gets no etag and max age 0, so it is not
                // cached.
                pageEtag = null;
                pageMaxAge = 0;
            }
            serveStream(baseRequest, response, inputStream, mimeType, pageEtag, pageMaxAge);
        }
    }

    private void serveResource(final Request baseRequest, final HttpServletResponse response,
                               final String target, final String etagRequest) throws IOException {

        // A match against the resource etag returns not-modified before the classpath is read.
        if (StringHelper.matchesEtag(etagRequest, etag)) {
            serveNotModified(baseRequest, response, etag, maxAgeSeconds);
        } else {
            // Resources are looked up under pagereader/ on the classpath, using the request
            // remainder as the relative name.
            final InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(READER_NAME + "/" + target);
            if (inputStream != null) {
                // The MIME type comes from the file extension; an unknown extension gives a 500
                // even though the resource exists.
                final String mimeType = ResponseUtils.MIME_TYPES.getMimeByExtension(target);
                if (mimeType != null) {
                    if (TEXT_RESOURCES.contains(target)) {
                        final StringWriter writer = new StringWriter();
                        IOUtils.copy(inputStream, writer, "UTF-8");
                        final String content = writer.toString();
                        // When a root path is configured, every /pagereader/ in the text becomes
                        // the provider's virtual path. replaceAll treats the prefix as a regular
                        // expression, and this prefix contains no special characters.
                        final String finalContent = getRootPath().isEmpty() ? content : content.replaceAll(virtualPathPrefix, getProviderVirtualPath());
                        // Rewritten text is sent with the text-resource etag rather than the field
                        // used for streamed resources.
                        serveText(baseRequest, response, finalContent, mimeType, Ixranix.getTextResourceEtag(), maxAgeSeconds);
                    } else {
                        serveStream(baseRequest, response, inputStream, mimeType, this.etag, maxAgeSeconds);
                    }
                } else {
                    final String errorMsg = "Trying to access unknown resource type from page reader";
                    logger.error(errorMsg);
                    serveError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMsg);
                }
            } else {
                final String errorMsg = "Page reader resource not found";
                logger.error(errorMsg + ": " + target);
                serveError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, errorMsg);
            }
            // The resource stream is closed here: neither serveStream nor the text copy closes it.
            IOUtils.closeQuietly(inputStream);
        }
    }

}
