package com.ixranix.util;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quiet closing of JDBC objects, streams and archives, mostly from finally blocks. Null items are
 * skipped and every exception is logged and swallowed, so each item gets its turn.
 */
public final class DbUtils {
	private static final Logger logger = LoggerFactory.getLogger(DbUtils.class.getName());

	private DbUtils() {
	}

	/** Closes statements and connections, in the given order. */
	public static void close(AutoCloseable... items) {
		closeAll(items);
	}

	/** Closes each non-null item in the given order. */
	public static void closeAll(AutoCloseable... items) {
		if (items == null) {
			return;
		}
		for (AutoCloseable item : items) {
			if (item != null) {
				try {
					item.close();
				} catch (Exception e) {
					logger.debug("Could not close " + item.getClass().getName(), e);
				}
			}
		}
	}

	/** Closes each non-null item in the given order. */
	public static void closeQuietly(Closeable... items) {
		closeAll(items);
	}
}
