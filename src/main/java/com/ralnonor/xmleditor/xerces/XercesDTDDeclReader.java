/*
 * Reads a document with a Xerces SAX reader set up for DTD validation only, with namespaces and
 * XML Schema switched off, and feeds DTD and declaration events into a DTDRecorder whose DTDDecl
 * is returned. Errors reported during parsing go to the caller's ErrorCallback through an
 * ErrorCallbackErrorHandler. Exceptions that escape setup or parsing are reported with a phase
 * label, and an empty DTDDecl is returned in their place, so this method never returns null.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.validate.DTDDeclReader;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XercesDTDDeclReader implements DTDDeclReader{

    public DTDDecl parse(boolean recordDecls, Reader in, String source,
            String baseuri, String relName, ErrorCallback errorCB,
            String encoding) {

        boolean namespaces = false;
        boolean validation = true;
        boolean schema = false;
        boolean schemaFullChecking = false;

        ErrorCallbackErrorHandler err = new ErrorCallbackErrorHandler(
                errorCB);
        XMLReader parser = null;
        // Tracks which stage failed. It holds the setup label until the parser is fully configured
        // and switches to the parse-failed label just before parsing, so an exception from
        // setFeature or setProperty is reported as a setup error and one from parse as a parse
        // error.
        String phase = SAXParseBundle.INT_PARSER;
        try {
            parser = XMLReaderFactory.createXMLReader(
                    Xerces2Constants.DEFAULT_PARSER_NAME);

            parser.setErrorHandler(err);
            // No watcher is passed here, unlike the schema readers, which hand theirs to
            // CacheEntityResolver.
            parser.setEntityResolver(new CacheEntityResolver(null));
            parser.setFeature(Xerces2Constants.NAMESPACES_FEATURE_ID,
                    namespaces);
            parser.setFeature(Xerces2Constants.VALIDATION_FEATURE_ID,
                    validation);
            parser.setFeature(
                    Xerces2Constants.SCHEMA_VALIDATION_FEATURE_ID,
                    schema);
            parser.setFeature(
                    Xerces2Constants.SCHEMA_FULL_CHECKING_FEATURE_ID,
                    schemaFullChecking);
            // With this off, parsing stops at the first fatal error, which then arrives as a
            // SAXParseException in the first catch.
            parser.setFeature(
                    Xerces2Constants.CONTINUE_AFTER_FATAL_ERROR_ID,
                    false);

            DTDRecorder dtdRecorder = new DTDRecorder(recordDecls);
            parser.setDTDHandler(dtdRecorder);
            // One recorder serves both as DTDHandler and as the SAX declaration-handler property,
            // so it receives the DTDHandler events and also the element, attribute and entity
            // declarations.
            parser.setProperty(
                    "http://xml.org/sax/properties/declaration-handler",
                    dtdRecorder);
            phase=SAXParseBundle.PARSE_FAILED;

            InputSource inputSrc = new InputSource(in);
            inputSrc.setSystemId(source);
            inputSrc.setEncoding(encoding);
            parser.parse(inputSrc);
            
            // Reached only when parse returns normally; validity errors that go to the handler
            // without being thrown still end here with the recorder's result.
            return dtdRecorder.getDTDDecl();
        } catch (SAXParseException x) {
            err.initializationError(phase, x, source);
        } catch (SAXException x) {
            err.initializationError(phase, x, source);
        } catch (IOException x) {
            err.initializationError(phase, x, source);
        }
        
        return new DTDDecl();

    }

}
