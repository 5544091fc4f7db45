/*
 * Runs RelaxNGValidator on schemas in RELAX NG XML syntax, compact syntax and XML Schema, against
 * one valid and one invalid document, and compares the reports collected by a Recorder. The run
 * helper writes the schema into the temporary folder and uses the returned id as the schema's
 * system id and, with .xml appended, as the document's. Each run stores a fresh Recorder in the
 * rec field, so a test can read the watched files of the last run afterwards. A null document
 * makes a run check the schema alone.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnonor.Recorder;

import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RelaxNGValidatorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static final String GOOD = "<doc id=\"a\">\n  <item ref=\"a\">x</item>\n</doc>\n";
	/**
	 * BAD lacks the required id, contains an undeclared element bad, and refers to an ID zz that
	 * nothing defines.
	 */
	static final String BAD = "<doc>\n  <item ref=\"zz\">x</item>\n  <bad/>\n</doc>\n";

	Recorder rec;

	/**
	 * rec is replaced on every call, so reports and watched URLs never carry over between runs.
	 */
	String run(String schema, int kind, String doc) throws Exception {
		rec = new Recorder();
		String id = Recorder.write(dir.getRoot(), "s" + kind, schema);
		new RelaxNGValidator().validate(id, new StringReader(schema), null, kind,
			doc == null ? null : id + ".xml", doc == null ? null : new StringReader(doc), null,
			rec, rec);
		return rec.toString();
	}

	@Test
	public void validatesEachKind() throws Exception {
		String rng = "<grammar xmlns='http://relaxng.org/ns/structure/1.0'"
			+ " datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'><start>"
			+ "<element name='doc'><attribute name='id'><data type='ID'/></attribute><oneOrMore>"
			+ "<element name='item'><optional><attribute name='ref'><data type='IDREF'/></attribute>"
			+ "</optional><text/></element></oneOrMore></element></start></grammar>";
		String rnc = "start = element doc { attribute id { xsd:ID }, item+ }\n"
			+ "item = element item { attribute ref { xsd:IDREF }?, text }\n";
		String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='doc'><xs:complexType><xs:sequence>"
			+ "<xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:simpleContent>"
			+ "<xs:extension base='xs:string'><xs:attribute name='ref' type='xs:IDREF'/>"
			+ "</xs:extension></xs:simpleContent></xs:complexType></xs:element></xs:sequence>"
			+ "<xs:attribute name='id' type='xs:ID' use='required'/></xs:complexType></xs:element>"
			+ "</xs:schema>";
		String errors = "2 1:6 Error - required attributes missing\n"
			+ "2 3:9 Error - unknown element \"bad\"\n"
			+ "2 2:18 Error - IDREF \"zz\" without matching ID\n";
		assertEquals("", run(rng, 0, GOOD));
		assertEquals(errors, run(rng, 0, BAD));
		assertEquals("", run(rnc, 1, GOOD));
		assertEquals(errors, run(rnc, 1, BAD));
		// the document's DTD is read through the cache
		String dtd = Recorder.write(dir.getRoot(), "d.dtd", "<!ENTITY e 'x'>");
		// The entity e replaces the text x of the item, so the document is valid only if the DTD
		// was loaded through the resolver; its path is then the only watched entry.
		assertEquals("", run(rnc, 1, "<!DOCTYPE doc SYSTEM 'd.dtd'>" + GOOD.replace("x<", "&e;<")));
		assertEquals("[" + dtd + "]", rec.watched.toString());
		assertEquals("", run(xsd, 2, GOOD));
		String x = run(xsd, 2, BAD);
		// XML Schema reports come from Xerces, so only their codes and positions are fixed; the
		// IDREF error lands at 4:7, after the closing doc tag, not at the ref.
		assertTrue(x, x.startsWith("2 1:6 Error - cvc-complex-type.4: ")
			&& x.indexOf("\n2 3:9 Error - cvc-complex-type.2.4.a: ") > 0
			&& x.endsWith("\n2 4:7 Error - cvc-id.1: There is no ID/IDREF binding for IDREF 'zz'.\n"));
	}

	@Test
	public void fragmentsAndSchemaFailures() throws Exception {
		// Two defines and no start pattern.
		String defs = "item = element item { text }\nitems = element items { item* }\n";
		// Under kind 4 these defines load without a report, while kind 1 reports the missing start
		// at 1:1.
		assertEquals("", run(defs, 4, null));
		assertEquals("2 1:1 Error - missing \"start\" element\n", run(defs, 1, null));
		assertEquals("2 2:25 Error - reference to undefined pattern \"itm\"\n",
			run(defs.replaceFirst("item\\*", "itm*"), 4, null));
		// a schema that does not load: its errors only, the document is not validated
		assertEquals("2 1:21 Error - syntax error\n", run("start = element doc {", 1, BAD));
		String s = run("include \"none.rnc\"\nstart = element doc { empty }", 1, BAD);
		// A missing include gives a single report line that names the file, and no document errors
		// follow.
		assertTrue(s, s.startsWith("3 1:0 Schema parse failed unexpectedly - ")
			&& s.indexOf("none.rnc") > 0 && s.indexOf('\n') == s.length() - 1);
	}
}
