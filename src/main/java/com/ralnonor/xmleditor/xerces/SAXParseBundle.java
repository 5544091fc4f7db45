/*
 * Supplies English texts for parse and validation messages as a ListResourceBundle, with public
 * key constants so callers pass keys rather than texts. bundle() loads it by class name through
 * ResourceBundle.getBundle, which lets a locale-specific subclass take its place.
 */
package com.ralnonor.xmleditor.xerces;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/** Resource bundle for SAX type errors
*/
public class SAXParseBundle
	extends ListResourceBundle
{
	public static final String		INT_PARSER = "noparser";
	public static final String		INT_READER = "noreader";
	public static final String		SCHEMA_PARSE_FAILED = "schemaparsefailed";
	public static final String		PARSE_FAILED = "parsefailed";
	public static final String		WARNING = "warning";
	public static final String		ERROR = "error";
	public static final String		FATAL = "fatal";
	public static final String		FORMAT = "format";

	/**
	 * FORMAT has two placeholders, so a level text and a message such as "Error" and "bad tag"
	 * yield "Error - bad tag". The "parsing schema" entry has no constant and must be looked up by
	 * that literal key.
	 */
	private static final Object[][]		contents = {
		{INT_PARSER,		"Internal error (could not create parser)"},
		{INT_READER,		"Internal error (could not get XMLReader)"},
		{SCHEMA_PARSE_FAILED,	"Schema parse failed unexpectedly"},
		{PARSE_FAILED,		"Document parse failed unexpectedly"},
		{WARNING,			"Warning"}, 
		{ERROR,				"Error"}, 
		{FATAL,				"Fatal error"}, 
		{FORMAT,			"{0} - {1}"}, 
		{"parsing schema",	"Schema parse failed"},
	};

	protected Object[][] getContents() {
		return contents;
	}

    public static ResourceBundle bundle() {

		// The class is looked up once and cached in bundleClass; if it cannot be found, the
		// ClassNotFoundException is turned into a NoClassDefFoundError.
		if (bundleClass == null) {
		    try {
				bundleClass =
				    Class.forName("com.ralnonor.xmleditor.xerces.SAXParseBundle");
		    } catch (ClassNotFoundException ex) {
				String msg = ex.getMessage();
				throw new NoClassDefFoundError(msg);
		    }
		}
		return ResourceBundle.getBundle(bundleClass.getName());
	}

	static Class 		bundleClass;
}
