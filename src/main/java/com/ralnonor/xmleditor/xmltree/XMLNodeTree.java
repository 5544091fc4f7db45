package com.ralnonor.xmleditor.xmltree;

/**
 * Types for walking the editor's tree.
 */
public interface XMLNodeTree {

	/** Visits the nodes of a tree. */
	public interface Visitor {
		/**
		 * Called once for each node, in document order when driven by XMLTree.visit.
		 */
		public void visit(XMLNode node);
	}
}
