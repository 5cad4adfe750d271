/*
 * One table-of-contents entry, holding a label, a source link and the nested entries beneath it,
 * forming the tree EpubResource builds.
 */
package com.ixranix.fileformat.epub;

import java.util.List;

public class EpubNavPoint {

	private List<EpubNavPoint> children;
	private String label;
	private String source;

	public EpubNavPoint(List<EpubNavPoint> children, String label, String source) {
		this.children = children;
		this.label = label;
		this.source = source;
	}

	public List<EpubNavPoint> getChildren() {
		return children;
	}

	public String getLabel() {
		return label;
	}

	public String getSource() {
		return source;
	}

}
