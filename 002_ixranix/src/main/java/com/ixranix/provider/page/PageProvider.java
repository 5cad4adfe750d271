/*
 * Answers reader requests under a servlet path. A path that starts with a digit is a document id:
 * the requested page is extracted, optionally downscaled, encoded as JPEG and sent. Any other path
 * names a reader resource or template loaded from the classpath. Subclasses decide which items
 * exist, which file holds their pages, the resource folder and the template names. Pages are
 * tagged with the item's etag and resources with the build or server id, so a matching
 * If-None-Match header gets a not-modified reply. Missing, unauthorized or unreadable pages are
 * answered with a bundled error image rather than an error status.
 */
package com.ixranix.provider.page;

import com.ixranix.Ixranix;
import com.ixranix.library.LibraryItem;
import com.ixranix.pref.ContentPath;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.server.HttpResponses;
import com.ixranix.util.ComicArchives;
import com.ixranix.util.ImageUtils;
import com.ixranix.util.RequestParams;
import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PageProvider extends WebHandler {
	private static Logger logger = LoggerFactory.getLogger(PageProvider.class.getName());
	/**
	 * Cache lifetime for tagged responses, one hour in seconds.
	 */
	private static final int cacheSeconds = 3600;
	private static final String ERROR_IMAGE = "fileerror.png";
	private String versionTag = Ixranix.getBuildId();
	/**
	 * Built while the base constructor runs, from the subclass's servlet path, for example
	 * "/comicreader/".
	 */
	private String resourcePrefix = "/" + getServletPath() + "/";

	public PageProvider(UserPreferences preferences, List<ContentPath> contentPaths) {
		super(preferences, contentPaths);
	}

	abstract boolean isProviderEnabled();

	/**
	 * Returns null when the id is unknown or the item can't be read online; handle then sends the
	 * error image.
	 */
	abstract LibraryItem findEntry(long id);

	abstract File getFile(LibraryItem item);

	abstract String getResourceDir();

	abstract List<String> getTemplateFiles();

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletResponse response, User user) throws Exception {
		if (isProviderEnabled()) {
			// The part after the URL prefix, for example "42" for a page request or "reader.html"
			// for a resource.
			String requestUri = target.substring(getUrlPrefix().length());
			String clientEtag = baseRequest.getHeader(HttpHeader.IF_NONE_MATCH.asString());
			if (Character.isDigit(requestUri.charAt(0))) {
				// Document page
				long entryId = Long.parseLong(requestUri);
				LibraryItem item = findEntry(entryId);
				// Authorization is checked against the item's file path.
				if (item == null || !isAuthorizedFor(user, item.getPath())) {
					logger.warn("Entry not available, either you don't have the right to see it or it is a file format not supported for online reading. ID: " + entryId);
					InputStream is = getClass().getClassLoader().getResourceAsStream(ERROR_IMAGE);
					sendStream(baseRequest, response, is, "image/png", null, 0);
					return;
				}
				// The optional "opening" parameter only controls whether the start of reading is
				// logged.
				boolean isStartingReading = Boolean.parseBoolean(RequestParams.getParameterOrDefault(baseRequest, "opening", "false"));
				String readerId = (user != null) ? user.getName() : "Someone";
				if (isStartingReading) {
					logger.info("{} is reading {}", readerId, item.getPath());
				}
				String pageIndexString = baseRequest.getParameter("page");
				String desiredImageWidthString = baseRequest.getParameter("width");
				// A value of -1 means no width was asked for, and the page keeps its size.
				// Fractional widths are rounded, so "799.6" becomes 800.
				int desiredImageWidth = -1;
				if (desiredImageWidthString != null) {
					desiredImageWidth = Math.round(Float.parseFloat(desiredImageWidthString));
				}
				servePage(baseRequest, response, item, Integer.parseInt(pageIndexString), desiredImageWidth, clientEtag);
			} else {
				// Document resource
				serveResource(baseRequest, response, requestUri, clientEtag);
			}
		}
	}

	/**
	 * Compares the client's tag with the item's etag first, so an unchanged item costs no page
	 * extraction. Any exception while reading, resizing or encoding switches the reply to the
	 * error image.
	 */
	private void servePage(Request baseRequest, HttpServletResponse response, LibraryItem item, int pageIndex, int desiredImageWidth, String clientEtag) {
		InputStream is;
		String mimeType;
		String itemEtag = String.valueOf(item.getEtag());
		String pageTag = itemEtag;
		if (TextUtils.equalsNullSafe(clientEtag, itemEtag)) {
			sendNotModified(baseRequest, response, itemEtag, cacheSeconds);
		} else {
			try {
				BufferedImage bi = ComicArchives.readPage(getFile(item), pageIndex);
				int width = bi.getWidth();
				int height = bi.getHeight();
				// Pages are only shrunk, never enlarged. Portrait pages go to the desired width.
				// Landscape or square pages may be twice that width: with width 800, a
				// 2000-pixel-wide page becomes 1600 wide, while a 1500-wide page is kept.
				if (desiredImageWidth > 0 && width > desiredImageWidth) {
					if (width < height) {
						bi = ImageUtils.resizeToWidth(bi, desiredImageWidth);
					} else if (width > desiredImageWidth * 2) {
						bi = ImageUtils.resizeToWidth(bi, desiredImageWidth * 2);
					}
				}
				// Encode the page as JPEG with an explicit compression quality
				ImageWriter imageWriter = ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam param = imageWriter.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// Quality is 0.8 on the 0-to-1 scale; the explicit mode set just before is what
				// lets this value apply.
				param.setCompressionQuality(0.8f);
				ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
				imageWriter.setOutput(new MemoryCacheImageOutputStream(byteArrayOS));
				try {
					imageWriter.write(null, new IIOImage(bi, null, null), param);
				} finally {
					// Releases the writer even if encoding fails.
					imageWriter.dispose();
				}
				is = new ByteArrayInputStream(byteArrayOS.toByteArray());
				mimeType = "image/jpeg";
			} catch (Exception e) {
				logger.warn("Could not extract page {} from document {} ({})", pageIndex, item.getPath(), e.getClass().getSimpleName());
				// Fall back to the error image
				is = getClass().getClassLoader().getResourceAsStream(ERROR_IMAGE);
				mimeType = "image/png";
				// The error image is neither tagged nor cached, so the page is asked for again
				pageTag = null;
			}
			sendStream(baseRequest, response, is, mimeType, pageTag, pageTag == null ? 0 : cacheSeconds);
			// The stream is closed after sending, whether it holds the JPEG bytes or the error
			// image.
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Resolves target inside the subclass's resource folder on the classpath. Only files with a
	 * known MIME type are sent: templates as rewritten text, other files as a raw stream.
	 */
	private void serveResource(Request baseRequest, HttpServletResponse response, String target, String clientEtag) throws IOException {
		// Static resources are tagged with the build id, so cached copies go stale with each new
		// build; templates with the server id they are sent with.
		String tag = getTemplateFiles().contains(target) ? Ixranix.getServerId() : versionTag;
		if (TextUtils.equalsNullSafe(clientEtag, tag)) {
			sendNotModified(baseRequest, response, tag, cacheSeconds);
		} else {
			InputStream is = getClass().getClassLoader().getResourceAsStream(getResourceDir() + "/" + target);
			if (is != null) {
				String mimeType = HttpResponses.mimeTypes.getMimeByExtension(target);
				if (mimeType != null) {
					// Templates are read whole as UTF-8 so their URLs can be rewritten before
					// sending.
					if (getTemplateFiles().contains(target)) {
						StringWriter writer = new StringWriter();
						IOUtils.copy(is, writer, "UTF-8");
						is.close();
						String content = writer.toString();
						if (!"/".equals(getRootUrl())) {
							// For both readers the search pattern is "/comicreader/". It is
							// replaced with this handler's URL prefix, with "bookreader" swapped
							// for "comicreader", so template links follow a non-root mount point
							// and point at the comic reader's resources. replaceAll treats the
							// pattern as a regular expression.
							content = content.replaceAll(resourcePrefix.replaceAll("bookreader", "comicreader"), getUrlPrefix().replaceAll("bookreader", "comicreader"));
						}
						sendText(baseRequest, response, content, mimeType, Ixranix.getServerId(), cacheSeconds);
					} else {
						sendStream(baseRequest, response, is, mimeType, versionTag, cacheSeconds);
					}
				} else {
					// The stream was opened but nothing will read it, so it is closed here.
					is.close();
					logger.error("Trying to access unknown resource type from comics reader");
					sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Trying to access unknown resource type from comics reader");
				}
			} else {
				logger.error("Comics reader resource not found");
				sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Comics reader resource not found");
			}
		}
	}

}
