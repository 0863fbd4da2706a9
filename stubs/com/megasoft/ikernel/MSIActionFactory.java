/*
 * Stand-in for the maker's com.megasoft.ikernel library (never fetched): makes one action per
 * pool worker.
 */
package com.megasoft.ikernel;

public interface MSIActionFactory {
	public MSIClientAction create() throws Exception;
}
