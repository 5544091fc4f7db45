package com.ralnonor;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.LocatorInfo;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records reported problems as "level line:column message" and watched resources, for tests.
 */
public class Recorder implements ErrorCallback, ResourceWatcherCallback {

	public final List errors = new ArrayList();
	public final List watched = new ArrayList();

	public void error(int level, String message, LocatorInfo where) {
		errors.add(level + " " + where.getLineNumber() + ":" + where.getColumnNumber() + " "
			+ message);
	}

	public void watchResource(String uri) {
		watched.add(uri);
	}

	/** All the recorded problems, one a line. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Each entry ends with a newline; with no entries the result is empty.
		for (int i = 0; i < errors.size(); i++)
			sb.append(errors.get(i)).append('\n');
		return sb.toString();
	}

	/** Writes the text as UTF-8 into a file of the folder and returns the file's URL. */
	public static String write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		// An absolute file: URL, usable as a URI.
		return f.toURI().toString();
	}
}
