/*
 * Checks the library scan end to end. Each test builds shared folders of generated comics (.cbz)
 * and books (.pdf, .epub) and writes a preferences.json. It starts the program through TestServer
 * so the program scans at launch, polls the signed admin status call until the scan has ended,
 * then stops the program. Only after that does Db open the H2 database with the program's
 * ComicDatabase and BookDatabase, and insert or look up bookmark rows directly with SQL. A second
 * start on the same work folder after changing files checks updated rows, removed rows, roots kept
 * when unreachable, and removal of the covers and bookmarks of removed entries.
 */
package com.ixranix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixranix.TestServer;
import com.ixranix.data.database.BookDatabase;
import com.ixranix.data.database.ComicDatabase;
import com.ixranix.library.Comic;
import com.ixranix.library.LibraryEntry;
import com.ixranix.provider.book.BookDisplaySettings;
import com.ixranix.provider.book.BookSearch;
import com.ixranix.util.HmacSigner;

/**
 * The scan job as the program runs it: the server scans the comic and book paths at launch, the
 * admin status call reports the end of the scan, and the database and cache files are then read
 * with the program's own DAOs.
 */
public class ScanTest {

	/**
	 * Written to webadmin.cred in each work folder and used by scan as the key that signs the
	 * admin status requests.
	 */
	private static final String ADMIN_PASSWORD = "scan-test-secret";

	@TempDir
	Path dir;

	@Test
	void scanAddsUpdatesAndRemovesComics() throws Exception {
		Path work = Files.createDirectories(dir.resolve("work"));
		Files.writeString(work.resolve("webadmin.cred"), ADMIN_PASSWORD);
		Path shrunk = Files.createDirectories(dir.resolve("shrunk"));
		// toRealPath resolves links in the temporary folder's path, so these paths match the file
		// path keys the program stores and the map lookups below find their rows.
		Path lib = Files.createDirectories(dir.resolve("lib")).toRealPath();
		Path lib2 = Files.createDirectories(dir.resolve("lib2")).toRealPath();
		// x has a ComicInfo.xml with series Saga and 3 pages, y sits two levels down without
		// metadata, z lies in a folder named skip-me that folderExclusionPattern excludes, and w
		// is the only comic of the second root lib2.
		Path x = cbz(lib.resolve("Saga/x.cbz"), "Saga", 3);
		Path y = cbz(lib.resolve("Saga/More/y.cbz"), null, 2);
		cbz(lib.resolve("skip-me/z.cbz"), "Skipped", 1);
		Path w = cbz(lib2.resolve("w.cbz"), null, 1);
		Path books = Files.createDirectories(dir.resolve("books")).toRealPath();
		Path pdf = pdf(books.resolve("Novels/book.pdf"));

		// First scan: everything new.
		JsonNode status = scan(work, prefs(lib, lib2, books, shrunk, false));
		// 3 updated comics are x, y and w; z is excluded, and the folder rows for lib, Saga, More
		// and lib2 are not counted as comics.
		assertEquals(3, status.get("updatedComics").asInt(), status.toString());
		assertEquals("3", status.get("totalComics").asText());
		assertEquals(0, status.get("removedComics").asInt());
		assertEquals(1, status.get("updatedBooks").asInt());

		long xId;
		long yId;
		long bookId;
		// Each map key is a file or folder path and element 0 of its array is the row id; the
		// other elements are not used here.
		try (Db db = new Db(work)) {
			Map<String, long[]> rows = db.comics.listComicStamps();
			assertFalse(rows.keySet().stream().anyMatch(p -> p.contains("skip-me")), "excluded folder was scanned: " + rows.keySet());
			long libId = rows.get(lib.toString())[0];
			long sagaId = rows.get(lib.resolve("Saga").toString())[0];
			long moreId = rows.get(lib.resolve("Saga/More").toString())[0];
			xId = rows.get(x.toString())[0];
			yId = rows.get(y.toString())[0];
			// A parent id of -1 marks a root: lib has none, Saga hangs under lib and More under
			// Saga.
			assertEquals(-1, db.comics.getComic(libId).getParentId());
			assertEquals(libId, db.comics.getComic(sagaId).getParentId());
			assertEquals(sagaId, db.comics.getComic(moreId).getParentId());

			Comic comic = db.comics.getComic(xId);
			assertFalse(comic.isFolder());
			assertEquals(sagaId, comic.getParentId());
			assertEquals(libId, comic.getRootId());
			assertEquals("Saga", comic.getSeries());
			// Number, title and author come from the ComicInfo.xml that cbz writes for every comic
			// that has a series.
			assertEquals("7", comic.getNumber());
			assertEquals("Title of Saga", comic.getTitle());
			assertEquals("Ann Writer", comic.getAuthors());
			assertEquals(3, comic.getPageCount());
			assertEquals(2, db.comics.getComic(yId).getPageCount());

			// getFileCount counts comic files in the whole subtree: lib and Saga both hold x and
			// y, More holds only y, and the excluded z counts nowhere.
			assertEquals(2, db.comics.getFileCount(libId));
			assertEquals(2, db.comics.getFileCount(sagaId));
			assertEquals(1, db.comics.getFileCount(moreId));
			// A bookmark on y lets the second scan show that removing a comic also removes its
			// bookmarks.
			db.bookmark(yId, false);

			Map<String, long[]> bookRows = db.books.getBookIndexByPath();
			long booksId = bookRows.get(books.toString())[0];
			long novelsId = bookRows.get(books.resolve("Novels").toString())[0];
			bookId = bookRows.get(pdf.toString())[0];
			assertEquals(booksId, db.books.getBook(novelsId).getParentId());
			assertEquals(novelsId, db.books.getBook(bookId).getParentId());
			assertEquals("Pdf Book", db.books.getBook(bookId).getTitle());
			// The books root holds one folder, Novels, which in turn holds the pdf.
			assertEquals(1, db.books.getFolderCount(booksId));
			// The bookmark on the pdf is flagged as a book, so the second scan's book removal must
			// delete it.
			db.bookmark(bookId, true);
		}
		BufferedImage cover = ImageIO.read(cover(work, xId));
		assertNotNull(cover, "no cover for the comic");
		// The cover must fit within 160 by 230 pixels.
		assertTrue(cover.getWidth() <= 160 && cover.getHeight() <= 230, "cover not fitted to the comic size");
		assertTrue(cover(work, yId).isFile());
		assertTrue(bookCover(work, bookId).isFile(), "no cover for the book");
		// Pages of 80x100 exceed the 50x60 shrink size: a shrunk copy is built after the scan.
		File copy = shrunk.resolve("ubqt-shrunk-copy-" + xId + ".cbz").toFile();
		// The copy is named after the comic's id inside shrinkingCachePath and keeps all 3 pages;
		// only the first entry is decoded and must fit 50 by 60.
		try (ZipFile zip = new ZipFile(copy)) {
			assertEquals(3, zip.size());
			BufferedImage page = ImageIO.read(zip.getInputStream(zip.entries().nextElement()));
			assertTrue(page.getWidth() <= 50 && page.getHeight() <= 60);
		}

		// Second scan: y is deleted, x is rewritten, lib2 is unreachable but kept.
		Files.delete(y);
		// More can only be deleted once it is empty; with it gone, its folder row must be removed
		// as well.
		Files.delete(y.getParent());
		// x is rewritten with 4 pages and series Saga II, and its modification time is moved a
		// minute ahead so the scan sees a newer time than the stored one even if the rewrite lands
		// within the same clock tick.
		cbz(x, "Saga II", 4);
		x.toFile().setLastModified(System.currentTimeMillis() + 60000);
		// Moving lib2 away leaves its configured path missing; with keepUnreachableSharedFolders
		// true in the second preferences, w must stay in the database.
		Files.move(lib2, dir.resolve("lib2-unmounted"));
		// Deleting the pdf and then its folder Novels gives 2 removed book rows.
		Files.delete(pdf);
		Files.delete(pdf.getParent());
		status = scan(work, prefs(lib, lib2, books, shrunk, true));
		// Only x changed on disk, so exactly 1 comic counts as updated.
		assertEquals(1, status.get("updatedComics").asInt(), status.toString());
		// y and its folder
		assertEquals(2, status.get("removedComics").asInt());
		assertEquals(2, status.get("removedBooks").asInt());

		try (Db db = new Db(work)) {
			Map<String, long[]> rows = db.comics.listComicStamps();
			assertNull(rows.get(y.toString()));
			assertNull(rows.get(lib.resolve("Saga/More").toString()));
			assertNull(db.comics.getComic(yId));
			assertFalse(db.hasBookmark(yId, false), "bookmark of a removed comic kept");
			assertNull(db.books.getBook(bookId));
			assertNull(db.books.getBookIndexByPath().get(books.resolve("Novels").toString()));
			assertFalse(db.hasBookmark(bookId, true), "bookmark of a removed book kept");
			Comic comic = db.comics.getComic(xId);
			assertEquals("Saga II", comic.getSeries());
			assertEquals(4, comic.getPageCount());
			// lib now counts only x, as y went with the second scan.
			assertEquals(1, db.comics.getFileCount(rows.get(lib.toString())[0]));
			assertNotNull(rows.get(w.toString()), "comic under an unreachable root was removed");
		}
		// Cover files follow their rows: y's cover is deleted, x's cover stays.
		assertFalse(cover(work, yId).exists(), "cover of a removed comic kept");
		assertTrue(cover(work, xId).isFile());
		assertFalse(bookCover(work, bookId).exists(), "cover of a removed book kept");
	}

	@Test
	void detailedBookSearchAndUnreachableBookRoot() throws Exception {
		Path work = Files.createDirectories(dir.resolve("work"));
		Files.writeString(work.resolve("webadmin.cred"), ADMIN_PASSWORD);
		Path books = Files.createDirectories(dir.resolve("books")).toRealPath();
		Path books2 = Files.createDirectories(dir.resolve("books2")).toRealPath();
		Path dune = epub(books.resolve("Dune.epub"), "Dune", "Frank Herbert", 8, "SF", "Classic", "Desert");
		epub(books.resolve("Emma.epub"), "Emma", "Jane Austen", 6, "Novel");
		Path far = epub(books2.resolve("Far.epub"), "Far Away", "Ann Writer", 4, "Travel");
		// keepUnreachableSharedFolders is true from the start, and the same preferences string is
		// used again for the second scan.
		String prefs = "{\"booksPaths\": [{\"pathString\": \"" + books + "\"}, {\"pathString\": \"" + books2 + "\"}],"
				+ " \"autoScanAtLaunch\": true, \"keepUnreachableSharedFolders\": true}";
		assertEquals(3, scan(work, prefs).get("updatedBooks").asInt());
		long farId;
		try (Db db = new Db(work)) {
			Map<String, long[]> rows = db.books.getBookIndexByPath();
			farId = rows.get(far.toString())[0];
			BookDisplaySettings byTitle = new BookDisplaySettings("flat#title#asc");
			// only some of the fields, a sort order and a rating
			List<LibraryEntry> found = db.books.searchDetailed(null, new BookSearch(Map.of("authors", new String[] { "herbert" }, "rating", new String[] { "7" })), 10, 0, byTitle);
			assertEquals(1, found.size(), String.valueOf(found));
			assertEquals(rows.get(dune.toString())[0], found.get(0).getId());
			assertEquals("Dune", found.get(0).getTitle());
			assertEquals("Frank Herbert", found.get(0).getAuthors());
			// The count for the author filter alone agrees with the search: one book.
			assertEquals(1, db.books.countDetailedResults(null, new BookSearch(Map.of("authors", new String[] { "herbert" }))));
			// The tag filter "novel" matches Emma's tag "Novel" regardless of case, and rating 0
			// leaves Emma, rated 6, in the result.
			found = db.books.searchDetailed(null, new BookSearch(Map.of("tag", new String[] { "novel" }, "rating", new String[] { "0" })), 10, 0, byTitle);
			assertEquals("Emma", found.get(0).getTitle());
			assertEquals(1, found.size());
			// Far lies under books2, so its bookmark shows whether the scan below keeps the data
			// of an unreachable root.
			db.bookmark(farId, true);
		}

		// books2 is unreachable and kept, with its book and the book's bookmark
		Files.move(books2, dir.resolve("books2-unmounted"));
		// With books2 moved away and kept by the preferences, the scan removes no book row at all.
		assertEquals(0, scan(work, prefs).get("removedBooks").asInt());
		try (Db db = new Db(work)) {
			assertNotNull(db.books.getBook(farId), "book under an unreachable root was removed");
			assertTrue(db.hasBookmark(farId, true), "bookmark of a kept book removed");
		}
	}

	/** An epub with the given title, author, rating (0-10) and tags. */
	private static Path epub(Path file, String title, String author, int rating, String... tags) throws Exception {
		// container.xml points at content.opf, which carries the title, one creator, one subject
		// per tag and the rating meta; manifest and spine stay empty and the book has no cover
		// image.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
			zip.write(("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("content.opf"));
			zip.write(("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator>"
					+ Arrays.stream(tags).map(t -> "<dc:subject>" + t + "</dc:subject>").collect(Collectors.joining())
					+ "<meta name=\"calibre:rating\" content=\"" + rating + "\"/></metadata><manifest/><spine/></package>").getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static File bookCover(Path work, long id) {
		// Book covers are stored as cache/books/<row id>.jpg under the work folder.
		return work.resolve("cache/books/" + id + ".jpg").toFile();
	}

	private static Path pdf(Path file) throws Exception {
		Files.createDirectories(file.getParent());
		try (PDDocument doc = new PDDocument()) {
			// One page of 100 by 150 points with a document title, which the scan stores as the
			// book's title.
			doc.addPage(new PDPage(new PDRectangle(100, 150)));
			doc.getDocumentInformation().setTitle("Pdf Book");
			doc.save(file.toFile());
		}
		return file;
	}

	private static File cover(Path work, long id) {
		// Comic covers are stored as cache/comics/<row id>.jpg under the work folder.
		return work.resolve("cache/comics/" + id + ".jpg").toFile();
	}

	/**
	 * Both comic roots, the single book root, exclusion of folders matching skip-me, and a 50 by
	 * 60 shrink cache in the shrunk folder; only keepUnreachable differs between the two scans of
	 * the first test.
	 */
	private static String prefs(Path lib, Path lib2, Path books, Path shrunk, boolean keepUnreachable) {
		return "{\"comicsPaths\": [{\"pathString\": \"" + lib + "\"}, {\"pathString\": \"" + lib2 + "\"}],"
				+ " \"booksPaths\": [{\"pathString\": \"" + books + "\"}], \"autoScanAtLaunch\": true, \"folderExclusionPattern\": \"skip-me\","
				+ " \"isShrinkingCacheEnabled\": true, \"shrinkingCachePath\": \"" + shrunk + "\","
				+ " \"shrunkPageWidth\": 50, \"shrunkPageHeight\": 60,"
				+ " \"keepUnreachableSharedFolders\": " + keepUnreachable + "}";
	}

	/** Starts the program, which scans at launch, waits for the scan's end and stops it. */
	private static JsonNode scan(Path work, String prefs) throws Exception {
		// TestServer.start returns once both ports listen; leaving the try stops the program, so
		// Db only ever opens the database after the program has ended.
		try (TestServer server = TestServer.start(work, prefs)) {
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end) {
				// Each request is signed with the admin password over the current time in
				// milliseconds, which is sent as servertime next to the hash.
				String time = String.valueOf(System.currentTimeMillis());
				String body = server.get(server.admin("/admin-api/status?servertime=" + time + "&hash="
						+ HmacSigner.sign(ADMIN_PASSWORD, time))).body();
				JsonNode status = new ObjectMapper().readTree(body);
				String lastScan = status.get("lastScan").asText();
				// The scan counts as ended only when none is in progress and lastScan has the form
				// two digits, any text, then hh:mm:ss; any other lastScan keeps the loop polling
				// even while no scan runs.
				if (!status.get("scanInProgress").asBoolean() && lastScan.matches("\\d\\d .* \\d\\d:\\d\\d:\\d\\d")) {
					return status;
				}
				Thread.sleep(200);
			}
			throw new AssertionError("scan did not end: " + server.output());
		}
	}

	/** A .cbz of 80x100 PNG pages with alpha, with a ComicInfo.xml when series is given. */
	private static Path cbz(Path file, String series, int pages) throws Exception {
		// Parent folders are created first, so nested targets such as Saga/More/y.cbz work on an
		// empty root.
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			if (series != null) {
				zip.putNextEntry(new ZipEntry("ComicInfo.xml"));
				zip.write(("<?xml version=\"1.0\"?><ComicInfo><Title>Title of Saga</Title><Series>" + series
						+ "</Series><Number>7</Number><Writer>Ann Writer</Writer></ComicInfo>").getBytes(StandardCharsets.UTF_8));
			}
			// Each page gets its own colour with red at 40 times its index; Color rejects a
			// component above 255, so at most 7 pages (index 6, red 240) can be made.
			for (int i = 0; i < pages; i++) {
				BufferedImage image = new BufferedImage(80, 100, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				g.setColor(new Color(40 * i, 90, 160));
				g.fillRect(0, 0, 80, 100);
				g.dispose();
				// Two-digit names such as page00.png and page01.png sort by name in page order.
				zip.putNextEntry(new ZipEntry(String.format("page%02d.png", i)));
				ImageIO.write(image, "png", zip);
			}
		}
		return file;
	}

	/** The program's database, opened after the program stopped. */
	private static class Db implements AutoCloseable {
		final JdbcConnectionPool pool;
		final ComicDatabase comics;
		final BookDatabase books;

		Db(Path work) {
			// The database is the H2 file named ixranix-5 in the work folder, opened through a
			// connection pool shared by both DAOs.
			pool = JdbcConnectionPool.create("jdbc:h2:" + work.resolve("ixranix-5"), "sa", "");
			comics = new ComicDatabase(pool);
			books = new BookDatabase(pool);
		}

		void bookmark(long id, boolean isBook) throws Exception {
			try (Connection c = pool.getConnection(); PreparedStatement p = c.prepareStatement(
					"insert into bookmark(username, documentid, isbook, mark, isfinished, lastupdate) values(?, ?, ?, '3', false, 0)")) {
				p.setString(1, "public_usr");
				p.setLong(2, id);
				p.setBoolean(3, isBook);
				p.execute();
			}
		}

		boolean hasBookmark(long id, boolean isBook) throws Exception {
			try (Connection c = pool.getConnection(); PreparedStatement p = c.prepareStatement(
					"select count(*) from bookmark where documentid=? and isbook=?")) {
				p.setLong(1, id);
				p.setBoolean(2, isBook);
				ResultSet rs = p.executeQuery();
				rs.next();
				return rs.getInt(1) > 0;
			}
		}

		@Override
		public void close() {
			// Disposing the pool closes its connections, so the next program start in the same
			// test can open the database.
			pool.dispose();
		}
	}
}
