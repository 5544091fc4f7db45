package com.ralnonor.walker;

/**
 * What a value check needs from the document. The editor hands it in.
 */
public interface DocumentContext {

	/**
	 * Returns the namespace URI the prefix is bound to ("" for the default namespace), or null
	 * when it is not bound.
	 */
	public String resolveNamespacePrefix(String prefix);

	/** Returns the base URI of the document, or null. */
	public String getBaseUri();
}
