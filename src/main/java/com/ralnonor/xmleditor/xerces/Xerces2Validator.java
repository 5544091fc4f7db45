/*
 * Validates XML documents and schema documents with Xerces 2 and passes each problem to an
 * ErrorCallback as a level, a localized message and a location. validateSchema and the
 * seven-argument validate build an XNI StandardParserConfiguration and report through XErrHandler,
 * while the three-argument validate uses a SAX XMLReader and ErrHandler. All three share fFatal:
 * each clears it just before parsing, a handler's fatalError sets it, and initError then skips the
 * summary error for the exception that ends the parse. Because the flag is an instance field,
 * parses running at once on one instance share it.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.XercesValidator;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Validates documents and schemas with Xerces 2 and reports the problems
 * to an ErrorCallback.
 */
public class Xerces2Validator implements XercesValidator {

    /**
     * True once a fatal error has been reported for the current parse. While it is true, initError
     * stays silent.
     */
    private boolean fFatal;

    public Xerces2Validator() {
    }

    public void validateSchema(Reader inputStream, ErrorCallback errors,
            String systemId, String publicId, String name, String encoding,
            ResourceWatcherCallback watch) {
        // Schema documents are parsed with namespace processing and schema validation on.
        boolean namespaces = true;
        boolean validation = true;
        boolean schema = true;
        // Full schema checking stays off for schema documents.
        boolean full = false;

        // Exceptions thrown while the parser is being configured are reported under INT_PARSER.
        // The key switches to PARSE_FAILED only when input handling begins.
        String errorkey = SAXParseBundle.INT_PARSER;
        try {
            StandardParserConfiguration config = new StandardParserConfiguration();

            config.setFeature(Xerces2Constants.NAMESPACES_FEATURE_ID, namespaces);
            config.setFeature(Xerces2Constants.VALIDATION_FEATURE_ID, validation);
            config.setFeature(Xerces2Constants.SCHEMA_VALIDATION_FEATURE_ID, schema);
            config.setFeature(Xerces2Constants.SCHEMA_FULL_CHECKING_FEATURE_ID, full);

            // Pairs the XML Schema namespace with its schema document, so the schema being read is
            // validated against it without declaring a schemaLocation itself.
            config.setProperty(
                            "http://apache.org/xml/properties/schema/external-schemaLocation",
                    "http://www.w3.org/2001/XMLSchema http://www.w3.org/2001/XMLSchema.xsd");

            // Set our error handler
            config.setErrorHandler(new XErrHandler(errors));
            config.setEntityResolver(new CacheEntityResolver(watch));

            // Only name is passed, as the literal system id; the systemId and publicId arguments
            // appear only in the locator that initError builds.
            XMLInputSource is = new XMLInputSource(null, name, null, inputStream, encoding);

            errorkey = SAXParseBundle.PARSE_FAILED;
            // Cleared so that a fatal flag left from an earlier parse on this instance cannot hide
            // this parse's errors.
            fFatal = false; // Not fatal yet
            config.parse(is);
        }
        catch (IOException se) {
            initError(systemId, publicId, errorkey, se, errors);
        }
        catch (Exception e) {
            // Reports the underlying cause rather than the reflection wrapper.
            Throwable t = e;
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ie = (InvocationTargetException) e;
                t = ie.getTargetException();
            }
            initError(systemId, publicId, errorkey, t, errors);
        }
    }

    /**
     * The full flag switches on both namespace processing and full schema checking. For example,
     * full false with both ids null gives namespaces off and DTD validation off, but schema
     * validation still on.
     */
    public void validate(Reader inputStream, ErrorCallback errors,
            String systemId, String publicId, String name, String encoding,
            String xsdName, boolean full, ResourceWatcherCallback watch) {
        boolean namespaces = full;

        // Inline entity files don't need valid DTD's
        boolean validation = full || systemId != null || publicId != null;

        boolean schema = true;
        String errorkey = SAXParseBundle.INT_PARSER;
        try {
            StandardParserConfiguration config = new StandardParserConfiguration();

            config.setFeature(Xerces2Constants.NAMESPACES_FEATURE_ID, namespaces);
            config.setFeature(Xerces2Constants.VALIDATION_FEATURE_ID, validation);
            config.setFeature(Xerces2Constants.SCHEMA_VALIDATION_FEATURE_ID, schema);
            config.setFeature(Xerces2Constants.SCHEMA_FULL_CHECKING_FEATURE_ID, full);

            // Set our error handler
            config.setErrorHandler(new XErrHandler(errors));
            config.setEntityResolver(new CacheEntityResolver(watch));

            XMLInputSource is = new XMLInputSource(null, name, null, inputStream, encoding);

            errorkey = SAXParseBundle.PARSE_FAILED;
            fFatal = false; // Not fatal yet
            // A document handler at the end of the pipeline, without which an empty-element tag
            // is not closed when namespace processing is off.
            new XMLDocumentParser(config);
            config.parse(is);
        }
        catch (IOException se) {
            initError(systemId, publicId, errorkey, se, errors);
        }
        catch (Exception e) {
            // Besides being reported to the callback, unexpected exceptions are printed to
            // standard error.
            e.printStackTrace();
            Throwable t = e;
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ie = (InvocationTargetException) e;
                t = ie.getTargetException();
            }
            initError(systemId, publicId, errorkey, t, errors);
        }
    }

    /**
     * SAX variant with every feature on, including full checking. It has no entity resolver and no
     * system id, so initError reports with null ids.
     */
    public void validate(Reader inputStream, ErrorCallback errors, ResourceWatcherCallback watch) {

        XMLReader reader;

        // Create the SAX2 reader
        boolean namespaces = true;
        boolean validation = true;
        boolean schema = true;
        boolean full = true;
        String errorkey = SAXParseBundle.INT_PARSER;
        try {
            // The parser is loaded by class name, which can throw a SAXException that the catch
            // below reports.
            reader = XMLReaderFactory.createXMLReader(Xerces2Constants.DEFAULT_PARSER_NAME);

            reader.setFeature(Xerces2Constants.NAMESPACES_FEATURE_ID, namespaces);
            reader.setFeature(Xerces2Constants.VALIDATION_FEATURE_ID, validation);
            reader.setFeature(Xerces2Constants.SCHEMA_VALIDATION_FEATURE_ID, schema);
            reader.setFeature(Xerces2Constants.SCHEMA_FULL_CHECKING_FEATURE_ID, full);

            // Set our error handler
            reader.setErrorHandler(new ErrHandler(errors));

            // Create our input source
            errorkey = SAXParseBundle.PARSE_FAILED;
            InputSource source = new InputSource(inputStream);

            fFatal = false; // Not fatal yet
            // A fatal error reaches ErrHandler.fatalError, which sets fFatal, and the SAXException
            // that follows is then not reported a second time.
            reader.parse(source);
        }
        catch (SAXException se) {
            initError(null, null, errorkey, se, errors);
        }
        catch (IOException se) {
            initError(null, null, errorkey, se, errors);
        }
        catch (Exception e) {
            Throwable t = e;
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ie = (InvocationTargetException) e;
                t = ie.getTargetException();
            }
            t.printStackTrace();
            initError(null, null, errorkey, t, errors);
        }
    }

    /**
     * Report an exception that ended parsing, unless a fatal error was already reported.
     */
    private void initError(String systemId, String publicId, String type, Throwable exception, ErrorCallback errors) {
        // For example, after a fatal error the parser throws, but fFatal is already true, so the
        // callback receives one message instead of two.
        if (!fFatal) {
            DefaultLocatorInfo locator = new DefaultLocatorInfo(publicId, systemId,
                    1,
                    0);
            // Level 0 marks a failure of the parse itself. The handlers use 1 for a warning, 2 for
            // an error and 3 for a fatal error.
            errors.error(0, format(type, exception), locator);
        }
    }

    /** Builds a localized message from the resource key and the exception message. */
    private String format(String type, Throwable exception) {
        // Fills the FORMAT pattern with {0} as the localized text for the key and {1} as the
        // exception's message.
        ResourceBundle resources = SAXParseBundle.bundle();

        // Format message
        String keymsg = resources.getString(type);

        String exmsg = exception.getMessage();
        if (exmsg == null) {
            // toString is the fallback when the exception has no message, so {1} is never null.
            exmsg = exception.toString();
        }

        // format message
        Object[] msgparm = new Object[] { keymsg, exmsg };

        return MessageFormat.format(resources.getString(SAXParseBundle.FORMAT), msgparm);
    }

    /**
     * SAX error handler that sends the exception's own position to the callback. None of its
     * methods rethrow, so after a warning or an error the parser goes on as far as it is able.
     */
    private class ErrHandler implements ErrorHandler {
        private ErrorCallback fErrors;

        public ErrHandler(ErrorCallback errs) {
            fErrors = errs;
        }

        /**
         * Warning.
         */
        public void warning(SAXParseException exception) throws SAXException {
            parseError(1, SAXParseBundle.WARNING, exception);
        }

        /**
         * Error.
         */
        public void error(SAXParseException exception) throws SAXException {
            parseError(2, SAXParseBundle.ERROR, exception);
        }

        /**
         * Fatal error.
         */
        public void fatalError(SAXParseException exception) throws SAXException {
            // The flag is set before reporting, so it is already true when the parse then ends
            // with an exception.
            fFatal = true;
            parseError(3, SAXParseBundle.FATAL, exception);
        }

        private void parseError(int level, String type, SAXParseException exception) {
            DefaultLocatorInfo locator = new DefaultLocatorInfo(exception.getPublicId(),
                    exception.getSystemId(),
                    exception.getLineNumber(),
                    exception.getColumnNumber());
            fErrors.error(level, format(type, exception), locator);
        }
    }

    /**
     * XNI counterpart of ErrHandler with the same levels and message format.
     */
    private class XErrHandler implements XMLErrorHandler {
        private ErrorCallback fErrors;

        public XErrHandler(ErrorCallback errs) {
            fErrors = errs;
        }

        /**
         * Error.
         */
        public void error(String domain, String key, XMLParseException exception) throws XNIException {
            parseError(2, SAXParseBundle.ERROR, exception);
        }

        /**
         * Fatal error.
         */
        public void fatalError(String domain, String key, XMLParseException exception) throws XNIException {
            fFatal = true;
            parseError(3, SAXParseBundle.FATAL, exception);
        }

        /**
        * Warning.
         */
        public void warning(String domain, String key, XMLParseException exception) throws XNIException {
            parseError(1, SAXParseBundle.WARNING, exception);
        }

        private void parseError(int level, String type, XMLParseException exception) {
            // Uses the expanded, resolved system id, whereas ErrHandler reports the system id as
            // given.
            DefaultLocatorInfo locator = new DefaultLocatorInfo(exception.getPublicId(),
                    exception.getExpandedSystemId(),
                    exception.getLineNumber(),
                    exception.getColumnNumber());
            fErrors.error(level, format(type, exception), locator);
        }
    }

}
