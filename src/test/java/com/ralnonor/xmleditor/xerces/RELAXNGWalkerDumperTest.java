/*
 * Dumps a walker read from the shared compact schema back to RELAX NG XML at three depths, reads
 * each dump back, and checks that it walks exactly as the source walker did. It also checks the
 * literal dump, how data types and facets are written, and that both dump forms give null for an
 * empty walker.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.*;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;

import org.junit.Test;

public class RELAXNGWalkerDumperTest {

	@Test
	public void dumpsPrettyAndLiteral() {
		IWalker w = JingFlattenerTest.read(JingFlattenerTest.RNC, 1);
		RELAXNGWalkerDumper d = new RELAXNGWalkerDumper();
		// The literal dump writes the namespaced attribute b as a name element carrying its ns.
		assertTrue(d.literalDump(w).toString().indexOf("<name ns=\"urn:x\">b</name>") > 0);
		String walked = JingFlattenerTest.walk(w);
		// Each level pairs with the inPlace entry at the same index: level 0 writes no element
		// inside start, level 1 only doc, and the largest level doc, sec and t, while the
		// recursive second sec stays a reference.
		int[] levels = {0, 1, Integer.MAX_VALUE};
		String[] inPlace = {"", "doc", "doc sec t"};
		for (int i = 0; i < levels.length; i++) {
			// The boolean argument is false only on the first pass, and the same assertions hold
			// for both values.
			String s = d.dump(w, "s.rng", i > 0, levels[i]).toString();
			// Every dump begins with the XML declaration and then the given name on its own line,
			// which is why the grammar is cut from the first <grammar.
			assertTrue(s.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\ns.rng\n"));
			String grammar = s.substring(s.indexOf("<grammar"));
			// The grammar reads back into a walker that walks as the original does.
			assertEquals(walked, JingFlattenerTest.walk(JingFlattenerTest.read(grammar, 0)));
			// Elements below the levels (and a recursive one) are references to defines.
			StringBuffer found = new StringBuffer();
			// Only the text before </start> is scanned, so elements written inside defines are not
			// counted.
			String start = grammar.substring(0, grammar.indexOf("</start>"));
			for (int at = start.indexOf("<element name=\""); at > 0;
				at = start.indexOf("<element name=\"", at + 1))
				found.append(' ').append(start.substring(at + 15, start.indexOf('"', at + 15)));
			assertEquals(inPlace[i], found.toString().trim());
			assertTrue(grammar.indexOf("<define name=\"sec\">") > 0);
		}
		assertTrue(d.dump(w, null, false, 0).toString().indexOf(
			"<attribute name=\"b\" ns=\"urn:x\">\n          <data type=\"int\"/>") > 0);
		// Datatype names and parameters: the grammar read back checks values as the schema does.
		w = JingFlattenerTest.read("start = element r { attribute y { xsd:gYear }?,"
			+ " attribute c { xsd:string { maxLength = \"3\" } }? }", 1);
		String s = d.dump(w, null, false, 0).toString();
		IWalker[] both = {w, JingFlattenerTest.read(s.substring(s.indexOf("<grammar")), 0)};
		// Attribute name and value pairs: at i 0 and 4 the values 1999 (gYear) and abc (three
		// characters, within maxLength 3) are valid, at i 2 and 6 the values 1999-01 and abcd are
		// not, hence i % 4 == 0.
		String[] tries = {"y", "1999", "y", "1999-01", "c", "abc", "c", "abcd"};
		for (int i = 0; i < tries.length; i += 2)
			for (int j = 0; j < 2; j++) {
				// Each try rewinds the walker to the root so every check starts again at r.
				both[j].setRootContext();
				assertEquals(tries[i + 1], i % 4 == 0, both[j].acceptElement("", "r", "r")
					&& both[j].acceptAttribute("", tries[i], tries[i], tries[i + 1], null));
			}
		assertNull(d.dump(new EmptyWalker(), "f", true, 2));
		assertNull(d.literalDump(new EmptyWalker()));
	}
}
