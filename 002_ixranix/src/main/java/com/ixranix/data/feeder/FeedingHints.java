/*
 * Carries five flags that tell a scan what work to do: scan comics, scan books, regenerate comic
 * covers, regenerate book covers and rebuild the shrunk cache. It converts them to and from a
 * comma-separated string stored under HINTS_KEY. parseWith starts from defaults, takes stored
 * values by position and ORs in the requested overrides, so a flag once set stays set until the
 * stored string is rewritten or deleted.
 */
package com.ixranix.data.feeder;

import com.ixranix.util.TextUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* special hints given to the scan process
 * used to adjust a scan on the fly in specific situations */
public class FeedingHints {
	private static Logger logger = LoggerFactory.getLogger(FeedingHints.class.getName());
	public static final String HINTS_KEY = "FeedingHints";
	/**
	 * Same order as the constructor arguments and serialize: both scans on, covers and cache
	 * rebuild off.
	 */
	private static final boolean[] DEFAULTS = {true, true, false, false, false};
	private static final String SEPARATOR = ",";
	private boolean comicsScan;
	private boolean booksScan;
	private boolean comicCovers;
	private boolean bookCovers;
	private boolean shrinkCache;
	
	public FeedingHints(boolean comicsScan, boolean booksScan, boolean comicCovers, boolean bookCovers, boolean shrinkCache) {
		this.comicsScan = comicsScan;
		this.booksScan = booksScan;
		this.comicCovers = comicCovers;
		this.bookCovers = bookCovers;
		this.shrinkCache = shrinkCache;
	}
	
	public boolean getComicsScan() {
		return comicsScan;
	}
	
	public boolean getBooksScan() {
		return booksScan;
	}

	public boolean getComicCovers() {
		return comicCovers;
	}
	
	public boolean getBookCovers() {
		return bookCovers;
	}

	public boolean getShrinkCache() {
		return shrinkCache;
	}
	
	/**
	 * Produces, for example, "true,true,false,false,false"; parseWith reads it back by position.
	 */
	public static String serialize(FeedingHints hints) {
		return String.valueOf(hints.comicsScan) + SEPARATOR
			+ String.valueOf(hints.booksScan) + SEPARATOR
			+ String.valueOf(hints.comicCovers) + SEPARATOR
			+ String.valueOf(hints.bookCovers) + SEPARATOR
			+ String.valueOf(hints.shrinkCache); 
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" in any case. A string with the wrong count is
	 * logged and read up to the shorter length; for example, "false,true" gives comics off and
	 * books on, with the other three taken from the defaults. A null or empty string leaves the
	 * defaults unchanged.
	 */
	public static FeedingHints parseWith(String hintString, FeedingHints overrides) {
		// read current hints
		boolean[] hintsArray = Arrays.copyOf(DEFAULTS, DEFAULTS.length);
		if (!TextUtils.isEmpty(hintString)) {
			String[] split = hintString.split(SEPARATOR);
			if (split.length != hintsArray.length) {
				logger.warn("Trying to generate feeding hints from a String with the wrong"
						+ " number of parameters: " + hintString);
			}
			for (int i = 0; i < Math.min(split.length, hintsArray.length); i++) {
				hintsArray[i] = Boolean.valueOf(split[i]);
			}
		}
		if (overrides != null) {
			hintsArray[0] = hintsArray[0] || overrides.comicsScan;
			hintsArray[1] = hintsArray[1] || overrides.booksScan;
			hintsArray[2] = hintsArray[2] || overrides.comicCovers;
			hintsArray[3] = hintsArray[3] || overrides.bookCovers;
			hintsArray[4] = hintsArray[4] || overrides.shrinkCache;
		}
		return new FeedingHints(hintsArray[0], hintsArray[1], hintsArray[2], hintsArray[3], hintsArray[4]);
	}
}
