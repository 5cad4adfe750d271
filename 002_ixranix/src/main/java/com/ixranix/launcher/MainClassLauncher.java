package com.ixranix.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Starts a main class by name through reflection. The jar's Main-Class is not a JavaFX Application,
 * so JavaFX can run from the class path.
 */
public class MainClassLauncher {

	public MainClassLauncher() {
	}

	/**
	 * Calls the static main(String[]) of the named class. An exception thrown by that main is
	 * rethrown as it is.
	 */
	public void launch(String mainClassName, String[] args) throws Throwable {
		Class<?> mainClass = Class.forName(mainClassName);
		Method main = mainClass.getMethod("main", String[].class);
		try {
			main.invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
