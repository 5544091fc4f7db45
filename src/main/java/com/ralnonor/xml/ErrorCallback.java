package com.ralnonor.xml;

/**
 * Receives the problems found while processing a document. The editor hands it in.
 */
public interface ErrorCallback {

	/**
	 * Reports a problem.
	 *
	 * @param level 0 for a failure that stopped processing, 1 warning, 2 error, 3 fatal error
	 * @param message the text of the problem
	 * @param where where the problem was found
	 */
	public void error(int level, String message, LocatorInfo where);
}
