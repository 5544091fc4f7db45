package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;

/**
 * Makes a walker for the first levels of a walker's schema.
 */
public interface IFlattener {

	public IWalker flatten(IWalker walker);
}
