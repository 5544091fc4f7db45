/*
 * Compiles a W3C XML Schema with Xerces's XMLGrammarPreparser into a fresh grammar pool. In read,
 * the pool and its symbol table are then turned into an IWalker by SchemaWalkerFactory. Both read
 * and getGrammarPool build the same pipeline: register the source with the watcher, create a new
 * symbol table and pool, attach them to a schema preparser, route errors through
 * ErrorCallbackErrorHandler, and resolve entities through a CacheEntityResolver that is also
 * handed the watcher. Failures are reported to the ErrorCallback and produce null.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ISchemaReader;
import com.thaiopensource.relaxng.impl.SchemaWalkerFactory;

import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;

import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.EntityResolverWrapper;
import org.apache.xerces.util.ErrorHandlerWrapper;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

public class XercesSchemaReader implements ISchemaReader {

    public XercesSchemaReader() {
    }

    public IWalker read(String sourceUri, Reader r, String encoding,
            int line, IWalker walker, ErrorCallback errorCB, ResourceWatcherCallback watcher) {

        // Called before any parsing, so the schema is registered with the watcher even when it
        // fails to compile.
        watcher.watchResource(sourceUri);
        SymbolTable symbolTable = new SymbolTable();
        XMLGrammarPreparser preparser = new XMLGrammarPreparser(symbolTable);
        XMLGrammarPoolImpl pool = new XMLGrammarPoolImpl();
        // A null loader lets the preparser use Xerces's built-in loader for the W3C schema grammar
        // type.
        preparser.registerPreparser(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                null);
        preparser.setGrammarPool(pool);
        ErrorCallbackErrorHandler err = new ErrorCallbackErrorHandler(
                errorCB);
        preparser.setErrorHandler(new ErrorHandlerWrapper(err));
        CacheEntityResolver resolver = new CacheEntityResolver(watcher);
        preparser.setEntityResolver(new EntityResolverWrapper(resolver));
        
        // The content is read from r; sourceUri is the system id, used as the base for relative
        // references and in error locations.
        XMLInputSource s = new XMLInputSource(null,sourceUri,null,r,encoding);
        try {
            preparser.preparseGrammar(XMLConstants.W3C_XML_SCHEMA_NS_URI, s);
            
            // The walker factory gets the same symbol table the preparser filled, plus a locator
            // that names the schema and uses -1 for line and column, the SAX value for an unknown
            // position.
            LocatorImpl locator = new LocatorImpl();
            locator.setSystemId(sourceUri);
            locator.setLineNumber(-1);
            locator.setColumnNumber(-1);
            return SchemaWalkerFactory.makeSchemaWalker(symbolTable, pool, walker,err,locator);
        } catch (SAXException e) {
            err.initializationError("parsing schema", e, sourceUri);
        } catch (XNIException x) {
            // XNI exceptions are converted so the callback always receives a SAX exception or an
            // IOException.
            err.initializationError("parsing schema",
                    XercesUtils.toSAXException(x), sourceUri);
        } catch (IOException e) {
            err.initializationError("parsing schema", e, sourceUri);
        }

        return null;
    }

    /**
     * Reading from a character buffer always returns null.
     */
    public IWalker read(char[] buffer, String sourceUri, char[] rootName,
            String encoding, String publicId, ErrorCallback errorCB,
            ResourceWatcherCallback watcher) {
        return null;
    }

    /**
     * Compiles the schema fetched by URI alone, with no reader. It returns the filled pool only
     * when preparsing completes, and null after a reported error.
     */
    public static XMLGrammarPool getGrammarPool(String sourceUri, ErrorCallback errorCB, ResourceWatcherCallback watcher) {

        XMLGrammarPoolImpl poolImpl = null;
        watcher.watchResource(sourceUri);
        SymbolTable symbolTable = new SymbolTable();
        XMLGrammarPreparser preparser = new XMLGrammarPreparser(symbolTable);
        XMLGrammarPoolImpl pool = new XMLGrammarPoolImpl();
        preparser.registerPreparser(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                null);
        preparser.setGrammarPool(pool);
        ErrorCallbackErrorHandler err = new ErrorCallbackErrorHandler(
                errorCB);
        preparser.setErrorHandler(new ErrorHandlerWrapper(err));
        CacheEntityResolver resolver = new CacheEntityResolver(watcher);
        preparser.setEntityResolver(new EntityResolverWrapper(resolver));
        
        XMLInputSource s = new XMLInputSource(null,sourceUri,null);
        try {
            preparser.preparseGrammar(XMLConstants.W3C_XML_SCHEMA_NS_URI, s);
            // Assigned only after a successful preparse, so a failed compile leaves the result
            // null.
            poolImpl = pool;
        } catch (XNIException x) {
            err.initializationError("parsing schema",
                    XercesUtils.toSAXException(x), sourceUri);
        } catch (IOException e) {
            err.initializationError("parsing schema", e, sourceUri);
        }

        return poolImpl;
    }

}
