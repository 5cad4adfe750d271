/*
 * Holds one user's comic listing choices: grouping, sort criterion and sort order, with defaults
 * folder, path and asc. The settings are rebuilt from a '#'-separated cookie string or from
 * request parameters. toCookieString writes the form that the cookie constructor reads back.
 */
package com.ixranix.provider.comic;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComicDisplaySettings {

	private static Logger logger = LoggerFactory.getLogger(ComicDisplaySettings.class.getName());

	public static enum GroupingMode {
		folder, flat
	}

	public static enum SortingCriterion {
		path, date
	}

	public static enum SortingOrder {
		asc, desc
	}

	/**
	 * Built by the private constructor, so it carries the field defaults; with no setters it
	 * cannot change afterwards.
	 */
	public static final ComicDisplaySettings DEFAULT = new ComicDisplaySettings();

	private GroupingMode grouping = GroupingMode.folder;
	private SortingCriterion sortingCriterion = SortingCriterion.path;
	private SortingOrder sortingOrder = SortingOrder.asc;

	private ComicDisplaySettings() {
	}

	/**
	 * Expects three enum names in the order grouping, criterion, order, e.g. "flat#date#desc".
	 * Fields are set one at a time, so a bad part changes only the fields before it: "flat#bogus"
	 * gives flat, path, asc. A null cookie keeps all defaults.
	 */
	public ComicDisplaySettings(String cookie) {
		try {
			if (cookie != null) {
				String parts[] = cookie.split("#");
				grouping = GroupingMode.valueOf(parts[0]);
				sortingCriterion = SortingCriterion.valueOf(parts[1]);
				sortingOrder = SortingOrder.valueOf(parts[2]);
			}
		} catch (Exception e) {
			logger.warn("Problem while parsing comics display settings from cookie string: " + cookie);
		}
	}

	/**
	 * A missing key or an unknown name stops parsing at that field and logs a warning; fields
	 * parsed before it keep their new values.
	 */
	public ComicDisplaySettings(Map<String, String[]> params) {
		try {
			grouping = GroupingMode.valueOf(params.get("grouping")[0]);
			sortingCriterion = SortingCriterion.valueOf(params.get("sortingCriterion")[0]);
			sortingOrder = SortingOrder.valueOf(params.get("sortingOrder")[0]);
		} catch (Exception e) {
			logger.warn("Problem while parsing comics display settings from HTTP request params");
		}
	}

	public ComicDisplaySettings(GroupingMode grouping, SortingCriterion sortingCriterion, SortingOrder sortingOrder) {
		super();
		this.grouping = grouping;
		this.sortingCriterion = sortingCriterion;
		this.sortingOrder = sortingOrder;
	}

	public String toCookieString() {
		return grouping + "#" + sortingCriterion + "#" + sortingOrder;
	}

	public GroupingMode getGrouping() {
		return grouping;
	}

	public SortingCriterion getSortingCriterion() {
		return sortingCriterion;
	}

	public SortingOrder getSortingOrder() {
		return sortingOrder;
	}

	@Override
	public String toString() {
		return grouping.toString() + " " + sortingCriterion.toString() + " " + sortingOrder.toString();
	}

}
