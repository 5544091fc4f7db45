package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.List;

/**
 * Checks XPaths.
 */
public interface XPathChecker {

	/**
	 * Checks the XPath with the namespaces in scope at the node; returns a list of ResultImpl
	 * errors, empty when none was found.
	 */
	public List check(String xpath, XMLNode contextNode);
}
