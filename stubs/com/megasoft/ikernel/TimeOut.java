/*
 * Stand-in for the maker's com.megasoft.ikernel library (never fetched): a wait that ran out of
 * time.
 */
package com.megasoft.ikernel;

public class TimeOut extends Exception {
	public TimeOut(String message) {
		super(message);
	}
}
