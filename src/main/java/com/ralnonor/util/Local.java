package com.ralnonor.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The editor's localized texts, from the bundle com.ralnonor.util.local.
 */
public class Local {

	private static final String BUNDLE = "com.ralnonor.util.local";

	/**
	 * Returns the localized text for the key, or the key itself when there is none.
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
