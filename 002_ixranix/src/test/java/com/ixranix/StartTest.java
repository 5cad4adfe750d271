/*
 * Runs the real program as a separate headless process through TestServer and checks it from the
 * outside. The checks cover the HTTP answers on the library and admin ports, the folders and files
 * the program lays out in its work folder, the exit code and message for each command-line
 * mistake, and HTTPS served from a PKCS12 keystore. Each test gets its own fresh temporary folder
 * in dir. That folder serves as the work folder or as the current directory of the started
 * process, so nothing carries over between tests. The first test starts the program twice in the
 * same folder to check what a second start keeps.
 */
package com.ixranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The headless start of the program, its work folder and its command line. */
class StartTest {

    /**
     * A new folder for each test method; within the first test, both starts share it so the second
     * start finds the preferences file the test wrote between them.
     */
    @TempDir
    Path dir;

    @Test
    void headlessStartCreatesWorkDirAndServesBothPorts() throws Exception {
        // Null preferences means TestServer writes no preferences.json, so the file checked below
        // is the one the program writes itself with its default values.
        try (TestServer server = TestServer.start(dir, null)) {
            HttpResponse<String> home = server.get(server.library("/"));
            assertEquals(200, home.statusCode());
            // The home page must be the library page itself, with the banner element and the
            // script reference, not an error page or a redirect, which the client would not
            // follow.
            assertTrue(home.body().contains("id=\"banner\"") && home.body().contains("/scripts/ixranix.js"), home.body());
            assertEquals(200, server.get(server.admin("/admin/")).statusCode());

            // Folders the program must create under the work folder at start, checked one at a
            // time so a failure message names the missing folder.
            for (String folder : new String[] {"cache/comics", "cache/books", "themes", "fonts"}) {
                assertTrue(Files.isDirectory(dir.resolve(folder)), folder);
            }
            // The font list is a resource on the test classpath, one file name per line; every
            // name must exist as a regular file under the work folder's fonts folder, so each
            // listed font was copied there.
            try (InputStream toc = getClass().getClassLoader().getResourceAsStream("fonts/toc.txt")) {
                String[] fonts = new String(toc.readAllBytes(), StandardCharsets.UTF_8).split("\n");
                // At least two lines are required, so a missing or single-line list cannot pass
                // the loop below by having nothing to check.
                assertTrue(fonts.length > 1);
                for (String font : fonts) {
                    assertTrue(Files.isRegularFile(dir.resolve("fonts").resolve(font.trim())), font);
                }
            }
            try (Stream<Path> files = Files.list(dir)) {
                // Only the suffix is checked: any file ending in .h2.db in the work folder shows
                // the H2 database was created there.
                assertTrue(files.anyMatch(p -> p.getFileName().toString().endsWith(".h2.db")), "H2 database file");
            }
            String prefs = Files.readString(dir.resolve("preferences.json"));
            // The file holds 2202 even though this run listens on the free port passed with
            // --libraryport, so the command-line port is not written back into the stored
            // preferences.
            assertTrue(prefs.contains("\"libraryPortNumber\":2202") && prefs.contains("\"theme\":\"default\""), prefs);
            // The admin log viewer colours lines by " INFO ", " WARN " and " ERROR ".
            assertTrue(Files.readString(dir.resolve("logs/ixranix.log")).contains(" INFO "));
            // Closing inside the try sends Q and Enter now, so the exit code can be read; the
            // implicit close at the end of the try then finds the process dead and does nothing.
            server.close();
            // waitFor gives -1 when the process is still running after 5 seconds, so a hang fails
            // here with -1 rather than passing.
            assertEquals(0, server.waitFor(5), "Q then ENTER exits with 0");
        }

        // A second start keeps the existing preferences file and its values.
        String custom = "{\"comicWidth\":123,\"theme\":\"mine\"}";
        // Written while the program is stopped and before a start with null preferences, so
        // TestServer leaves it alone and the program must read it as is.
        Files.writeString(dir.resolve("preferences.json"), custom);
        try (TestServer server = TestServer.start(dir, null)) {
            // The public preferences endpoint reports the stored values; the exact file comparison
            // after it shows the program did not rewrite the file, for example by adding default
            // fields to it.
            String pub = server.get(server.library("/public-api/preferences")).body();
            assertTrue(pub.contains("\"comicWidth\":123") && pub.contains("\"theme\":\"mine\""), pub);
            assertEquals(custom, Files.readString(dir.resolve("preferences.json")));
        }
    }

    @Test
    void commandLineErrors() throws Exception {
        // Each call goes through TestServer.run, which returns the exit code as text (or
        // "timeout") in element 0 and the merged standard output and error in element 1.
        String workDir = dir.toString();
        String[] help = TestServer.run(dir.toFile(), "--help");
        assertEquals("0", help[0]);
        assertTrue(help[1].contains("--libraryport") && help[1].contains("--workdir"), help[1]);

        // Port 0 lies outside the allowed range of 1 to 65535, so the program must refuse to start
        // and exit with 1.
        String[] zeroPort = TestServer.run(dir.toFile(), "--headless", "--workdir", workDir, "--libraryport", "0");
        assertEquals("1", zeroPort[0]);
        assertTrue(zeroPort[1].contains("Library port must be between 1 and 65535"), zeroPort[1]);

        // Both ports set to 5001: the program must reject equal ports before trying to bind either
        // of them.
        String[] samePorts = TestServer.run(dir.toFile(), "--headless", "--workdir", workDir, "--libraryport", "5001", "--adminport", "5001");
        assertEquals("1", samePorts[0]);
        assertTrue(samePorts[1].contains("Admin port and library port must be different"), samePorts[1]);

        // A work folder that does not exist: the start ends with 1 and the message instead of
        // creating the folder.
        String[] missingDir = TestServer.run(dir.toFile(), "--headless", "--workdir", dir.resolve("missing").toString());
        assertEquals("1", missingDir[0]);
        assertTrue(missingDir[1].contains("does not exist or is not writable"), missingDir[1]);
    }

    @Test
    void portInUseEndsHeadlessRunWithError() throws Exception {
        // Binding port 0 gets a real free port and keeps it open for the whole run, so the
        // program's bind on it must fail; the admin port is a separate free one, so only the
        // library port clashes.
        try (ServerSocket busy = new ServerSocket()) {
            busy.bind(new InetSocketAddress(0));
            String[] result = TestServer.run(dir.toFile(), "--headless", "--workdir", dir.toString(),
                    "--libraryport", String.valueOf(busy.getLocalPort()), "--adminport", String.valueOf(TestServer.freePort()));
            // The output is passed as the failure message so a wrong exit code shows what the
            // program printed.
            assertEquals("1", result[0], result[1]);
            assertTrue(result[1].contains("Failed to bind"), result[1]);
        }
    }

    @Test
    void httpsWithKeyStoreValuesAroundWhitespace() throws Exception {
        Path ks = dir.resolve("ks.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "secret12", "-alias", "ixr",
                "-dname", "CN=localhost", "-keyalg", "RSA", "-ext", "san=ip:127.0.0.1").redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so keytool cannot block on a full
        // output pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        // The same keystore is loaded as the client's trust material, which makes this SSLContext,
        // and only this one, accept the self-signed certificate.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            trust.load(in, "secret12".toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);

        Path work = Files.createDirectories(dir.resolve("work"));
        // Both the keystore path and the password carry spaces in preferences.json; a 200 over
        // HTTPS shows the program still opens the keystore with them around the values.
        try (TestServer server = TestServer.start(work, "{\"keystorePath\":\" " + ks + " \",\"keystorePassword\":\"secret12 \"}")) {
            HttpResponse<String> home = HttpClient.newBuilder().sslContext(ssl).build().send(HttpRequest.newBuilder(
                    URI.create("https://127.0.0.1:" + server.libraryPort + "/")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, home.statusCode());
        }
    }
}
