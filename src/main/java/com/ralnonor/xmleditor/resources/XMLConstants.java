package com.ralnonor.xmleditor.resources;

/**
 * Constants of the editor's document kinds.
 */
public class XMLConstants {

	/** The file extension of each document kind, indexed by kind. */
	private static final String[] extensions = {"xml", "dtd", "xsd", "rng", "rnc"};

	/**
	 * Returns the file extension of a document kind: 0 xml, 1 dtd, 2 xsd, 3 rng, 4 rnc; null for
	 * any other kind.
	 */
	public static String kindToExtension(int kind) {
		if (kind < 0 || kind >= extensions.length)
			return null;
		return extensions[kind];
	}
}
