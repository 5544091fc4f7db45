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
        String phase = "noparser";
        try {
            parser = XMLReaderFactory.createXMLReader(
                    "org.apache.xerces.parsers.SAXParser");

            parser.setErrorHandler(err);
            parser.setEntityResolver(new CacheEntityResolver(null));
            parser.setFeature("http://xml.org/sax/features/namespaces",
                    namespaces);
            parser.setFeature("http://xml.org/sax/features/validation",
                    validation);
            parser.setFeature(
                    "http://apache.org/xml/features/validation/schema",
                    schema);
            parser.setFeature(
                    "http://apache.org/xml/features/validation/schema-full-checking", 
                    schemaFullChecking);
            parser.setFeature(
                    "http://apache.org/xml/features/continue-after-fatal-error",
                    false);

            DTDRecorder dtdRecorder = new DTDRecorder(recordDecls);
            parser.setDTDHandler(dtdRecorder);
            parser.setProperty(
                    "http://xml.org/sax/properties/declaration-handler",
                    dtdRecorder);
            phase="parsefailed";

            InputSource inputSrc = new InputSource(in);
            inputSrc.setSystemId(source);
            inputSrc.setEncoding(encoding);
            parser.parse(inputSrc);
            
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
