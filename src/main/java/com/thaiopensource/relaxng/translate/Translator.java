package com.thaiopensource.relaxng.translate;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.util.UnimplementedException;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/** PLACEHOLDER until Trang translation lands. */
public class Translator {

	public Translator(ErrorHandler errorHandler, EntityResolver resolver) {
	}

	public int translate(String[] args, MemFiles memFiles) throws SAXException {
		throw new UnimplementedException();
	}
}
