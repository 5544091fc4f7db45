/*
 * Compiles RELAX NG schemas, in XML or compact syntax, and DTDs with Jing into IWalker instances.
 * Errors go to an ErrorCallback through ErrorCallbackErrorHandler, and included resources are
 * resolved through CacheEntityResolver so that they get watched. Schema text flows from read to
 * doRead, which builds the Jing properties, compiles the schema and wraps its start pattern in a
 * PatternWalker. A DTD is turned into a walker by DTDWalkerFactory, and both paths report failures
 * and return null.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ISchemaReader;
import com.thaiopensource.relaxng.impl.CombineSchema;
import com.thaiopensource.relaxng.impl.DatatypeRecorder;
import com.thaiopensource.relaxng.impl.DTDWalkerFactory;
import com.thaiopensource.relaxng.impl.PatternPool;
import com.thaiopensource.relaxng.impl.PatternSchema;
import com.thaiopensource.relaxng.impl.PatternWalker;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.rng.CompactSchemaReader;
import com.thaiopensource.validate.rng.RngProperty;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.SAXException;

public class RELAXNGSchemaReader
	implements ISchemaReader {

	/**
	 * Returns null either after reporting a failure, or without any report when the compiled
	 * schema does not lead to a PatternSchema.
	 */
	private IWalker doRead(SchemaReader reader,String schemaUri,
		org.xml.sax.InputSource is,ErrorCallbackErrorHandler eh,IWalker walker,
		ResourceWatcherCallback rwCallback) {
		
		String key = SAXParseBundle.SCHEMA_PARSE_FAILED;
		PropertyMapBuilder builder = new PropertyMapBuilder();
		ValidateProperty.ERROR_HANDLER.put(builder,eh);
		ValidateProperty.ENTITY_RESOLVER.put(builder,new CacheEntityResolver(rwCallback));
		ValidateProperty.XML_READER_CREATOR.put(builder,new Sax2XMLReaderCreator(Xerces2Constants.DEFAULT_PARSER_NAME));
		// ID/IDREF checking is enabled, and datatype libraries are created through a
		// DatatypeRecorder.
		RngProperty.CHECK_ID_IDREF.add(builder);
		RngProperty.DATATYPE_LIBRARY_FACTORY.put(builder,new DatatypeRecorder());
		PropertyMap properties = builder.toPropertyMap();

		try {
		    Schema schema = reader.createSchema(is,properties);
		    // Unwrap a combined schema to reach its pattern schema
			if (schema instanceof CombineSchema) {
				// schema1 is taken first when both halves are pattern schemas. If neither half is
				// a pattern schema, the result stays a CombineSchema and null is returned.
				if (((CombineSchema) schema).schema1 instanceof PatternSchema)
					schema = ((CombineSchema) schema).schema1;
				else if (((CombineSchema) schema).schema2 instanceof PatternSchema)
					schema = ((CombineSchema) schema).schema2;
			}
		    if (schema instanceof PatternSchema)
		        return new PatternWalker(new PatternPool(),
		        			 ((PatternSchema) schema).start,
						walker);
		} catch (IncorrectSchemaException e) {
			eh.initializationError(key,e,schemaUri);
		} catch (SAXException e) {
			eh.initializationError(key,e,schemaUri);
		} catch (IOException e) {
		    eh.initializationError(key,e,schemaUri);
		}
		return null;
	}

	/**
	 * schemaKind 0 means XML syntax and 1 means compact syntax, while 2, 3 and any other value
	 * throw IllegalStateException. rwCallback is dereferenced at once, so it must not be null
	 * here. The schema URI is watched before parsing, so a schema that fails to compile is still
	 * tracked.
	 */
	public IWalker read(String schemaUri,Reader r,String encoding,int schemaKind, IWalker walker,
		ErrorCallback errors,ResourceWatcherCallback rwCallback) {
		
		rwCallback.watchResource(schemaUri);
		ErrorCallbackErrorHandler eh =
			new ErrorCallbackErrorHandler(errors);				
		SchemaReader reader;
		switch (schemaKind) {
		case 0:
			reader = SAXSchemaReader.getInstance();
			break;
		case 1:
			reader = CompactSchemaReader.getInstance();
			break;		    
		case 2:
			throw new IllegalStateException("XSD not handled here");
		case 3:
			throw new IllegalStateException("NRL not handled yet");
		default:
			throw new IllegalStateException("Unknown schemaKind " + schemaKind);
		}
		
		org.xml.sax.InputSource is = new org.xml.sax.InputSource(r);
		is.setSystemId(schemaUri);
		// When no encoding is given, the parser detects it from the input.
		if (encoding != null)
			is.setEncoding(encoding);
		return doRead(reader,schemaUri,is,eh,walker,rwCallback);
	}
	
	public IWalker read(char[] internalSubset,String baseURI,
		char[] externalSubset,String systemId,
		String publicId,ErrorCallback errors,ResourceWatcherCallback rwCallback) {
		// Errors are placed at the DTD's system id, or at the base URI when it has none.
		String context = (systemId == null) ? baseURI : systemId;
		
		ErrorCallbackErrorHandler eh =
			new ErrorCallbackErrorHandler(errors);		
		CacheEntityResolver er = new CacheEntityResolver(rwCallback);
		try {
			return DTDWalkerFactory.makeDtdWalker(internalSubset,baseURI,externalSubset,systemId,publicId,er,eh);
		} catch (SAXException e) {
			// A SAXException is reported as a fatal schema-parse failure and gives a null walker.
			eh.initializationError(SAXParseBundle.SCHEMA_PARSE_FAILED,e,context);
			return null;
		}
	}
}
