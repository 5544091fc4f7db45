package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

/**
 * Validates documents and schemas with Xerces.
 */
public interface XercesValidator {

	/** Checks a schema document. */
	public void validateSchema(Reader reader, ErrorCallback errors, String systemId,
		String publicId, String name, String encoding, ResourceWatcherCallback watcher);

	/** Validates a document. */
	public void validate(Reader reader, ErrorCallback errors, String systemId, String publicId,
		String name, String encoding, String kind, boolean full, ResourceWatcherCallback watcher);

	/** Validates a document with every check on. */
	public void validate(Reader reader, ErrorCallback errors, ResourceWatcherCallback watcher);
}
