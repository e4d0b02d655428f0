/* Stand-in (stubs/) for OpenFeint's dashboard: it counts how often it was opened. */
package com.openfeint.api.ui;

public class Dashboard {

	public static int opened = 0;

	public static void open() {
		// Only counts, and shows no dashboard.
		opened++;
	}
}
