package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

/**
 * Validates documents against W3C XML Schemas and gives their completion walkers.
 */
public interface SchemaValidator {

	public IWalker validate(String sourceUri, Reader r, String[] grammarUris, String grammarDir,
		ErrorCallback errors, boolean useJAXP, ResourceWatcherCallback watcher);

	public IWalker validate2(String sourceUri, Reader r, String[] grammarUris, String grammarDir,
		ErrorCallback errors, ResourceWatcherCallback watcher);

	public IWalker validateSchema(String sourceUri, Reader r, String[] grammarUris,
		String grammarDir, ErrorCallback errors, ResourceWatcherCallback watcher);
}
