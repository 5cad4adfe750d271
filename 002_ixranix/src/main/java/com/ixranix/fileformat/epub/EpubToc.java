/*
 * Result of reading an epub table of contents: the top-level nav point tree and a title for it.
 */
package com.ixranix.fileformat.epub;

import java.util.List;

public class EpubToc {

	private List<EpubNavPoint> navPoints;

	private String title;

	public EpubToc(List<EpubNavPoint> navPoints, String title) {
		this.navPoints = navPoints;
		this.title = title;
	}

	public List<EpubNavPoint> getNavPoints() {
		return navPoints;
	}

	public String getTitle() {
		return title;
	}

}
