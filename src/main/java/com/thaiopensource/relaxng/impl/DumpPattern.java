package com.thaiopensource.relaxng.impl;

import com.ralnonor.util.UnimplementedException;

import java.io.PrintWriter;

/** PLACEHOLDER until dumping lands. */
public class DumpPattern {

	public void dump(Pattern start, PrintWriter pw) {
		throw new UnimplementedException();
	}
}
