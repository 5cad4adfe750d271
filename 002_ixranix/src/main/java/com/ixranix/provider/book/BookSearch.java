/*
 * Describes a book search in one of two modes. Simple mode carries one free-text query; detailed
 * mode carries a value per search field, taken from request parameters. getMode tells whether
 * getQuery or getFieldValue applies.
 */
package com.ixranix.provider.book;

import java.util.HashMap;
import java.util.Map;

public class BookSearch {
	
	

	public static enum SearchMode {
		simple,
		detailed
	}
	
	
	public static enum SearchField {
		title,
		filename,
		authors,
		seriesname,
		tag,
		language,
		rating
	}
	
	
	
	private Map<SearchField, String> fieldValues = new HashMap<>();
	private SearchMode mode;
	private String query;

		
	public BookSearch(String query) {
		super();
		mode = SearchMode.simple;
		this.query = query;
	}
	
	public BookSearch(Map<String, String[]> params) {
		super();
		mode = SearchMode.detailed;
		// Only parameters named exactly like a SearchField constant are kept, and only their first
		// value; title=Dune&foo=x keeps just title.
		for(SearchField field: SearchField.values()) {
			String[] paramValues=params.get(field.toString());
			if(paramValues!=null) {
				fieldValues.put(field, paramValues[0]);
			}
		}
	}

	public String getFieldValue(SearchField field) {
		return fieldValues.get(field);
	}

	public SearchMode getMode() {
		return mode;
	}
	
	public String getQuery() {
		return query;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// simple search mode : just return the query
		if(mode.equals(SearchMode.simple)) {
			sb.append(query);
		}
		// detailed search mode : return the field:value pairs
		else {
			if(fieldValues!=null) {
				// Each pair is preceded by a space and follows HashMap iteration order, so the
				// field order is not fixed.
				for (Map.Entry<SearchField, String> entry : fieldValues.entrySet()) {
					sb.append(" ");
					sb.append(entry.getKey());
					sb.append(":");
					sb.append(entry.getValue());
				}
			} else {
				sb.append("empty detailed search");
			}
		}
	
		
		return sb.toString();
	}
	
	
	
}
