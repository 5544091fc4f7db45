package com.thaiopensource.relaxng.impl;

import com.ralnonor.util.UnimplementedException;
import com.ralnonor.walker.IWalker;

/** PLACEHOLDER until flattening lands. */
public class Flattener {

	public IWalker flatten(IWalker walker, int levels) {
		throw new UnimplementedException();
	}
}
