/*
 * Stand-in for the maker's com.megasoft.ikernel library (never fetched): the source of the
 * requests that an MSGenServer pool works on.
 */
package com.megasoft.ikernel;

public interface MSIServer {
	/** Called once when the pool starts. */
	public void runInicio() throws Exception;

	/** The next request, or null when none came in time. */
	public Object getRequest() throws Exception;

	/** Told when getRequest failed; the worker that called it then ends. */
	public void finaliza(Exception e);
}
