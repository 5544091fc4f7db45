/*
 * Converts a schema from one kind to another by driving Trang's Translator as if from its command
 * line. The input reader is preloaded into a resolver under inUri, so Trang reads the given text
 * rather than fetching the URI. Output goes to the in-memory MemFiles. The return value reports
 * success, and exceptions are sent to the ErrorCallback against the input URI.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.validate.SchemaTranslator;
import com.thaiopensource.relaxng.translate.Translator;

import java.io.Reader;

import org.xml.sax.SAXException;

/** Translates schemas between kinds using Trang.
Input and output kinds are passed to Trang as file extensions.
*/
public class TrangTranslator
	implements SchemaTranslator
{
	public TrangTranslator()
	{
	}

	public boolean translate(Reader in, String inUri, int inKind, String outUri, int outKind, ErrorCallback eh, MemFiles mf)
	{
		// Registers the reader under inUri so that Trang's read of the input URI returns this
		// content.
		PreloadedCacheEntityResolver resolver = new PreloadedCacheEntityResolver(inUri, in);
		ErrorCallbackErrorHandler errHandler = new ErrorCallbackErrorHandler(eh);
		Translator tx = new Translator(errHandler, resolver);

		String[] args = initArgs(inUri, inKind, outUri, outKind);
		int status;
		try {
			status = tx.translate(args, mf);
			// A non-zero status returns false without an extra report here.
			if (status == 0)
				return true;
		} catch (SAXException saxe) {
			// SAX and runtime failures are both reported as level 2 at the input URI and make the
			// method return false.
			eh.error(2, saxe.toString(), new DefaultLocatorInfo(null, inUri, 1,0));
		} catch (RuntimeException re) {
			re.printStackTrace();
			eh.error(2, re.toString(), new DefaultLocatorInfo(null, inUri,1,0));
		}
		return false;
	}

	/**
	 * Produces Trang-style arguments: "-I", input extension, "-O", output extension, input URI,
	 * output URI. For example, RNC to XSD kinds give -I rnc -O xsd in out.
	 */
	private String[]	initArgs(String inUri, int inKind, String outUri, int outKind)
	{
		String[] args = new String[6];
		args[0] = "-I";
		args[1] = XMLConstants.kindToExtension(inKind);
		args[2] = "-O";
		args[3] = XMLConstants.kindToExtension(outKind);
		args[4] = inUri;
		args[5] = outUri;
		return args;
	}
	
	private static final String[]	types = {"xml", "dtd", "xsd", "rng", "rnc" };
}
