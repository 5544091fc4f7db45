/*
 * Adapts SAX ErrorHandler and JAXP ErrorListener callbacks onto an ErrorCallback, using severity 1
 * for warnings, 2 for errors and 3 for fatal errors, with a position taken from the exception. SAX
 * messages combine a bundle key with the exception text. Transformer messages come from the
 * innermost nested TransformerException. initializationError reports setup failures as fatal, but
 * is skipped once a SAX fatal error has gone through this handler.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.LocatorInfo;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrorCallbackErrorHandler
	implements ErrorHandler, ErrorListener {
	
	private ErrorCallback callback;
	/**
	 * Records that a SAX fatal error was reported, so that a following initializationError does
	 * not report it again.
	 */
	private boolean fatal;

	public ErrorCallbackErrorHandler(ErrorCallback callback) {
		this.callback = callback;
	}

	public void warning(SAXParseException spe) throws SAXException {
		parseError(1,SAXParseBundle.WARNING,spe);
	}
	
	public void error(SAXParseException spe) throws SAXException {
		parseError(2,SAXParseBundle.ERROR,spe);
	}
	
	public void fatalError(SAXParseException spe) throws SAXException {
		fatal = true;
		parseError(3,SAXParseBundle.FATAL,spe);
	}

	public void initializationError(String key, Exception e, String systemId) {
		if (fatal)
			return;
		LocatorInfo locatorInfo;
		if (e instanceof SAXParseException)
			locatorInfo = makeLocator((SAXParseException) e);
		else
			locatorInfo = new DefaultLocatorInfo(null,systemId,1,0);
		callback.error(3,format(key,e),locatorInfo);
	}
		
	private void parseError(int severity, String key, SAXParseException spe) {
		LocatorInfo locatorInfo = makeLocator(spe);
		callback.error(severity,format(key,spe),locatorInfo);
	}

	private LocatorInfo makeLocator(SAXParseException spe) {
		return new DefaultLocatorInfo(spe.getPublicId(),
					      spe.getSystemId(),
					      spe.getLineNumber(),
					      spe.getColumnNumber());
	}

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
	
	public void error(TransformerException te) throws TransformerException {
		transformerException(2,te);		
	}

	/**
	 * Fatal transformer errors are not passed to the callback but rethrown, which ends the
	 * transformation, so the caller must catch the exception.
	 */
	public void fatalError(TransformerException te)
		throws TransformerException {
		throw te;
	}

	public void warning(TransformerException te)
		throws TransformerException {
		transformerException(1,te);		
	}

	private void transformerException(int severity,TransformerException te) {
		// Always print the most deeply nested error
		Throwable nestedException;
		// Example: A wraps B, B wraps C, A and B are TransformerExceptions and C is an
		// IOException. The loop moves te to B and stops with nestedException set to C, so the
		// message is C's toString and the position comes from B.
		while ((nestedException = te.getCause()) != null &&
			nestedException instanceof TransformerException)
			te = (TransformerException) nestedException;

		// Prefer the wrapped exception's text; otherwise use the message
		// with its location
		String msg = nestedException != null ? nestedException.toString() :
			te.getMessageAndLocation();
			
		SourceLocator sl = te.getLocator();
		LocatorInfo locatorInfo = sl == null ? new DefaultLocatorInfo(1,1) :
			new DefaultLocatorInfo(sl.getPublicId(),
					   sl.getSystemId(),
					   sl.getLineNumber(),
					   sl.getColumnNumber());
		callback.error(severity,msg,locatorInfo);
	}
	
}
