/*
 * Starts and stops the program as a child JVM on the test classpath, and gives tests HTTP helpers
 * bound to its ports. start picks two free ports and writes preferences.json when given. It then
 * launches the process with its merged output in stdout.log in the work folder, and returns only
 * once both ports accept TCP connections. close sends Q and Enter on standard input and kills the
 * process if it has not ended within 20 seconds. run is the one-shot form for command lines that
 * end on their own, returning exit code and output instead of a handle.
 */
package com.ixranix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the program as its own process (com.ixranix.Launcher, --headless) in a work
 * dir on free ports, and stops it with Q + Enter as a user would.
 */
public class TestServer implements AutoCloseable {

    public final Path workDir;
    public final int libraryPort;
    public final int adminPort;
    private final Process process;
    /**
     * Redirects are never followed, so tests see a 3xx answer and its Location as the program sent
     * them.
     */
    public final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private TestServer(Path workDir, int libraryPort, int adminPort, Process process) {
        this.workDir = workDir;
        this.libraryPort = libraryPort;
        this.adminPort = adminPort;
        this.process = process;
    }

    /** Writes preferencesJson (may be null) as preferences.json, then starts the program. */
    public static TestServer start(Path workDir, String preferencesJson, String... extraArgs) throws Exception {
        // The same start with an empty JVM option array.
        return start(workDir, preferencesJson, new String[0], extraArgs);
    }

    /** The same, with JVM options (e.g. -Dname=value) for the program's process. */
    public static TestServer start(Path workDir, String preferencesJson, String[] jvmArgs, String... extraArgs) throws Exception {
        if (preferencesJson != null) {
            Files.writeString(workDir.resolve("preferences.json"), preferencesJson);
        }
        // The ports are chosen here and passed on the command line, so libraryPort and adminPort
        // are known before the program runs.
        int libraryPort = freePort();
        int adminPort = freePort();
        List<String> command = new ArrayList<>(Arrays.asList(javaCommand("com.ixranix.Launcher")));
        // Inserted at index 1, right after the java executable, because JVM options must precede
        // -cp and the main class; with {"-Dx=y"} the command becomes java, -Dx=y,
        // -Djava.awt.headless=true, -cp, classpath, com.ixranix.Launcher.
        command.addAll(1, Arrays.asList(jvmArgs));
        command.addAll(Arrays.asList("--headless", "--workdir", workDir.toString(),
                "--libraryport", String.valueOf(libraryPort), "--adminport", String.valueOf(adminPort)));
        command.addAll(Arrays.asList(extraArgs));
        // Standard error is merged into standard output and both go to stdout.log, which output()
        // reads for failure messages; writing to a file also means no unread pipe can stall the
        // child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(workDir.resolve("stdout.log").toFile()).start();
        TestServer server = new TestServer(workDir, libraryPort, adminPort, process);
        // Each port gets its own 60-second limit, so start can wait up to two minutes in all.
        server.waitForPort(libraryPort);
        server.waitForPort(adminPort);
        return server;
    }

    /** The command line that runs mainClass on the test classpath. */
    public static String[] javaCommand(String mainClass, String... args) {
        // Uses the java of the running JDK and the test's own classpath, so the child loads the
        // same compiled classes and libraries; java.awt.headless keeps AWT from needing a display.
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        return command.toArray(new String[0]);
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port; closing the socket releases it before
        // the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 200 ms for up to 60 seconds by opening a TCP connection; the first successful
     * connect returns. A process that has already exited fails at once with its output instead of
     * waiting out the limit.
     */
    private void waitForPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IllegalStateException("Server exited: " + output());
            }
            // The connection is only a probe and is closed again right away by the try block.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("Server did not open port " + port + ": " + output());
    }

    public String output() throws IOException {
        return Files.readString(workDir.resolve("stdout.log"));
    }

    public URI library(String path) {
        return URI.create("http://127.0.0.1:" + libraryPort + path);
    }

    public URI admin(String path) {
        return URI.create("http://127.0.0.1:" + adminPort + path);
    }

    public HttpResponse<String> get(URI uri, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<byte[]> getBytes(URI uri, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public HttpResponse<String> send(HttpRequest request) throws Exception {
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Waits for the process to end; returns its exit code. */
    public int waitFor(long seconds) throws Exception {
        // Returns -1 when the process is still running after the given number of seconds.
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    @Override
    public void close() throws Exception {
        // Only a live process gets Q and Enter; one that has already ended, for example because a
        // test called close itself, is left alone, so calling close twice is harmless.
        if (process.isAlive()) {
            OutputStream in = process.getOutputStream();
            in.write("Q\n".getBytes(StandardCharsets.UTF_8));
            in.flush();
            // The program gets 20 seconds to shut down on its own before it is killed, and the
            // kill is awaited so the process is gone when close returns.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }

    /** Runs the program in a new process with the given arguments, returning exit code and output. */
    public static String[] run(File dir, String... args) throws Exception {
        // Runs with dir as the current directory and with no --headless, work folder or ports
        // added, so the given arguments alone decide what the program does.
        Process process = new ProcessBuilder(javaCommand("com.ixranix.Launcher", args)).directory(dir)
                .redirectErrorStream(true).start();
        // Closing standard input first means any read of console input gets end of stream at once
        // instead of blocking.
        process.getOutputStream().close();
        // Reading to the end blocks until the process closes its output; the 60-second wait after
        // it only matters for a process that closed its streams but keeps running.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // Element 0 is the exit code as text or "timeout", element 1 the merged output.
        return new String[]{ended ? String.valueOf(process.exitValue()) : "timeout", output};
    }
}
