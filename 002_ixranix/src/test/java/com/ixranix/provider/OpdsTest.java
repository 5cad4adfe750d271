/*
 * Checks the OPDS Atom feeds and access rules against one server with user management on, sharing
 * one temp directory and scanned library across the tests. feed sends HTTP Basic credentials, the
 * granted user's by default, requires 200 and parses the body with LibraryFixture.xml. entries,
 * link and text then read Atom elements by namespace. Links found in one feed are followed to the
 * next, so the paging and folder tests walk the feed tree as a client would. The last test uses
 * the HTML listings with a login signed in the query instead of Basic auth.
 */
package com.ixranix.provider;

import static com.ixranix.provider.LibraryFixture.find;
import static com.ixranix.provider.LibraryFixture.image;
import static com.ixranix.provider.LibraryFixture.xml;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixranix.TestServer;
import com.ixranix.util.HmacSigner;

import java.awt.image.BufferedImage;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The OPDS feeds (/opds-comics/, /opds-books/) with user management on: alice is granted both
 * roots, bob none. Also the listings and details popups for a user who is not logged in or not
 * granted a path.
 */
class OpdsTest {

	/**
	 * Every Atom lookup below uses this namespace, so elements in other namespaces are found only
	 * through their own URIs.
	 */
	static final String ATOM = "http://www.w3.org/2005/Atom";

	@TempDir
	static Path dir;
	static LibraryFixture library;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		library = new LibraryFixture(dir.resolve("lib"));
		// Both passwords are stored as HmacSigner.sign of the clear text. The second user gets an
		// account but no path.
		String users = ",\"isUserManagementEnabled\":true,\"isOpdsProviderEnabled\":true,\"users\":[{\"name\":\"alice\",\"passwordHash\":\""
				+ HmacSigner.sign("secret") + "\"},{\"name\":\"bob\",\"passwordHash\":\"" + HmacSigner.sign("pw2") + "\"}]";
		// The first preferences argument names the user granted the library roots.
		server = TestServer.start(Files.createDirectories(dir.resolve("work")), library.preferences("\"alice\"", users));
		LibraryFixture.waitForScan(server);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Builds a Basic Authorization value: login:password in UTF-8, Base64 encoded. For example,
	 * a:b gives Basic YTpi.
	 */
	private static String basic(String login, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** GETs a feed as alice (or as the given user), checks the status and parses it. */
	private Document feed(String path, String... auth) throws Exception {
		// Only the first auth argument is used. With none, the granted user's credentials are
		// sent.
		HttpResponse<String> r = server.get(server.library(path), "Authorization", auth.length > 0 ? auth[0] : basic("alice", "secret"));
		assertEquals(200, r.statusCode(), path + ": " + r.body());
		return xml(r.body());
	}

	private static List<Element> entries(Document d) {
		List<Element> list = new ArrayList<>();
		// getElementsByTagNameNS searches the whole subtree, in document order, so entries come
		// back in feed order.
		NodeList nl = d.getElementsByTagNameNS(ATOM, "entry");
		for (int i = 0; i < nl.getLength(); i++) {
			list.add((Element) nl.item(i));
		}
		return list;
	}

	/** The href of the first link with this rel inside e (an entry or the feed), or null. */
	private static String link(Element e, String rel) {
		NodeList nl = e.getElementsByTagNameNS(ATOM, "link");
		for (int i = 0; i < nl.getLength(); i++) {
			Element l = (Element) nl.item(i);
			// The parent check skips links of nested entries, so asking the feed element for next
			// or search never returns a link from inside an entry.
			if (l.getParentNode() == e && rel.equals(l.getAttribute("rel"))) {
				return l.getAttribute("href");
			}
		}
		return null;
	}

	private static String text(Element e, String name) {
		// Takes the first matching descendant and throws if there is none, so it suits only
		// elements known to have that child.
		return e.getElementsByTagNameNS(ATOM, name).item(0).getTextContent();
	}

	@Test
	void rootFeedsAndSearchDescription() throws Exception {
		for (String section : new String[] { "comics", "books" }) {
			// For each section, the root feed must have self, start and search links and three
			// navigation entries.
			Element root = feed("/opds-" + section + "/").getDocumentElement();
			assertEquals("/opds-" + section + "/", link(root, "self"));
			assertEquals("/opds-" + section + "/", link(root, "start"));
			assertEquals("/opds-" + section + "/search", link(root, "search"));
			List<Element> entries = entries(root.getOwnerDocument());
			assertEquals(List.of("All " + section, "Folders", "Latest " + section), entries.stream().map(e -> text(e, "title")).toList());
			// The Folders entry leads to the all feed grouped by folder.
			assertEquals("/opds-" + section + "/all?groupByFolder=true", link(entries.get(1), "subsection"));

			Document search = feed("/opds-" + section + "/search");
			// The search description is OpenSearch. Its Url template has the {searchTerms}
			// placeholder that a client fills in.
			Element url = (Element) search.getElementsByTagNameNS("http://a9.com/-/spec/opensearch/1.1/", "Url").item(0);
			assertEquals("/opds-" + section + "/?search=true&searchstring={searchTerms}", url.getAttribute("template"));
			// The latest feed lists 2 entries.
			assertEquals(2, entries(feed("/opds-" + section + "/?latest=true")).size());
		}
	}

	@Test
	void searchFeedsWithEntryDetails() throws Exception {
		Document comics = feed("/opds-comics/?search=true&searchstring=alpha");
		List<Element> found = entries(comics);
		assertEquals(2, found.size());
		// There are 2 hits on pages of 2, so the feed has no next link.
		assertEquals(null, link(comics.getDocumentElement(), "next"));
		// Entries are chosen by their content text, not by position, so the order of results does
		// not matter.
		Element a1 = found.stream().filter(e -> text(e, "content").startsWith("Alpha One")).findFirst().orElseThrow();
		assertEquals("Wendy Writer - Pete Pencil", text(a1, "name"));
		assertEquals("en", a1.getElementsByTagNameNS("http://purl.org/dc/terms/", "language").item(0).getTextContent());
		assertEquals("Adventure", ((Element) a1.getElementsByTagNameNS(ATOM, "category").item(0)).getAttribute("label"));
		assertTrue(text(a1, "content").contains("CBZ ("), text(a1, "content"));
		// The acquisition link is the download path under the OPDS prefix, ending with the id and
		// the file name.
		assertTrue(link(a1, "http://opds-spec.org/acquisition").matches("/opds-comics/comics/\\d+/a1\\.cbz"));
		// The stream link is found by position, as the fourth link of the entry. Its count
		// attribute, in a separate namespace, gives the page count of 3.
		Element stream = (Element) a1.getElementsByTagNameNS(ATOM, "link").item(3);
		assertEquals("http://streaming.example/opds-pse/stream", stream.getAttribute("rel"));
		assertEquals("3", stream.getAttributeNS("http://ebookserver.example/opds-pse/ns", "count"));

		List<Element> books = entries(feed("/opds-books/?search=true&searchstring=dune"));
		assertEquals(1, books.size());
		assertEquals("Frank Herbert", text(books.get(0), "name"));
		// The content starts with the title, a space and a newline, then the format.
		assertTrue(text(books.get(0), "content").startsWith("Dune \nEPUB ("), text(books.get(0), "content"));
		// For books the third link is the acquisition link, typed as EPUB.
		Element acquisition = (Element) books.get(0).getElementsByTagNameNS(ATOM, "link").item(2);
		assertEquals("application/epub+zip", acquisition.getAttribute("type"));
	}

	@Test
	void folderFeedsAndPaging() throws Exception {
		// The all feed holds 3 comics at 2 per page: 2 entries, and a next link with index=2.
		Document all = feed("/opds-comics/all");
		assertEquals(2, entries(all).size());
		String next = link(all.getDocumentElement(), "next");
		assertTrue(next.contains("index=2"), next);
		Document last = feed(next);
		assertEquals(1, entries(last).size());
		// The last page links back to index=0.
		assertTrue(link(last.getDocumentElement(), "previous").contains("index=0"));

		// Grouped by folder, the single root is the only entry, and its subsection link opens it.
		List<Element> roots = entries(feed("/opds-comics/all?groupByFolder=true"));
		assertEquals(1, roots.size());
		Document root = feed(link(roots.get(0), "subsection"));
		List<Element> children = entries(root);
		// Files lying directly in a folder are gathered under one entry whose title gives their
		// count, followed by the sub-folders.
		assertEquals(List.of("Files in current folder (1)", "Series A"), children.stream().map(e -> text(e, "title")).toList());
		String seriesFiles = link(children.get(1), "subsection");
		// A sub-folder's subsection link ends with displayFiles=true and lists its 2 files.
		assertTrue(seriesFiles.endsWith("/?displayFiles=true"), seriesFiles);
		assertEquals(2, entries(feed(seriesFiles)).size());

		List<Element> bookRoots = entries(feed("/opds-books/all?groupByFolder=true"));
		// The book root is laid out the same way: one file lies directly in it, and the second
		// entry's subsection holds one book.
		Document bookRoot = feed(link(bookRoots.get(0), "subsection"));
		assertEquals("Files in current folder (1)", text(entries(bookRoot).get(0), "title"));
		assertEquals(1, entries(feed(link(entries(bookRoot).get(1), "subsection"))).size());
	}

	@Test
	void downloadsThroughTheFeeds() throws Exception {
		String auth = basic("alice", "secret");
		// %20 encodes the space, so the search narrows to one comic.
		Element a1 = entries(feed("/opds-comics/?search=true&searchstring=alpha%20one")).get(0);
		HttpResponse<byte[]> file = server.getBytes(server.library(link(a1, "http://opds-spec.org/acquisition")), "Authorization", auth);
		assertArrayEquals(Files.readAllBytes(library.comics.resolve("Series A/a1.cbz")), file.body());
		// The thumbnail link returns a JPEG.
		HttpResponse<byte[]> cover = server.getBytes(server.library(link(a1, "http://opds-spec.org/image/thumbnail")), "Authorization", auth);
		assertEquals("image/jpeg", cover.headers().firstValue("Content-Type").orElse(""));
		// The stream link is a template. Filling {pageNumber} and {maxWidth} asks for one page
		// scaled to that width, 100 pixels here.
		String pageUrl = link(a1, "http://streaming.example/opds-pse/stream").replace("{pageNumber}", "1").replace("{maxWidth}", "100");
		BufferedImage page = image(server.getBytes(server.library(pageUrl), "Authorization", auth));
		assertEquals(100, page.getWidth());

		Element doc = entries(feed("/opds-books/?search=true&searchstring=doc")).get(0);
		HttpResponse<byte[]> pdf = server.getBytes(server.library(link(doc, "http://opds-spec.org/acquisition")), "Authorization", auth);
		assertArrayEquals(Files.readAllBytes(library.books.resolve("pdfs/doc.pdf")), pdf.body());
		// For the PDF, page 0 at a width of 80 comes back as an 80-pixel-wide image.
		String pdfPage = link(doc, "http://streaming.example/opds-pse/stream").replace("{pageNumber}", "0").replace("{maxWidth}", "80");
		assertEquals(80, image(server.getBytes(server.library(pdfPage), "Authorization", auth)).getWidth());
	}

	@Test
	void basicAuthAndGrantedPaths() throws Exception {
		// With no credentials the answer is 401, with a Basic challenge.
		HttpResponse<String> none = server.get(server.library("/opds-comics/"));
		assertEquals(401, none.statusCode());
		assertTrue(none.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic realm="));
		// A wrong password is also 401.
		assertEquals(401, server.get(server.library("/opds-books/"), "Authorization", basic("alice", "wrong")).statusCode());
		// bob may log in but is granted no path
		assertEquals(0, entries(feed("/opds-books/all?groupByFolder=true", basic("bob", "pw2"))).size());
		// The flat feed is empty for that user as well.
		assertEquals(0, entries(feed("/opds-comics/all", basic("bob", "pw2"))).size());
	}

	@Test
	void listingsForUsersNotLoggedInOrNotGranted() throws Exception {
		// The HTML listings take a login signed with the current time: hash is HmacSigner.sign
		// applied to the stored password hash and the time string.
		String time = String.valueOf(System.currentTimeMillis());
		String alice = "?servertime=" + time + "&login=alice&hash=" + HmacSigner.sign(HmacSigner.sign("secret"), time);
		String bob = "?servertime=" + time + "&login=bob&hash=" + HmacSigner.sign(HmacSigner.sign("pw2"), time);
		String rootId = find(server.get(server.library("/comics/" + alice)).body(), "href=\"/comics/(\\d+)/\" class=\"rootlink\"");
		String aliceFolder = server.get(server.library("/comics/" + rootId + "/" + alice)).body();
		// The first details call in the granted root folder gives a comic id.
		String betaId = find(aliceFolder, "loadComicDetails\\((\\d+),");

		// Without a login, or as the user granted nothing, the root lists no folders.
		assertFalse(server.get(server.library("/comics/")).body().contains("rootlink"));
		assertFalse(server.get(server.library("/comics/" + bob)).body().contains("rootlink"));
		// The ungranted user opening the granted root gets 500.
		assertEquals(500, server.get(server.library("/comics/" + rootId + "/" + bob)).statusCode());

		// The popup is asked for without login parameters, so even a known id yields the
		// not-logged-in message.
		String comicDetails = server.get(server.library("/comicdetails/" + betaId)).body();
		assertTrue(comicDetails.contains("User is not logged in."), comicDetails);
		// substring(1) drops the ? of the signed query, so it can follow latest=true after an &.
		String bookId = find(server.get(server.library("/books/?latest=true&" + alice.substring(1))).body(), "loadBookDetails\\((\\d+),");
		assertTrue(server.get(server.library("/bookdetails/" + bookId)).body().contains("User is not logged in."));
	}
}
