package com.ralnonor.xmleditor.validate;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.xml.ErrorCallback;

import java.io.Reader;

/**
 * Translates schemas between document kinds.
 */
public interface SchemaTranslator {

	/**
	 * Translates the schema read from in into memory files; returns true when it succeeded.
	 */
	public boolean translate(Reader in, String inUri, int inKind, String outUri, int outKind,
		ErrorCallback errors, MemFiles memFiles);
}
