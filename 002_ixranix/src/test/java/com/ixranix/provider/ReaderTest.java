/*
 * Builds a small library in the temp dir from files made in code: two comics, a PDF and an EPUB.
 * It then starts one server under the reverse proxy prefix ixr and polls the latest listings until
 * all four files have ids. Each test looks up an id by file name in the shared ids map and calls
 * reader URLs under /ixr/. These cover page images, the readers' static files, EPUB chapters, the
 * table of contents and the bookmark API. The helpers check the status or content type before
 * returning, and build the PNG, XHTML and zip content that the library needs.
 */
package com.ixranix.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixranix.TestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The comic/book page reader and the epub reader, through the running program under the reverse
 * proxy prefix "ixr".
 */
class ReaderTest {

	@TempDir
	static Path dir;
	static TestServer server;
	/**
	 * Maps file name to scanned id. start fills it and the tests only read it.
	 */
	static Map<String, String> ids = new HashMap<>();

	@BeforeAll
	static void start() throws Exception {
		Path comics = Files.createDirectories(dir.resolve("comics"));
		Path books = Files.createDirectories(dir.resolve("books"));
		Path work = Files.createDirectories(dir.resolve("work"));
		// A font stylesheet in the work folder's fonts directory, which the epub reader is
		// expected to list and include in its CSS.
		Files.createDirectories(work.resolve("fonts"));
		Files.writeString(work.resolve("fonts/Serifa.css"), "@font-face { font-family: 'Serifa'; src: url(fonts/Serifa.woff); }");

		// A portrait page then a landscape double page
		zip(comics.resolve("strip.cbz"), "p0.png", png(400, 600), "p1.png", png(900, 300));
		// A zip whose only page is not image data, used by the error image test.
		zip(comics.resolve("broken.cbz"), "p0.png", "not an image".getBytes(StandardCharsets.UTF_8));
		// PDFBox writes a one-page PDF of 300 by 400 points.
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage(new PDRectangle(300, 400)));
			pdf.save(books.resolve("paper.pdf").toFile());
		}
		// The OPF lists two chapters in spine order, a stylesheet and the NCX, which the spine
		// names as its table of contents.
		String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Novel</dc:title></metadata><manifest>"
				+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
		// The NCX maps labels to chapter files, and the toc page turns these into links.
		String ncx = "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
				+ "<docTitle><text>Novel</text></docTitle><navMap>"
				+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>First</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Second</text></navLabel><content src=\"ch2.xhtml\"/></navPoint>"
				+ "</navMap></ncx>";
		// container.xml points to OEBPS/content.opf. zip writes entries in the order given, so
		// mimetype comes first.
		zip(books.resolve("novel.epub"), "mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8),
				"META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8),
				"OEBPS/content.opf", opf.getBytes(StandardCharsets.UTF_8), "OEBPS/toc.ncx", ncx.getBytes(StandardCharsets.UTF_8),
				"OEBPS/style.css", "p { color: #333; }".getBytes(StandardCharsets.UTF_8),
				"OEBPS/ch1.xhtml", chapter("One"), "OEBPS/ch2.xhtml", chapter("Two"));

		// The preferences turn on the scan at launch and set the prefix ixr, with which every
		// request path below begins.
		server = TestServer.start(work, "{\"comicsPaths\":[{\"pathString\":\"" + json(comics) + "\",\"userName\":[]}],"
				+ "\"booksPaths\":[{\"pathString\":\"" + json(books) + "\",\"userName\":[]}],"
				+ "\"autoScanAtLaunch\":true,\"reverseProxyPrefix\":\"ixr\"}");

		// Ids of the scanned files, read from the "latest" listings (cover links end with <id>/<name>?cover=true)
		Pattern cover = Pattern.compile("/(\\d+)/([^/\"?]+)\\?cover=true");
		// Polls for up to 60 seconds, every 300 ms, until four distinct file names have been
		// captured.
		long end = System.currentTimeMillis() + 60000;
		while (ids.size() < 4 && System.currentTimeMillis() < end) {
			for (String section : new String[] { "comics", "books" }) {
				Matcher m = cover.matcher(server.get(server.library("/ixr/" + section + "/?latest=true")).body());
				while (m.find()) {
					// A name seen again just overwrites its entry, so ids.size() counts distinct
					// files.
					ids.put(m.group(2), m.group(1));
				}
			}
			Thread.sleep(300);
		}
		// On timeout, the message shows what was found and the server's output.
		assertEquals(4, ids.size(), "scanned files: " + ids + "\n" + server.output());
	}

	@AfterAll
	static void stop() throws Exception {
		// start may fail before server is set, so the close is guarded.
		if (server != null) {
			server.close();
		}
	}

	@Test
	void pagesComeBackAsJpegOnlyShrunk() throws Exception {
		String comic = "/ixr/comicreader/" + ids.get("strip.cbz");
		// The portrait page, 400 wide, asked for at width 200 is shrunk to 200.
		HttpResponse<byte[]> portrait = server.getBytes(server.library(comic + "?page=0&width=200&opening=true"));
		assertEquals("image/jpeg", portrait.headers().firstValue("Content-Type").orElse("").split(";")[0]);
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(portrait.body())).getWidth());
		// A landscape page may be twice the width
		assertEquals(400, image(comic + "?page=1&width=200").getWidth());
		assertEquals(900, image(comic + "?page=1&width=500").getWidth());

		// The response must carry an ETag, and sending it back in If-None-Match gives 304 Not
		// Modified.
		String etag = portrait.headers().firstValue("ETag").orElse(null);
		assertNotNull(etag);
		assertEquals(304, server.getBytes(server.library(comic + "?page=1&width=200"), "If-None-Match", etag).statusCode());

		// The 300-point-wide PDF page asked for at width 500 comes back 500 pixels wide.
		assertEquals(500, image("/ixr/bookreader/" + ids.get("paper.pdf") + "?page=0&width=500").getWidth());
		// The epub is no page book
		assertArrayEquals(errorImage(), server.getBytes(server.library("/ixr/bookreader/" + ids.get("novel.epub") + "?page=0")).body());
	}

	@Test
	void unreadablePageGivesErrorImage() throws Exception {
		HttpResponse<byte[]> response = server.getBytes(server.library("/ixr/comicreader/" + ids.get("broken.cbz") + "?page=0&width=200"));
		// The error image is a PNG, matched byte for byte with fileerror.png from the test
		// classpath.
		assertEquals("image/png", response.headers().firstValue("Content-Type").orElse("").split(";")[0]);
		assertArrayEquals(errorImage(), response.body());
		// not tagged nor cached, so a later try asks for the page again
		assertTrue(response.headers().firstValue("ETag").isEmpty() && response.headers().firstValue("Cache-Control").isEmpty(), response.headers().toString());
	}

	@Test
	void readerFilesAreServedUnderThePrefix() throws Exception {
		// Both readers' HTML refers to the comic reader's CSS and script under the prefix, and to
		// no path without it.
		for (String reader : new String[] { "comicreader", "bookreader" }) {
			String html = server.get(server.library("/ixr/" + reader + "/reader.html")).body();
			assertTrue(html.contains("\"/ixr/comicreader/comicreader.css\"") && html.contains("\"/ixr/comicreader/reader.js\""), html);
			assertFalse(html.contains("\"/comicreader/"), html);
		}
		HttpResponse<String> script = server.get(server.library("/ixr/comicreader/reader.js"));
		assertEquals(200, script.statusCode());
		// The script uses the bookmark API.
		assertTrue(script.body().contains("user-api/bookmark"));
		// An unknown file under the reader path is 404.
		assertEquals(404, server.get(server.library("/ixr/comicreader/missing.js")).statusCode());
	}

	@Test
	void epubOpensAtItsBookmark() throws Exception {
		String id = ids.get("novel.epub");
		// opening=true redirects to the chapter where reading resumes. With no bookmark, that is
		// the first chapter.
		String start = "/ixr/epubreader/" + id + "/?opening=true";
		assertTrue(location(start).endsWith("/ixr/epubreader/" + id + "/ch1.xhtml"));

		// In mark 1#0.5 the part before # is a spine index: 1 picks the second chapter.
		String bookmark = "{\"documentId\":" + id + ",\"isBook\":true,\"mark\":\"1#0.5\",\"isFinished\":false,\"lastUpdate\":0}";
		// PUT stores the bookmark as JSON and answers 204 No Content.
		HttpResponse<String> put = server.send(HttpRequest.newBuilder(server.library("/ixr/user-api/bookmark?docId=" + id + "&isBook=true"))
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(bookmark)).build());
		assertEquals(204, put.statusCode());
		assertTrue(server.get(server.library("/ixr/user-api/bookmark?docId=" + id + "&isBook=true")).body().contains("\"mark\":\"1#0.5\""));
		assertTrue(location(start).endsWith("/ixr/epubreader/" + id + "/ch2.xhtml"));

		// a malformed or stale bookmark opens the book at its start
		for (String mark : new String[] { "x#0.5", "7#0.5" }) {
			// x is not a number and 7 is past the two spine items, so both open ch1.
			put = server.send(HttpRequest.newBuilder(server.library("/ixr/user-api/bookmark?docId=" + id + "&isBook=true"))
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(bookmark.replace("1#0.5", mark))).build());
			assertEquals(204, put.statusCode());
			assertTrue(location(start).endsWith("/ixr/epubreader/" + id + "/ch1.xhtml"), mark);
		}
	}

	@Test
	void epubThatCannotBeOpenedClosesCleanly() throws Exception {
		// An EpubResource built on a file that is not a zip is closed at once. The test passes if
		// neither step throws.
		new com.ixranix.fileformat.epub.EpubResource(Files.writeString(dir.resolve("bad.epub"), "not a zip")).close();
	}

	@Test
	void chapterIsRewrittenWithTheReader() throws Exception {
		String id = ids.get("novel.epub");
		HttpResponse<String> chapter = server.get(server.library("/ixr/epubreader/" + id + "/ch1.xhtml"));
		// Parameters after ; are ignored, and the chapter must be sent as XHTML.
		assertEquals("application/xhtml+xml", chapter.headers().firstValue("Content-Type").orElse("").split(";")[0]);
		String xhtml = chapter.body();
		// The rewritten chapter must carry the reader app, the next-chapter control, the menu
		// frame, a font list with Serifa from the work folder, the prefixed script paths and the
		// original text.
		for (String part : new String[] { "ng-app=\"readerApp\"", "ng-controller=\"readerController\"", "id=\"nextchapter\"",
				"id=\"menuFrame\"", "fontList = ['Default'", ",'Serifa'", 
				"/ixr/epubreader/static/angular.min.js", "/ixr/epubreader/static/angular-cookies.min.js",
				"/ixr/epubreader/static/epubreader.js", "<p>One</p>" }) {
			assertTrue(xhtml.contains(part), part + " in " + xhtml);
		}
		// The first chapter has no previous-chapter control.
		assertFalse(xhtml.contains("id=\"prevchapter\""));
		// (?s) lets . match across lines. The page must hold spine index 0 and the prefix ixr in
		// their divs.
		assertTrue(xhtml.matches("(?s).*<div id=\"spineIndex\">\\s*0\\s*</div>.*<div id=\"proxyPrefix\">\\s*ixr\\s*</div>.*"), xhtml);
		// Well-formed, as the browser reads it as XML
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xhtml.getBytes(StandardCharsets.UTF_8)));

		// The book's own files are served unchanged.
		assertEquals("p { color: #333; }", server.get(server.library("/ixr/epubreader/" + id + "/style.css")).body());
		for (String file : new String[] { "angular.min.js", "angular-cookies.min.js", "epubreader.js", "favicon.ico",
				"prevchapter.png", "nextchapter.png", "epubtoc.css" }) {
			assertEquals(200, server.get(server.library("/ixr/epubreader/static/" + file)).statusCode(), file);
		}
		assertTrue(server.get(server.library("/ixr/epubreader/static/menu.html")).body().contains("/ixr/epubreader/static/menu.css"));
		String css = server.get(server.library("/ixr/epubreader/static/epubreader.css")).body();
		// The font's CSS must come before the #spineIndex rule in epubreader.css.
		assertTrue(css.indexOf("font-family: 'Serifa'") >= 0 && css.indexOf("font-family: 'Serifa'") < css.indexOf("#spineIndex"), css);
		assertTrue(server.get(server.library("/ixr/epubreader/static/fonts/Serifa.css")).body().contains("Serifa.woff"));
	}

	@Test
	void tocListsTheChapters() throws Exception {
		String id = ids.get("novel.epub");
		String toc = server.get(server.library("/ixr/epubreader/" + id + "/toc")).body();
		assertTrue(toc.contains("<a href=\"/ixr/epubreader/" + id + "/ch1.xhtml\">First</a>"), toc);
		assertTrue(toc.contains("<a href=\"/ixr/epubreader/" + id + "/ch2.xhtml\">Second</a>"), toc);
		assertTrue(toc.contains("id=\"closebutton\""), toc);
	}

	/**
	 * Requests a path, requires a 302 redirect, and returns its Location header, or an empty
	 * string if there is none.
	 */
	private static String location(String path) throws Exception {
		HttpResponse<String> response = server.get(server.library(path));
		assertEquals(302, response.statusCode(), response.body());
		return response.headers().firstValue("Location").orElse("");
	}

	/**
	 * Drops parameters after ; in Content-Type, requires JPEG and then decodes the body.
	 */
	private static BufferedImage image(String path) throws Exception {
		HttpResponse<byte[]> response = server.getBytes(server.library(path));
		assertEquals("image/jpeg", response.headers().firstValue("Content-Type").orElse("").split(";")[0], path);
		return ImageIO.read(new ByteArrayInputStream(response.body()));
	}

	/**
	 * Reads fileerror.png from the test classpath. If the resource is missing, in is null and
	 * readAllBytes throws a NullPointerException.
	 */
	private static byte[] errorImage() throws Exception {
		try (InputStream in = ReaderTest.class.getClassLoader().getResourceAsStream("fileerror.png")) {
			return in.readAllBytes();
		}
	}

	/**
	 * A black PNG of the given size, since a new TYPE_INT_RGB image is all zeros. Only the
	 * dimensions matter to the tests.
	 */
	private static byte[] png(int width, int height) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * A minimal XHTML chapter whose title and single paragraph hold the text, and which links
	 * style.css.
	 */
	private static byte[] chapter(String text) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + text
				+ "</title><link rel=\"stylesheet\" href=\"style.css\" type=\"text/css\"/></head><body><p>" + text + "</p></body></html>")
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * entries alternate name and bytes. An odd count fails at the missing bytes, and a wrong type
	 * fails at the cast.
	 */
	private static void zip(Path file, Object... entries) throws Exception {
		try (OutputStream os = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(os)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write((byte[]) entries[i + 1]);
				zip.closeEntry();
			}
		}
	}

	/**
	 * Doubles backslashes so a Windows path can sit inside a JSON string.
	 */
	private static String json(Path path) {
		return path.toString().replace("\\", "\\\\");
	}
}
