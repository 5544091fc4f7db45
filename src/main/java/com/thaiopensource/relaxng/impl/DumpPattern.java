package com.thaiopensource.relaxng.impl;

import java.io.PrintWriter;

/**
 * Writes a pattern as it literally is, as RELAX NG XML, with Jing's own pattern dumper.
 */
public class DumpPattern {

	/**
	 * Writes the start pattern to the print writer.
	 */
	public void dump(Pattern start, PrintWriter pw) {
		// The print writer stays the caller's and is not closed here.
		PatternDumper.dump(pw, start);
	}
}
