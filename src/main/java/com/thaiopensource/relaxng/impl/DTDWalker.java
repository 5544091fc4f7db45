package com.thaiopensource.relaxng.impl;

import com.ralnonor.util.UnimplementedException;

/** PLACEHOLDER until the DTD walker lands. */
public class DTDWalker extends PatternWalker {

	public DTDWalker(PatternPool pool) {
		super(pool);
	}

	public void addGE(String name, Object value) {
		throw new UnimplementedException();
	}
}
