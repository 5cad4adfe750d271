/*
 * Base for entries of a book listing, holding the library entry each one wraps.
 */
package com.ixranix.provider.book;

import com.ixranix.library.LibraryEntry;

public abstract class BookItem {
	
	protected LibraryEntry book;


	public BookItem(LibraryEntry book) {
		super();
		this.book = book;
	}


	public LibraryEntry getBook() {
		return book;
	}
	
}
