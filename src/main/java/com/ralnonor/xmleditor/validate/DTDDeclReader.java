package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.dtd.DTDDecl;

import java.io.Reader;

/**
 * Reads the declarations of a document's DTD.
 */
public interface DTDDeclReader {

	public DTDDecl parse(boolean recordDecls, Reader in, String source, String baseUri,
		String relName, ErrorCallback errors, String encoding);
}
