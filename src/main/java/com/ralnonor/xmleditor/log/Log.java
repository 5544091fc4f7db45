/*
 * Writes error-level entries to the Eclipse platform log of this plug-in's bundle. The
 * message-only and throwable-only forms both call the three-argument method, which puts in a fixed
 * text when the message is null.
 */
package com.ralnonor.xmleditor.log;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Log {

	public final static String EDITOR_PLUGIN_ID = "com.ralnonor.xmleditor";

	public static void log(String message) {
		log(message, null);
	}

	public static void log(Throwable throwable) {
		log(null, throwable);
	}

	public static void log(String message, Throwable throwable) {
		ILog log =
			Platform.getLog(Platform.getBundle(EDITOR_PLUGIN_ID));
		if (log != null) {
			if (message == null)
				message = "Internal Error"; //TODO: NLS
			log.log(
				new Status(
					Status.ERROR,
					EDITOR_PLUGIN_ID,
					0,
					message,
					throwable));
		}
	}

}
