// Stand-in for the maker's platform (com.dranenex.myqdp), which no registry serves: only what this engine calls.
package com.dranenex.myqdp.print.utils;

/**
 * Trace output of the platform.
 */
public class Print {

	public static void info(String message) {
		System.err.println(message);
	}
}
