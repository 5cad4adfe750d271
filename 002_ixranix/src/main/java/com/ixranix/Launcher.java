/*
 * Passes the command-line arguments to MainClassLauncher to start com.ixranix.Ixranix, and prints
 * any Throwable instead of letting it propagate.
 */
package com.ixranix;

import com.ixranix.launcher.MainClassLauncher;

public class Launcher {

	public static void main(String[] args) {
		MainClassLauncher launcher = new MainClassLauncher();
		try {
			launcher.launch("com.ixranix.Ixranix", args);			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
