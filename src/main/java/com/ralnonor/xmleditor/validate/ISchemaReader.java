package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

/**
 * Reads schemas into completion walkers.
 */
public interface ISchemaReader {

	/**
	 * Reads a schema into a walker, or returns null after reporting its errors.
	 */
	public IWalker read(String schemaUri, Reader r, String encoding, int kind, IWalker walker,
		ErrorCallback errors, ResourceWatcherCallback watcher);

	/**
	 * Reads a document type declaration into a walker, or returns null after reporting its
	 * errors.
	 */
	public IWalker read(char[] internalSubset, String baseUri, char[] externalSubset,
		String systemId, String publicId, ErrorCallback errors, ResourceWatcherCallback watcher);
}
