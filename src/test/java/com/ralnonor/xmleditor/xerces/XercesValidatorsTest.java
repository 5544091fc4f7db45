/*
 * Runs the Xerces-backed DTD validator, document and schema validator and DTD declaration reader
 * over short inline documents. Each reported problem is checked by its level, line and column
 * through a Recorder that collects errors and watched files. Files needed by relative system ids
 * are written to a fresh temporary folder, and an empty d.xml or s.xsd in it gives the base URL
 * they resolve against.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.Recorder;
import com.ralnonor.xmleditor.dtd.AttributeDecl;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.dtd.ElementDecl;

import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DTDValidator, Xerces2Validator (documents and schemas), XercesDTDDeclReader.
 */
public class XercesValidatorsTest {

	/**
	 * JUnit creates a new folder for each test and removes it afterwards, so files written by one
	 * test are not seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Root r needs one or more i; each i holds text and needs an ID attribute id.
	 */
	static final String DTD = "<!ELEMENT r (i+)><!ELEMENT i (#PCDATA)><!ATTLIST i id ID #REQUIRED>";
	/** After a one-line DOCTYPE, three validity errors: no id (3:4), b undeclared (4:5), r's content (4:9). */
	static final String BODY = "<r>\n<i>x</i>\n<b/></r>";
	static final String NOT_WF = "<r>\n<i></r>";

	/** Each recorded problem's "level line:column", comma separated. */
	static String where(Recorder r) {
		StringBuffer sb = new StringBuffer();
		// Each entry must hold a space at index 2 or later, or substring gets -1 and throws;
		// indexOf starts at 2 to skip the space after the one-digit level, so "2 3:4 Error - ..."
		// gives "2 3:4".
		for (int i = 0; i < r.errors.size(); i++) {
			String e = (String) r.errors.get(i);
			sb.append(i > 0 ? "," : "").append(e.substring(0, e.indexOf(' ', 2)));
		}
		return sb.toString();
	}

	@Test
	public void dtdValidatorValidatesWithDTDAndSchemaHints() throws Exception {
		File dir = tmp.getRoot();
		String dtd = Recorder.write(dir, "r.dtd", DTD);
		Recorder.write(dir, "s.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='r' type='xs:int'/></xs:schema>");
		// Only the URL of this empty file is used, as the base against which 'r.dtd' and 's.xsd'
		// resolve.
		String url = Recorder.write(dir, "d.xml", "");
		Recorder rec = new Recorder();
		new DTDValidator().validate(new StringReader("<!DOCTYPE r SYSTEM 'r.dtd'>\n" + BODY),
			rec, null, null, url, null, null, true, rec);
		assertEquals("2 3:4,2 4:5,2 4:9", where(rec));
		assertTrue(rec.toString(), rec.toString().indexOf("Error - Element type \"b\" must be declared.") > 0);
		// The external DTD's URL, as write returned it, is the first file recorded as watched.
		assertEquals(dtd, rec.watched.get(0));

		rec = new Recorder();
		new DTDValidator().validate(new StringReader("<r xmlns:xsi='http://www.w3.org/2001/"
			+ "XMLSchema-instance' xsi:noNamespaceSchemaLocation='s.xsd'>x</r>"),
			rec, null, null, url, null, null, true, rec);
		assertTrue(rec.toString(), rec.toString().startsWith("2 1:") && rec.toString().indexOf("'x'") > 0);
		assertTrue(((String) rec.watched.get(0)).endsWith("/s.xsd"));

		// a fatal error is reported once; a missing DTD is left to the parser, which fails
		rec = new Recorder();
		new DTDValidator().validate(new StringReader(NOT_WF), rec, null, null, url, null, null, false, rec);
		assertEquals("3 2:6", where(rec));
		rec = new Recorder();
		new DTDValidator().validate(new StringReader("<!DOCTYPE r SYSTEM 'no.dtd'><r/>"),
			rec, null, null, url, null, null, false, rec);
		// The unreadable DTD yields one problem at level 0 and position 1:0, naming no.dtd, and no
		// file is watched.
		assertEquals("0 1:0", where(rec));
		assertTrue(rec.toString().indexOf("no.dtd") > 0 && rec.watched.isEmpty());
	}

	@Test
	public void xerces2ValidatesDocumentsInBothForms() throws Exception {
		String url = Recorder.write(tmp.getRoot(), "d.xml", "");
		// Same DTD as above but in an internal subset, so no file is needed and BODY keeps its
		// line numbers.
		String doc = "<!DOCTYPE r [" + DTD + "]>\n" + BODY;
		Recorder rec = new Recorder();
		new Xerces2Validator().validate(new StringReader(doc), rec, null, null, url, null, null, true, rec);
		assertEquals("2 3:4,2 4:5,2 4:9", where(rec));
		assertTrue(rec.toString(), rec.toString().indexOf("Attribute \"id\" is required") > 0);
		rec = new Recorder();
		// The three-argument form, with no system id, finds the same three errors.
		new Xerces2Validator().validate(new StringReader(doc), rec, rec);
		assertEquals("2 3:4,2 4:5,2 4:9", where(rec));
		rec = new Recorder();
		new Xerces2Validator().validate(new StringReader(NOT_WF), rec, rec);
		assertEquals("2 1:4,3 2:6", where(rec)); // no grammar for r; then the fatal error, once
		// full = false: namespaces off, empty-element tags closed; validity checked with a system id
		rec = new Recorder();
		new Xerces2Validator().validate(new StringReader("<r><i/><i>x</i></r>"), rec, null, null, url,
			null, null, false, rec);
		// The internal-subset-free document has no DOCTYPE, so with full off nothing is recorded.
		assertEquals("", rec.toString());
		// rec is still empty here, so where() shows only this call's errors; the system id is
		// passed as the second argument too.
		new Xerces2Validator().validate(new StringReader(doc), rec, url, null, url, null, null, false, rec);
		assertEquals("2 3:4,2 4:5,2 4:9", where(rec));
	}

	@Test
	public void xerces2ChecksSchemasAgainstTheSchemaForSchemas() throws Exception {
		// The empty s.xsd only supplies a base URL for the schema being checked.
		String url = Recorder.write(tmp.getRoot(), "s.xsd", "");
		String xs = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n";
		Recorder rec = new Recorder();
		new Xerces2Validator().validateSchema(new StringReader(xs + "<xs:element name='a'/></xs:schema>"),
			rec, null, null, url, null, rec);
		assertEquals("", rec.toString());
		// Checking against the schema for schemas records that schema's URL as watched.
		assertTrue(rec.watched.contains("http://www.w3.org/2001/XMLSchema.xsd"));
		rec = new Recorder();
		new Xerces2Validator().validateSchema(new StringReader(xs + "<xs:element nam='a'/></xs:schema>"),
			rec, null, null, url, null, rec);
		// The misspelled attribute 'nam' is rejected on the schema's second line at column 22.
		assertTrue(rec.toString(), rec.toString().startsWith("2 2:22 Error - cvc-complex-type.3.2.2: Attribute 'nam'"));
	}

	@Test
	public void dtdDeclReaderRecordsDeclarations() throws Exception {
		File dir = tmp.getRoot();
		// The external DTD adds a parsed external entity, ext, to the shared DTD.
		Recorder.write(dir, "r.dtd", DTD + "<!ENTITY ext SYSTEM 'e.txt'>");
		String url = Recorder.write(dir, "d.xml", "");
		// The internal subset adds an internal entity, a parameter entity, a notation, an unparsed
		// entity and an attribute list for r.
		String doc = "<!DOCTYPE r SYSTEM 'r.dtd' [<!ENTITY in 'text'><!ENTITY % pe 'p'>"
			+ "<!NOTATION gif SYSTEM 'g'><!ENTITY pic SYSTEM 'p.gif' NDATA gif>"
			+ "<!ATTLIST r k (a|b) 'a'>]><r><i id='x'/></r>";
		Recorder rec = new Recorder();
		DTDDecl d = new XercesDTDDeclReader().parse(true, new StringReader(doc), url, null, null, rec, null);
		assertEquals("", rec.toString());
		ElementDecl r = (ElementDecl) d.elements.get("r");
		AttributeDecl k = (AttributeDecl) r.attributes.get(0);
		// The model (i+) comes from the external DTD, while k with its enumeration and default
		// comes from the internal subset, so both subsets are merged.
		assertEquals("(i+) k (a|b) a", r.model + " " + k.name + " " + k.type + " " + k.value);
		// A TreeSet sorts the keys, so the check does not depend on the map's iteration order.
		assertEquals("[ext, in, pic]", new java.util.TreeSet(d.generalEntities.keySet()).toString());
		assertEquals("UnparsedEntityDecl", d.generalEntities.get("pic").getClass().getSimpleName());
		// Parameter entities are keyed with their % sign.
		assertEquals("[%pe] [gif]", d.parameterEntities.keySet() + " " + d.notations.keySet());
		// With the first argument false the reader keeps no parameter entity map; rec is reused
		// and still empty.
		d = new XercesDTDDeclReader().parse(false, new StringReader(doc), url, null, null, rec, null);
		assertNull(d.parameterEntities);

		// For a document that is not well-formed the element map stays null, and the fatal error
		// is appended after anything already in rec.
		d = new XercesDTDDeclReader().parse(true, new StringReader(NOT_WF), url, null, null, rec, null);
		assertNull(d.elements);
		assertTrue(rec.toString(), rec.toString().endsWith("\n3 2:6 Fatal error - The element type \"i\" must be terminated by the matching end-tag \"</i>\".\n"));
	}
}
