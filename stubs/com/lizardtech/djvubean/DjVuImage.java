/*
 * Stand-in for com.lizardtech.djvubean.DjVuImage of the Java DjVu library (not served by any
 * package registry). Only the members com.ixranix.fileformat.djvu calls: the size of the first page
 * and its rendering, which ddjvu (Debian package djvulibre-bin) does. It needs no display.
 */
package com.lizardtech.djvubean;

import com.lizardtech.djvu.DjVuPage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;

public class DjVuImage {

	private final DjVuPage[] pages;
	private final boolean favorFast;

	/**
	 * The image of the first of the pages. favorFast is kept for the callers: rendering is always
	 * done at full quality.
	 */
	public DjVuImage(DjVuPage[] pages, boolean favorFast) {
		this.pages = pages;
		this.favorFast = favorFast;
	}

	/**
	 * The full-resolution bounds of the page, at 0,0.
	 */
	public Rectangle getBounds() throws IOException {
		Dimension size = pages[0].getSize();
		return new Rectangle(0, 0, size.width, size.height);
	}

	/**
	 * The page rendered to fit the bounds' size, as one image. The parent component is not used.
	 */
	public Image[] getImage(Component parent, Rectangle bounds) throws IOException {
		return new Image[] { pages[0].render(bounds.width, bounds.height) };
	}
}
