/*
 * Stand-in for the maker's com.megasoft.ikernel library (never fetched): the work one pool worker
 * does: starting and ready once, action for each request, ending when the worker stops.
 */
package com.megasoft.ikernel;

public interface MSIClientAction {
	public void starting(MSGenServer server, MSGenServer.MSClient client) throws Exception;

	public void ready();

	public void action(Object request);

	public void ending();
}
