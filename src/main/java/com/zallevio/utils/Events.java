/*
 * Event type hierarchy: E is an empty abstract base, DownloadNewRoute an empty subtype.
 */
package com.zallevio.utils;

public class Events {
	public static abstract class E {
	}

	public static class DownloadNewRoute extends E {
		
	}	
}
