package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.resources.AbstractEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.List;

/**
 * Evaluates XPaths on the editor's document.
 */
public interface XPathRunner {

	/**
	 * Evaluates the XPath, from the context node when it is not null; returns a list of
	 * ResultImpl.
	 */
	public List evaluate(String xpath, AbstractEditor editor, XMLNode contextNode);
}
