/*
 * Drives the comics and books web listings end to end against one shared server that is started
 * once for the class. The start method has LibraryFixture write a library, starts the server on it
 * and blocks until the scan is done. Each test then fetches pages over HTTP and checks their
 * markup with regex captures from find and counts from count. Ids captured from one page build the
 * URL of the next request, so the tests depend on the exact markup they search for. A few tests
 * start their own short-lived TestServer with other preferences in JSON and close it in
 * try-with-resources, which leaves the shared server as it was.
 */
package com.ixranix.provider;

import static com.ixranix.provider.LibraryFixture.count;
import static com.ixranix.provider.LibraryFixture.find;
import static com.ixranix.provider.LibraryFixture.image;
import static com.ixranix.provider.LibraryFixture.post;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixranix.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The comics and books sections (/comics/, /books/) and the details popups on a scanned library,
 * through the running program with user management off, two items per page, titles shown
 * instead of file names and folder metadata display on.
 */
class ListingTest {

	/**
	 * Because the field is static, there is one temp directory for the whole class. It holds the
	 * library, the work folder of the shared server and the folders of the extra servers.
	 */
	@TempDir
	static Path dir;
	/**
	 * Built in start. Read by tests that compare downloads with the files on disk.
	 */
	static LibraryFixture library;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// The fixture writes the sample comics and books under lib before the server starts, so
		// the scan at launch finds them.
		library = new LibraryFixture(dir.resolve("lib"));
		// LibraryFixture.preferences builds the server settings from an empty first argument and a
		// JSON fragment that starts with a comma. The fragment turns on titles instead of file
		// names and folder metadata display.
		server = TestServer.start(Files.createDirectories(dir.resolve("work")),
				library.preferences("", ",\"displayTitleInsteadOfFileName\":true,\"enableFolderMetadataDisplay\":true"));
		// Without this wait, listings could be fetched before the scan has stored the files, and
		// the counts below would fail.
		LibraryFixture.waitForScan(server);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Extra headers are passed as name/value pairs. Any status other than 200 fails the test, with
	 * the path and body in the message; otherwise the body is returned for markup checks.
	 */
	private String page(String path, String... headers) throws Exception {
		HttpResponse<String> r = server.get(server.library(path), headers);
		assertEquals(200, r.statusCode(), path + ": " + r.body());
		return r.body();
	}

	@Test
	void comicFoldersListAndPage() throws Exception {
		String root = page("/comics/");
		// Folder ids come from the scan, so the root id is read from the rootlink anchor rather
		// than fixed in the test.
		String rootId = find(root, "href=\"/comics/(\\d+)/\" class=\"rootlink\"");
		assertTrue(root.contains("/theme/comics.css"));

		String folder = page("/comics/" + rootId + "/");
		// the sub-folder first, with its file count, then the file labelled with its title
		String seriesId = find(folder, "href=\"/comics/(\\d+)/folderCover\"");
		// Series A is the sub-folder, and its number block shows the 2 files it holds.
		assertTrue(folder.contains("<div class=\"label\">Series A</div><div class=\"numberblock\"><div class=\"number\"><span>2</span>"), folder);
		// Folders come before files: the sub-folder label must appear before the Beta title.
		assertTrue(folder.indexOf("Series A") < folder.indexOf(">Beta<"));
		assertTrue(folder.contains("loadComicDetails("));

		// folder info of the sub-folder, its link served back through ?folderinfo=
		String series = page("/comics/" + seriesId + "/");
		// The folder info link is HTML-escaped in the page, so &amp; is turned back into & before
		// the link is requested. The response must be the notes text alone.
		String link = find(series, "<div id=\"folderinfo\">.*?href=\"([^\"]+)\"").replace("&amp;", "&");
		assertEquals("series notes", page(link));
		// A ?folderinfo= value that climbs out of the folder with ../ is refused with 404.
		assertEquals(404, server.get(server.library("/comics/" + seriesId + "/?folderinfo=../b.cbz")).statusCode());

		// flat grouping by cookie: 3 comics on pages of 2
		String cookie = "ComicSettings=flat#path#asc";
		// The cookie value is grouping, sort criterion and order, split by #. Flat grouping lists
		// all 3 comics together, so with 2 per page there are 2 pages.
		String flat = page("/comics/", "Cookie", cookie);
		assertTrue(flat.contains("Page 1") && flat.contains(" of 2"), flat);
		assertEquals(2, count(flat, "loadComicDetails("));
		// index is the position of the first item: index=2 starts the second page, which holds
		// only the third comic.
		String second = page("/comics/?index=2", "Cookie", cookie);
		assertEquals(1, count(second, "loadComicDetails("));
		// On the last page the right arrow is still rendered, but with the hidden class.
		assertTrue(second.contains("id=\"arrowright\" class=\"hidden topbutton\""));
		// An unknown folder id is expected to give 500.
		assertEquals(500, server.get(server.library("/comics/999999/")).statusCode());
	}

	@Test
	void comicSearchLatestRandomAndSettings() throws Exception {
		// post sends a form-encoded body. The term matches the two Alpha comics by title.
		HttpResponse<String> search = post(server, "/comics/?search=true", "searchstring=alpha");
		assertTrue(search.body().contains("Search results"));
		assertTrue(search.body().contains(">Alpha One<") && search.body().contains(">Alpha Two<"));
		// 2 results on pages of 2: no arrow to an empty next page
		assertFalse(search.body().contains("searchright"), search.body());

		// Latest and random each expect 2 comics, though 3 are scanned.
		String latest = page("/comics/?latest=true");
		assertTrue(latest.contains("Latest additions"));
		assertEquals(2, count(latest, "loadComicDetails("));
		String random = page("/comics/?random=true");
		assertTrue(random.contains("Random selection"));
		assertEquals(2, count(random, "loadComicDetails("));

		// Posting settings answers with a Set-Cookie header and a listing rendered with the new
		// settings.
		HttpResponse<String> settings = post(server, "/comics/?settings=true", "grouping=flat&sortingCriterion=date&sortingOrder=desc");
		String setCookie = settings.headers().firstValue("Set-Cookie").orElse("");
		// The plain and the quoted form of the cookie value are both accepted.
		assertTrue(setCookie.startsWith("ComicSettings=flat#date#desc") || setCookie.startsWith("ComicSettings=\"flat#date#desc\""), setCookie);
		assertTrue(settings.body().contains("value=\"flat\" checked=\"true\""));
		// With flat grouping the page has no root folder link.
		assertFalse(settings.body().contains("rootlink"));
	}

	@Test
	void comicCoverDownloadAndDetails() throws Exception {
		// The search also works as a GET with searchstring in the query. The hrefs give each
		// comic's id and file name.
		String search = page("/comics/?search=true&searchstring=alpha");
		String a1 = find(search, "(/comics/\\d+/a1\\.cbz)");
		String a2 = find(search, "(/comics/\\d+/a2\\.cbz)");

		// ?cover=true on a file link returns a JPEG cover, and image() decodes it to check it is a
		// real image.
		HttpResponse<byte[]> cover = server.getBytes(server.library(a1 + "?cover=true"));
		assertEquals(200, cover.statusCode());
		assertEquals("image/jpeg", cover.headers().firstValue("Content-Type").orElse(""));
		assertNotNull(image(cover));
		// This pattern has no rootlink part, so it takes the first /comics/<id>/ link on the root
		// page.
		String rootId = find(page("/comics/"), "/comics/(\\d+)/");
		// folderCover under the root folder id returns the cover shown for that folder.
		HttpResponse<byte[]> folderCover = server.getBytes(server.library("/comics/" + rootId + "/folderCover?cover=true"));
		assertEquals(200, folderCover.statusCode());
		assertNotNull(image(folderCover));

		// The download must match the file on disk byte for byte.
		byte[] file = Files.readAllBytes(library.comics.resolve("Series A/a1.cbz"));
		HttpResponse<byte[]> download = server.getBytes(server.library(a1));
		assertArrayEquals(file, download.body());
		// A byte range is inclusive at both ends, so bytes=0-9 is the first 10 bytes, sent as 206
		// Partial Content.
		HttpResponse<byte[]> range = server.getBytes(server.library(a1), "Range", "bytes=0-9");
		assertEquals(206, range.statusCode());
		assertEquals(10, range.body().length);

		// The details popup is addressed by id alone, so the id is cut out of the file link.
		String id1 = find(a1, "/comics/(\\d+)/");
		String details = page("/comicdetails/" + id1);
		// The popup is an HTML fragment, not a whole page: it opens with the details div and ends
		// with the description.
		assertTrue(details.startsWith("<div id=\"details\">") && details.endsWith("First issue</div></div>"), details);
		assertTrue(details.contains("<div id=\"details_title\">a1</div>"));
		assertTrue(details.contains("<div id=\"details_authors\">Wendy Writer - Pete Pencil</div>"));
		assertTrue(details.contains("<div id=\"details_series\">(Alpha - 1)</div>"), details);
		assertTrue(details.contains("<div id=\"details_genre\">Adventure</div>"));
		assertTrue(details.contains("<div id=\"details_size\">3 pages - "));
		assertTrue(details.contains("<div id=\"details_language_pubdate\">CBZ EN 2001</div>"));
		assertTrue(details.contains("id=\"details_download\" href=\"" + a1 + "\""));
		// The reader link carries the id, a start index of 0, the type and the page count 3 after
		// the #, with & escaped as &amp;.
		assertTrue(details.contains("href=\"/comicreader/reader.html#?docId=" + id1 + "&amp;startIndex=0&amp;type=comic&amp;nbPages=3&amp;storeBookmarksInCookies=false\""));
		String details2 = page("/comicdetails/" + find(a2, "/comics/(\\d+)/"));
		// The second comic's series text has a different shape from the first, so both forms are
		// checked.
		assertTrue(details2.contains("<div id=\"details_series\">(Alpha / 2 - 3)</div>"), details2);
	}

	@Test
	void bookListingSearchLatestRandomAndSettings() throws Exception {
		// As in the comics test, the root id is read from the rootlink anchor.
		String rootId = find(page("/books/"), "href=\"/books/(\\d+)/\" class=\"rootlink\"");
		String folder = page("/books/" + rootId + "/");
		assertTrue(folder.contains("/theme/books.css"));
		// Folders in the book listing get their image from coverFolder.
		assertTrue(folder.contains("coverFolder?cover=true"));
		assertTrue(folder.contains("<span>1</span>"), folder);
		// the book title from its metadata, not the file name
		assertTrue(folder.contains("<div class=\"title\">Dune</div>"), folder);

		// "d" matches both books and the folder "pdfs": folder grouping lists 3, flat lists the 2 books
		HttpResponse<String> search = post(server, "/books/?search=simple", "searchstring=d");
		assertTrue(search.body().contains("Search results"));
		// With folder grouping there are 3 hits on pages of 2, so a next arrow is shown.
		assertTrue(search.body().contains("searchright"));
		// The BookSettings cookie switches this one request to flat grouping sorted by authors,
		// ascending.
		HttpResponse<String> flat = post(server, "/books/?search=simple", "searchstring=d", "Cookie", "BookSettings=flat#authors#asc");
		assertEquals(2, count(flat.body(), "loadBookDetails("));
		// Flat results list no folders and fit on one page, so there is neither a folder cover nor
		// a next arrow.
		assertFalse(flat.body().contains("coverFolder"));
		assertFalse(flat.body().contains("searchright"), flat.body());

		String latest = page("/books/?latest=true");
		assertTrue(latest.contains("Latest additions"));
		assertEquals(2, count(latest, "loadBookDetails("));
		assertTrue(page("/books/?random=true").contains("Random selection"));

		// Unlike the comic settings check, this one counts the books in the answer: the listing
		// holds both.
		HttpResponse<String> settings = post(server, "/books/?settings=true", "grouping=flat&sortingCriterion=date&sortingOrder=desc");
		String setCookie = settings.headers().firstValue("Set-Cookie").orElse("");
		assertTrue(setCookie.startsWith("BookSettings=flat#date#desc") || setCookie.startsWith("BookSettings=\"flat#date#desc\""), setCookie);
		assertEquals(2, count(settings.body(), "loadBookDetails("));
	}

	@Test
	void bookCoverDownloadAndDetails() throws Exception {
		// Both book links come from the latest listing, which holds the two books.
		String latest = page("/books/?latest=true");
		String dune = find(latest, "(/books/\\d+/Dune\\.epub)");
		String doc = find(latest, "(/books/\\d+/doc\\.pdf)");

		HttpResponse<byte[]> cover = server.getBytes(server.library(dune + "?cover=true"));
		assertEquals("image/jpeg", cover.headers().firstValue("Content-Type").orElse(""));
		assertNotNull(image(cover));
		// The PDF lies in the pdfs folder on disk, and its download must match that file byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(library.books.resolve("pdfs/doc.pdf")), server.getBytes(server.library(doc)).body());
		// A cover asked for an unknown id is 404.
		assertEquals(404, server.get(server.library("/books/999999/x.epub?cover=true")).statusCode());

		String duneId = find(dune, "/books/(\\d+)/");
		String details = page("/bookdetails/" + duneId);
		assertTrue(details.contains("<div id=\"details_title\">Dune</div>"), details);
		assertTrue(details.contains("<div id=\"details_authors\">Frank Herbert</div>"));
		assertTrue(details.contains("<div id=\"details_series\">(Dune Saga - 1)</div>"));
		assertTrue(details.contains("<div id=\"details_tags\">SF</div>"));
		assertTrue(details.contains("<div id=\"details_language_pubdate\">EPUB "), details);
		assertTrue(details.contains("id=\"details_rating4\""));
		assertTrue(details.contains("id=\"details_download\" href=\"" + dune + "\""));
		// The EPUB opens through the epub reader path with opening=true, while the PDF below uses
		// the page reader with its page count.
		assertTrue(details.contains("href=\"/epubreader/" + duneId + "/?opening=true\""));
		assertTrue(details.endsWith("A desert planet</div></div>"));
		String docDetails = page("/bookdetails/" + find(doc, "/books/(\\d+)/"));
		assertTrue(docDetails.contains("<div id=\"details_title\">Doc Title</div>"));
		// nbPages=2 is the PDF's page count, and unlike the comic link nothing follows it.
		assertTrue(docDetails.contains("/bookreader/reader.html#?docId=" + find(doc, "/books/(\\d+)/") + "&amp;startIndex=0&amp;type=book&amp;nbPages=2\""), docDetails);
	}

	@Test
	void bookJumpArrowStopsAtTheLastPage() throws Exception {
		// 6 books on pages of 2: the jump-ten arrow of page 1 opens page 3, not an empty page 4
		Path books = Files.createDirectories(dir.resolve("six").resolve("books"));
		for (int i = 0; i < 6; i++) {
			Files.copy(library.books.resolve("Dune.epub"), books.resolve("b" + i + ".epub"));
		}
		// Backslashes are doubled so Windows paths stay valid JSON strings. booksPaginationNumber
		// sets 2 books per page.
		try (TestServer six = TestServer.start(Files.createDirectories(dir.resolve("six").resolve("work")), "{\"booksPaths\":[{\"pathString\":\""
				+ books.toString().replace("\\", "\\\\") + "\",\"userName\":[]}],\"autoScanAtLaunch\":true,\"booksPaginationNumber\":2}")) {
			LibraryFixture.waitForScan(six);
			// Listed flat and sorted by path, the 6 books fill pages that start at index 0, 2 and
			// 4.
			String first = six.get(six.library("/books/"), "Cookie", "BookSettings=flat#path#asc").body();
			String target = find(first, "href=\"\\?index=(\\d+)\" id=\"arrowright10\" class=\"topbutton\"");
			// Index 4 is the first item of page 3, the last page.
			assertEquals("4", target);
			// That page holds the last 2 books.
			assertEquals(2, count(six.get(six.library("/books/?index=" + target), "Cookie", "BookSettings=flat#path#asc").body(), "loadBookDetails("));
		}
	}

	@Test
	void comicDescriptionKeepsItsMarkupButNoScript() throws Exception {
		Path comics = Files.createDirectories(dir.resolve("markup"));
		// LibraryFixture.cbz writes a comic whose summary has entity-escaped markup: a paragraph,
		// bold text and a script element.
		LibraryFixture.cbz(comics.resolve("m.cbz"), "<Summary>&lt;p&gt;First &lt;b&gt;issue&lt;/b&gt;&lt;/p&gt;&lt;script&gt;var n = 1;&lt;/script&gt;</Summary>");
		try (TestServer other = TestServer.start(Files.createDirectories(dir.resolve("markupwork")),
				"{\"comicsPaths\":[{\"pathString\":\"" + comics.toString().replace("\\", "\\\\") + "\",\"userName\":[]}],\"autoScanAtLaunch\":true}")) {
			LibraryFixture.waitForScan(other);
			// The only comic's id is taken from the first loadComicDetails call in the latest
			// listing.
			String id = find(other.get(other.library("/comics/?latest=true")).body(), "loadComicDetails\\((\\d+)");
			String details = other.get(other.library("/comicdetails/" + id)).body();
			// Once unescaped, the paragraph and bold tags are kept and the script is dropped.
			assertTrue(details.contains("<p>First <b>issue</b></p>"), details);
			assertFalse(details.contains("<script"), details);
		}
	}

	@Test
	void detailedBookSearchWithSomeFields() throws Exception {
		// the search fields left out of the request are not searched; page() checks the 200
		String found = page("/books/?search=detailed&title=dune");
		// Only the title field is given, and it finds one book.
		assertEquals(1, count(found, "loadBookDetails("), found);
		// Adding an author that matches no book gives zero results, so the given fields must all
		// match.
		assertEquals(0, count(page("/books/?search=detailed&title=dune&authors=nobody"), "loadBookDetails("));
	}

	@Test
	void disabledSectionsAnswer403() throws Exception {
		// The shared server's preferences do not turn OPDS on, and its feed is expected to answer
		// 403.
		assertEquals(403, server.get(server.library("/opds-comics/")).statusCode());
		// Comics and books are off while OPDS is on, so the OPDS books feed is refused too. No
		// scan is needed.
		try (TestServer off = TestServer.start(Files.createDirectories(dir.resolve("off")),
				"{\"isComicsProviderEnabled\":false,\"isBooksProviderEnabled\":false,\"isOpdsProviderEnabled\":true,\"autoScanAtLaunch\":false}")) {
			for (String path : new String[] { "/comics/", "/books/", "/opds-books/" }) {
				assertEquals(403, off.get(off.library(path)).statusCode(), path);
			}
		}
	}
}
