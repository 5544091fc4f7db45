/*
 * Stand-in for Eclipse's org.eclipse.core.runtime.Platform: the running OSGi platform with the
 * editor's bundle is not rebuilt here. getLog gives each bundle a log that keeps every Status it
 * is given and prints it to standard error.
 */
package org.eclipse.core.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osgi.framework.Bundle;

public class Platform {

	private static final HashMap logs = new HashMap();

	/** Returns the bundle with the given symbolic name. */
	public static Bundle getBundle(final String symbolicName) {
		// This always gives a bundle, unlike Eclipse, which gives null when no bundle has that
		// name.
		return new Bundle() {
			public String getSymbolicName() {
				return symbolicName;
			}
		};
	}

	/** Returns the log of the bundle, one per symbolic name. */
	public static synchronized ILog getLog(Bundle bundle) {
		String id = bundle.getSymbolicName();
		RecordingLog log = (RecordingLog) logs.get(id);
		if (log == null) {
			log = new RecordingLog(id);
			logs.put(id, log);
		}
		return log;
	}

	/** A log that keeps its entries and prints each one to standard error. */
	public static class RecordingLog implements ILog {
		private String id;
		private List entries = new ArrayList();

		RecordingLog(String id) {
			this.id = id;
		}

		public synchronized void log(Status status) {
			entries.add(status);
			System.err.println("!ENTRY " + id + " " + status.getPlugin() + " severity "
				+ status.getSeverity() + ": " + status.getMessage());
			if (status.getException() != null)
				status.getException().printStackTrace();
		}

		/** The statuses logged so far, oldest first. */
		public synchronized List getEntries() {
			return new ArrayList(entries);
		}
	}
}
