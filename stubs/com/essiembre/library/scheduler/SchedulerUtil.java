/*
 * Stand-in for the com.essiembre.library.scheduler library (not served): reads a length of time.
 */
package com.essiembre.library.scheduler;

public class SchedulerUtil {
	/**
	 * Milliseconds of a length of time written as a number with an optional unit: "500" or
	 * "500ms" (milliseconds), "30s" (seconds), "5m" (minutes), "2h" (hours), "1d" (days).
	 */
	public static long parseTime(String time) {
		String t = time.trim().toLowerCase();
		long unit = 1;
		if (t.endsWith("ms")) {
			t = t.substring(0, t.length() - 2);
		} else if (t.endsWith("s")) {
			unit = 1000;
		} else if (t.endsWith("m")) {
			unit = 60 * 1000;
		} else if (t.endsWith("h")) {
			unit = 60 * 60 * 1000;
		} else if (t.endsWith("d")) {
			unit = 24 * 60 * 60 * 1000;
		}
		if (unit != 1) t = t.substring(0, t.length() - 1);
		return Long.parseLong(t.trim()) * unit;
	}
}
