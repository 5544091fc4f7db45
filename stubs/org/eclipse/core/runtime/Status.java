/*
 * Stand-in for Eclipse's org.eclipse.core.runtime.Status: the running OSGi platform is not rebuilt
 * here. Only the members the editor's Log and the log stand-in use are declared.
 */
package org.eclipse.core.runtime;

public class Status {

	public static final int ERROR = 0x04;

	private int severity;
	private String pluginId;
	private int code;
	private String message;
	private Throwable exception;

	public Status(int severity, String pluginId, int code, String message, Throwable exception) {
		this.severity = severity;
		this.pluginId = pluginId;
		this.code = code;
		// A null message stays null here, whereas Eclipse's Status stores an empty string.
		this.message = message;
		this.exception = exception;
	}

	public int getSeverity() {
		return severity;
	}

	public String getPlugin() {
		return pluginId;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}
}
