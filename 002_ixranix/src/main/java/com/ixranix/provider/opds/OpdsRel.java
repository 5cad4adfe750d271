/*
 * Relation values for feed links; toString returns the rel string, which is a short word for
 * navigation and paging and a full URI for images, acquisition and page streaming.
 */
package com.ixranix.provider.opds;

public enum OpdsRel {

	START("start"),
	SELF("self"),
	SUBSECTION("subsection"),
	THUMBNAIL("http://opds-spec.org/image/thumbnail"),
	IMAGE("http://opds-spec.org/image"),
	SEARCH("search"),
	ACQUISITION("http://opds-spec.org/acquisition"),
	NEXT("next"),
	PREVIOUS("previous"),
	PAGE_STREAM("http://streaming.example/opds-pse/stream");

	private String label;

	private OpdsRel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
