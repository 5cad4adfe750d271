/*
 * Marks a group heading in a book listing. It keeps one representative library entry, the
 * criterion the group is formed by, and the number of books in the group. getLabel reads the
 * heading text from that entry according to the criterion.
 */
package com.ixranix.provider.book;

import com.ixranix.library.LibraryEntry;

public class BookGroup extends BookItem {


	private SortCriterion criterion;
	private int count;

	public BookGroup(LibraryEntry book, SortCriterion criterion, int count) {
		super(book);
		this.criterion = criterion;
		this.count = count;
	}

	public SortCriterion getCriterion() {
		return criterion;
	}

	public int getCount() {
		return count;
	}
	
	public String getLabel() {
		String label=null;
		switch (criterion) {
		case filename:
			label=book.getFileName();
			break;

		case authors:
			label=book.getAuthors();
			break;
			
		case language:
			label=book.getLanguage();
			break;
			
		case rating:
			label=String.valueOf(book.getRating());
			break;
			
			
		case series:
			label=book.getSeriesName();
			break;
			
		// path shows the file name, the same as filename; none, title and date reach the exception
		// below.
		case path:
			label=book.getFileName();
			break;
			
		
		default:
			throw new RuntimeException("Unknown grouping criterion: "+criterion);
		}
		return label;
	}


}
