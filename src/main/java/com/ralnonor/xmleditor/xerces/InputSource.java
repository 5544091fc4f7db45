/*
 * A subclass of Xerces XMLInputSource that only forwards each of its constructors to the
 * superclass, with no state or behaviour of its own. The constructors build a source from
 * identifiers alone, from a resource identifier, or with a byte stream or character stream plus an
 * encoding.
 */
package com.ralnonor.xmleditor.xerces;

import java.io.InputStream;
import java.io.Reader;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.parser.XMLInputSource;

public class InputSource extends XMLInputSource {

	public InputSource(String publicId,String systemId,String baseSystemId) {
		super(publicId,systemId,baseSystemId);
	}
	
	public InputSource(XMLResourceIdentifier xmlResourceIdentifier) {
		super(xmlResourceIdentifier);
	}

	public InputSource(
		String publicId,
		String systemId,
		String baseSystemId,
		InputStream byteStream,
		String encoding) {
		super(publicId, systemId, baseSystemId, byteStream, encoding);
	}

	public InputSource(
		String publicId,
		String systemId,
		String baseSystemId,
		Reader charStream,
		String encoding) {
		super(publicId, systemId, baseSystemId, charStream, encoding);
	}
	
}
