package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.LocatorInfo;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.XercesValidator;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DTDValidator implements XercesValidator {
	
	/**
	 * Set by the inner handler's fatalError and cleared before each parse. It makes initError drop
	 * the exception that parse throws after a fatal error, so the same problem is not reported
	 * twice.
	 */
	private boolean fFatal;
	
	public void validateSchema(Reader reader,
				ErrorCallback errors,
				String schemaUri,String targetNS,
				String documentUri,String encoding,
				ResourceWatcherCallback rwCallback) {
	}

	public void validate(Reader reader, ErrorCallback errors,
				String schemaUri,String targetNS,
				String documentUri, String encoding,String kind,
				boolean useSchemaHints,ResourceWatcherCallback rwCallback) {
		// Starts as the parser-initialisation key and is switched to PARSE_FAILED only once the
		// parser is created and configured, so the two kinds of failure get different messages.
		String prefix = SAXParseBundle.INT_PARSER;
		
		// Example: with no schema URI, no hints and no target namespace, but kind "dtd",
		// validation is true while namespaces and schema checks stay false, which gives DTD
		// validation only.
		boolean validation = (schemaUri != null || useSchemaHints ||
					targetNS != null || kind != null);
		boolean namespaces = useSchemaHints;
		boolean schemaValidation = useSchemaHints;
		boolean schemaFull = useSchemaHints;

		try {
			XMLReader parser = XMLReaderFactory.createXMLReader(Xerces2Constants.DEFAULT_PARSER_NAME);
			parser.setErrorHandler(new XercesErrorHandler(errors));
			parser.setEntityResolver(new CacheEntityResolver(rwCallback));
			parser.setFeature(Xerces2Constants.NAMESPACES_FEATURE_ID, namespaces);
			parser.setFeature(Xerces2Constants.VALIDATION_FEATURE_ID, validation);
			parser.setFeature(Xerces2Constants.SCHEMA_VALIDATION_FEATURE_ID, schemaValidation);
			parser.setFeature(Xerces2Constants.SCHEMA_FULL_CHECKING_FEATURE_ID, schemaFull);
			// Parsing stops at the first fatal error. The handler sees that error first, and then
			// parse throws it as a SAXParseException.
			parser.setFeature(Xerces2Constants.CONTINUE_AFTER_FATAL_ERROR_ID,false);
			prefix = SAXParseBundle.PARSE_FAILED;
			// Reset on every call so that a fatal error from an earlier parse does not suppress
			// this one's messages.
			fFatal = false;
			org.xml.sax.InputSource isrc = new org.xml.sax.InputSource(reader);
			isrc.setSystemId(documentUri);
			isrc.setEncoding(encoding);
			parser.parse(isrc);
		} catch (SAXParseException e) {
			// The parser stops with this exception after a fatal error,
			// as parsing may be impossible if this occurred
			initError(null,null,prefix,e,errors);
		} catch (SAXException e) {
			initError(null,null,prefix,e,errors);
		} catch (IOException e) {
			initError(null,null,prefix,e,errors);
		} catch (RuntimeException e) {
			initError(null,null,prefix,e,errors);
		}

	}
		
	public void validate(Reader r,ErrorCallback ec,
				ResourceWatcherCallback rwCallback) {
		
		
	}
	
	// Reports problems that have no parser location, such as a missing parser
	private void initError(String publicId, String systemId,String key,
				Throwable e, ErrorCallback callback) {
		// Ignore if a fatal error was already reported
		if (fFatal)
			return;
		LocatorInfo locatorInfo = new DefaultLocatorInfo(publicId,systemId,1,0);
		String msg = format(key,e);
		callback.error(0,msg,locatorInfo);
	}
	
	/**
	 * The bundle text for the key and the exception's message, or its toString when the message is
	 * null, are passed as the two arguments of the bundle's FORMAT pattern.
	 */
	private String format(String key,Throwable e) {
		ResourceBundle bundle = SAXParseBundle.bundle();
		String what = bundle.getString(key);
		String msg = e.getMessage();
		if (msg == null) {
			msg = e.toString();
		}
		
		return MessageFormat.format(bundle.getString(SAXParseBundle.FORMAT),
					    new Object[] { what, msg });
	}	 
		
	/**
	 * An inner class rather than a static one so that fatalError can set the enclosing validator's
	 * fFatal.
	 */
	private class XercesErrorHandler implements ErrorHandler {
		private ErrorCallback fErrors;
		public XercesErrorHandler(ErrorCallback errors) {
			fErrors = errors;
		}

		/**
		 * The level passed on is 1 for warnings, 2 for errors and 3 for fatal errors, and the
		 * position comes from the exception.
		 */
		private void parseError (int level, String key, SAXParseException e) {
			LocatorInfo locatorInfo = new DefaultLocatorInfo(e.getPublicId(),
									 e.getSystemId(),
			                                     e.getLineNumber(),
			                                     e.getColumnNumber());
			fErrors.error(level,format(key,e),locatorInfo);
		}
		
		public void warning(SAXParseException e) throws SAXException {
			parseError(1,SAXParseBundle.WARNING,e);
		}

		public void error(SAXParseException e) throws SAXException {
			parseError(2,SAXParseBundle.ERROR,e);
		}

		public void fatalError(SAXParseException e) throws SAXException {
			// Set before reporting, so that the SAXParseException parse throws next is ignored by
			// initError.
			fFatal = true;
			parseError(3,SAXParseBundle.FATAL,e);
		}
	}

}
