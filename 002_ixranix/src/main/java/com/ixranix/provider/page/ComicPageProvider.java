/*
 * Serves comic pages and reader resources through the base class's shared handler, looking entries
 * up in the comic database by id. When the shrinking cache is enabled, pages are read from a
 * shrunk copy of the archive if one exists, and otherwise from the original file.
 */
package com.ixranix.provider.page;

import com.ixranix.data.database.ComicDatabase;
import com.ixranix.data.shrinker.ShrunkComicCache;
import com.ixranix.library.LibraryItem;
import com.ixranix.pref.UserPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ComicPageProvider extends PageProvider {

	public static final String COMIC_READER = "comicreader";

	private static final String COMIC_READER_DIR = "comicreader";
	private static final List<String> TEMPLATE_FILES = Arrays.asList("comicreader.css", "reader.html");
	private ComicDatabase comicDatabase;

	public ComicPageProvider(UserPreferences preferences, ComicDatabase comicDatabase) {
		super(preferences, preferences.getComicsPaths());
		this.comicDatabase = comicDatabase;
	}

	@Override
	public String getServletPath() {
		return COMIC_READER;
	}

	@Override
	boolean isProviderEnabled() {
		// Returns true when either comics or books are enabled, so this handler still answers when
		// only the book provider is on.
		return preferences.isComicsProviderEnabled() || preferences.isBooksProviderEnabled();
	}

	@Override
	LibraryItem findEntry(long id) {
		return comicDatabase.getComic(id);
	}

	@Override
	File getFile(LibraryItem item) {
		File file = null;
		if (preferences.isShrinkingCacheEnabled()) {
			file = ShrunkComicCache.getShrunkComicFile(item.getId(), preferences);
		}
		// If the cache is disabled, or the lookup returns null, the original file at the item's
		// path is used.
		return (file != null) ? file : new File(item.getPath());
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
