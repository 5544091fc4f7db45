/*
 * Reads XML Schema files with XercesSchemaReader and validates documents with
 * XercesSchemaValidator, then steps the returned walkers through elements, attributes and text to
 * check what they allow and offer. The read helper first writes each schema into the temporary
 * folder, so imports and relative locations resolve beside it. One Recorder field collects reports
 * and watched URLs for a whole test, so tests clear its errors between runs. Further cases cover
 * schema caching that follows changes on disk, separate DTDs and schema hints for each document,
 * the conversion of types and wildcards, a walker build that fails, and elements from imported
 * namespaces.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.*;

import com.ralnonor.Recorder;
import com.ralnonor.walker.IWalker;
import com.thaiopensource.relaxng.impl.SchemaWalkerFactory;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSParticleDecl;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

public class XercesSchemaWalkerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by every call in a test; errors pile up unless a test clears them.
	 */
	private final Recorder rec = new Recorder();

	private static final String NS = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Ends with targetNamespace= so each use appends the quoted namespace and the rest of the tag;
	 * qualified form puts local elements in the target namespace.
	 */
	private static final String XS = "<xs:schema xmlns:xs='" + NS
		+ "' elementFormDefault='qualified' targetNamespace=";

	/**
	 * Joins the names given in pairs, putting the first of a pair and a colon in front when it is
	 * not empty: {"", "lang", "", "id"} gives "lang id".
	 */
	private static String names(String[] pairs) {
		String s = "";
		for (int i = 0; i < pairs.length; i += 2)
			s += (pairs[i].length() > 0 ? pairs[i] + ":" : "") + pairs[i + 1] + " ";
		return s.trim();
	}

	/**
	 * The file's URL is used as the schema's system id, so relative references in it resolve
	 * within the temporary folder.
	 */
	private IWalker read(String name, String xsd) throws Exception {
		String uri = Recorder.write(tmp.getRoot(), name, xsd);
		return new XercesSchemaReader().read(uri, new StringReader(xsd), null, 1, null, rec, rec);
	}

	/**
	 * Enters an element and closes its attributes at once; false if either step is refused.
	 */
	private static boolean in(IWalker w, String ns, String name) {
		return w.acceptElement(ns, name, name) && w.acceptEndAttributes();
	}

	private static boolean end(IWalker w, String ns, String name) {
		return w.acceptEndTag(ns, name, name);
	}

	@Test
	public void readsXsd() throws Exception {
		IWalker w = read("a.xsd", XS + "'urn:a' xmlns='urn:a'><xs:element name='doc'><xs:complexType>"
			+ "<xs:sequence><xs:element name='head'><xs:complexType><xs:all>"
			+ "<xs:element name='title'/><xs:element name='date' minOccurs='0'/></xs:all>"
			+ "</xs:complexType></xs:element><xs:sequence maxOccurs='9'><xs:element ref='item'/>"
			+ "<xs:element name='n' minOccurs='0'/></xs:sequence><xs:element name='tree' type='T'/>"
			+ "<xs:element ref='shape'/></xs:sequence><xs:attribute name='kind' use='required'>"
			+ "<xs:simpleType><xs:restriction base='xs:token'><xs:enumeration value='x'/>"
			+ "</xs:restriction></xs:simpleType></xs:attribute>"
			+ "</xs:complexType></xs:element><xs:complexType name='B'><xs:sequence>"
			+ "<xs:element name='b1'/></xs:sequence><xs:attribute name='id'/></xs:complexType>"
			+ "<xs:element name='item'><xs:complexType><xs:complexContent><xs:extension base='B'>"
			+ "<xs:sequence><xs:element name='e1'/></xs:sequence><xs:attribute name='lang' use='required'/>"
			+ "</xs:extension></xs:complexContent></xs:complexType></xs:element><xs:complexType name='T'>"
			+ "<xs:sequence><xs:element name='tree' type='T' minOccurs='0'/></xs:sequence></xs:complexType>"
			+ "<xs:element name='shape' abstract='true'/><xs:element name='circle' substitutionGroup='shape'"
			+ " type='xs:decimal'/><xs:element name='square' substitutionGroup='shape'/></xs:schema>");
		String a = "urn:a";
		// head is only declared locally inside doc, so it is refused at the root.
		assertFalse(w.acceptElement(a, "head", "head"));
		assertTrue(w.acceptElement(a, "doc", "doc"));
		// Jumps into item's context without walking to it: its attributes are the extension's own
		// lang before B's id.
		w.setElementContext(a, "item", "item");
		assertEquals("lang id", names(w.getAttributes()));
		// Rewinds to the root so the full walk can start.
		w.setRootContext();
		assertTrue(w.acceptElement(a, "doc", "doc"));
		assertEquals("kind", names(w.getRequiredAttributes()));
		// The anonymous token type allows only the enumerated x.
		assertEquals("[x]", Arrays.asList(w.getAttributeValues("", "kind", "kind")) + "");
		assertTrue(w.acceptAttribute("", "kind", "kind", "x", null) && w.acceptEndAttributes());
		assertTrue(in(w, a, "head"));
		// In the all group both children are offered in any order.
		assertEquals("title date", names(w.getElements()));
		assertTrue(in(w, a, "date") && end(w, a, "date"));
		// Once date is taken, title is the only one still required.
		assertEquals("title", names(w.getRequiredElements()));
		assertTrue(in(w, a, "title") && end(w, a, "title") && end(w, a, "head"));
		// Two items within the inner sequence's maxOccurs of 9; each time the content is B's b1
		// followed by the extension's e1.
		for (int i = 0; i < 2; i++) {
			assertTrue(w.acceptElement(a, "item", "item"));
			assertEquals("lang id", names(w.getAttributes()));
			assertTrue(w.acceptAttribute("", "lang", "lang", "en", null) && w.acceptEndAttributes());
			assertTrue(in(w, a, "b1") && end(w, a, "b1") && in(w, a, "e1") && end(w, a, "e1"));
			assertTrue(end(w, a, "item"));
		}
		// After an item the inner sequence may take n or another item, or end so that tree
		// follows.
		assertEquals("n item tree", names(w.getElements()));
		// tree of type T may hold another tree, and inside it tree is again the only offer.
		assertTrue(in(w, a, "tree") && in(w, a, "tree"));
		assertEquals("tree", names(w.getElements()));
		assertTrue(end(w, a, "tree") && end(w, a, "tree"));
		// shape is abstract, so only its substitution members are offered and shape itself is
		// refused.
		assertEquals("square circle", names(w.getElements()));
		assertFalse(w.acceptElement(a, "shape", "shape"));
		// circle has type decimal: z is refused and 1.5 is accepted.
		assertTrue(in(w, a, "circle") && !w.acceptTextValue("z", null));
		assertTrue(w.acceptTextValue("1.5", null) && end(w, a, "circle") && end(w, a, "doc"));
	}

	@Test
	public void validatesAgainstCache() throws Exception {
		File dir = tmp.getRoot();
		String b = XS + "'urn:b'><xs:element name='ext'><xs:complexType><xs:sequence><xs:element "
			+ "name='sub'/></xs:sequence></xs:complexType></xs:element><xs:element name='";
		// Schemas are given in groups of three, with the namespace first and the written file's
		// URL second.
		String[] g = {"urn:a", Recorder.write(dir, "a.xsd", XS + "'urn:a'><xs:element name='doc'>"
			+ "<xs:complexType><xs:sequence><xs:element name='x'/><xs:any namespace='##other' "
			+ "maxOccurs='9'/></xs:sequence></xs:complexType></xs:element></xs:schema>"), "a",
			"urn:b", Recorder.write(dir, "b.xsd", b + "one'/></xs:schema>"), "b"};
		String doc = "<a:doc xmlns:a='urn:a' xmlns:b='urn:b'><a:x/>\n<b:ext><b:bad/></b:ext></a:doc>";
		String uri = Recorder.write(dir, "d.xml", doc);
		// Two passes: after the first, b.xsd is rewritten to declare two and its time set 5000 ms
		// ahead, so the second validation offers b:two instead of b:one.
		for (int i = 0; i < 2; i++) {
			IWalker w = new XercesSchemaValidator().validate(uri, new StringReader(doc), g, null, rec,
				false, rec);
			assertTrue(rec.toString().startsWith("2 2:"));
			assertTrue(in(w, "urn:a", "doc") && in(w, "urn:a", "x") && end(w, "urn:a", "x"));
			// The ##other wildcard after x offers the elements of urn:b, named with the document's
			// prefix b.
			assertTrue(names(w.getElements()).contains("b:ext b:" + (i == 0 ? "one" : "two")));
			assertTrue(in(w, "urn:b", "ext") && names(w.getElements()).startsWith("b:sub"));
			Recorder.write(dir, "b.xsd", b + "two'/></xs:schema>");
			new File(dir, "b.xsd").setLastModified(System.currentTimeMillis() + 5000);
			// Only errors are cleared, so watched URLs keep growing across passes.
			rec.errors.clear();
		}

		// the caller's no-namespace schema (grammarDir) is used, and gives its walker
		String local = Recorder.write(dir, "local.xsd", XS.substring(0, XS.indexOf(" target"))
			+ "><xs:element name='note' type='xs:string'/></xs:schema>");
		// The no-namespace schema is passed apart from the empty list, and the undeclared b inside
		// note gives exactly one error.
		IWalker w = new XercesSchemaValidator().validate(uri, new StringReader("<note>\n<b/></note>"),
			new String[0], local, rec, false, rec);
		assertTrue(rec.toString(), rec.toString().startsWith("2 2:") && rec.errors.size() == 1);
		assertTrue(w.acceptElement("", "note", "note") && !w.acceptElement("", "b", "b"));
		// each DOCTYPE gets its own DTD, neither another document's nor the cached schema
		Recorder.write(dir, "r.dtd", "<!ELEMENT r (a)*><!ELEMENT a EMPTY>");
		// The third document repeats the first after the internal-subset one, so it must use r.dtd
		// again and not the note declarations; the fourth uses b, which r.dtd does not declare.
		String[] docs = {"<!DOCTYPE r SYSTEM 'r.dtd'>\n<r><a/></r>", "<!DOCTYPE note [<!ELEMENT note "
			+ "(#PCDATA)><!ENTITY e 'v'>]>\n<note>&e;</note>", "<!DOCTYPE r SYSTEM 'r.dtd'>\n<r><a/></r>",
			"<!DOCTYPE r SYSTEM 'r.dtd'>\n<r><b/></r>"};
		for (int i = 0; i < docs.length; i++) {
			rec.errors.clear();
			w = new XercesSchemaValidator().validate(uri, new StringReader(docs[i]), new String[0],
				local, rec, false, rec);
			assertTrue(rec.toString(), i < 3 ? rec.errors.isEmpty() : rec.toString().startsWith("2 2:"));
		}
		// The walker returned for the internal-subset document gives v for e.
		assertEquals("v", new XercesSchemaValidator().validate(uri, new StringReader(docs[1]),
			new String[0], local, rec, false, rec).getGE("e"));
		// relative schema hints give no false report, and the schema is watched where it lies
		String n = Recorder.write(dir, "n.xsd", XS + "'urn:n'><xs:element name='n'/></xs:schema>");
		// The hint n.xsd is relative and is resolved against the document's URL in the temporary
		// folder.
		doc = "<n xmlns='urn:n' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
			+ "xsi:schemaLocation='urn:n n.xsd'/>";
		rec.errors.clear();
		new XercesSchemaValidator().validate(uri, new StringReader(doc), new String[0], null, rec, false, rec);
		new XercesSchemaValidator().validate2(uri, new StringReader(doc), new String[0], null, rec, rec);
		assertEquals("", rec.toString());
		// The watched list holds the resolved URL, never the bare hint.
		assertTrue(rec.watched.contains(n) && !rec.watched.contains("n.xsd"));
		// each relative hint gets its own schema of the namespace, as it is now on disk; a changed
		// t.xsd behind s.xsd leaves s.xsd heading the chain for a document with no hint
		String[] hints = {"s.xsd int", "s.xsd string", "t.xsd int", "s.xsd", "t.xsd", "m.xsd",
			"t.xsd int", ""};
		String[] want = {"'integer'", "", "'integer'", "", "'integer'", "m.xsd", "'integer'", ""};
		for (int i = 0; i < hints.length; i++) {
			String[] h = hints[i].split(" ");
			if (h.length > 1) {
				Recorder.write(dir, h[0], XS + "'urn:s'><xs:element name='v' type='xs:" + h[1]
					+ "'/></xs:schema>");
				// Pass i sets the time 5000 * i ms ahead, so each rewrite is newer than the one
				// before.
				new File(dir, h[0]).setLastModified(System.currentTimeMillis() + 5000 * i);
			}
			doc = "<v xmlns='urn:s' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
				+ (h[0].length() > 0 ? "xsi:schemaLocation='urn:s " + h[0] + "'" : "") + ">abc</v>";
			rec.errors.clear();
			new XercesSchemaValidator().validate(uri, new StringReader(doc), new String[0], null, rec,
				false, rec);
			// An empty want means no error at all; otherwise a report must contain it.
			assertTrue(hints[i] + ": " + rec, want[i].length() == 0 ? rec.errors.isEmpty()
				: rec.toString().contains(want[i]));
		}
	}

	@Test
	public void checksSchema() throws Exception {
		String ok = XS + "'urn:v'><xs:element name='v'/></xs:schema>";
		String bad = XS + "'urn:w'>\n<xs:element type='v'/></xs:schema>";
		IWalker w = new XercesSchemaValidator().validateSchema(Recorder.write(tmp.getRoot(), "v.xsd",
			ok), new StringReader(ok), new String[0], null, rec, rec);
		assertTrue(w.acceptElement("urn:v", "v", "v"));
		new XercesSchemaValidator().validateSchema(Recorder.write(tmp.getRoot(), "w.xsd", bad),
			new StringReader(bad), new String[0], null, rec, rec);
		assertTrue(rec.toString().startsWith("2 2:"));
	}

	@Test
	public void convertsTypesAndWildcards() throws Exception {
		// A mixed, repeating choice of a wildcard and an empty element e, a union-typed attribute,
		// and an attribute wildcard for other namespaces.
		IWalker w = read("r.xsd", XS + "'urn:r'><xs:element name='r'><xs:complexType mixed='true'>"
			+ "<xs:choice maxOccurs='9'><xs:any namespace='##local urn:x'/><xs:element name='e'>"
			+ "<xs:complexType/></xs:element></xs:choice><xs:attribute name='u'><xs:simpleType>"
			+ "<xs:union memberTypes='xs:boolean xs:date xs:gYear xs:int xs:positiveInteger xs:IDREFS'>"
			+ "<xs:simpleType><xs:restriction base='xs:string'>"
			+ "<xs:enumeration value='no'/></xs:restriction></xs:simpleType></xs:union></xs:simpleType>"
			+ "</xs:attribute><xs:anyAttribute namespace='##other'/></xs:complexType></xs:element>"
			+ "</xs:schema>");
		assertTrue(w.acceptElement("urn:r", "r", "r"));
		// The union's member types are listed in order, with the anonymous restriction of string
		// last, and its enumeration gives no as the only value.
		assertEquals("[boolean, date, gYear, int, positiveInteger, IDREFS, string][no]",
			Arrays.asList(w.getAttributeTypes("", "u", "u")) + ""
			+ Arrays.asList(w.getAttributeValues("", "u", "u")));
		// The ##other attribute wildcard admits an attribute in urn:q with any value.
		assertTrue(w.acceptAttribute("urn:q", "z", "q:z", "", null) && w.acceptEndAttributes());
		assertTrue(w.isMixed());
		// The first name class holds namespace and name pairs: ##local becomes an empty namespace
		// with *, and urn:x has *.
		assertEquals("[, *, urn:x, *]", Arrays.asList(w.getElementNameClasses()[0]) + "");
		// e has an empty complex type, so once it is entered it is empty.
		assertTrue(in(w, "urn:r", "e") && w.isEmpty());
		// The grammar pool is looked up by the schema's URL, and its grammar set is read under the
		// XML Schema namespace.
		XMLGrammarPool pool = XercesSchemaReader.getGrammarPool(tmp.getRoot().toURI() + "r.xsd",
			rec, rec);
		SchemaGrammar g = (SchemaGrammar) pool.retrieveInitialGrammarSet(NS)[0];
		((XSParticleDecl) ((XSComplexTypeDefinition) g.getElementDeclaration("r").getTypeDefinition())
			.getParticle()).fValue = null;
		LocatorImpl at = new LocatorImpl();
		at.setLineNumber(7);
		try {
			SchemaWalkerFactory.makeSchemaWalker(null, pool, null, new ErrorCallbackErrorHandler(rec), at);
			fail();
		} catch (SAXException e) {
			assertTrue(rec.toString().startsWith("3 7:"));
		}
	}

	@Test
	public void mergesOtherNamespaces() throws Exception {
		// n.xsd and l.xsd are written first, so m.xsd's imports find them beside it.
		read("n.xsd", XS + "'urn:n'><xs:element name='ext'/></xs:schema>");
		read("l.xsd", "<xs:schema xmlns:xs='" + NS + "'><xs:element name='l'/></xs:schema>");
		// m imports the urn:n schema and the no-namespace l.xsd, and its content is one ##other
		// wildcard.
		XMLSchemaWalker w = (XMLSchemaWalker) read("m.xsd", XS + "'urn:m'><xs:import namespace='urn:n' "
			+ "schemaLocation='n.xsd'/><xs:import schemaLocation='l.xsd'/><xs:element name='m'>"
			+ "<xs:complexType><xs:sequence><xs:any namespace='##other'/></xs:sequence></xs:complexType>"
			+ "</xs:element></xs:schema>");
		// The prefix map supplies n for urn:n; l has no namespace, which ##other excludes, so
		// n:ext is the only offer.
		w.setDefaultPrefixMap(Collections.singletonMap("urn:n", "n"));
		assertTrue(in(w, "urn:m", "m"));
		assertEquals("n:ext", names(w.getElements()));
		assertTrue(w.acceptElement("urn:n", "ext", "ext"));
	}
}
