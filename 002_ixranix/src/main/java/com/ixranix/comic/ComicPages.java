package com.ixranix.comic;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * The pages of one comic or paged book file (ZIP, RAR, PDF, DjVu). open() must be called before
 * the other members, and close() releases the file.
 */
public interface ComicPages extends Iterable<BufferedImage>, Closeable {

	void open() throws Exception;

	int getPageCount();

	/**
	 * Decodes one page, 0-based.
	 */
	BufferedImage getPage(int index) throws Exception;

	/**
	 * Returns the UTF-8 text of the named entry, or null when there is none.
	 */
	String readEntry(String name) throws Exception;

	@Override
	Iterator<BufferedImage> iterator();

	@Override
	void close() throws IOException;
}
