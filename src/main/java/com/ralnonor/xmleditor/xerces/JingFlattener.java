/*
 * Implements IFlattener by passing the start walker to Jing's Flattener together with a fixed
 * second argument of 2.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.validate.IFlattener;
import com.thaiopensource.relaxng.impl.Flattener;

public class JingFlattener implements IFlattener {
	
	public IWalker flatten(IWalker start) {
		return (new Flattener()).flatten(start,2);		
	}
}
