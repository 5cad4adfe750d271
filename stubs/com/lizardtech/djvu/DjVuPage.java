/*
 * Stand-in for com.lizardtech.djvu.DjVuPage of the Java DjVu library (not served by any package
 * registry). Only what com.ixranix.fileformat.djvu calls, plus what the stand-in DjVuImage needs:
 * the page size, read with djvused, and the page rendering, done by ddjvu (Debian package
 * djvulibre-bin).
 */
package com.lizardtech.djvu;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DjVuPage {

	/** The highest decoding priority. */
	public static int MAX_PRIORITY = 10;

	private static final Pattern SIZE = Pattern.compile("width=(\\d+)\\s+height=(\\d+)");

	// keeps the document, and so its temporary file, alive while the page is used
	private final Document document;
	private final File file;
	private final int pageno;
	private Dimension size;

	DjVuPage(Document document, File file, int pageno) {
		this.document = document;
		this.file = file;
		this.pageno = pageno;
	}

	/**
	 * The full-resolution size of the page in pixels.
	 */
	public Dimension getSize() throws IOException {
		if (size == null) {
			String answer = Tools.runText("djvused", "-e", "select " + (pageno + 1) + "; size", file.getAbsolutePath());
			Matcher matcher = SIZE.matcher(answer);
			if (!matcher.find()) {
				throw new IOException("Unexpected page size from djvused: " + answer.trim());
			}
			size = new Dimension(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
		}
		return size;
	}

	/**
	 * Renders the page, in colour, to fit width x height.
	 */
	public BufferedImage render(int width, int height) throws IOException {
		byte[] pnm = Tools.run("ddjvu", "-format=ppm", "-page=" + (pageno + 1), "-size=" + width + "x" + height,
				file.getAbsolutePath());
		return readPnm(pnm);
	}

	/**
	 * Decodes a binary PPM (P6) or PGM (P5) image with 8-bit samples, as ddjvu writes them.
	 */
	private static BufferedImage readPnm(byte[] data) throws IOException {
		int[] pos = { 0 };
		String magic = token(data, pos);
		int width = Integer.parseInt(token(data, pos));
		int height = Integer.parseInt(token(data, pos));
		int max = Integer.parseInt(token(data, pos));
		pos[0]++; // the single whitespace before the samples
		boolean color = "P6".equals(magic);
		if ((!color && !"P5".equals(magic)) || max > 255) {
			throw new IOException("Unexpected image from ddjvu: " + magic + " max " + max);
		}
		int channels = color ? 3 : 1;
		if (data.length < pos[0] + (long) width * height * channels) {
			throw new IOException("Truncated image from ddjvu");
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[width];
		int p = pos[0];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int r = data[p] & 0xFF;
				int g = color ? data[p + 1] & 0xFF : r;
				int b = color ? data[p + 2] & 0xFF : r;
				row[x] = (r << 16) | (g << 8) | b;
				p += channels;
			}
			image.setRGB(0, y, width, 1, row, 0, width);
		}
		return image;
	}

	private static String token(byte[] data, int[] pos) throws IOException {
		int p = pos[0];
		while (p < data.length && (Character.isWhitespace(data[p]) || data[p] == '#')) {
			if (data[p] == '#') {
				while (p < data.length && data[p] != '\n') {
					p++;
				}
			} else {
				p++;
			}
		}
		int start = p;
		while (p < data.length && !Character.isWhitespace(data[p])) {
			p++;
		}
		if (start == p) {
			throw new IOException("Unexpected end of the image from ddjvu");
		}
		pos[0] = p;
		return new String(data, start, p - start, java.nio.charset.StandardCharsets.US_ASCII);
	}
}
