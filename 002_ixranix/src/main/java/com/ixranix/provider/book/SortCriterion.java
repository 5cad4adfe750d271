/*
 * Fields a book list can be sorted or grouped by, with none as the empty choice.
 */
package com.ixranix.provider.book;

public enum SortCriterion {
	none,
	title,
	authors,
	series,
	rating,
	language,
	date,
	path,
	filename
}
