/*
 * Checks WebHandler's URL building, id parsing, query encoding and content-path authorization
 * through a handler subclass that does nothing, plus the text and signing helpers in TextUtils and
 * HmacSigner. probe builds new preferences on each call, so a proxy prefix set for one check never
 * carries over to another.
 */
package com.ixranix.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixranix.pref.ContentPath;
import com.ixranix.pref.User;
import com.ixranix.pref.WritableUserPreferences;
import com.ixranix.util.HmacSigner;
import com.ixranix.util.TextUtils;
import com.ixranix.util.Triple;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.junit.jupiter.api.Test;

/** The URL, authorization and signing rules that every provider rests on. */
class WebHandlerRulesTest {

    /** A handler under "/ixr/files/" whose only root "/lib/a" is open to bob. */
    static class Probe extends WebHandler {
        /**
         * Grants the single root "/lib/a" to bob alone, so any other user is refused unless the
         * user is null.
         */
        Probe(WritableUserPreferences prefs) {
            super(prefs, Arrays.asList(new ContentPath("/lib/a", Arrays.asList("bob"))));
        }

        @Override
        public String getServletPath() {
            // Section.files supplies the "files/" segment that getUrlPrefix appends to the root
            // URL.
            return Section.files.toString();
        }

        @Override
        public boolean isAuthenticationRequired() {
            return true;
        }

        @Override
        public void handle(String target, Request baseRequest, HttpServletResponse response, User user) {
        }
    }

    private Probe probe(String proxyPrefix) {
        WritableUserPreferences prefs = new WritableUserPreferences();
        prefs.setReverseProxyPrefix(proxyPrefix);
        return new Probe(prefs);
    }

    @Test
    void urlsFollowTheReverseProxyPrefix() throws Exception {
        assertEquals("/", probe("").getRootUrl());
        assertEquals("/files/", probe("").getUrlPrefix());
        // With "/ixr/" the root URL becomes "/ixr/" and the section prefix becomes "/ixr/files/".
        Probe p = probe("/ixr/");
        assertEquals("/ixr/", p.getRootUrl());
        assertEquals("/ixr/files/", p.getUrlPrefix());

        // Slashes stay, a space becomes %20, "é" becomes its UTF-8 bytes %C3%A9, and "#" and "+"
        // are escaped so they survive as path characters.
        assertEquals("/files/A%20B/%C3%A9%23%2B.pdf", p.urlEncode("/files/A B/é#+.pdf"));
        assertEquals("a bé", p.urlDecode("a%20b%C3%A9"));
        // Jetty hands over decoded targets: a stray '%' and '+' stay as they are.
        assertEquals("50% off+x", p.urlDecode("50% off+x"));

        // The id is the numeric segment right after the prefix, with or without a trailing name; a
        // non-numeric segment or another section gives null.
        assertEquals(Long.valueOf(42), p.parseId("/ixr/files/42/Dune.epub", id -> id));
        assertEquals(Long.valueOf(7), p.parseId("/ixr/files/7", id -> id));
        assertNull(p.parseId("/ixr/files/abc/", id -> id));
        assertNull(p.parseId("/comics/42/", id -> id));

        Map<String, String> query = new LinkedHashMap<>();
        query.put("q", "x y&z");
        query.put("page", "2");
        // Query values are form-encoded, so a space becomes "+" and "&" becomes %26; the
        // LinkedHashMap keeps the order, and an empty map adds no "?".
        assertEquals("/s?q=x+y%26z&page=2", p.appendQuery("/s", query));
        assertEquals("/s", p.appendQuery("/s", new LinkedHashMap<>()));
    }

    @Test
    void authorizationFollowsContentPaths() {
        Probe p = probe("");
        User bob = new User("bob", "h");
        User alice = new User("alice", "h");
        // A null user, as without user management, is authorized for any path.
        assertTrue(p.isAuthorizedFor(null, "/anywhere/x.cbz"));
        assertTrue(p.isAuthorizedFor(bob, "/lib/a/sub/x.cbz"));
        assertTrue(p.isAuthorizedFor(bob, "/lib/a"));
        // "/lib/ab" shares the characters of "/lib/a" but not a whole segment, and a ".." step
        // that leaves the root is refused too.
        assertFalse(p.isAuthorizedFor(bob, "/lib/ab/x.cbz"));
        assertFalse(p.isAuthorizedFor(bob, "/lib/a/../b/x.cbz"));
        assertFalse(p.isAuthorizedFor(alice, "/lib/a/x.cbz"));
        assertEquals(1, p.getAuthorizedPaths(bob).size());
        assertTrue(p.getAuthorizedPaths(alice).isEmpty());

        // filterAuthorized checks the first element of each triple; bob keeps only the "/lib/a"
        // entry with id 1, and a null user keeps both.
        List<Triple<String, String, Long>> roots = Arrays.asList(new Triple<>("/lib/a", "a", 1L), new Triple<>("/lib/b", "b", 2L));
        List<Triple<String, String, Long>> kept = p.filterAuthorized(roots, bob);
        assertEquals(1, kept.size());
        assertEquals(Long.valueOf(1), kept.get(0).getThird());
        assertEquals(2, p.filterAuthorized(roots, null).size());
    }

    @Test
    void textAndSigningRules() throws Exception {
        // A malformed cookie or Basic header must not throw; both Base64 alphabets are read.
        assertArrayEquals(new byte[0], TextUtils.base64UrlDecode("%%%"));
        // Standard-alphabet input is accepted and round-trips through base64UrlEncode.
        byte[] bytes = {(byte) 0xfb, (byte) 0xff, 'a'};
        assertArrayEquals(bytes, TextUtils.base64UrlDecode("+/9h"));
        assertArrayEquals(bytes, TextUtils.base64UrlDecode(TextUtils.base64UrlEncode(bytes)));
        // The user:password form of a Basic header decodes to its UTF-8 bytes.
        assertArrayEquals("bob:pw".getBytes(StandardCharsets.UTF_8), TextUtils.base64UrlDecode("Ym9iOnB3"));

        // Segments compare as numbers, so 10 beats 2 and 9, and missing trailing segments count as
        // zero.
        assertTrue(TextUtils.compareVersions("2.0.0", "2.0.10") < 0);
        assertTrue(TextUtils.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, TextUtils.compareVersions("2.0", "2.0.0"));
        assertEquals("", TextUtils.stripTrailingSlash("/"));
        // Trims the ends, lowers case and drops accents before search.
        assertEquals("elan vital", TextUtils.normalizeForSearch(" Élan Vital "));

        // Same value as the pages' hex_hmac_sha256(key, data).
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                HmacSigner.sign("key", "The quick brown fox jumps over the lazy dog"));
    }
}
