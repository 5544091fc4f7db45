/*
 * Reads a compact RELAX NG schema into a walker, flattens it, and compares the results of one
 * fixed walk through the original and the flattened walker. The comparison shows which answers
 * change once content lies below the second element level. The read and walk helpers are static
 * and take no state from the test, so the dumper test reuses them with the same schema constant.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.*;

import com.ralnonor.Recorder;
import com.ralnonor.walker.IWalker;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class JingFlattenerTest {

	/**
	 * The root takes one of two attributes plus any number of sec, and each sec must start with t;
	 * the walk's second sec therefore sits at the third level and still needs a t.
	 */
	static final String RNC = "namespace x = \"urn:x\"\n"
		+ "start = element x:doc { (attribute a { \"1\" | \"2\" } | attribute x:b { xsd:int }), sec* }\n"
		+ "sec = element sec { element t { text }, sec* }\n";

	/**
	 * The walker is returned only if the reader recorded nothing, so every caller starts from a
	 * schema that loaded without messages.
	 */
	static IWalker read(String schema, int kind) {
		Recorder r = new Recorder();
		IWalker w = new RELAXNGSchemaReader().read("file:/s", new StringReader(schema), null, kind,
			null, r, r);
		assertEquals("", r.toString());
		return w;
	}

	/** Walks doc/sec/t and doc/sec/sec; returns what each step left to say. */
	static String walk(IWalker w) {
		// The boolean and list results are concatenated in call order, so expected strings read
		// left to right as the steps; for example the first [, t] is what getElements offers
		// inside the first sec after its attributes.
		String s = w.acceptElement("urn:x", "doc", "x:doc") + " "
			+ w.acceptAttribute("urn:x", "b", "x:b", "7", null) + w.acceptEndAttributes()
			+ w.acceptElement("", "sec", "sec") + w.acceptEndAttributes()
			+ Arrays.asList(w.getElements()) + w.acceptElement("", "t", "t")
			+ w.acceptEndAttributes() + w.acceptTextValue("x", null) + w.acceptEndTag("", "t", "t")
			+ w.acceptElement("", "sec", "sec") + w.acceptEndAttributes()
			+ Arrays.asList(w.getElements()) + w.isEmpty();
		// isEmpty is taken before the three closing tags, which close the inner sec, the outer sec
		// and doc.
		return s + w.acceptEndTag("", "sec", "sec") + w.acceptEndTag("", "sec", "sec")
			+ w.acceptEndTag("urn:x", "doc", "x:doc");
	}

	@Test
	public void flattensBelowTwoLevels() {
		IWalker w = read(RNC, 1);
		// The original walker is flattened before it is walked, and the next assertion still gets
		// its full answers, so flatten leaves its argument usable.
		IWalker flat = new JingFlattener().flatten(w);
		assertEquals("true truetruetruetrue[, t]truetruetruetruetruetrue[, t]falsefalsefalsefalse",
			walk(w));
		// Third-level elements keep their names but lose their content (the inner sec needs no t).
		assertEquals("true truetruetruetrue[, t]truetruefalsetruetruetrue[]truetruetruetrue",
			walk(flat));
	}
}
