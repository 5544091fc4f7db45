package com.thaiopensource.relaxng.impl;

import com.ralnonor.util.UnimplementedException;
import com.ralnonor.walker.IWalker;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** PLACEHOLDER until the XSD walker lands. */
public class SchemaWalkerFactory {

	public static IWalker makeSchemaWalker(SymbolTable symbolTable, XMLGrammarPool grammarPool,
		IWalker walker, ErrorHandler errorHandler, Locator locator) throws SAXException {
		throw new UnimplementedException();
	}

	public static IWalker schemaToWalker(SchemaGrammar grammar, PatternPool pool) {
		throw new UnimplementedException();
	}
}
