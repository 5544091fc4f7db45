package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

/**
 * Validates documents with Jing.
 */
public interface JingValidator {

	/**
	 * Validates the document against the schema, or only checks the schema when documentId is
	 * null.
	 */
	public void validate(String schemaId, Reader schemaContents, String schemaEncoding,
		int schemaKind, String documentId, Reader documentContents, String documentEncoding,
		ErrorCallback errorCallback, ResourceWatcherCallback watcher);
}
