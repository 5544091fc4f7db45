/*
 * Stand-in for Eclipse's org.eclipse.core.runtime.ILog: the running OSGi platform is not rebuilt
 * here. Only the member the editor's Log calls is declared.
 */
package org.eclipse.core.runtime;

public interface ILog {

	/** Writes the status to the log. */
	public void log(Status status);
}
