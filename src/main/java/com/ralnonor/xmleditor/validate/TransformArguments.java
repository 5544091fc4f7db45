package com.ralnonor.xmleditor.validate;

import java.util.ArrayList;

/**
 * The arguments of a transform.
 */
public class TransformArguments {

	/** The input document's URI. */
	public String inputUri;

	/** The stylesheet parameters, each a Param; may be null. */
	public ArrayList params;

	/** A stylesheet parameter. */
	public static class Param {
		public String name;
		public String value;
	}
}
