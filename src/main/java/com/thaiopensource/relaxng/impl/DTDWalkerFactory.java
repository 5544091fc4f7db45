package com.thaiopensource.relaxng.impl;

import com.ralnonor.util.UnimplementedException;
import com.ralnonor.walker.IWalker;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/** PLACEHOLDER until the DTD walker lands. */
public class DTDWalkerFactory {

	public static IWalker makeDtdWalker(char[] internalSubset, String baseURI,
		char[] externalSubset, String systemId, String publicId, EntityResolver resolver,
		ErrorHandler errorHandler) throws SAXException {
		throw new UnimplementedException();
	}
}
