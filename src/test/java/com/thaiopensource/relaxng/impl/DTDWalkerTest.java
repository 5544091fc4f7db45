/*
 * Tests the DTD walker that RELAXNGSchemaReader and DTDWalkerFactory build from DTD text. The
 * walker lists the declared elements, entities and notations, and is driven step by step through
 * start tags, attributes and end tags. Lists are compared as flat pairs in which an empty string
 * precedes each unprefixed name. The tests show that a refused step leaves the walker where it
 * was.
 */
package com.thaiopensource.relaxng.impl;

import static org.junit.Assert.*;

import com.ralnonor.Recorder;
import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.xerces.RELAXNGSchemaReader;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DTDWalkerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String list(String[] a) {
		return Arrays.asList(a).toString();
	}

	/** Steps: "<e" start tag, "@a=v" attribute, ">" end of attributes, "/e" end tag. */
	private static boolean walk(IWalker w, String steps) {
		// Steps are split on single spaces; a value holding "=" would be cut at its first "=".
		String[] s = steps.split(" ");
		boolean ok = true;
		// Stops at the first refused step, so later steps are never tried and the result is false.
		for (int i = 0; ok && i < s.length; i++) {
			// The step with its first character dropped: the element name for "<e" and "/e", "a=v"
			// for attributes, and empty for ">".
			String n = s[i].substring(1);
			if (s[i].startsWith("<"))
				ok = w.acceptElement("", n, n);
			else if (s[i].startsWith("@"))
				ok = w.acceptAttribute("", n.split("=")[0], n.split("=")[0], n.split("=")[1], null);
			else if (s[i].equals(">"))
				ok = w.acceptEndAttributes();
			else
				ok = w.acceptEndTag("", n, n);
		}
		return ok;
	}

	@Test
	public void readsInternalAndExternalSubset() throws Exception {
		File dir = tmp.getRoot();
		String ext = Recorder.write(dir, "ext.dtd", "<!ELEMENT doc (head, p+)>\n"
			+ "<!ELEMENT head EMPTY><!ELEMENT p (#PCDATA)>\n<!ATTLIST doc kind (a|b) #REQUIRED>\n"
			+ "<!ENTITY copy 'ext'><!ENTITY chap SYSTEM 'chap.xml'>");
		String internal = "<!NOTATION gif SYSTEM 'gif'>\n<!ENTITY logo SYSTEM 'logo.gif' NDATA gif>\n"
			+ "<!ENTITY % pe '&#169; x'><!ENTITY copy 'int'>";
		Recorder r = new Recorder();
		// The internal subset is passed as characters, doc.xml's URI is the base, and ext.dtd is
		// read from that folder.
		IWalker w = new RELAXNGSchemaReader().read(internal.toCharArray(),
			new File(dir, "doc.xml").toURI().toString(), null, "ext.dtd", null, r, r);
		assertEquals("", r.toString());
		assertEquals(ext, r.watched.get(0));
		assertTrue(w.isDTD());
		assertEquals("[, doc, , head, , p]", list(w.getElements()));
		// logo comes from the internal subset, copy from both subsets and chap from the external
		// one.
		assertEquals("[logo, copy, chap]", list(w.getGEs()));
		// Where both subsets declare copy, the internal value 'int' is the one kept.
		assertEquals("int", w.getGE("copy"));
		assertEquals("gif", ((Entity) w.getGE("logo")).getNotation());
		assertEquals("chap.xml", ((Entity) w.getGE("chap")).getSystemId());
		assertEquals("[pe]", list(w.getPEs()));
		// The character reference in the parameter entity's text is already replaced by its
		// character.
		assertEquals("\u00a9 x", w.getPE("pe"));
		assertEquals("[gif]", list(w.getNotations()));
		assertEquals("gif", w.getNotation("gif").getName());
		// A clone keeps the general entities.
		assertEquals("[logo, copy, chap]", list(w.clone(null).getGEs()));
		assertTrue(walk(w, "<doc"));
		assertEquals("[, kind]", list(w.getRequiredAttributes()));
		assertEquals("[a, b]", list(w.getAttributeValues("", "kind", "kind")));
		// Ending doc's attributes is refused while the required kind is missing, and the walker
		// stays inside the start tag.
		assertFalse(walk(w, ">"));
		// Because the refusal kept the position, supplying kind and then ending the attributes
		// succeeds.
		assertTrue(walk(w, "@kind=b > <head > /head <p > /p"));
		// head must come first in doc, so it is refused after a p.
		assertFalse(walk(w, "<head"));
		// The p+ part is already met, so doc can close.
		assertTrue(walk(w, "/doc"));
	}

	@Test
	public void contentModelsAndAttributes() throws Exception {
		String ext = "<!ELEMENT r (a,(b|c)?,d*,e+)><!ELEMENT a EMPTY><!ELEMENT b (#PCDATA)>"
			+ "<!ELEMENT c (#PCDATA|a|b)*><!ELEMENT d ANY><!ELEMENT e (x)><!NOTATION g SYSTEM 'g'>"
			+ "<!ATTLIST a id ID #REQUIRED n NMTOKEN #IMPLIED f CDATA #FIXED 'v' t NOTATION (g) #IMPLIED\n"
			+ " r IDREFS #IMPLIED xml:lang CDATA #IMPLIED>";
		// The DTD text goes straight to the factory with no recorder; the document URI is only a
		// base.
		IWalker w = DTDWalkerFactory.makeDtdWalker(null, "file:/tmp/d.xml", ext.toCharArray(),
			"d.dtd", null, null, null);
		String all = "[, r, , a, , b, , c, , d, , e]";
		assertEquals(all, list(w.getElements()));
		assertTrue(walk(w, "<r > <a"));
		assertEquals("[, id]", list(w.getRequiredAttributes()));
		assertEquals("[ID]", list(w.getAttributeTypes("", "id", "id")));
		assertEquals("[NMTOKEN]", list(w.getAttributeTypes("", "n", "n")));
		assertEquals("[IDREFS]", list(w.getAttributeTypes("", "r", "r")));
		// xml:lang is listed as prefix xml and local name lang.
		assertEquals("[, id, , n, , f, , t, , r, xml, lang]", list(w.getAttributes()));
		assertEquals("[v]", list(w.getAttributeValues("", "f", "f")));
		assertEquals("[g]", list(w.getAttributeValues("", "t", "t")));
		// The #FIXED attribute f accepts only its value v.
		assertFalse(walk(w, "@f=w"));
		assertTrue(walk(w, "@id=i1 > /a"));
		// After a, the order (b|c)?, d*, e+ offers b, c, d and e.
		assertEquals("[, b, , c, , d, , e]", list(w.getElements()));
		// Types match the list above by position: b text, c mixed, d (ANY) mixed, e element.
		assertEquals("[text, mixed, mixed, element]", list(w.getElementTypes()));
		// Only e, from e+, is still required.
		assertEquals("[, e]", list(w.getRequiredElements()));
		assertFalse(walk(w, "<a"));
		assertTrue(walk(w, "<c >") && w.isMixed() && !w.isAny());
		assertTrue(walk(w, "<b > /b /c <d > <b > /b"));
		// Inside d, declared ANY, every declared element is offered.
		assertEquals(all, list(w.getElements()));
		assertTrue(w.isMixed() && w.isAny());
		// The test expects every step, including the start tags inside x, to be accepted.
		assertTrue(walk(w, "/d <d > /d <e > <x > /x /e <e > <x > <r"));
		// Resets the walker to the start of a document, before the root element.
		w.setRootContext();
		// After b has taken the optional (b|c), c is refused.
		assertFalse(walk(w, "<r > <a @id=i1 > /a <b > /b <c"));
		// The position stays after b, and r cannot end before at least one e.
		assertFalse(walk(w, "/r"));
	}

	@Test
	public void reportsBrokenDeclarations() throws Exception {
		Recorder r = new Recorder();
		// The internal subset declares z twice, and the text given as external subset d.dtd has an
		// unclosed content model on its second line.
		IWalker w = new RELAXNGSchemaReader().read("<!ELEMENT z EMPTY>\n<!ELEMENT z ANY>".toCharArray(),
			"file:/tmp/d.xml", "\n<!ELEMENT y (#PCDATA>".toCharArray(), "d.dtd", null, r, r);
		assertNull(w);
		assertEquals(2, r.errors.size());
		assertTrue(r.toString(), r.errors.get(0).toString().startsWith("2 2:"));
		assertTrue(r.toString(), r.errors.get(1).toString().startsWith("3 2:"));
	}
}
