/*
 * Prints debug messages to standard output, but only while the static enabled flag is set.
 */
package com.ixranix.thirdparty.mobimeta;

public class DebugLog {

	public static boolean enabled = false;
	public static boolean verbose = false;
	
	/**
	 * General application debug
	 **/
	public static void debug (String st) {
		if (enabled)
			System.out.println (st);
	}
}
