/*
 * Stand-in for com.lizardtech.djvu.DjVuOptions of the Java DjVu library (not served by any package
 * registry). Only the members com.ixranix.fileformat.djvu calls: the console streams, which here
 * receive the messages of the djvulibre tools (Debian package djvulibre-bin) that do the decoding.
 */
package com.lizardtech.djvu;

import java.io.PrintStream;

public class DjVuOptions {

	/** Where informational output goes. */
	public static PrintStream out = System.out;

	/** Where the tools' error messages go. */
	public static PrintStream err = System.err;

	private DjVuOptions() {
	}
}
