package com.ralnonor.xmleditor.resources;

import java.io.File;
import java.net.URI;

/**
 * Facts about resources named by URI.
 */
public class URIResource {

	/**
	 * Returns the modification time of the file a file URL names, or 0 for other URIs and
	 * missing files.
	 */
	public static long getMod(String uri) {
		if (uri == null || !uri.startsWith("file:"))
			return 0;
		try {
			return new File(new URI(uri)).lastModified();
		} catch (Exception e) {
			return 0;
		}
	}
}
