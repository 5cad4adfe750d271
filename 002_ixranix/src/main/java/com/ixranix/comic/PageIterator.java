package com.ixranix.comic;

import com.ixranix.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the pages of an opened ComicPages in order. A page that fails to decode ends the walk with
 * an unchecked exception. Pages with an alpha channel come back flattened on white, so they can be
 * written as JPEG.
 */
public class PageIterator implements Iterator<BufferedImage> {

	private final ComicPages pages;
	private int cursor = 0;

	public PageIterator(ComicPages pages) {
		this.pages = pages;
	}

	@Override
	public boolean hasNext() {
		return cursor < pages.getPageCount();
	}

	@Override
	public BufferedImage next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		BufferedImage page;
		try {
			page = pages.getPage(cursor++);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Could not read page " + (cursor - 1), e);
		}
		if (page == null) {
			throw new IllegalStateException("Could not decode page " + (cursor - 1));
		}
		return page.getColorModel().hasAlpha() ? ImageUtils.flattenOnWhite(page) : page;
	}
}
