/*
 * Callback that receives two strings in each call.
 */
package com.ixranix;

public interface StringPairHandler {
	void handle(String first, String second);
}
