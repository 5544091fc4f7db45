/*
 * Validates an instance document against W3C XML Schema with a Xerces SAXParser built on an
 * XMLCachingGrammarPool. The pool is made from the caller's grammar URIs and directory, and it
 * supplies the resulting IWalker once parsing finishes. validate and validate2 run the same parse;
 * validate2 first creates and configures a JAXP SAXParser and then parses with a separately built
 * Xerces parser. validateSchema compiles a schema document instead of validating an instance. In
 * all three, errors flow to the ErrorCallback through ErrorCallbackErrorHandler, and a null result
 * means an exception ended the work before a walker was taken from the pool.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.log.Log;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.SchemaValidator;

import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.EntityResolverWrapper;
import org.apache.xerces.util.ErrorHandlerWrapper;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class XercesSchemaValidator implements SchemaValidator {

    /**
     * Returns the pool's walker only if parse returns without throwing; otherwise null. useJAXP
     * also selects the schema language through the JAXP property and enables external general
     * entities.
     */
    public IWalker validate(String sourceUri, Reader r, String[] grammarUris, String grammarDir, ErrorCallback errorCB, boolean useJAXP, ResourceWatcherCallback watcher) {
        
        IWalker walker = null;

        CacheEntityResolver resolver = new CacheEntityResolver(watcher);
        
        ErrorCallbackErrorHandler err = new ErrorCallbackErrorHandler(
                errorCB);
        SymbolTable symbolTable = new SymbolTable();
        
        // Passing the pool to the parser constructor makes Xerces look up and store grammars in
        // it, which is why the walker is read from the pool afterwards.
        XMLCachingGrammarPool pool = new XMLCachingGrammarPool(grammarUris, grammarDir, errorCB, watcher);

        SAXParser parser = new SAXParser(symbolTable,pool);
        parser.setEntityResolver(resolver);
        parser.setErrorHandler(err);
        
        try {

        // Schema validation needs namespace processing, general validation and the schema feature
        // all on; full checking adds the costlier grammar constraint checks.
        parser.setFeature(Xerces2Constants.NAMESPACES_FEATURE_ID, true);
        parser.setFeature(Xerces2Constants.VALIDATION_FEATURE_ID, true);
        // set schema handling
        parser.setFeature(Xerces2Constants.SCHEMA_VALIDATION_FEATURE_ID, true);
        parser.setFeature(Xerces2Constants.SCHEMA_FULL_CHECKING_FEATURE_ID, true);

        if (useJAXP) {
            // select W3C XML Schema through the JAXP schema language property
            parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                    XMLConstants.W3C_XML_SCHEMA_NS_URI);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", true);
        }
        
        InputSource inputSrc = new InputSource(r);
        inputSrc.setSystemId(sourceUri);
        parser.parse(inputSrc);
        // Only reached after a normal return from parse.
        walker = pool.getWalker();           
        } catch (SAXNotRecognizedException x) {
            // A feature or property the parser rejects is logged, not reported to the callback,
            // and the result stays null. These subclasses must be caught before SAXException.
            Log.log(x);
        } catch (SAXNotSupportedException x) {
            Log.log(x);
        } catch (SAXException x) {
            //errors should be reported via the error handler
        } catch (IOException e) {
            // I/O failures are the one kind reported explicitly, under the parse-failed label.
            err.initializationError(SAXParseBundle.PARSE_FAILED, e, sourceUri);
        }
        
        return walker;
    }

    /**
     * Like validate without useJAXP. It first builds a JAXP parser with namespaces and validation
     * on, sets the schema language and full checking on it, and logs any configuration failure.
     */
    public IWalker validate2(String sourceUri, Reader r, String[] grammarUris, String grammarDir, ErrorCallback errorCB, ResourceWatcherCallback watcher) {
        
        IWalker walker = null;

        CacheEntityResolver resolver = new CacheEntityResolver(watcher);
        
        ErrorCallbackErrorHandler err = new ErrorCallbackErrorHandler(
                errorCB);
        SymbolTable symbolTable = new SymbolTable();
        
        XMLCachingGrammarPool pool = new XMLCachingGrammarPool(grammarUris, grammarDir, errorCB, watcher);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(true); 
        try {
            javax.xml.parsers.SAXParser parser = factory.newSAXParser();
            Parser parser2 = parser.getParser();
            parser.getXMLReader();
            parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                    XMLConstants.W3C_XML_SCHEMA_NS_URI);

            // The SAX1 Parser from the JAXP parser is cast to the Xerces SAXParser to set a
            // Xerces-specific feature on it.
            SAXParser parser3 = (SAXParser)parser2;
            parser3.setFeature(Xerces2Constants.SCHEMA_FULL_CHECKING_FEATURE_ID, true);
            parser3.setProperty("foo", "bar");
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException x) {
            Log.log(x);
        }
        // The parse below runs on this new parser, configured like the one in validate.
        SAXParser parser = new SAXParser(symbolTable,pool);
        parser.setEntityResolver(resolver);
        parser.setErrorHandler(err);
        
        try {

        parser.setFeature(Xerces2Constants.NAMESPACES_FEATURE_ID, true);
        parser.setFeature(Xerces2Constants.VALIDATION_FEATURE_ID, true);
        // set schema handling
        parser.setFeature(Xerces2Constants.SCHEMA_VALIDATION_FEATURE_ID, true);
        parser.setFeature(Xerces2Constants.SCHEMA_FULL_CHECKING_FEATURE_ID, true);

        
        InputSource inputSrc = new InputSource(r);
        inputSrc.setSystemId(sourceUri);
        parser.parse(inputSrc);
        walker = pool.getWalker();           
        } catch (SAXNotRecognizedException x) {
            Log.log(x);
        } catch (SAXNotSupportedException x) {
            Log.log(x);
        } catch (SAXException x) {
            //errors should be reported via the error handler
        } catch (IOException e) {
            err.initializationError(SAXParseBundle.PARSE_FAILED, e, sourceUri);
        }
        
        return walker;
    }

    /**
     * Compiles the schema at sourceUri from r into a caching pool built from grammarUris with no
     * grammar directory, and returns the pool's walker. Errors give null.
     */
    public IWalker validateSchema(String sourceUri, Reader r,
            String[] grammarUris, String grammarDir, ErrorCallback errorCB, ResourceWatcherCallback watcher) {

        watcher.watchResource(sourceUri);
        SymbolTable symbolTable = new SymbolTable();
        XMLGrammarPreparser preparser = new XMLGrammarPreparser(symbolTable);
        XMLCachingGrammarPool pool = new XMLCachingGrammarPool(grammarUris,null, errorCB, watcher);
        // Done before the preparser is attached, so the pool's cache for this URI is cleared
        // before this schema is compiled into it.
        pool.removeCacheForUri(sourceUri);
        preparser.registerPreparser(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                null);
        preparser.setGrammarPool(pool);
        ErrorCallbackErrorHandler err = new ErrorCallbackErrorHandler(
                errorCB);
        preparser.setErrorHandler(new ErrorHandlerWrapper(err));
        CacheEntityResolver resolver = new CacheEntityResolver(watcher);
        preparser.setEntityResolver(new EntityResolverWrapper(resolver));
        
        // The content comes from r as characters, so no encoding is given.
        XMLInputSource s = new XMLInputSource(null,sourceUri,null,r,null);
        try {
            preparser.preparseGrammar(XMLConstants.W3C_XML_SCHEMA_NS_URI, s);
            return pool.getWalker();
        } catch (XNIException x) {
            err.initializationError("parsing schema",
                    XercesUtils.toSAXException(x), sourceUri);
        } catch (IOException e) {
            err.initializationError("parsing schema", e, sourceUri);
        }

        return null;
    }

}
