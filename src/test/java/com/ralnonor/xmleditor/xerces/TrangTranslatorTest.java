/*
 * Checks TrangTranslator converting compact RELAX NG text that exists only in memory into XML
 * Schema documents placed in a MemFiles instead of on disk. A second test checks that syntax
 * errors in compact text and in a DTD, and an unknown output kind, make translate return false and
 * leave their reports in the Recorder.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnonor.Recorder;
import com.ralnonor.memio.MemFiles;

import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrangTranslatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String uri(String name) {
		return new File(tmp.getRoot(), name).toURI().toString();
	}

	/**
	 * The schema text comes from the reader; the input URI places it, so relative includes are
	 * resolved beside that URI.
	 */
	private boolean translate(String text, String in, int inKind, String out, int outKind, Recorder r,
		MemFiles mf) {
		return new TrangTranslator().translate(new StringReader(text), in, inKind, out, outKind, r, mf);
	}

	/** Compact text held only in memory, including a file beside it, becomes two XSDs in memory. */
	@Test
	public void translatesUnsavedCompactWithIncludeToXsd() throws Exception {
		// Only the included file is written to disk; main.rnc itself is never saved.
		Recorder.write(tmp.getRoot(), "inc.rnc", "item = element item { xsd:int }");
		Recorder r = new Recorder();
		MemFiles mf = new MemFiles();
		assertTrue(r.toString(), translate("include \"inc.rnc\"\nstart = element list { item* }",
			uri("main.rnc"), 4, uri("main.xsd"), 2, r, mf));
		String main = mf.get(uri("main.xsd"));
		// The included schema becomes its own output, inc.xsd, named after inc.rnc and included
		// from main.xsd.
		assertTrue(main, main.indexOf("<xs:include schemaLocation=\"inc.xsd\"/>") > 0
			&& main.indexOf("<xs:element name=\"list\">") > 0);
		assertTrue(mf.get(uri("inc.xsd")).indexOf("<xs:element name=\"item\" type=\"xs:int\"/>") > 0);
		// The two outputs are the only entries, and main.xsd never reaches the disk.
		assertEquals(2, mf.getUris().size());
		assertFalse(new File(tmp.getRoot(), "main.xsd").exists());
	}

	/** Syntax errors, in compact text and in a DTD, and an unknown kind fail with their report. */
	@Test
	public void failuresAreReported() {
		Recorder r = new Recorder();
		assertFalse(translate("start = element a {\n  text }}", uri("a.rnc"), 4, uri("a.xsd"), 2, r,
			new MemFiles()));
		assertFalse(translate("<!ELEMENT a EMPTY>\n\n<!ELEMENT b (#PCDATA>", uri("a.dtd"), 1,
			uri("a.rnc"), 4, r, new MemFiles()));
		// Output kind 9 is unknown; the report calls the type null and places it at 1:0.
		assertFalse(translate("<a/>", uri("a.xml"), 0, uri("a.xyz"), 9, r, new MemFiles()));
		// The Recorder is shared, so the three reports appear in call order.
		assertEquals("2 2:9 Error - syntax error\n2 3:20 Error - syntax error\n"
			+ "2 1:0 Error - unknown output type null\n", r.toString());
	}
}
