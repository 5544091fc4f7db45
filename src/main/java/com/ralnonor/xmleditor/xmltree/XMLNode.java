package com.ralnonor.xmleditor.xmltree;

/**
 * A node of the editor's tree of a document. The editor builds the tree and hands it in.
 */
public interface XMLNode {

	/** The type of a start tag. */
	public static final String START_TAG = "com.ralnonor.xmlstarttag";

	/** The type of an empty-element tag. */
	public static final String EMPTY_TAG = "com.ralnonor.xmlemptytag";

	/**
	 * The node's type; a tag's is START_TAG or EMPTY_TAG, that same string instance.
	 */
	public String getType();

	/** A tag's local name. */
	public String getLocalname();

	/** A tag's namespace URI, "" or null for none. */
	public String getNamespace();

	/** The namespace declarations in scope at the node, innermost first; null for none. */
	public Namespace getNamespaceChain();

	/** A namespace declaration in a chain. */
	public static class Namespace {
		/**
		 * Holds the declaration's prefix, as the editor's tree gives it.
		 */
		public String prefix;
		public String uri;
		/**
		 * The next declaration further out, or null at the end of the chain. When a prefix recurs,
		 * the first one met is the one in scope.
		 */
		public Namespace next;

		public Namespace(String prefix, String uri, Namespace next) {
			this.prefix = prefix;
			this.uri = uri;
			this.next = next;
		}
	}
}
