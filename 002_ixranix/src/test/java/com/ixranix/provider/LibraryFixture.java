/*
 * Builds a small comic and book library on disk under a given directory and supplies the HTTP,
 * text and image helpers the listing and OPDS tests share. The constructor writes three CBZ
 * archives with ComicInfo.xml, a series description that links a text file, an EPUB with metadata
 * and a cover, and a two page PDF. preferences() turns the two roots into a preferences.json
 * string for TestServer. waitForScan then blocks until the launch scan's statistics line appears.
 * The static helpers post forms, run regexes, count literals, parse XML and decode images from
 * responses.
 */
package com.ixranix.provider;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixranix.TestServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.w3c.dom.Document;

/**
 * A small library made on disk for the listing and OPDS tests, and the HTTP helpers they share.
 * <pre>
 * comics/Series A/{a1.cbz, a2.cbz, description.html, notes.txt}   comics/b.cbz
 * books/Dune.epub   books/pdfs/doc.pdf
 * </pre>
 */
final class LibraryFixture {

	/**
	 * Root folders of the two libraries, kept for preferences() to write into the configuration.
	 */
	final Path comics;
	final Path books;

	LibraryFixture(Path dir) throws Exception {
		comics = Files.createDirectories(dir.resolve("comics"));
		books = Files.createDirectories(dir.resolve("books"));
		Path series = Files.createDirectories(comics.resolve("Series A"));
		// The first issue carries full metadata, the second only title, series, number and a
		// volume, and b.cbz only a title, so tests can tell how missing fields are shown.
		cbz(series.resolve("a1.cbz"), "<Title>Alpha One</Title><Series>Alpha</Series><Number>1</Number><Writer>Wendy Writer</Writer>"
				+ "<Penciller>Pete Pencil</Penciller><Genre>Adventure</Genre><LanguageISO>en</LanguageISO><Year>2001</Year><Summary>First issue</Summary>");
		cbz(series.resolve("a2.cbz"), "<Title>Alpha Two</Title><Series>Alpha</Series><Number>2</Number><Volume>3</Volume>");
		// The relative link points at notes.txt in the same series folder.
		Files.writeString(series.resolve("description.html"), "<p>About <a href=\"notes.txt\">the notes</a></p>");
		Files.writeString(series.resolve("notes.txt"), "series notes");
		cbz(comics.resolve("b.cbz"), "<Title>Beta</Title>");
		epub(books.resolve("Dune.epub"));
		pdf(Files.createDirectories(books.resolve("pdfs")).resolve("doc.pdf"));
	}

	/** preferences.json with both roots (granted to the given users) and the extra JSON fields. */
	String preferences(String users, String extra) {
		// users is the inside of a JSON array, for example "\"ann\"", and extra is appended just
		// before the closing brace, so a non-empty extra must begin with a comma; pagination of 2
		// with two items per folder lets listings span pages.
		return "{\"comicsPaths\":[{\"pathString\":" + quote(comics) + ",\"userName\":[" + users + "]}],"
				+ "\"booksPaths\":[{\"pathString\":" + quote(books) + ",\"userName\":[" + users + "]}],"
				+ "\"autoScanAtLaunch\":true,\"comicsPaginationNumber\":2,\"booksPaginationNumber\":2" + extra + "}";
	}

	private static String quote(Path p) {
		// Backslashes are doubled so a Windows path such as C:\lib becomes C:\\lib inside the JSON
		// string.
		return "\"" + p.toString().replace("\\", "\\\\") + "\"";
	}

	/** Waits until the launch scan has logged its end (after the file counts are built). */
	static void waitForScan(TestServer server) throws Exception {
		Path log = server.workDir.resolve("logs").resolve("ixranix.log");
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// The marker is searched in the console output and in the log file together, since it
			// may be written to either.
			String text = server.output() + (Files.exists(log) ? Files.readString(log) : "");
			if (text.contains("Comics statistics")) {
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("scan did not end: " + server.output());
	}

	static HttpResponse<String> post(TestServer server, String path, String form, String... headers) throws Exception {
		// Extra headers given as name and value pairs are added after the form content type.
		HttpRequest.Builder b = HttpRequest.newBuilder(server.library(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form));
		if (headers.length > 0) {
			b.headers(headers);
		}
		return server.send(b.build());
	}

	static String enc(String s) {
		// Form encoding in UTF-8, so for example a space becomes "+".
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The first group of the first match of regex in text; fails when there is none. */
	static String find(String text, String regex) {
		// The regex must have a capturing group; a missing match fails the test with the whole
		// text in the message.
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), "no match for " + regex + " in " + text);
		return m.group(1);
	}

	static int count(String text, String literal) {
		// The limit of -1 keeps trailing empty pieces, so counting "-" in "a-b-" splits into three
		// pieces and gives 2; Pattern.quote makes the literal match as plain text.
		return text.split(Pattern.quote(literal), -1).length - 1;
	}

	static Document xml(String text) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets tests look up elements by namespace in OPDS and XHTML replies.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	static BufferedImage image(HttpResponse<byte[]> response) throws Exception {
		// ImageIO.read returns null when no reader recognizes the bytes, so a non-image body
		// yields null rather than an exception.
		return ImageIO.read(new ByteArrayInputStream(response.body()));
	}

	static URI uri(TestServer server, String href) {
		return server.library(href);
	}

	private static byte[] png(int w, int h, Color color) throws Exception {
		// A solid RGB image of one colour, encoded as PNG in memory.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void cbz(Path file, String comicInfo) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			for (int i = 0; i < 3; i++) {
				// Three pages named p00.png to p02.png, each 300 by 450, whose red channel goes 0,
				// 40, 80 so the pages differ; ComicInfo.xml is written after them.
				put(zip, String.format("p%02d.png", i), png(300, 450, new Color(40 * i, 90, 160)), false);
			}
			put(zip, "ComicInfo.xml", ("<?xml version=\"1.0\"?><ComicInfo>" + comicInfo + "</ComicInfo>").getBytes(StandardCharsets.UTF_8), false);
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] data, boolean stored) throws Exception {
		ZipEntry e = new ZipEntry(name);
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
		// refuses it; deflated entries get these filled in by the stream.
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(data);
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCrc(crc.getValue());
		}
		zip.putNextEntry(e);
		zip.write(data);
		zip.closeEntry();
	}

	private static void epub(Path file) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			// The EPUB container format requires mimetype as the first entry, stored uncompressed.
			put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII), true);
			// container.xml names OEBPS/content.opf as the package file the reader opens.
			put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
					.getBytes(StandardCharsets.UTF_8), false);
			// OPF 2.0 package with title, creator, language, subject, description, series, series
			// index, rating and a cover meta that points at the manifest item with id cover.
			put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
					+ "<dc:title>Dune</dc:title><dc:creator>Frank Herbert</dc:creator><dc:language>en</dc:language><dc:subject>SF</dc:subject>"
					+ "<dc:identifier id=\"uid\">urn:uuid:1</dc:identifier><dc:description>A desert planet</dc:description>"
					+ "<meta name=\"calibre:series\" content=\"Dune Saga\"/><meta name=\"calibre:series_index\" content=\"1\"/>"
					+ "<meta name=\"calibre:rating\" content=\"8\"/><meta name=\"cover\" content=\"cover\"/></metadata>"
					+ "<manifest><item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>")
					.getBytes(StandardCharsets.UTF_8), false);
			// The navigation file has a single entry pointing at the only chapter.
			put(zip, "OEBPS/toc.ncx", ("<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>Dune</text></docTitle>"
					+ "<navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint></navMap></ncx>")
					.getBytes(StandardCharsets.UTF_8), false);
			put(zip, "OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body><p>Chapter one</p></body></html>"
					.getBytes(StandardCharsets.UTF_8), false);
			// The cover is a 200 by 300 orange image, so a served thumbnail can be checked by size
			// or colour.
			put(zip, "OEBPS/cover.png", png(200, 300, Color.ORANGE), false);
		}
	}

	private static void pdf(Path file) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < 2; i++) {
				// Two A6 pages, each with a green 100 by 100 square at (20, 20); each content
				// stream is closed before the document is saved.
				PDPage page = new PDPage(PDRectangle.A6);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.setNonStrokingColor(Color.GREEN);
					cs.addRect(20, 20, 100, 100);
					cs.fill();
				}
			}
			// Title and author are set in the document information so PDF metadata can be read
			// back by tests.
			doc.getDocumentInformation().setTitle("Doc Title");
			doc.getDocumentInformation().setAuthor("Ann Author");
			try (OutputStream out = Files.newOutputStream(file)) {
				doc.save(out);
			}
		}
	}
}
