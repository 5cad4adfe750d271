/*
 * Part of the stand-in for the Java DjVu library (com.lizardtech.djvu, not served by any package
 * registry): runs the djvulibre command line tools (Debian package djvulibre-bin: djvused, ddjvu)
 * that do the work of Document, DjVuPage and DjVuImage.
 */
package com.lizardtech.djvu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

class Tools {

	private Tools() {
	}

	/**
	 * Runs the command and returns its standard output. Its error output goes to
	 * DjVuOptions.err. A non-zero exit status or a missing tool throws IOException.
	 */
	static byte[] run(String... command) throws IOException {
		List<String> commandLine = Arrays.asList(command);
		Process process;
		try {
			process = new ProcessBuilder(commandLine).start();
		} catch (IOException e) {
			throw new IOException("Could not run " + command[0] + " (package djvulibre-bin)", e);
		}
		process.getOutputStream().close();
		CompletableFuture<byte[]> errors = CompletableFuture.supplyAsync(() -> readQuietly(process.getErrorStream()));
		byte[] output;
		try (InputStream in = process.getInputStream()) {
			output = in.readAllBytes();
		}
		int status;
		try {
			status = process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while running " + commandLine, e);
		}
		String errorText = new String(errors.join(), StandardCharsets.UTF_8).trim();
		if (!errorText.isEmpty() && DjVuOptions.err != null) {
			DjVuOptions.err.println(errorText);
		}
		if (status != 0) {
			throw new IOException(commandLine + " failed with status " + status + ": " + errorText);
		}
		return output;
	}

	static String runText(String... command) throws IOException {
		return new String(run(command), StandardCharsets.UTF_8);
	}

	private static byte[] readQuietly(InputStream in) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream stream = in) {
			stream.transferTo(bytes);
		} catch (IOException e) {
			// the process ended; what was read is kept
		}
		return bytes.toByteArray();
	}
}
