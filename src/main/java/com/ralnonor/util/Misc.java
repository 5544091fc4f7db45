package com.ralnonor.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Small helpers for URLs.
 */
public class Misc {

	/**
	 * Resolves href against base as a URL. Returns href unchanged when base is null or either
	 * cannot be read as a URL.
	 */
	public static String getAbsUrl(String base, String href) {
		if (base == null || href == null)
			return href;
		try {
			return new URL(new URL(base), href).toExternalForm();
		} catch (MalformedURLException e) {
			return href;
		}
	}

	/**
	 * Returns true when the uri starts with a scheme, such as "file:" or "http:".
	 */
	public static boolean isAbsolute(String uri) {
		int colon = uri.indexOf(':');
		if (colon < 1 || !Character.isLetter(uri.charAt(0)))
			return false;
		for (int i = 1; i < colon; i++) {
			char c = uri.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
				return false;
		}
		return true;
	}
}
