package com.ralnonor.memio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Files held in memory, by URI: the text of each file that a translation produced.
 */
public class MemFiles {

	/** Maps a URI to the file's text, in the order the files were put. */
	private Map files = new LinkedHashMap();

	/**
	 * Puts the text of the file at uri, replacing the file that was there.
	 */
	public void put(String uri, String text) {
		files.put(uri, text);
	}

	/**
	 * Returns the text of the file at uri, or null when there is none.
	 */
	public String get(String uri) {
		return (String) files.get(uri);
	}

	/**
	 * Returns the URIs of the files, in the order they were put.
	 */
	public Set getUris() {
		return Collections.unmodifiableSet(files.keySet());
	}
}
