/*
 * Stand-in for OSGi's org.osgi.framework.Bundle: the editor's host platform is not rebuilt here.
 * Only the member the Eclipse log stand-in needs is declared.
 */
package org.osgi.framework;

public interface Bundle {

	/** The bundle's symbolic name, the plug-in id. */
	public String getSymbolicName();
}
