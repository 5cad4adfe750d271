/*
 * Lists the kinds of feed, search description and file, each bound to its MIME type string, and
 * toString returns that string rather than the constant name.
 */
package com.ixranix.provider.opds;

public enum OpdsMediaType {
	
	OPDS_CATALOG("application/atom+xml;profile=opds-catalog"),
	SEARCH("application/opensearchdescription+xml"),
	ACQUISITION("application/atom+xml; profile=opds-catalog; kind=acquisition"),
	NAVIGATION("application/atom+xml; profile=opds-catalog; kind=navigation"),
	EPUB_FILE("application/epub+zip"),
	MOBI_FILE("application/x-mobipocket-ebook"),
	AZW_FILE("application/vnd.amazon.ebook"),
	PDF_FILE("application/pdf"),
	ARCHIVE_FILE("application/octet-stream"),
	JPEG_FILE("image/jpeg"),
	DJVU_FILE("image/vnd.djvu");
	
	private String label;
	
	private OpdsMediaType(String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		return this.label;
	}
}
