/*
 * Runs the server with user management enabled and a stub version service, then drives the admin
 * site over HTTP in a fixed order. Test 1 sets the admin password on first use, checks a
 * remembered and a plain login and logout, and leaves the static cookie holding a live session.
 * The later tests use that cookie through admin() for the status, scan, theme, log, explore,
 * config and database-clear calls. Calls that restart the server are followed by waitForStarts,
 * which counts the "Internal server started" lines in the server output. Shared static fields
 * carry the server, the stub and the session from one test to the next, so the tests cannot run
 * alone or in another order.
 */
package com.ixranix.provider;

import static com.ixranix.provider.LibraryFixture.count;
import static com.ixranix.provider.LibraryFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixranix.TestServer;
import com.ixranix.stubs.VersionServer;
import com.ixranix.util.HmacSigner;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin site on a running server: first password, login, every admin API call, the update
 * check against the stub version server. The tests run in order: the first one sets the password.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTest {

	/**
	 * Static, so one temporary directory holds the work directory and the served folder for the
	 * whole class.
	 */
	@TempDir
	static Path dir;
	static TestServer server;
	static VersionServer versions;
	/**
	 * Null means requests go out without a session; test 1 ends by storing the name=value part of
	 * a non-remembered session cookie here.
	 */
	static String cookie;

	@BeforeAll
	static void start() throws Exception {
		// The stub reports a version above the 2.0.0 asserted in test 2, so the server's update
		// check should find a new version.
		versions = VersionServer.start(0, "9.9.9");
		Files.createDirectories(dir.resolve("folders").resolve("inner"));
		// No scan runs at launch, two users exist, and both are granted the one files folder whose
		// inner subfolder the explore call lists.
		String prefs = "{\"isUserManagementEnabled\":true,\"autoScanAtLaunch\":false,\"users\":[" + SiteTest.user("ann", "annpw") + ","
				+ SiteTest.user("bob", "bobpw") + "],\"filesPaths\":[{\"pathString\":\"" + dir.resolve("folders") + "\",\"userName\":[\"ann\",\"bob\"]}]}";
		// The system property points the server's version query at the stub.
		server = TestServer.start(Files.createDirectories(dir.resolve("work")), prefs, new String[] {"-Dixranix.versionUrl=" + versions.getUrl()}, new String[0]);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		versions.stop();
	}

	static HttpResponse<String> admin(String method, String path, String body, String... headers) throws Exception {
		// Requests without a body are sent with noBody(), so GET requests carry no content.
		HttpRequest.Builder b = HttpRequest.newBuilder(server.admin(path)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (cookie != null) {
			b.header("Cookie", cookie);
		}
		if (headers.length > 0) {
			// Extra headers are given as alternating names and values; HttpRequest.Builder.headers
			// rejects an odd count.
			b.headers(headers);
		}
		return server.send(b.build());
	}

	static HttpResponse<String> form(String form) throws Exception {
		return admin("POST", "/admin/", form, "Content-Type", "application/x-www-form-urlencoded");
	}

	/** What the login page sends: the hash of the password hash and the server time. */
	static HttpResponse<String> login(String password, String remember) throws Exception {
		// Each login fetches fresh crypto parameters, because the hash is signed with the server
		// time taken from that reply.
		String params = admin("GET", "/admin-res/cryptoparams", null).body();
		String salt = find(params, "\"salt\":\"([^\"]+)\"");
		String time = find(params, "\"serverTime\":\"(\\d+)\"");
		// The password is signed with the salt and the result is signed again with the server
		// time, so a wrong password yields a wrong hash and no session.
		return form("servertime=" + time + "&hash=" + HmacSigner.sign(HmacSigner.sign(password, salt), time) + "&remember=" + remember);
	}

	/** Waits until the server has logged its start n times. */
	static void waitForStarts(int n) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// The caller passes the count read before the restarting call plus the number of restarts
		// expected; the assertion fails with the full server output once 60 seconds have passed.
		while (count(server.output(), "Internal server started") < n) {
			assertTrue(System.currentTimeMillis() < end, server.output());
			Thread.sleep(200);
		}
		// Gives the restarted server a short margin past its log line before the next request.
		Thread.sleep(300);
	}

	@Test
	@Order(1)
	void passwordLoginAndLogout() throws Exception {
		// Before any password exists the API refuses with 403 and the admin page shows the form
		// for choosing one.
		assertEquals(403, admin("GET", "/admin-api/status", null).statusCode());
		assertTrue(admin("GET", "/admin", null).body().contains("id=\"passwordform\""));
		String salt = find(admin("GET", "/admin-res/cryptoparams", null).body(), "\"salt\":\"([^\"]+)\"");
		assertEquals(HmacSigner.getSalt(), salt);
		String hash = HmacSigner.sign("secret", salt);
		// The first form post carries only the salted hash, which the server stores in
		// webadmin.cred and answers with the login form.
		assertTrue(form("hash=" + hash).body().contains("id=\"loginform\""));
		assertEquals(hash, Files.readString(server.workDir.resolve("webadmin.cred")).trim());
		assertTrue(admin("GET", "/admin/", null).body().contains("id=\"loginform\""));

		HttpResponse<String> refused = login("wrong", "false");
		assertTrue(refused.body().contains("id=\"loginform\""));
		assertTrue(refused.headers().allValues("Set-Cookie").isEmpty());

		HttpResponse<String> page = login("secret", "true");
		assertTrue(page.body().contains("id=\"adminpage\""));
		String set = page.headers().firstValue("Set-Cookie").orElseThrow();
		// With remember=true the cookie lasts 2592000 seconds, which is 30 days.
		assertTrue(set.startsWith("IxranixAdminSession=") && set.contains("Max-Age=2592000"), set);
		// Only the name=value part before the first semicolon is sent back in later Cookie
		// headers.
		cookie = set.substring(0, set.indexOf(';'));
		assertTrue(admin("GET", "/admin/", null).body().contains("id=\"adminpage\""));

		assertTrue(admin("GET", "/admin/?logout=true", null).body().contains("id=\"loginform\""));
		assertEquals(403, admin("GET", "/admin-api/status", null).statusCode());
		// Cleared so the next login is not sent with the old session, and remember=false must give
		// a session cookie without Max-Age.
		cookie = null;
		set = login("secret", "false").headers().firstValue("Set-Cookie").orElseThrow();
		assertFalse(set.contains("Max-Age"), set);
		cookie = set.substring(0, set.indexOf(';'));
	}

	@Test
	@Order(2)
	void resourcesStatusScanVersionUpdateCheck() throws Exception {
		HttpResponse<String> css = admin("GET", "/admin-res/admin.css", null);
		// Static admin resources carry a one hour (3600 s) cache header, and an unknown resource
		// name gives 404.
		assertEquals("max-age=3600", css.headers().firstValue("Cache-Control").orElse(""));
		assertEquals(404, admin("GET", "/admin-res/missing.css", null).statusCode());
		assertTrue(admin("GET", "/scripts/sha256-min.js", null).body().contains("hex_hmac_sha256"));

		// scanInProgress is expected to be false because the preferences turn off the scan at
		// launch.
		assertTrue(admin("GET", "/admin-api/status", null).body().matches("\\{\"lastScan\":.*\"totalBooks\":.*\"totalComics\":.*\"scanInProgress\":false\\}"));
		// Either reply is accepted, since whether a scan is already running is not fixed at this
		// point.
		assertTrue(admin("GET", "/admin-api/scan", null).body().matches("New scan launched|A scan is already in progress"));
		HttpResponse<String> version = admin("GET", "/admin-api/version", null);
		assertTrue(version.body().contains("\"version\":\"2.0.0\""), version.body());
		assertEquals("max-age=3600", version.headers().firstValue("Cache-Control").orElse(""));
		assertEquals(404, admin("GET", "/admin-api/nothing", null).statusCode());

		// The update check runs in the background, so this polls for up to 20 seconds and reports
		// the stub's last query on failure.
		long end = System.currentTimeMillis() + 20000;
		while (!"true".equals(admin("GET", "/admin-api/newversionavailable", null).body())) {
			assertTrue(System.currentTimeMillis() < end, "no new version seen; version service query: " + versions.getLastQuery());
			Thread.sleep(300);
		}
		// The query to the stub carries the server's own version, the same 2.0.0 the version call
		// returned.
		assertTrue(versions.getLastQuery().contains("version=2.0.0"), versions.getLastQuery());
	}

	@Test
	@Order(3)
	void themesLogsInfoExplore() throws Exception {
		// without a themes folder only the default theme is listed
		Files.delete(server.workDir.resolve("themes"));
		assertEquals("{\"currentTheme\":\"default\",\"themes\":[\"default\"]}", admin("GET", "/admin-api/themes", null).body());
		Files.createDirectory(server.workDir.resolve("themes"));
		assertEquals("{\"currentTheme\":\"default\",\"themes\":[\"default\"]}", admin("GET", "/admin-api/themes", null).body());
		// The request body is the theme name, and creating it copies the seven listed files into
		// themes/blue.
		assertEquals("New theme creation successful", admin("POST", "/admin-api/newtheme", "blue").body());
		for (String file : new String[] {"homepage.css", "rawfiles.css", "comics.css", "books.css", "favicon.ico", "nocover.png", "folder.png"}) {
			assertTrue(Files.isRegularFile(server.workDir.resolve("themes/blue/" + file)), file);
		}
		assertTrue(admin("GET", "/admin-api/themes", null).body().contains("\"themes\":[\"default\",\"blue\"]"));
		// A duplicate name, a name with a slash and an empty name all give failure messages; the
		// empty one has an exact text.
		assertTrue(admin("POST", "/admin-api/newtheme", "blue").body().startsWith("Theme creation failed: "));
		assertTrue(admin("POST", "/admin-api/newtheme", "a/b").body().startsWith("Theme creation failed: "));
		assertEquals("Theme creation failed: Theme name was empty", admin("POST", "/admin-api/newtheme", "").body());

		String logs = admin("GET", "/admin-api/logs", null).body();
		assertTrue(logs.contains("<font color=\"blue\"> INFO </font>") && logs.contains("Internal server started"), logs);
		String info = admin("GET", "/admin-api/info", null).body();
		assertTrue(info.contains("onload=\"displayBrowserInfo('browserInfo');\"") && info.contains("id=\"browserInfo\"")
				&& info.contains("scripts/ixranix.js") && info.contains("Java version: "), info);

		// An empty path lists starting points, at least one of which is selectable.
		assertTrue(admin("POST", "/admin-api/explore", "").body().contains("\"selectable\":true"));
		Path folders = dir.resolve("folders");
		String listing = admin("POST", "/admin-api/explore", folders.toString()).body();
		// Inside a folder the first entry is a non-selectable back link to the parent, followed by
		// the subfolders as selectable entries.
		assertEquals("[{\"name\":\"\u276e Back\",\"path\":\"" + dir + "\",\"selectable\":false},{\"name\":\"inner\",\"path\":\""
				+ folders.resolve("inner") + "\",\"selectable\":true}]", listing);
	}

	@Test
	@Order(4)
	void configGetPutRemovesUserSessions() throws Exception {
		String config = admin("GET", "/admin-api/config", null).body();
		// The config reply includes the user list, a keystorePassword field and autoscanPeriod 0.
		assertTrue(config.contains("\"users\":[{\"name\":\"ann\"") && config.contains("\"keystorePassword\"") && config.contains("\"autoscanPeriod\":0"), config);

		// bob logs in on the library; then the admin removes bob and adds him back
		String page = server.get(server.library("/files/")).body();
		// The library login page supplies the server time used in the signed hash, built with the
		// salt from HmacSigner.getSalt().
		String time = find(page, "name=\"servertime\" value=\"(\\d+)\"");
		HttpResponse<String> bob = LibraryFixture.post(server, "/", "login=bob&servertime=" + time + "&hash="
				+ HmacSigner.sign(HmacSigner.sign("bobpw", HmacSigner.getSalt()), time));
		String bobCookie = bob.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		// 204 from the token endpoint shows the library session cookie is valid before the config
		// change.
		assertEquals(204, server.get(server.library("/user-api/token"), "Cookie", bobCookie).statusCode());

		// Counted before the PUT, so waitForStarts waits for exactly the restarts this test
		// causes.
		int starts = count(server.output(), "Internal server started");
		// Relies on the returned config containing the second user's entry after a comma exactly
		// as SiteTest.user writes it, and "bookWidth":160; the second replace lets the saved file
		// show the change.
		String withoutBob = config.replace("," + SiteTest.user("bob", "bobpw"), "").replace("\"bookWidth\":160", "\"bookWidth\":150");
		assertEquals("Configuration saved, server will restart", admin("PUT", "/admin-api/config", withoutBob).body());
		waitForStarts(starts + 1);
		String saved = Files.readString(server.workDir.resolve("preferences.json"));
		assertTrue(saved.contains("\"bookWidth\":150") && !saved.contains("\"name\":\"bob\""), saved);
		// Putting the original config back restores the user and causes a second restart.
		assertEquals("Configuration saved, server will restart", admin("PUT", "/admin-api/config", config).body());
		waitForStarts(starts + 2);
		assertTrue(admin("GET", "/admin-api/config", null).body().contains("bob"));
		// bob is back, but his session went with him
		assertEquals(401, server.get(server.library("/user-api/token"), "Cookie", bobCookie).statusCode());
		// Invalid JSON is refused with a message instead of being saved.
		assertTrue(admin("PUT", "/admin-api/config", "{not json").body().startsWith("Configuration could not be saved"));
	}

	@Test
	@Order(5)
	void clearComicsAndBooks() throws Exception {
		int starts = count(server.output(), "Internal server started");
		// Each clear restarts the server, so each is followed by waiting for one more start line.
		assertEquals("Comics database cleared", admin("GET", "/admin-api/clearcomics", null).body());
		waitForStarts(starts + 1);
		assertEquals("Books database cleared", admin("GET", "/admin-api/clearbooks", null).body());
		waitForStarts(starts + 2);
		// 200 with the same cookie shows the admin session is still accepted after both restarts.
		assertEquals(200, admin("GET", "/admin-api/status", null).statusCode());
	}
}
