package com.thaiopensource.relaxng.impl;

import com.ralnonor.util.UnimplementedException;

import java.io.PrintWriter;

/** PLACEHOLDER until dumping lands. */
public class PatternPrettyPrinter {

	public static void dump(PrintWriter pw, Pattern start, boolean expand, int levels) {
		throw new UnimplementedException();
	}
}
