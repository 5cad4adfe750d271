/*
 * A plain single-book entry in a listing, adding nothing to BookItem.
 */
package com.ixranix.provider.book;

import com.ixranix.library.LibraryEntry;

public class BookListing extends BookItem {


	public BookListing(LibraryEntry book) {
		super(book);
	}

}
