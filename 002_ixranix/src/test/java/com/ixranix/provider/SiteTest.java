/*
 * Starts one library server from a temporary folder holding shared files, a custom theme and two
 * users, then drives it over HTTP as a browser would. The static start method runs once before
 * every test, so the server, the temp folder and the Shared path are common to all tests in the
 * class. login reads the salt and server time from the login page, builds the nested HMAC the
 * page's script computes, and posts it. sessionCookie picks the session cookie out of the answer,
 * and send replays it on later requests. The last test starts a server of its own, with its own
 * work folder.
 */
package com.ixranix.provider;

import static com.ixranix.provider.LibraryFixture.enc;
import static com.ixranix.provider.LibraryFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixranix.TestServer;
import com.ixranix.util.HmacSigner;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library site basics on a running server with user management: home page, login and logout, the
 * answers to logged-out clients, raw files, theme, scripts, public and user API. A second server
 * runs under a reverse proxy prefix with nothing shared.
 */
class SiteTest {

	/**
	 * A static TempDir is created once for the whole class and shared by every test, matching the
	 * single server started in start.
	 */
	@TempDir
	static Path dir;
	static TestServer server;
	/**
	 * The "Shared" folder, which is granted only to ann.
	 */
	static Path shared;

	@BeforeAll
	static void start() throws Exception {
		LibraryFixture library = new LibraryFixture(dir);
		// createDirectories returns Shared/sub, and getParent turns that into Shared, so one call
		// makes both folders; the empty sub folder then appears in the rawFiles listing.
		shared = Files.createDirectories(dir.resolve("Shared").resolve("sub")).getParent();
		Files.writeString(shared.resolve("a.txt"), "hello raw file");
		// SharedSecret sits next to Shared but is left out of filesPaths, so no user is granted
		// it; rawFiles checks that sharing the "Shared" name prefix does not open it.
		Files.writeString(Files.createDirectories(dir.resolve("SharedSecret")).resolve("s.txt"), "secret");
		Path shared2 = Files.createDirectories(dir.resolve("Shared2"));
		Files.writeString(shared2.resolve("b.txt"), "second root");
		Path work = Files.createDirectories(dir.resolve("work"));
		// The [[BOOK_W]] placeholder is filled from bookWidth 123 set below, so themeAndScripts
		// expects "width: 123px".
		Files.writeString(Files.createDirectories(work.resolve("themes").resolve("mytheme")).resolve("homepage.css"), "#banner { width: [[BOOK_W]]px; }");
		// The fragment begins and ends with a comma so it can be spliced into the fixture's
		// preferences JSON; both roots go to ann, and bob is granted nothing.
		String users = ",\"isUserManagementEnabled\":true,\"users\":[" + user("ann", "annpw") + "," + user("bob", "bobpw") + "],"
				+ "\"filesPaths\":[{\"pathString\":\"" + shared + "\",\"userName\":[\"ann\"]},{\"pathString\":\"" + shared2 + "\",\"userName\":[\"ann\"]}],\"bookWidth\":123,\"theme\":\"mytheme\"";
		server = TestServer.start(work, library.preferences("\"ann\"", users));
		// The scan must finish first, because userApiBookmarks takes a document id from the latest
		// comics page.
		LibraryFixture.waitForScan(server);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Stores the one-argument HmacSigner hash of the password, which is the form login later feeds
	 * into its keyed hashes.
	 */
	static String user(String name, String password) throws Exception {
		return "{\"name\":\"" + name + "\",\"passwordHash\":\"" + HmacSigner.sign(password) + "\"}";
	}

	/** Logs in through the login page as its script does; returns the answer. */
	static HttpResponse<String> login(String name, String password, long timeShift) throws Exception {
		// A logged-out request for a library page answers with the login form, which carries the
		// salt and the server time.
		String page = server.get(server.library("/comics/")).body();
		String salt = find(page, "id=\"serversalt\" value=\"([^\"]+)\"");
		// timeShift is added to the server time in milliseconds; -10 * 60 * 1000 = -600000 makes
		// the signed time ten minutes old, and the server then answers with the login form again.
		String time = String.valueOf(Long.parseLong(find(page, "id=\"servertime\" name=\"servertime\" value=\"(\\d+)\"")) + timeShift);
		// Hashes the password with the salt, then hashes that with the time, matching the nested
		// hex_hmac_sha256 calls the first test finds in the page.
		String hash = HmacSigner.sign(HmacSigner.sign(password, salt), time);
		return LibraryFixture.post(server, "/", "login=" + enc(name) + "&servertime=" + time + "&hash=" + hash);
	}

	/**
	 * Returns only the "IxranixSession=value" part before the first attribute, or null when the
	 * answer sets no session cookie.
	 */
	static String sessionCookie(HttpResponse<?> response) {
		String header = response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("IxranixSession=")).findFirst().orElse("");
		return header.isEmpty() ? null : header.substring(0, header.indexOf(';'));
	}

	/**
	 * A null body sends none, which suits GET and DELETE.
	 */
	static HttpResponse<String> send(String method, String path, String body, String cookie) throws Exception {
		return server.send(HttpRequest.newBuilder(server.library(path)).header("Cookie", cookie)
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build());
	}

	@Test
	void loginPageLoginRefusalsAndLogout() throws Exception {
		String page = server.get(server.library("/")).body();
		assertTrue(page.contains("id=\"loginform\"") && page.contains("/scripts/sha256-min.js") && page.contains("hex_hmac_sha256(hex_hmac_sha256("), page);
		assertTrue(page.contains("value=\"" + HmacSigner.getSalt() + "\""), page);

		// A wrong password and an unknown name both end without a session cookie.
		assertEquals(null, sessionCookie(login("ann", "wrong", 0)));
		assertEquals(null, sessionCookie(login("nobody", "annpw", 0)));
		assertTrue(login("ann", "annpw", -10 * 60 * 1000).body().contains("id=\"loginform\""));

		// "ANN" still logs in, and the page greets "ann", so names are matched without regard to
		// case.
		HttpResponse<String> home = login("ANN", "annpw", 0);
		String cookie = sessionCookie(home);
		// Max-Age=2592000 seconds is 30 days (30 × 24 × 3600).
		assertTrue(cookie != null && home.headers().allValues("Set-Cookie").get(0).contains("Max-Age=2592000"), home.headers().toString());
		assertTrue(home.body().contains("Connected as ann") && home.body().contains("href=\"./?logout=true\" id=\"logoutlink\""), home.body());
		assertTrue(home.body().contains("href=\"/comics/\" id=\"comics\"") && home.body().contains("href=\"/books/\" id=\"books\"")
				&& home.body().contains("href=\"/files/\" id=\"files\"") && home.body().contains("href=\"/comics/?latest=true\" id=\"latest-comics\"")
				&& home.body().contains("id=\"latest-books\""), home.body());
		assertFalse(home.body().contains("No file to display"));

		// bob is granted no folder
		String bobHome = login("bob", "bobpw", 0).body();
		// With no granted folder, bob's home page shows the empty message and no comics link.
		assertTrue(bobHome.contains("Connected as bob") && bobHome.contains("id=\"message\">No file to display") && !bobHome.contains("id=\"comics\""), bobHome);

		// The token call answers 204 while logged in; the same cookie gets 401 after logout, so
		// logout ends the session on the server, not only in the browser.
		assertEquals(204, send("GET", "/user-api/token", null, cookie).statusCode());
		HttpResponse<String> logout = send("GET", "/?logout=true", null, cookie);
		assertTrue(logout.body().contains("id=\"loginform\""));
		// An expiry in 1970 tells the browser to drop the cookie.
		assertTrue(logout.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("IxranixSession=") && c.contains("Expires=Thu, 01-Jan-1970")),
				logout.headers().toString());
		assertEquals(401, send("GET", "/user-api/token", null, cookie).statusCode());
	}

	@Test
	void loggedOutClientsGetImageAnd401() throws Exception {
		// A logged-out request for a comic page gets a PNG image rather than an error status.
		HttpResponse<byte[]> image = server.getBytes(server.library("/comicreader/1?page=0"));
		assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
		assertTrue(LibraryFixture.image(image).getWidth() > 0);

		HttpResponse<String> api = server.get(server.library("/user-api/token"));
		assertEquals(401, api.statusCode());
		// The 401 carries Server-Salt and Server-Time, which an API client needs to compute the
		// login hash without the page.
		assertEquals(HmacSigner.getSalt(), api.headers().firstValue("Server-Salt").orElse(""));
		assertTrue(api.headers().firstValue("Server-Time").isPresent());
	}

	@Test
	void rawFiles() throws Exception {
		String cookie = sessionCookie(login("ann", "annpw", 0));
		String root = send("GET", "/files/", null, cookie).body();
		assertTrue(root.contains("href=\"/files/Shared/\">Shared</a>") && root.contains("/theme/rawfiles.css"), root);
		String listing = send("GET", "/files/Shared/", null, cookie).body();
		// "hello raw file" is 14 bytes, hence "14 B".
		assertTrue(listing.contains("href=\"/files/Shared/sub/\">sub/</a>") && listing.contains("href=\"/files/Shared/a.txt\">a.txt</a>")
				&& listing.contains("<td>14 B</td>"), listing);

		assertEquals("hello raw file", send("GET", "/files/Shared/a.txt", null, cookie).body());
		// Range bytes are inclusive: offsets 6, 7 and 8 of "hello raw file" are "r", "a", "w".
		HttpResponse<String> range = server.send(HttpRequest.newBuilder(server.library("/files/Shared/a.txt")).header("Cookie", cookie).header("Range", "bytes=6-8").build());
		assertEquals(206, range.statusCode());
		assertEquals("raw", range.body());

		assertEquals(404, send("GET", "/files/Shared/missing.txt", null, cookie).statusCode());
		// "Shared2" is a root of its own, not a folder under "Shared"
		assertEquals("second root", send("GET", "/files/Shared2/b.txt", null, cookie).body());
		// "SharedSecret" starts with the root's name but lies outside it
		HttpResponse<String> outside = send("GET", "/files/SharedSecret/s.txt", null, cookie);
		// A folder outside every root answers 404, the same as a missing file, and its content
		// never reaches the body.
		assertEquals(404, outside.statusCode());
		assertFalse(outside.body().contains("secret"));
	}

	@Test
	void themeAndScripts() throws Exception {
		// the custom theme's file, placeholders filled; missing files come from the default theme
		HttpResponse<String> css = server.get(server.library("/theme/homepage.css"));
		assertEquals("#banner { width: 123px; }", css.body());
		assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
		String etag = css.headers().firstValue("ETag").orElseThrow();
		assertEquals(304, server.get(server.library("/theme/homepage.css"), "If-None-Match", etag).statusCode());
		// mytheme has no comics.css, so it comes from the default theme, with every placeholder
		// filled.
		String comics = server.get(server.library("/theme/comics.css")).body();
		assertTrue(comics.contains(".popupmenu") && !comics.contains("[["), comics);
		HttpResponse<byte[]> icon = server.getBytes(server.library("/theme/favicon.ico"));
		assertEquals(200, icon.statusCode());
		assertEquals(304, server.get(server.library("/theme/favicon.ico"), "If-None-Match", icon.headers().firstValue("ETag").orElseThrow()).statusCode());
		// A file absent from both the custom and the default theme answers 404.
		assertEquals(404, server.get(server.library("/theme/missing.png")).statusCode());

		HttpResponse<String> script = server.get(server.library("/scripts/ixranix.js"));
		assertTrue(script.body().contains("function showHidePopupMenu(") && script.body().contains("function loadComicDetails(")
				&& script.body().contains("function loadBookDetails(") && script.body().contains("function displayBrowserInfo("));
		assertEquals("application/javascript", script.headers().firstValue("Content-Type").orElse(""));
		// Replaying the ETag in If-None-Match gives 304, as for theme files.
		assertEquals(304, server.get(server.library("/scripts/ixranix.js"), "If-None-Match", script.headers().firstValue("ETag").orElseThrow()).statusCode());
		assertTrue(server.get(server.library("/scripts/sha256-min.js")).body().contains("hex_hmac_sha256"));
		assertEquals(404, server.get(server.library("/scripts/missing.js")).statusCode());
	}

	@Test
	void publicApi() throws Exception {
		// Fetched without a cookie, the public preferences are open to logged-out clients.
		String prefs = server.get(server.library("/public-api/preferences")).body();
		assertTrue(prefs.contains("\"isUserManagementEnabled\":true") && prefs.contains("\"bookWidth\":123"), prefs);
		// User entries, password hashes, the keystore password and any path lists are left out;
		// "Paths" covers filesPaths.
		assertFalse(prefs.contains("users") || prefs.contains("passwordHash") || prefs.contains("keystorePassword") || prefs.contains("Paths"), prefs);
		assertEquals(404, server.get(server.library("/public-api/other")).statusCode());
	}

	@Test
	void userApiBookmarks() throws Exception {
		String cookie = sessionCookie(login("ann", "annpw", 0));
		// Takes the first document id from a loadComicDetails(...) call on the latest comics page.
		String id = find(send("GET", "/comics/?latest=true", null, cookie).body(), "loadComicDetails\\((\\d+)");
		String url = "/user-api/bookmark?docId=" + id + "&isBook=false";
		// 204 with no body means no bookmark exists yet.
		assertEquals(204, send("GET", url, null, cookie).statusCode());
		assertEquals(204, send("PUT", url, "{\"mark\":\"2\",\"isFinished\":true}", cookie).statusCode());
		String mark = send("GET", url, null, cookie).body();
		assertTrue(mark.contains("\"mark\":\"2\"") && mark.contains("\"isFinished\":true"), mark);
		// bookmarks belong to their user
		assertEquals(204, send("GET", url, null, sessionCookie(login("bob", "bobpw", 0))).statusCode());
		assertEquals(204, send("DELETE", url, null, cookie).statusCode());
		assertEquals(204, send("GET", url, null, cookie).statusCode());

		// An unknown docId, a non-JSON body, a non-numeric docId and an unsupported method each
		// answer 400, while an unknown user-api path answers 404.
		assertEquals(400, send("PUT", "/user-api/bookmark?docId=987654&isBook=false", "{\"mark\":\"1\"}", cookie).statusCode());
		assertEquals(400, send("PUT", url, "not json", cookie).statusCode());
		assertEquals(400, send("GET", "/user-api/bookmark?docId=x&isBook=false", null, cookie).statusCode());
		assertEquals(400, send("POST", url, "{}", cookie).statusCode());
		assertEquals(404, send("GET", "/user-api/other", null, cookie).statusCode());
	}

	@Test
	void reverseProxyPrefixAndNothingShared(@TempDir Path work) throws Exception {
		// A fresh work folder and autoScanAtLaunch false give an empty library; the prefix is
		// written without slashes here.
		try (TestServer proxied = TestServer.start(work, "{\"reverseProxyPrefix\":\"ixr\",\"autoScanAtLaunch\":false}")) {
			String home = proxied.get(proxied.library("/ixr/")).body();
			assertTrue(home.contains("href=\"/ixr/theme/homepage.css\"") && home.contains("src=\"/ixr/scripts/ixranix.js\"")
					&& home.contains("id=\"message\">No file to display"), home);
			assertTrue(proxied.get(proxied.library("/ixr/theme/homepage.css")).body().contains("#message"));
			// The admin side answers under the same prefix, and its resource base variable carries
			// it too.
			String admin = proxied.get(proxied.admin("/ixr/admin")).body();
			assertTrue(admin.contains("href=\"/ixr/admin-res/admin.css\"") && admin.contains("var RES = \"/ixr/admin-res/\""), admin);
			assertEquals(200, proxied.get(proxied.admin("/ixr/scripts/sha256-min.js")).statusCode());
		}
	}
}
