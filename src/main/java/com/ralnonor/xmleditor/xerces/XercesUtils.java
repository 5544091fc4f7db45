/*
 * Converts Xerces XNI exceptions into SAX exceptions so they can be passed to SAX-style error
 * reporting.
 */
package com.ralnonor.xmleditor.xerces;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XercesUtils {

    /**
     * A parse exception keeps its message, ids and position, using the expanded system id.
     * Otherwise the wrapped exception decides the result: none gives a message-only SAXException,
     * a SAXException is returned as is, and any other checked exception is wrapped.
     */
    public static SAXException toSAXException(XNIException e) {

        if (e instanceof XMLParseException) {
            XMLParseException pe = (XMLParseException)e;
            return new SAXParseException(pe.getMessage(),pe.getPublicId(),pe.getExpandedSystemId(),pe.getLineNumber(),pe.getColumnNumber(),pe.getException());
            
        }
        Exception ex = e.getException();
        if (ex == null) { return new SAXException(e.getMessage()); }
        if (ex instanceof SAXException) { return (SAXException)ex; }
        // Rethrown rather than wrapped, so a runtime failure propagates instead of being reported
        // as a parse error.
        if (ex instanceof RuntimeException) { throw (RuntimeException)ex; }
        return new SAXException(ex);

    }

}
