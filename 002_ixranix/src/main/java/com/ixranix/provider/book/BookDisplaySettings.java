/*
 * Holds how the book list is grouped and sorted: a grouping mode plus up to three sort criteria,
 * each with its own order. Instances come from a cookie string, from HTTP request parameters or
 * from the explicit constructor. serialize writes grouping, first criterion and first order joined
 * by #, which is exactly what the cookie constructor reads back. Second and third criteria and
 * orders are set only through the seven-argument constructor; the parsing constructors leave them
 * at their defaults.
 */
package com.ixranix.provider.book;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookDisplaySettings {
	
	private static Logger LOG=LoggerFactory.getLogger(BookDisplaySettings.class.getName());

	public static enum GroupingMode {
		groupauthorseries,
		groupauthor,
		groupseries,
		flat,
		folder
	};
	
	public static enum SortOrder {
		asc,
		desc
	}

	/**
	 * Settings with every field at its default: folder grouping, then authors, filename and none
	 * as criteria, all ascending.
	 */
	public static final BookDisplaySettings DEFAULT = new BookDisplaySettings();

	private GroupingMode grouping = GroupingMode.folder;
	
	private SortCriterion sortingCriterion = SortCriterion.authors;
	
	private SortCriterion secondCriterion = SortCriterion.filename;

	private SortCriterion thirdCriterion = SortCriterion.none;

	private SortOrder order = SortOrder.asc;
	
	private SortOrder secondOrder=SortOrder.asc;

	private SortOrder thirdOrder = SortOrder.asc;
	
	private BookDisplaySettings() {}


	public BookDisplaySettings(String cookie) {
		try {
			// A null cookie keeps every default without logging.
			if(cookie!=null) {
				// Fields are assigned one by one, so a failure keeps the values parsed before it:
				// "flat#bogus#desc" gives flat grouping, authors and asc.
				String[] params = cookie.split("#");
				grouping = GroupingMode.valueOf(params[0]);
				sortingCriterion = SortCriterion.valueOf(params[1]);
				order = SortOrder.valueOf(params[2]);
			}
		} catch (Exception e) {
			LOG.warn("Problem while parsing books display settings from cookie string: "+cookie);
		}
	}

	public BookDisplaySettings(Map<String, String[]> params) {
		try {
			// A missing parameter makes get return null and the index throw, which the catch logs;
			// values must match the enum constant names case-sensitively.
			grouping = GroupingMode.valueOf(params.get("grouping")[0]);
			sortingCriterion = SortCriterion.valueOf(params.get("sortingCriterion")[0]);
			order = SortOrder.valueOf(params.get("sortingOrder")[0]);
		} catch (Exception e) {
			LOG.warn("Problem while parsing books display settings from HTTP request params");
		}
	}
	
	

	

	public BookDisplaySettings(GroupingMode grouping, SortCriterion sortingCriterion, SortOrder order,
			SortCriterion secondCriterion, SortOrder secondOrder, SortCriterion thirdCriterion,
			SortOrder thirdOrder) {
		this.grouping = grouping;
		this.sortingCriterion = sortingCriterion;
		this.order = order;
		this.secondCriterion = secondCriterion;
		this.secondOrder = secondOrder;
		this.thirdCriterion = thirdCriterion;
		this.thirdOrder = thirdOrder;
	}


	/**
	 * With the defaults this yields "folder#authors#asc".
	 */
	public String serialize() {
		StringBuilder sb = new StringBuilder();
		sb.append(grouping);
		sb.append("#");
		sb.append(sortingCriterion);
		sb.append("#");
		sb.append(order);
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return serialize();
	}


	public GroupingMode getGrouping() {
		return grouping;
	}


	public SortCriterion getSortingCriterion() {
		return sortingCriterion;
	}


	public SortOrder getOrder() {
		return order;
	}
	
	public SortOrder getSecondOrder() {
		return secondOrder;
	}
	
	public SortOrder getThirdOrder() {
		return thirdOrder;
	}
	

	public SortCriterion getSecondCriterion() {
		return secondCriterion;
	}


	public SortCriterion getThirdCriterion() {
		return thirdCriterion;
	}
	
	
}
