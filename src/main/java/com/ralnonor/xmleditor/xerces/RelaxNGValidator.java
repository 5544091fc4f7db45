/*
 * Validates a document against a RELAX NG or W3C XML Schema through Jing and sends diagnostics to
 * the supplied ErrorCallback. validate builds one property map holding the error handler, a
 * cache-backed entity resolver, a Xerces-based XML reader and ID/IDREF checking. It then picks a
 * schema reader from schemaKind and loads the schema. Only if loading succeeds and a document id
 * is given does it validate the document. errId tracks which phase is running, so a thrown
 * exception is reported against the schema or against the document.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.JingValidator;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.rng.CompactSchemaReader;
import com.thaiopensource.validate.rng.RngProperty;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.validate.xerces.XsdSchemaReaderFactory;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Validates an xml document against a schema using Jing.
Handles RELAX NG (xml and compact syntax) and W3C XML Schema.
*/
public class RelaxNGValidator 
	implements JingValidator 
{

	public RelaxNGValidator() { }

	public void validate(String schemaId, Reader schemaContents, String schemaEncoding, int schemaKind,
							String documentId, Reader documentContents, String documentEncoding,
							ErrorCallback errorCallback, ResourceWatcherCallback rwc)
	{
		// Starts as the schema-phase message key and is switched to PARSE_FAILED just before
		// document validation, so the catch blocks name the input that was being read.
		String errId = SAXParseBundle.SCHEMA_PARSE_FAILED;
		ErrorCallbackErrorHandler eh = new ErrorCallbackErrorHandler(errorCallback);
		PropertyMapBuilder propertyBuilder = new PropertyMapBuilder();
		ValidateProperty.ERROR_HANDLER.put(propertyBuilder, eh);
		ValidateProperty.ENTITY_RESOLVER.put(propertyBuilder, new CacheEntityResolver(rwc));
		ValidateProperty.XML_READER_CREATOR.put(propertyBuilder, 
					new Sax2XMLReaderCreator(Xerces2Constants.DEFAULT_PARSER_NAME));

		// Enables Jing's ID/IDREF checking for RELAX NG schemas.
		RngProperty.CHECK_ID_IDREF.add(propertyBuilder);
		PropertyMap props = propertyBuilder.toPropertyMap();

		// pick the schema reader for the schema kind
		SchemaReader sr; 
		// Kinds 1 and 4 both use compact syntax; 4 also loads it as a schema fragment. Kind 3 and
		// any unlisted value throw IllegalStateException before anything is parsed.
		switch (schemaKind) { 
			case 0: 
				sr = SAXSchemaReader.getInstance(); 
				break; 
			case 1: 
			case 4: 
				sr = CompactSchemaReader.getInstance(); 
				break; 
			case 2:
				sr = new XsdSchemaReaderFactory().createSchemaReader("http://www.w3.org/2001/XMLSchema");
				break;
			case 3:
				throw new IllegalStateException("NRL not handled yet");
			default: 
				throw new IllegalStateException("Unknown schemaKind "+schemaKind); 
		} 

		ValidationDriver vd = new ValidationDriver(props, sr);
		InputSource schemaInput = new InputSource(schemaContents);
		schemaInput.setSystemId(schemaId);
		if (schemaEncoding != null)
			schemaInput.setEncoding(schemaEncoding);
		boolean fragment = schemaKind == 4;
		try {
			vd.setSchemaFragment(fragment);
			if (vd.loadSchema(schemaInput)) {	// schema must load
				// A null documentId means only the schema is loaded, which checks the schema by
				// itself.
				if (documentId != null) {		// do validation
					InputSource documentSource = new InputSource(documentContents);
					documentSource.setSystemId(documentId);
					if (documentEncoding != null)
						documentSource.setEncoding(documentEncoding);
					errId = SAXParseBundle.PARSE_FAILED;
					vd.validate(documentSource);
				}
			}
		} catch (SAXException se) {
			// The identity comparison works because errId is only ever assigned one of the two
			// bundle constants.
			eh.initializationError(errId, se, (errId == SAXParseBundle.SCHEMA_PARSE_FAILED) ? schemaId : documentId );
		} catch (IOException ee) {
			eh.initializationError(errId, ee, (errId == SAXParseBundle.SCHEMA_PARSE_FAILED) ? schemaId : documentId );
		} finally {
			// Resets the fragment flag whether loading succeeded, returned false or threw.
			vd.setSchemaFragment(false);
		}
	} 
	
}
