/*
 * Exercises CacheEntityResolver through its SAX, Xerces and URIResolver entry points. Resources
 * that are found are returned and their URLs added to the Recorder's watched list, while unknown
 * ones come back as null. Further sections check DTD entities nested in a subfolder, loaded
 * through Xerces2Validator, the rereading of changed files and the decoding of their bytes, and
 * the single URL of the preloaded resolver. The last test checks that Log writes status entries
 * under the plug-in id.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.Recorder;
import com.ralnonor.xmleditor.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import javax.xml.transform.sax.SAXSource;

import org.apache.xerces.util.XMLResourceIdentifierImpl;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Resolving through the document cache, and the plug-in log.
 */
public class ResolverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads one character at a time until read returns -1 and keeps the whole text.
	 */
	static String read(Reader r) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int c; (c = r.read()) >= 0; )
			sb.append((char) c);
		return sb.toString();
	}

	/**
	 * Passes a null public id and expects a source that carries a character stream.
	 */
	String sax(CacheEntityResolver r, String systemId) throws Exception {
		return read(r.resolveEntity(null, systemId).getCharacterStream());
	}

	@Test
	public void resolvesThroughTheCacheAndWatches() throws Exception {
		File dir = tmp.getRoot();
		Recorder rec = new Recorder();
		CacheEntityResolver r = new CacheEntityResolver(rec);
		String xsd = "http://www.w3.org/2001/XMLSchema.xsd"; // served offline
		// The XML Schema schema is returned without a network, and its URL becomes the first
		// watched entry.
		assertTrue(sax(r, xsd).indexOf("targetNamespace=\"http://www.w3.org/2001/XMLSchema\"") > 0);
		String base = Recorder.write(dir, "base.xml", "");
		String e = Recorder.write(dir, "e.dtd", "<!-- e -->");
		// The Xerces form gets the literal id e.dtd, the base system id and the expanded URL.
		assertEquals("<!-- e -->", read(r.resolveEntity(new XMLResourceIdentifierImpl(null, "e.dtd",
			base, e)).getCharacterStream()));
		SAXSource s = (SAXSource) r.resolve("e.dtd", base);
		// The URIResolver form gives a SAXSource whose system id is the expanded file URL, not the
		// relative name.
		assertEquals(e + " <!-- e -->", s.getInputSource().getSystemId() + " "
			+ read(s.getInputSource().getCharacterStream()));
		// Every lookup of a found resource adds its URL, so the second lookup of e.dtd adds it
		// again.
		assertEquals("[" + xsd + ", " + e + ", " + e + "]", rec.watched.toString());
		// what the cache has not got is left to the parser, and not watched
		assertNull(r.resolveEntity(null, new File(dir, "no.dtd").toURI().toString()));
		assertNull(r.resolve("no.xsl", base));
		// Both misses left the list at the three entries above.
		assertEquals(3, rec.watched.size());

		// an entity in a folder is read from there, relative to its own folder
		new File(dir, "dtd").mkdir();
		Recorder.write(dir, "dtd/d.dtd", "<!ENTITY % m SYSTEM 'm.ent'>%m;");
		String m = Recorder.write(dir, "dtd/m.ent", "<!ELEMENT r EMPTY>");
		rec.watched.clear();
		// The DOCTYPE points at dtd/d.dtd, whose parameter entity loads m.ent relative to the dtd
		// folder; the second watched URL is m.ent's.
		new Xerces2Validator().validate(new StringReader("<!DOCTYPE r SYSTEM 'dtd/d.dtd'><r/>"), rec,
			null, null, base, null, null, true, rec);
		assertEquals("", rec.toString());
		assertEquals(m, rec.watched.get(1));

		// a changed file is read again; entities are decoded by byte-order mark or declaration
		File f = new File(dir, "e.dtd");
		Recorder.write(dir, "e.dtd", "<!-- changed -->");
		// The modified time is moved 5000 ms back, and the new text is still read.
		f.setLastModified(f.lastModified() - 5000);
		assertEquals("<!-- changed -->", sax(r, e));
		FileOutputStream out = new FileOutputStream(new File(dir, "l.dtd"));
		// The byte of é is decoded as ISO-8859-1, as the declaration says, and the declaration
		// stays in the returned text.
		out.write("<?xml version='1.0' encoding='ISO-8859-1'?>\u00e9".getBytes("ISO-8859-1"));
		out.close();
		assertTrue(sax(r, url(dir, "l.dtd")).endsWith("?>\u00e9"));
		out = new FileOutputStream(new File(dir, "u.dtd"));
		// Java's UTF-16 encoding writes a byte-order mark before the character, and the returned
		// text holds only é.
		out.write("\u00e9".getBytes("UTF-16"));
		out.close();
		assertEquals("\u00e9", sax(r, url(dir, "u.dtd")));

		// the preloaded resolver serves its reader for its URL only, and watches nothing
		PreloadedCacheEntityResolver p = new PreloadedCacheEntityResolver("urn:in",
			new StringReader("<in/>"));
		// The preloaded resolver returns its reader for urn:in, while e still comes from the cache
		// with its changed text.
		assertEquals("<in/> <!-- changed -->", sax(p, "urn:in") + " " + sax(p, e));
	}

	static String url(File dir, String name) {
		return new File(dir, name).toURI().toString();
	}

	@Test
	public void logsUnderThePluginId() {
		// The message and the exception are both kept; the one-argument call supplies the message
		// Internal Error itself.
		Log.log("broken", new IllegalStateException("why"));
		Log.log(new IllegalStateException());
		List entries = ((Platform.RecordingLog) Platform.getLog(Platform.getBundle(
			"com.ralnonor.xmleditor"))).getEntries();
		// The two newest entries in the bundle's recording log are these two calls, in order;
		// severity 4 is error.
		Status a = (Status) entries.get(entries.size() - 2), b = (Status) entries.get(entries.size() - 1);
		assertEquals("com.ralnonor.xmleditor 4 broken why", a.getPlugin() + " " + a.getSeverity() + " "
			+ a.getMessage() + " " + a.getException().getMessage());
		assertEquals("Internal Error", b.getMessage());
	}
}
