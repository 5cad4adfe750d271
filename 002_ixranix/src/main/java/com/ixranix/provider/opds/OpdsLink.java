package com.ixranix.provider.opds;

/**
 * A link written into a feed entry; title defaults to null and templated to false, and there are
 * no setters.
 */
public class OpdsLink {

	private OpdsMediaType type;
	private OpdsRel rel;
	private String href;
	private String title;
	private boolean templated;

	public OpdsLink(OpdsMediaType type, OpdsRel rel, String href, String title, boolean templated) {
        this.type = type;
        this.rel = rel;
        this.href = href;
        this.title = title;
        this.templated = templated;
    }
	
	public OpdsLink(OpdsMediaType type, OpdsRel rel, String href) {
		this (type, rel, href, null);
    }
	
	public OpdsLink(OpdsMediaType type, OpdsRel rel, String href, String title) {
		this(type, rel, href, title, false);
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

	public String getTitle() {
		return title;
	}
	
	public boolean isTemplated() {
		return templated;
	}
}
