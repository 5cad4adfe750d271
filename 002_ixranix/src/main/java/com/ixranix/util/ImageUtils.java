package com.ixranix.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Locale;

import org.imgscalr.Scalr;

/**
 * Image helpers. The scaling members return TYPE_INT_RGB images (transparency flattened on
 * white), because the thumbnails and pages are written as JPEG, which cannot hold an alpha channel.
 */
public class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * True for the names of images ImageIO can decode (jpg, jpeg, png, gif, bmp), in any case.
	 * Mac OS resource forks (__MACOSX/ folders, "._" files) are not images.
	 */
	public static boolean isImageFileName(String name) {
		if (name == null) {
			return false;
		}
		String path = name.replace('\\', '/');
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("__MACOSX/") || path.contains("/__MACOSX/") || fileName.startsWith("._")) {
			return false;
		}
		String lower = fileName.toLowerCase(Locale.ROOT);
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif")
				|| lower.endsWith(".bmp");
	}

	/**
	 * Draws the image onto a white TYPE_INT_RGB image of the same size.
	 */
	public static BufferedImage flattenOnWhite(BufferedImage image) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}

	/**
	 * Scales the image down, keeping its aspect ratio, so it fits in maxWidth x maxHeight. A
	 * smaller image keeps its size. A box side of 0 or less does not limit.
	 */
	public static BufferedImage fitToBox(BufferedImage image, int maxWidth, int maxHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		double scale = 1.0;
		if (maxWidth > 0 && width > maxWidth) {
			scale = (double) maxWidth / width;
		}
		if (maxHeight > 0 && height * scale > maxHeight) {
			scale = (double) maxHeight / height;
		}
		int newWidth = Math.max(1, (int) Math.round(width * scale));
		int newHeight = Math.max(1, (int) Math.round(height * scale));
		return scale(image, newWidth, newHeight);
	}

	/**
	 * Scales the image to the given width, keeping its aspect ratio.
	 */
	public static BufferedImage resizeToWidth(BufferedImage image, int width) {
		int newHeight = Math.max(1, (int) Math.round((double) image.getHeight() * width / image.getWidth()));
		return scale(image, Math.max(1, width), newHeight);
	}

	private static BufferedImage scale(BufferedImage image, int width, int height) {
		BufferedImage rgb = toRgb(image);
		if (width == rgb.getWidth() && height == rgb.getHeight()) {
			return rgb;
		}
		BufferedImage scaled = Scalr.resize(rgb, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT, width, height);
		if (scaled.getType() != BufferedImage.TYPE_INT_RGB) {
			scaled = toRgb(scaled);
		}
		return scaled;
	}

	private static BufferedImage toRgb(BufferedImage image) {
		return image.getType() == BufferedImage.TYPE_INT_RGB ? image : flattenOnWhite(image);
	}
}
