package com.thaiopensource.relaxng.impl;

import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.dtd.AttributeDecl;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.dtd.ElementDecl;
import com.ralnonor.xmleditor.dtd.EntityDecl;
import com.ralnonor.xmleditor.dtd.ExternalEntityDecl;
import com.ralnonor.xmleditor.dtd.InternalEntityDecl;
import com.ralnonor.xmleditor.dtd.NotationDecl;
import com.ralnonor.xmleditor.dtd.UnparsedEntityDecl;
import com.ralnonor.xmleditor.xerces.DTDRecorder;
import com.thaiopensource.xml.util.Name;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.parsers.SAXParser;
import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a DTD with Xerces into a DTDWalker: one element pattern per element declaration, any
 * declared element allowed at the root, and the DTD's entities and notations.
 */
public class DTDWalkerFactory {

	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	/**
	 * Reads the internal subset and the external one into a walker. The external subset is the
	 * characters given, or else the entity systemId (relative to baseURI) and publicId name,
	 * opened through the resolver; none is read when there are neither characters nor systemId.
	 * Problems go to the error handler; a fatal one is thrown after it has been reported.
	 */
	public static IWalker makeDtdWalker(char[] internalSubset, String baseURI,
		char[] externalSubset, String systemId, String publicId, EntityResolver resolver,
		ErrorHandler errorHandler) throws SAXException {
		// A systemId names the external subset. With characters but no systemId, the base URI is
		// used as its system ID, so that resolveEntity can match it and return the characters.
		String sys = systemId != null ? systemId : externalSubset != null ? baseURI : null;
		// The ID is expanded the way Xerces expands system IDs, so that it equals what
		// resolveEntity is later asked for.
		Declarations decls = new Declarations(resolver, externalSubset,
			sys == null ? null : expand(sys, baseURI));
		// The internal subset starts on the document's first line, so its lines are kept. The
		// parse validates, to report the DTD's validity errors, and stops at the end of the DTD.
		StringBuffer doc = new StringBuffer("<!DOCTYPE x");
		// Without an external ID, only the internal subset is read.
		if (sys != null)
			doc.append(publicId != null ? " PUBLIC " + quote(publicId) + " " : " SYSTEM ")
				.append(quote(sys));
		if (internalSubset != null)
			doc.append(" [").append(internalSubset).append(']');
		// A root element makes the text a whole document, though the parse stops at the end of the
		// DTD before reaching it.
		doc.append("><x/>");
		InputSource is = new InputSource(new StringReader(doc.toString()));
		// Relative system IDs in the DTD resolve against this base URI.
		is.setSystemId(baseURI);
		SAXParser parser = new SAXParser();
		parser.setFeature("http://xml.org/sax/features/validation", true);
		// The recorder collects the declarations. decls sees endDTD as the lexical handler and
		// opens entities as the resolver.
		parser.setProperty("http://xml.org/sax/properties/declaration-handler", decls.recorder);
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", decls);
		parser.setDTDHandler(decls.recorder);
		parser.setEntityResolver(decls);
		if (errorHandler != null)
			parser.setErrorHandler(errorHandler);
		try {
			parser.parse(is);
		} catch (SAXException e) {
			// Only this exact instance, thrown from endDTD, means the DTD was read to its end. Any
			// other exception, including a fatal error already reported, propagates.
			if (e != decls.done)
				throw e;
		} catch (IOException e) {
			// I/O failures, such as an external subset that cannot be opened, surface as
			// SAXException.
			throw new SAXException(e);
		}
		return decls.build();
	}

	private static String expand(String systemId, String baseURI) {
		try {
			return XMLEntityManager.expandSystemId(systemId, baseURI, false);
		} catch (Exception e) {
			// An ID that cannot be expanded is used as given.
			return systemId;
		}
	}

	private static String quote(String s) {
		// Double quotes are used unless the string holds one, e.g. a"b becomes 'a"b'.
		return s.indexOf('"') < 0 ? '"' + s + '"' : '\'' + s + '\'';
	}

	/**
	 * Records the declarations of the DTD up to its end, then builds the walker from them.
	 */
	private static class Declarations extends DefaultHandler implements LexicalHandler {
		/** Thrown at the end of the DTD to stop the parse. */
		final SAXException done = new SAXException("end of DTD");
		final DTDRecorder recorder = new DTDRecorder(true);

		private final EntityResolver resolver;
		private final char[] externalSubset;
		private final String externalId;

		/**
		 * Every pattern of the walker comes from this one pool, which memoizes them.
		 */
		private final PatternPool pool = new PatternPool();
		/** The declarations recorded. */
		private DTDDecl dtd;
		/** Element name to its element pattern, declared or only referred to. */
		private final Map elements = new LinkedHashMap();
		/** The tokens of the content model being read, and the next one's index. */
		private List tokens;
		private int pos;

		Declarations(EntityResolver resolver, char[] externalSubset, String externalId) {
			this.resolver = resolver;
			this.externalSubset = externalSubset;
			this.externalId = externalId;
		}

		public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
			// Only the external subset's own ID is answered from memory. Other entities go to the
			// caller's resolver, and without one a null return lets the parser open the system ID
			// itself.
			if (externalSubset != null && systemId != null && systemId.equals(externalId)) {
				InputSource is = new InputSource(new CharArrayReader(externalSubset));
				is.setPublicId(publicId);
				is.setSystemId(systemId);
				return is;
			}
			return resolver == null ? null : resolver.resolveEntity(publicId, systemId);
		}

		public void endDTD() throws SAXException {
			// Throwing here stops the parse before the root element, and makeDtdWalker recognises
			// this instance.
			throw done;
		}

		/**
		 * The other lexical events are not needed, so they are left empty.
		 */
		public void startDTD(String name, String publicId, String systemId) {
		}

		public void startEntity(String name) {
		}

		public void endEntity(String name) {
		}

		public void startCDATA() {
		}

		public void endCDATA() {
		}

		public void comment(char[] ch, int start, int length) {
		}

		/**
		 * Builds the element patterns: each gets its attributes and content model; ANY, and an
		 * element only referred to, take text and any declared element.
		 */
		DTDWalker build() throws SAXException {
			// The declarations are read only after the parse, when the recorder holds them all.
			dtd = recorder.getDTDDecl();
			// This walker holds only entities and notations, and the walker returned shares its
			// maps.
			DTDWalker entities = new DTDWalker(pool);
			for (Iterator it = values(dtd.generalEntities); it.hasNext();) {
				EntityDecl decl = (EntityDecl) it.next();
				entities.addGE(decl.name, entity(decl.name, decl));
			}
			for (Iterator it = values(dtd.parameterEntities); it.hasNext();) {
				EntityDecl decl = (EntityDecl) it.next();
				// The recorder keeps the leading '%' on parameter entity names, so "%ents" is
				// stored as "ents".
				entities.addPE(decl.name.substring(1), entity(decl.name.substring(1), decl));
			}
			for (Iterator it = values(dtd.notations); it.hasNext();) {
				NotationDecl decl = (NotationDecl) it.next();
				entities.addNotation(new Entity(decl.name, decl.publicId, decl.systemId, null));
			}
			List declared = new ArrayList();
			for (Iterator it = values(dtd.elements); it.hasNext();) {
				ElementDecl decl = (ElementDecl) it.next();
				// Declarations without a model are left out of the root choice and out of the loop
				// below.
				if (decl.model != null)
					declared.add(decl);
			}
			// The choice starts from notAllowed, so with no element declared nothing is allowed at
			// the root.
			Pattern start = pool.makeNotAllowed();
			for (int i = 0; i < declared.size(); i++)
				start = pool.makeChoice(start, element(((ElementDecl) declared.get(i)).name));
			// Made by the pool like the derivatives: ANY content stays this pattern after a child.
			Pattern any = pool.makeInterleave(pool.schemaBuilder.makeText(),
				pool.makeZeroOrMore(start));
			// This is set before the final walker is made, since that constructor copies it.
			entities.any = any;
			// element() made every pattern with empty content. The declared ones get their real
			// content here, which may refer to elements made while reading other models.
			for (int i = 0; i < declared.size(); i++) {
				ElementDecl decl = (ElementDecl) declared.get(i);
				setContent(decl.name, decl.model.equals("ANY") ? any : model(decl.model));
			}
			// Names referred to in content models but never given a model get ANY content.
			String[] named = (String[]) elements.keySet().toArray(new String[0]);
			for (int i = 0; i < named.length; i++) {
				ElementDecl decl = (ElementDecl) (dtd.elements == null ? null
					: dtd.elements.get(named[i]));
				if (decl == null || decl.model == null)
					setContent(named[i], any);
			}
			return new DTDWalker(entities, start);
		}

		private static Iterator values(Map map) {
			// A map the recorder never filled may be null.
			return map == null ? Collections.EMPTY_LIST.iterator() : map.values().iterator();
		}

		/**
		 * The replacement text of an internal entity; an Entity for an external or unparsed one.
		 */
		private static Object entity(String name, EntityDecl decl) {
			if (decl instanceof InternalEntityDecl)
				return ((InternalEntityDecl) decl).value;
			// An entity that is not internal is external, and an unparsed one also carries its
			// notation.
			ExternalEntityDecl ext = (ExternalEntityDecl) decl;
			return new Entity(name, ext.publicId, ext.systemId,
				decl instanceof UnparsedEntityDecl ? ((UnparsedEntityDecl) decl).notation : null);
		}

		private ElementPattern element(String name) {
			ElementPattern e = (ElementPattern) elements.get(name);
			// The first use makes the pattern with empty content and setContent fills it later, so
			// forward and repeated references share one pattern.
			if (e == null) {
				// DTD names are in no namespace and keep any prefix as part of the local name.
				e = (ElementPattern) pool.schemaBuilder.makeElement(
					new SimpleNameClass(new Name("", name)), pool.makeEmpty(), null);
				elements.put(name, e);
			}
			return e;
		}

		private void setContent(String name, Pattern content) throws SAXException {
			ElementDecl decl = (ElementDecl) (dtd.elements == null ? null : dtd.elements.get(name));
			// Attributes are wrapped from the last one back, giving group(a1, group(a2, content)),
			// in declaration order before the content.
			for (int i = decl == null ? 0 : decl.attributes.size(); i > 0; i--)
				content = pool.makeGroup(attribute((AttributeDecl) decl.attributes.get(i - 1)),
					content);
			element(name).setContent(content);
		}

		/**
		 * The pattern of an attribute declaration: required for #REQUIRED, else optional.
		 */
		private Pattern attribute(AttributeDecl decl) throws SAXException {
			String type = decl.type;
			Pattern value;
			// #FIXED allows only its value, compared as a string for CDATA and as a token
			// otherwise. Other types not handled below take the XSD type of the same name.
			if ("#FIXED".equals(decl.mode))
				value = value(type.equals("CDATA") ? "string" : "token", decl.value);
			else if (type.equals("CDATA"))
				value = pool.schemaBuilder.makeText();
			else if (type.startsWith("NOTATION") || type.startsWith("(")) {
				value = pool.makeNotAllowed();
				// For NOTATION (a|b), the part from '(' is split on brackets, bars and whitespace,
				// giving a choice of the token values a and b.
				StringTokenizer st = new StringTokenizer(type.substring(type.indexOf('(')),
					"()| \t\r\n");
				while (st.hasMoreTokens())
					value = pool.makeChoice(value, value("token", st.nextToken()));
			} else
				value = pool.schemaBuilder.makeData(datatype(type));
			String name = decl.name;
			// Only the xml: prefix is bound in a DTD, and other prefixed names stay whole in no
			// namespace.
			Name n = name.startsWith("xml:") ? new Name(XML_NS, name.substring(4))
				: new Name("", name);
			Pattern a = pool.schemaBuilder.makeAttribute(new SimpleNameClass(n), value, null);
			// #IMPLIED, #FIXED and defaulted attributes may be left out.
			return "#REQUIRED".equals(decl.mode) ? a : pool.makeOptional(a);
		}

		private Pattern value(String type, String value) throws SAXException {
			Datatype dt = datatype(type);
			return pool.schemaBuilder.makeValue(dt, dt.createValue(value, null));
		}

		private Datatype datatype(String name) throws SAXException {
			try {
				// A name the XSD library does not know becomes a SAXException.
				return DatatypeRecorder.XSD_TYPES.createDatatype(name);
			} catch (DatatypeException e) {
				throw new SAXException(e);
			}
		}

		/** The pattern of a content model as Xerces gives it, such as "(a,(b|c)*)+". */
		private Pattern model(String model) {
			if (model.equals("EMPTY"))
				return pool.makeEmpty();
			tokens = new ArrayList();
			// Delimiters come back as tokens and whitespace is dropped, so "(a,(b|c)*)+" gives ( a
			// , ( b | c ) * ) +.
			StringTokenizer st = new StringTokenizer(model, "()|,?*+ \t\r\n", true);
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				if (t.trim().length() > 0)
					tokens.add(t);
			}
			// Mixed content starts "(#PCDATA". The names after it form a zero-or-more choice, and
			// "(#PCDATA)" alone is text.
			if (tokens.get(1).equals("#PCDATA")) {
				Pattern choice = pool.makeNotAllowed();
				for (int i = 2; i < tokens.size(); i++)
					if (isName((String) tokens.get(i)))
						choice = pool.makeChoice(choice, element((String) tokens.get(i)));
				return choice.isNotAllowed() ? pool.schemaBuilder.makeText()
					: pool.schemaBuilder.makeMixed(pool.makeZeroOrMore(choice));
			}
			pos = 0;
			return particle();
		}

		private static boolean isName(String token) {
			// A one-character token is a name unless it is a delimiter.
			return token.length() > 1 || "()|,?*+".indexOf(token) < 0;
		}

		/** Reads a name or a parenthesized sequence or choice, and its occurrence indicator. */
		private Pattern particle() {
			String t = (String) tokens.get(pos++);
			Pattern p;
			if (t.equals("(")) {
				p = particle();
				// The separator before each further particle decides between choice and group.
				while (!(t = (String) tokens.get(pos++)).equals(")")) {
					Pattern q = particle();
					// The result nests to the left: (a,b,c) becomes group(group(a,b),c).
					p = t.equals("|") ? pool.makeChoice(p, q) : pool.makeGroup(p, q);
				}
			} else
				p = element(t);
			// Past the last token means no occurrence indicator.
			t = pos < tokens.size() ? (String) tokens.get(pos) : "";
			if (t.equals("?") || t.equals("*") || t.equals("+"))
				pos++;
			return t.equals("?") ? pool.makeOptional(p) : t.equals("*") ? pool.makeZeroOrMore(p)
				: t.equals("+") ? pool.makeOneOrMore(p) : p;
		}
	}
}
