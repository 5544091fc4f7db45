package com.ralnonor.xmleditor.xmltree;

/**
 * The editor's tree of a document. The editor builds it and hands it in.
 */
public interface XMLTree {

	/** Visits each node of the tree in document order. */
	public void visit(XMLNodeTree.Visitor visitor);
}
