package com.ralnonor.xml;

/**
 * Character classes of XML.
 */
public class XMLCharacter {

	/**
	 * Returns true for XML's whitespace: space, tab, carriage return and line feed.
	 */
	public static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}
}
