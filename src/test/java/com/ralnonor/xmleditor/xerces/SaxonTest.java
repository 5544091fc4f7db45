/*
 * Tests Saxon7Transform in its two call forms, with a parameter, a relative input and a document()
 * lookup, and reports of stylesheet errors. Saxon7Evaluator is then tested for checking XPath text
 * and for evaluating it against an editor's characters. Node, the anonymous XMLTree and the
 * anonymous AbstractEditor supply a fixed document and its four start tags in document order; a
 * context node is passed as one of these Node objects.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnonor.Recorder;
import com.ralnonor.xmleditor.resources.AbstractEditor;
import com.ralnonor.xmleditor.validate.ITransformResult;
import com.ralnonor.xmleditor.validate.TransformArguments;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLNodeTree;
import com.ralnonor.xmleditor.xmltree.XMLTree;
import com.ralnonor.xmleditor.xpath.ResultImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saxon7Transform and Saxon7Evaluator.
 */
public class SaxonTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void transformsInBothFormsAndReportsErrors() throws Exception {
		File dir = tmp.getRoot();
		String in = Recorder.write(dir, "in.xml", "<r><i/><i/></r>");
		String other = Recorder.write(dir, "o.xml", "<o>more</o>");
		String xsl = Recorder.write(dir, "t.xsl", "<xsl:stylesheet version='1.0' "
			+ "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:param name='p' select='0'/>"
			+ "<xsl:output method='text'/><xsl:template match='/'><xsl:value-of select="
			+ "\"concat($p, count(//i), document('o.xml'))\"/></xsl:template></xsl:stylesheet>");
		TransformArguments args = new TransformArguments();
		args.inputUri = "in.xml"; // relative to the stylesheet
		TransformArguments.Param p = new TransformArguments.Param();
		// The parameter p overrides the stylesheet's default of 0, so the output begins with x.
		p.name = "p";
		p.value = "x";
		args.params = new ArrayList();
		args.params.add(p);
		Recorder rec = new Recorder();
		ITransformResult[] out = new Saxon7Transform().transform(xsl, args, rec, rec);
		// x comes from p, 2 from counting the two i elements, and more from o.xml read by
		// document() relative to the stylesheet.
		assertEquals("x2more", new String(out[0].getContents()));
		// The input, the stylesheet and the document read by document() are watched in that order.
		assertEquals("[" + in + ", " + xsl + ", " + other + "]", rec.watched.toString());
		// The second form takes the stylesheet and the input URI directly; t.xsl is found beside
		// in.xml, and without parameters p keeps its default 0.
		out = new Saxon7Transform().transform("t.xsl", in, new TransformArguments(), rec, rec);
		assertEquals("02more", new String(out[0].getContents()));
		assertEquals("", rec.toString());

		// errors are reported, not thrown
		String bad = Recorder.write(dir, "bad.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl="
			+ "'http://www.w3.org/1999/XSL/Transform'>\n<xsl:template match='/'>"
			+ "<xsl:value-of select='1 +'/></xsl:template></xsl:stylesheet>");
		assertNull(new Saxon7Transform().transform(bad, in, new TransformArguments(), rec, rec));
		assertEquals("2 2:-1", XercesValidatorsTest.where(rec).substring(0, 6));
	}

	/**
	 * A start-tag node with a fixed local name and namespace.
	 */
	static class Node implements XMLNode {
		String name;
		String ns;

		Node(String name, String ns) {
			this.name = name;
			this.ns = ns;
		}

		public String getType() {
			return START_TAG;
		}

		public String getLocalname() {
			return name;
		}

		public String getNamespace() {
			return ns;
		}

		/**
		 * Every node gives the same chain, binding q to urn:q; that binding is how //q:b checks
		 * without error although the document itself uses the prefix p.
		 */
		public Namespace getNamespaceChain() {
			return new Namespace("q", "urn:q", null);
		}
	}

	/**
	 * Writes type, name and value of each ResultImpl, each followed by a semicolon.
	 */
	static String results(List list) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			ResultImpl r = (ResultImpl) list.get(i);
			sb.append(r.getType() + " " + r.getName() + " " + r.getValue() + ";");
		}
		return sb.toString();
	}

	@Test
	public void checksAndEvaluatesFromAContextNode() throws Exception {
		// a1 has a null namespace and a2 an empty one; both stand for the two a elements, in that
		// order.
		final Node r = new Node("r", ""), a1 = new Node("a", null), b = new Node("b", "urn:q"),
			a2 = new Node("a", "");
		final XMLTree tree = new XMLTree() {
			public void visit(XMLNodeTree.Visitor v) {
				v.visit(r);
				v.visit(a1);
				v.visit(b);
				v.visit(a2);
			}
		};
		AbstractEditor ed = new AbstractEditor() {
			public char[] getContents() {
				return "<r xmlns:p='urn:q'><a x='1'> hi  there </a><p:b>two</p:b><a>2<!--c--></a></r>"
					.toCharArray();
			}

			public String getUrl() {
				return "file:/r.xml";
			}

			public XMLTree getXMLTree() {
				return tree;
			}
		};
		Saxon7Evaluator e = new Saxon7Evaluator();
		assertEquals("", results(e.check("//q:b", r)));
		// Syntax errors come back as a result of type 0 named Error, with the expression in braces
		// and Saxon's message.
		assertEquals("0 Error XPath syntax error in {//a[}:\n    Unexpected token \"<eof>\" in path "
			+ "expression;", results(e.check("//a[", r)));
		// Element values show normalized text, followed by their attributes in parentheses: " hi
		// there " becomes hi there (x="1").
		assertEquals("1 a hi there (x=\"1\");1 a 2;", results(e.evaluate("//a", ed, null)));
		// With a2 as context, ../q:b finds the b element and shows it with the document's prefix
		// p, and string(.) gives 2 because the comment adds no text.
		assertEquals("1 p:b two;8 xsd:string 2;", results(e.evaluate("../q:b, string(.)", ed, a2)));
		// With a1 as context: 2 div 4 is the decimal 0.5, the count is the integer 2, and @x = 1
		// is true because a1 has x='1'.
		assertEquals("8 xsd:decimal 0.5;8 xsd:integer 2;8 xsd:boolean true;",
			results(e.evaluate("count(//a) div 4, count(//a), @x = 1", ed, a1)));
		// The attribute, text and comment come back as types 2, 3 and 5, and text nodes keep their
		// spaces, unlike element values.
		assertEquals("2 x 1;3 #text  hi  there ;5 #comment c;",
			results(e.evaluate("//@x | //a[1]/text() | //comment()", ed, null)));
		// An unknown function is reported like a syntax error, not thrown.
		assertEquals("0 Error XPath syntax error in {foo()}:\n    Unknown system function: foo;",
			results(e.evaluate("foo()", ed, null)));
	}
}
