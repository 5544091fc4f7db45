package com.ralnonor.xmleditor.resources;

import com.ralnonor.xmleditor.xmltree.XMLTree;

/**
 * The editor of one document, as the validation services see it. The editor hands itself in.
 */
public abstract class AbstractEditor {

	/** The document's current text, with unsaved edits. */
	public abstract char[] getContents();

	/** The document's URL. */
	public abstract String getUrl();

	/** The editor's tree of the document. */
	public abstract XMLTree getXMLTree();
}
