/*
 * Holds one link of a feed entry: media type, relation, target URL, an optional page count for
 * streaming links and a flag marking the current folder's content. The shorter constructors chain
 * down to the full one.
 */
package com.ixranix.provider.opds;

/**
 * A link written into a feed entry; pseCount defaults to null and currentFolderContent to false,
 * and there are no setters.
 */
public class OpdsLink {

	private OpdsMediaType type;
	private OpdsRel rel;
	private String href;
	/**
	 * Page count as text; ComicOpdsFeed sets it only on page stream links.
	 */
	private String pseCount;
	private boolean currentFolderContent;

	public OpdsLink(OpdsMediaType type, OpdsRel rel, String href, String pseCount, boolean currentFolderContent) {
        this.type = type;
        this.rel = rel;
        this.href = href;
        this.pseCount = pseCount;
        this.currentFolderContent = currentFolderContent;
    }
	
	public OpdsLink(OpdsMediaType type, OpdsRel rel, String href) {
		this (type, rel, href, null);
    }
	
	public OpdsLink(OpdsMediaType type, OpdsRel rel, String href, String pseCount) {
		this(type, rel, href, pseCount, false);
    }
	
	public OpdsMediaType getType() {
		return type;
	}

	public OpdsRel getRel() {
		return rel;
	}

	public String getHref() {
		return href;
	}

	public String getPseCount() {
		return pseCount;
	}
	
	public boolean isCurrentFolderContent() {
		return currentFolderContent;
	}
}
