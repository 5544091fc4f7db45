/*
 * Tests the pattern walker built from RELAX NG schemas in XML and compact syntax. The walker is
 * driven through elements, attributes and text, and the test checks what it offers, requires and
 * refuses at each point. It also checks that a refusal leaves the position unchanged and sets an
 * error message. A separate test merges walkers for two namespaces in an XMLSchemaWalker. All
 * reading errors and watched files go to one Recorder per test instance, since JUnit creates a new
 * instance for each test method.
 */
package com.thaiopensource.relaxng.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.Recorder;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.xerces.RELAXNGSchemaReader;
import com.ralnonor.xmleditor.xerces.XMLSchemaWalker;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class PatternWalkerTest {

	private Recorder rec = new Recorder();

	/**
	 * The tests pass 0 for XML-syntax schemas and 1 for compact syntax; the schema's URL is
	 * file:/s.rng.
	 */
	private IWalker read(String schema, int kind) {
		return new RELAXNGSchemaReader().read("file:/s.rng", new StringReader(schema), null, kind,
			null, rec, rec);
	}

	private static String s(String[] a) {
		return Arrays.asList(a).toString();
	}

	/** An XML-syntax schema read into a walker and walked through a document. */
	@Test
	public void readsAndWalksXmlSyntax() {
		IWalker w = read("<element name='doc' xmlns='http://relaxng.org/ns/structure/1.0'"
			+ " datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>"
			+ "<attribute name='id'><data type='ID'/></attribute>"
			+ "<optional><attribute name='kind'><choice><value>a</value><value>b</value></choice>"
			+ "</attribute></optional><element name='head'><text/></element>"
			+ "<zeroOrMore><element name='p'><mixed><zeroOrMore><element name='em'><text/>"
			+ "</element></zeroOrMore></mixed></element></zeroOrMore></element>", 0);
		// Before the first element, only the start pattern's doc is offered.
		assertEquals("[, doc]", s(w.getElements()));
		assertTrue(w.acceptElement("", "doc", "doc"));
		assertEquals("[, id, , kind]", s(w.getAttributes()));
		assertEquals("[, id]", s(w.getRequiredAttributes()));
		assertEquals("[a, b]", s(w.getAttributeValues("", "kind", "kind")));
		assertEquals("[ID]", s(w.getAttributeTypes("", "id", "id")));
		assertFalse(w.acceptAttribute("", "kind", "kind", "c", null));
		// A refused value stores a message naming the attribute.
		assertEquals("bad value for attribute \"kind\"", w.getError());
		// id is required, so ending the attributes is refused without moving.
		assertFalse(w.acceptEndAttributes());
		assertTrue(w.acceptAttribute("", "id", "id", "d1", null));
		// A successful step clears the last error.
		assertNull(w.getError());
		// id has been supplied, so only the optional kind is still offered.
		assertEquals("[, kind]", s(w.getAttributes()));
		assertTrue(w.acceptEndAttributes());
		assertTrue(w.isElementOnly());
		assertEquals("[, head]", s(w.getElements()));
		assertEquals("[text]", s(w.getElementTypes()));
		// p is refused because head must come first.
		assertFalse(w.acceptElement("", "p", "p"));
		assertTrue(w.acceptElement("", "head", "head") && w.acceptEndAttributes());
		assertTrue(w.isTextOnly() && w.acceptTextValue("t", null));
		assertTrue(w.acceptEndTag("", "head", "head"));
		assertEquals("[, p]", s(w.getElements()));
		assertEquals("[mixed]", s(w.getElementTypes()));
		assertTrue(w.acceptElement("", "p", "p") && w.acceptEndAttributes() && w.isMixed());
		assertTrue(w.acceptTextValue("x", null) && w.acceptEndTag("", "p", "p"));
		assertTrue(w.acceptEndTag("", "doc", "doc"));
		// The walk refused three times: value c, the early end of attributes, and p before head.
		assertEquals(3, w.getErrors().size());
		// Datatypes by the names they are made with; the XML namespace's prefix is xml.
		w = read("start = element d { attribute xml:lang { text }, attribute a { xsd:date | xsd:gYear"
			+ " | xsd:int | xsd:positiveInteger { maxInclusive = '9' } | xsd:NOTATION } }", 1);
		assertTrue(w.acceptElement("", "d", "d"));
		// xml:lang is given with prefix xml, while a has an empty prefix.
		assertEquals("[xml, lang, , a]", s(w.getAttributes()));
		// Each choice branch is listed by its type's local name, and the facet on positiveInteger
		// does not change its entry.
		assertEquals("[date, gYear, int, positiveInteger, NOTATION]",
			s(w.getAttributeTypes("", "a", "a")));
		// Neither schema produced a reading error.
		assertEquals("", rec.toString());
	}

	/** Required against optional, choice, interleave, data, and refusal keeping the position. */
	@Test
	public void requiredChoiceInterleaveAndRefusal() {
		IWalker w = read("start = element r { (element x { empty } & element y { empty }),"
			+ " (element a { empty } | element b { empty }), element c { empty }?,"
			+ " element z { xsd:integer } }", 1);
		assertTrue(w.acceptElement("", "r", "r") && w.acceptEndAttributes());
		// The interleave of x and y must come first, so only those two can start r's content.
		assertEquals("[, x, , y]", s(w.getElements()));
		assertEquals("[, x, , y, , a, , b, , c, , z]", s(w.getRepeatingElements()));
		// z is required along with x and y; neither a nor b is required on its own, and c is
		// optional.
		assertEquals("[, x, , y, , z]", s(w.getRequiredElements()));
		assertTrue(w.acceptElement("", "y", "y") && w.acceptEndAttributes() && w.isEmpty());
		// y's content is empty, so text is refused.
		assertFalse(w.acceptTextValue("t", null));
		assertTrue(w.acceptEndTag("", "y", "y"));
		assertEquals("[, x]", s(w.getElements()));
		// x is still outstanding in the interleave, so a cannot start yet.
		assertFalse(w.acceptElement("", "a", "a"));
		assertEquals("element \"a\" not allowed here", w.getError());
		assertFalse(w.acceptEndTag("", "r", "r"));
		// Both refusals left the walker where it was, still waiting for x.
		assertEquals("[, x]", s(w.getElements()));
		// After skipContents, the end tag of r is accepted despite the missing content.
		w.skipContents();
		assertTrue(w.acceptEndTag("", "r", "r"));
		// Restarts inside a fresh r; the return values of these steps are not checked.
		w.setElementContext("", "r", "r");
		w.acceptEndAttributes();
		w.acceptElement("", "x", "x");
		w.skipAttributes();
		w.acceptEndTag("", "x", "x");
		w.acceptElement("", "y", "y");
		w.skipAttributes();
		w.acceptEndTag("", "y", "y");
		assertEquals("[, a, , b]", s(w.getElements()));
		assertEquals("[, z]", s(w.getRequiredElements()));
		assertTrue(w.acceptElement("", "b", "b") && w.acceptEndAttributes());
		assertTrue(w.acceptEndTag("", "b", "b"));
		// After b, the optional c or the required z may follow.
		assertEquals("[, c, , z]", s(w.getElements()));
		assertTrue(w.acceptElement("", "z", "z") && w.acceptEndAttributes() && w.isTextOnly());
		// "abc" is not an xsd:integer, while "12" is.
		assertFalse(w.acceptTextValue("abc", null));
		assertTrue(w.acceptTextValue("12", null) && w.acceptEndTag("", "z", "z"));
		assertTrue(w.acceptEndTag("", "r", "r"));
	}

	/** Wildcard tokens, and XMLSchemaWalker merging a wildcard with another namespace's walker. */
	@Test
	public void wildcardsAndMergeAcrossNamespaces() {
		// r takes any attributes outside urn:a, and children that are a:c or any urn:b element
		// except b:no.
		PatternWalker a = (PatternWalker) read("namespace a = 'urn:a'\nnamespace b = 'urn:b'\n"
			+ "start = element a:r { attribute * - a:* { text }*,"
			+ " (element a:c { empty } | element b:* - b:no { empty })* }", 1);
		PatternWalker b = (PatternWalker) read("namespace b = 'urn:b'\n"
			+ "start = element b:x { empty } | element b:y { empty }", 1);
		assertTrue(a.acceptElement("urn:a", "r", "a:r"));
		assertTrue(a.hasAttributeWildcard());
		// The first attribute name class, flattened into tokens that include the excepted
		// namespace urn:a.
		assertEquals("[*, *, (, -, urn:a, *, ), )]", s(a.getAttributeNameClasses()[0]));
		assertTrue(a.acceptEndAttributes() && a.hasElementWildcard());
		// The second element name class is the urn:b wildcard with b:no excepted.
		assertEquals("[urn:b, *, (, -, urn:b, no, ), )]", s(a.getElementNameClasses()[1]));
		XMLSchemaWalker x = new XMLSchemaWalker(new PatternPool());
		HashMap prefixes = new HashMap();
		prefixes.put("urn:a", "a");
		// urn:a is given prefix a for the names the merged walker lists.
		x.setDefaultPrefixMap(prefixes);
		x.addWalker("urn:a", a.clone(null));
		x.addWalker("urn:b", b);
		assertTrue(x.acceptElement("urn:a", "r", "a:r") && x.acceptEndAttributes());
		// a:c is listed with its mapped prefix a; x and y from the urn:b walker come with an empty
		// first item.
		assertEquals("[a, c, , x, , y]", s(x.getElements()));
		// No walker is registered for urn:c, so the element is refused.
		assertFalse(x.acceptElement("urn:c", "x", "c:x"));
		assertTrue(x.acceptElement("urn:b", "y", "b:y") && x.acceptEndAttributes());
		assertTrue(x.acceptEndTag("urn:b", "y", "b:y"));
		assertTrue(x.acceptEndTag("urn:a", "r", "a:r"));
	}

	/** A broken schema is reported through the ErrorCallback and gives no walker. */
	@Test
	public void brokenSchemaReported() {
		// The reference b has no definition, so no walker is returned and the error is recorded at
		// 1:21.
		assertNull(read("start = element a { b }", 1));
		assertTrue(rec.toString(), rec.toString().startsWith("2 1:21 "));
		// The schema's own URL is still recorded as watched.
		assertEquals("[file:/s.rng]", rec.watched.toString());
	}
}
