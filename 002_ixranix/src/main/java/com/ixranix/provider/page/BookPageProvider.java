/*
 * Serves page images and reader resources for book files through the page-serving flow inherited
 * from the base class, limited to the configured book paths. Entries come from the book database,
 * and only PDF and DjVu files are offered for reading. The reader uses the comic reader's resource
 * folder and template list.
 */
package com.ixranix.provider.page;

import com.ixranix.data.database.BookDatabase;
import com.ixranix.library.LibraryItem;
import com.ixranix.pref.UserPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class BookPageProvider extends PageProvider {

	public static final String BOOK_READER = "bookreader";

	private static final String COMIC_READER_DIR = "comicreader";
	private static final List<String> TEMPLATE_FILES = Arrays.asList("comicreader.css", "reader.html");
	private BookDatabase bookDatabase;

	public BookPageProvider(UserPreferences preferences, BookDatabase bookDatabase) {
		super(preferences, preferences.getBooksPaths());
		this.bookDatabase = bookDatabase;
	}

	@Override
	public String getServletPath() {
		return BOOK_READER;
	}

	@Override
	boolean isProviderEnabled() {
		return preferences.isBooksProviderEnabled();
	}

	@Override
	LibraryItem findEntry(long id) {
		LibraryItem entry = bookDatabase.getBook(id);
		if (entry != null) {
			// The extension check ignores case, so "Novel.PDF" passes. A null result makes the
			// base handler send the error image.
			if (!(entry.getPath().toLowerCase().endsWith(".pdf") || entry.getPath().toLowerCase().endsWith(".djvu"))) {
				// Only PDF and DjVu books can be read online
				entry = null;
			}
		}
		return entry;
	}

	@Override
	File getFile(LibraryItem item) {
		return new File(item.getPath());
	}

	@Override
	String getResourceDir() {
		return COMIC_READER_DIR;
	}

	@Override
	List<String> getTemplateFiles() {
		return TEMPLATE_FILES;
	}

}
