package com.ralnonor.xmleditor.resources;

import com.ralnonor.xml.io.DocumentReaderFactory;
import com.ralnonor.xml.io.IDocumentReaderFactory;

/**
 * Gives the editor's document reader factory.
 */
public class PluginFactoryExtension {

	private static final IDocumentReaderFactory factory = new DocumentReaderFactory();

	public static IDocumentReaderFactory getFactory() {
		return factory;
	}
}
