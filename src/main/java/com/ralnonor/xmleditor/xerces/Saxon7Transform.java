/*
 * Runs XSLT transforms with Saxon through JAXP, resolving both inputs with a CacheEntityResolver
 * and reporting errors through an ErrorCallback adapter. The two public overloads differ only in
 * which input serves as the base for resolving the other, and both feed the private transform.
 * That method compiles the stylesheet, applies the parameters and writes output into memory. On
 * any TransformerException the error is reported, and the caller gets null instead of results.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ITransform;
import com.ralnonor.xmleditor.validate.ITransformResult;
import com.ralnonor.xmleditor.validate.TransformArguments;
import com.ralnonor.xmleditor.validate.TransformResult;

import java.io.CharArrayWriter;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;

/** Runs XSLT transforms with saxon 7.
*/
public class Saxon7Transform
	implements ITransform
{
	/**
	 * The input URI comes from targs and is resolved against the stylesheet, while the stylesheet
	 * itself is resolved with no base.
	 */
	public ITransformResult[] transform(String stylesheet, TransformArguments targs, ErrorCallback eh, ResourceWatcherCallback rwc)
	{
		ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(eh);
		CacheEntityResolver resolver = new CacheEntityResolver(rwc);
		try {
			// the input document is resolved relative to the stylesheet
			Source instance = resolver.resolve(targs.inputUri, stylesheet);
			Source ss = resolver.resolve(stylesheet, null);
			return transform(ss, instance, targs, errorHandler, resolver);
		} catch (TransformerException te) {
			error(errorHandler, te);
			return null;
		}
	}
	
	/**
	 * Applies parameters in list order; a null list sets none. A repeated name keeps the last
	 * value, since setParameter replaces earlier settings.
	 */
	private void setParams(Transformer t, TransformArguments targs)
	{
		ArrayList params = targs.params;
		if (params != null) {
			int len = params.size();
			for (int i = 0; i < len; i++) {
				TransformArguments.Param p = (TransformArguments.Param) params.get(i);
				t.setParameter(p.name, p.value);
			}
		}
	}
	
	/**
	 * An ErrorListener may rethrow from error(); that exception is swallowed so reporting never
	 * escapes the transform methods.
	 */
	private void error(ErrorCallbackErrorHandler eh, TransformerException te)
	{
		try {
			eh.error(te);
		} catch (TransformerException str) {} // ignore
	}
	
	/**
	 * Mirror of the other overload: the instance is resolved with no base and the stylesheet is
	 * resolved relative to it.
	 */
	public ITransformResult[] transform(String stylesheet, String instance, 
						TransformArguments targs, ErrorCallback eh, ResourceWatcherCallback rwc)
	{
		ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(eh);
		CacheEntityResolver resolver = new CacheEntityResolver(rwc);
		try {
			Source inst = resolver.resolve(instance, null);
			// the stylesheet is resolved relative to the instance
			Source ss = resolver.resolve(stylesheet, instance);
			return transform(ss, inst, targs, errorHandler, resolver);
		} catch (TransformerException te) {
			error(errorHandler, te);
			return null;
		}
	}
	
	/**
	 * A fresh Configuration per call makes Saxon load imports and documents through the same
	 * resolver and send diagnostics to eh. On success the output text is the single element of the
	 * returned array.
	 */
	private ITransformResult[] transform(Source stylesheet, Source instance,
					TransformArguments targs,
					ErrorCallbackErrorHandler eh, CacheEntityResolver resolver)
	{
		CharArrayWriter cw = new CharArrayWriter();
		Configuration config = new Configuration();
		config.setURIResolver(resolver);
		config.setErrorListener(eh);
		TransformerFactoryImpl tf = new TransformerFactoryImpl();
		tf.setConfiguration(config);
		
		try { 
			Transformer t = tf.newTemplates(stylesheet).newTransformer();
			setParams(t, targs);
			String mode = null;
			if (mode != null)
				( (Controller) t).setInitialMode(mode);
			StreamResult result = new StreamResult(cw);
			t.transform(instance, result);
			cw.close();
			ITransformResult[] results = new ITransformResult[1];
			results[0] = new TransformResult(cw.toCharArray(), result.getSystemId());
			return results;
		} catch (TransformerConfigurationException tce) {	
			error(eh, tce);
		} catch (TransformerException te) {
			error(eh, te);
		}
		return null;
	}
	
}
