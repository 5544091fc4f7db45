package com.thaiopensource.relaxng.impl;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.xerces.XMLSchemaWalker;
import com.thaiopensource.xml.util.Name;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.psvi.StringList;
import org.apache.xerces.impl.xs.psvi.XSAttributeDeclaration;
import org.apache.xerces.impl.xs.psvi.XSAttributeUse;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSConstants;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.apache.xerces.impl.xs.psvi.XSModelGroup;
import org.apache.xerces.impl.xs.psvi.XSNamedMap;
import org.apache.xerces.impl.xs.psvi.XSObjectList;
import org.apache.xerces.impl.xs.psvi.XSParticle;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSTerm;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSWildcard;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.ValidationContext;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Builds completion walkers from W3C XML Schema grammars: each grammar's components become Jing
 * patterns, one element pattern per element declaration.
 */
public class SchemaWalkerFactory {

	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	/** Creates enumeration values: no prefixes but the empty one, every entity and notation. */
	private static final ValidationContext CONTEXT = new ValidationContext() {
		public String resolveNamespacePrefix(String prefix) {
			return prefix.length() == 0 ? "" : null;
		}

		public String getBaseUri() {
			return null;
		}

		public boolean isUnparsedEntity(String name) {
			return true;
		}

		public boolean isNotation(String name) {
			return true;
		}
	};

	private final SchemaPatternBuilder builder;
	private final List globals = new ArrayList();
	/** The element pattern of each element declaration made so far. */
	private final Map elements = new IdentityHashMap();
	private Pattern anyContent;

	private SchemaWalkerFactory(SchemaGrammar grammar, PatternPool pool) {
		builder = pool.schemaBuilder;
		addGlobals(grammar);
		// Imported grammars' elements are globals too, so substitution group members declared
		// there are found.
		Vector imported = grammar.getImportedGrammars();
		for (int i = 0; imported != null && i < imported.size(); i++)
			addGlobals((SchemaGrammar) imported.get(i));
	}

	/**
	 * Makes a schema walker over every schema grammar of the pool, one walker per target
	 * namespace, with the given walker for the entities. A grammar that cannot be converted is
	 * reported to the error handler at the locator and thrown.
	 */
	public static IWalker makeSchemaWalker(SymbolTable symbolTable, XMLGrammarPool grammarPool,
		IWalker walker, ErrorHandler errorHandler, Locator locator) throws SAXException {
		PatternPool pool = new PatternPool();
		XMLSchemaWalker schemaWalker = new XMLSchemaWalker(pool);
		schemaWalker.setDtdWalker(walker);
		Grammar[] grammars = grammarPool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
		try {
			for (int i = 0; i < grammars.length; i++) {
				SchemaGrammar grammar = (SchemaGrammar) grammars[i];
				// All grammars share one pool; one walker per target namespace.
				schemaWalker.addWalker(grammar.getTargetNamespace(), schemaToWalker(grammar, pool));
			}
		} catch (IllegalStateException e) {
			// Conversion failures come as IllegalStateException; they are reported as fatal, then
			// thrown.
			SAXParseException spe = new SAXParseException(e.getMessage(), locator, e);
			errorHandler.fatalError(spe);
			throw spe;
		}
		return schemaWalker;
	}

	/**
	 * Makes a walker whose start pattern is the choice of the grammar's global, non-abstract
	 * elements. Throws IllegalStateException for a grammar that cannot be converted.
	 */
	public static IWalker schemaToWalker(SchemaGrammar grammar, PatternPool pool) {
		SchemaWalkerFactory factory = new SchemaWalkerFactory(grammar, pool);
		// notAllowed is the identity of choice; a grammar with no global element allows no root.
		Pattern start = pool.makeNotAllowed();
		XSNamedMap roots = grammar.getComponents(XSConstants.ELEMENT_DECLARATION);
		for (int i = 0; i < roots.getLength(); i++) {
			XSElementDeclaration decl = (XSElementDeclaration) roots.item(i);
			if (!decl.getAbstract())
				start = factory.builder.makeChoice(start, factory.element(decl));
		}
		return new XSDWalker(pool, start, null);
	}

	private void addGlobals(SchemaGrammar grammar) {
		XSNamedMap map = grammar.getComponents(XSConstants.ELEMENT_DECLARATION);
		for (int i = 0; i < map.getLength(); i++)
			globals.add(map.item(i));
	}

	/**
	 * The element pattern of a declaration; made before its content, so a recursive type refers
	 * to the same pattern.
	 */
	private Pattern element(XSElementDeclaration decl) {
		ElementPattern p = (ElementPattern) elements.get(decl);
		if (p == null) {
			p = new ElementPattern(new SimpleNameClass(name(decl.getNamespace(), decl.getName())),
				builder.makeEmpty(), null);
			elements.put(decl, p);
			// The pattern is stored before its content is built, so a type that contains its own
			// element ends at this pattern instead of recursing for ever.
			p.setContent(type(decl.getTypeDefinition()));
		}
		return p;
	}

	/** The declaration's element (unless abstract) or any member of its substitution group. */
	private Pattern substitutionGroup(XSElementDeclaration head) {
		// notAllowed is the identity of choice, so an abstract head leaves only its members.
		Pattern p = head.getAbstract() ? builder.makeNotAllowed() : element(head);
		// With substitution blocked only the head itself is allowed.
		if (head.isDisallowedSubstitution(XSConstants.DERIVATION_SUBSTITUTION))
			return p;
		for (int i = 0; i < globals.size(); i++) {
			XSElementDeclaration member = (XSElementDeclaration) globals.get(i);
			if (member.getAbstract() || member == head)
				continue;
			// The affiliation chain is followed, so members of members count as well.
			for (XSElementDeclaration e = member; e != null; e = e.getSubstitutionGroupAffiliation())
				if (e == head) {
					p = builder.makeChoice(p, element(member));
					break;
				}
		}
		return p;
	}

	/** The content and attributes of a type. */
	private Pattern type(XSTypeDefinition t) {
		if (t.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE)
			return simpleType((XSSimpleTypeDefinition) t);
		XSComplexTypeDefinition ct = (XSComplexTypeDefinition) t;
		Pattern p;
		switch (ct.getContentType()) {
		case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
			p = builder.makeEmpty();
			break;
		case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
			p = simpleType(ct.getSimpleType());
			break;
		case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
			p = particle(ct.getParticle());
			break;
		case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
			p = builder.makeMixed(particle(ct.getParticle()));
			break;
		default:
			throw new IllegalStateException("unknown content type of " + ct.getName());
		}
		XSObjectList uses = ct.getAttributeUses();
		// Backwards, each attribute grouped before the rest, so attributes keep declaration order:
		// uses a, b over content c give group(a, group(b, c)).
		for (int i = uses.getLength() - 1; i >= 0; i--) {
			XSAttributeUse use = (XSAttributeUse) uses.item(i);
			XSAttributeDeclaration decl = use.getAttrDeclaration();
			Pattern att = builder.makeAttribute(new SimpleNameClass(name(decl.getNamespace(),
				decl.getName())), simpleType(decl.getTypeDefinition()), null);
			p = builder.makeGroup(use.getRequired() ? att : builder.makeOptional(att), p);
		}
		if (ct.getAttributeWildcard() != null)
			p = builder.makeGroup(p, builder.makeZeroOrMore(builder.makeAttribute(
				nameClass(ct.getAttributeWildcard()), builder.makeText(), null)));
		return p;
	}

	/** A particle: its term, optional for minOccurs 0, repeated for maxOccurs above 1. */
	private Pattern particle(XSParticle particle) {
		// maxOccurs 0 allows nothing of the term.
		if (particle == null || particle.getMaxOccurs() == 0 && !particle.getMaxOccursUnbounded())
			return builder.makeEmpty();
		Pattern p = term(particle.getTerm());
		// Any maxOccurs above 1 becomes one or more; minOccurs 0 then makes it optional. Example:
		// 0..3 gives optional(oneOrMore(term)).
		if (particle.getMaxOccursUnbounded() || particle.getMaxOccurs() > 1)
			p = builder.makeOneOrMore(p);
		return particle.getMinOccurs() == 0 ? builder.makeOptional(p) : p;
	}

	private Pattern term(XSTerm term) {
		if (term instanceof XSElementDeclaration)
			return substitutionGroup((XSElementDeclaration) term);
		if (term instanceof XSWildcard)
			return builder.makeElement(nameClass((XSWildcard) term), anyContent(), null);
		if (!(term instanceof XSModelGroup))
			throw new IllegalStateException("unknown particle term " + term);
		XSModelGroup group = (XSModelGroup) term;
		XSObjectList particles = group.getParticles();
		short compositor = group.getCompositor();
		// Sequence starts from empty and choice from notAllowed, the identities of group and
		// choice; any other compositor interleaves.
		Pattern p = compositor == XSModelGroup.COMPOSITOR_CHOICE ? builder.makeNotAllowed()
			: builder.makeEmpty();
		for (int i = 0; i < particles.getLength(); i++) {
			Pattern next = particle((XSParticle) particles.item(i));
			if (compositor == XSModelGroup.COMPOSITOR_SEQUENCE)
				p = builder.makeGroup(p, next);
			else if (compositor == XSModelGroup.COMPOSITOR_CHOICE)
				p = builder.makeChoice(p, next);
			else
				p = builder.makeInterleave(p, next);
		}
		return p;
	}

	/** Any attributes, text and elements, to any depth. */
	private Pattern anyContent() {
		if (anyContent == null) {
			ElementPattern any = new ElementPattern(new AnyNameClass(), builder.makeEmpty(), null);
			// The any element's content is this same pattern, set after it is made, so it allows
			// any depth; it is made once per factory.
			anyContent = builder.makeZeroOrMore(builder.makeChoice(builder.makeAttribute(
				new AnyNameClass(), builder.makeText(), null),
				builder.makeChoice(builder.makeText(), any)));
			any.setContent(anyContent);
		}
		return anyContent;
	}

	/**
	 * ##any is any name; ##other (not) any name but in the listed namespaces and no namespace;
	 * a list the names of those namespaces, with ##local as no namespace.
	 */
	private static NameClass nameClass(XSWildcard wildcard) {
		if (wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_ANY)
			return new AnyNameClass();
		List namespaces = new ArrayList();
		if (wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_NOT)
			namespaces.add("");
		StringList list = wildcard.getNsConstraintList();
		for (int i = 0; i < list.getLength(); i++) {
			// A null entry stands for no namespace (##local).
			String ns = list.item(i) == null ? "" : list.item(i);
			if (!namespaces.contains(ns))
				namespaces.add(ns);
		}
		NameClass nc = null;
		for (int i = 0; i < namespaces.size(); i++) {
			NameClass nsName = new NsNameClass((String) namespaces.get(i));
			nc = nc == null ? nsName : new ChoiceNameClass(nc, nsName);
		}
		// An empty list gives a name class that matches no name.
		if (nc == null)
			return new NullNameClass();
		if (wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_NOT)
			return new AnyNameExceptNameClass(nc);
		return nc;
	}

	/**
	 * Enumerations as values; otherwise the datatype of the built-in type the type derives from,
	 * or for a list or union of user types, a list of or a choice between its types.
	 */
	private Pattern simpleType(XSSimpleTypeDefinition t) {
		Datatype dt = builtinDatatype(t);
		StringList values = t.getLexicalEnumeration();
		// Enumerations win over the datatype, as values of the nearest built-in type.
		if (values != null && values.getLength() > 0) {
			Pattern p = builder.makeNotAllowed();
			for (int i = 0; i < values.getLength(); i++)
				p = builder.makeChoice(p, value(dt, values.item(i)));
			return p;
		}
		if (dt != null)
			return builder.makeData(dt);
		if (t.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST)
			return builder.makeList(builder.makeOneOrMore(simpleType(t.getItemType())), null);
		// Neither list nor union, and derived from no named XSD type: any text.
		if (t.getVariety() != XSSimpleTypeDefinition.VARIETY_UNION)
			return builder.makeText();
		XSObjectList members = t.getMemberTypes();
		Pattern p = builder.makeNotAllowed();
		for (int i = 0; i < members.getLength(); i++)
			p = builder.makeChoice(p, simpleType((XSSimpleTypeDefinition) members.item(i)));
		return p;
	}

	/**
	 * A value of the datatype; a token where the datatype cannot make it or its value does not
	 * print as a string, number or boolean (the walker lists values as they print).
	 */
	private Pattern value(Datatype dt, String lexical) {
		Object value = dt == null ? null : dt.createValue(lexical, CONTEXT);
		// A null from createValue (a value it cannot make) also falls back to token.
		if (!(value instanceof String || value instanceof Number || value instanceof Boolean)) {
			dt = xsdDatatype("token");
			value = dt.createValue(lexical, CONTEXT);
		}
		return builder.makeValue(dt, value);
	}

	/**
	 * Jing's datatype of the nearest named XSD type the type derives from; null for
	 * anySimpleType.
	 */
	private static Datatype builtinDatatype(XSSimpleTypeDefinition t) {
		XSTypeDefinition b = t;
		// Anonymous types and types outside the XSD namespace are skipped up to their base.
		// Example: a named restriction of xs:int gives int.
		while (b != null && (b.getAnonymous() || !XSD_NS.equals(b.getNamespace())))
			b = b.getBaseType();
		return b == null || b.getName().equals("anySimpleType") ? null : xsdDatatype(b.getName());
	}

	private static Datatype xsdDatatype(String name) {
		try {
			return DatatypeRecorder.XSD_TYPES.createDatatype(name);
		} catch (DatatypeException e) {
			// makeSchemaWalker reports this exception and rethrows it as a SAXParseException.
			throw new IllegalStateException("no datatype for " + name);
		}
	}

	private static Name name(String ns, String local) {
		return new Name(ns == null ? "" : ns, local);
	}

	/**
	 * The walker of one schema grammar: it tells it was read from W3C XML Schema, and so do its
	 * copies.
	 */
	private static class XSDWalker extends PatternWalker {

		XSDWalker(PatternPool pool, Pattern start, IWalker dtdWalker) {
			super(pool, start, dtdWalker);
		}

		public boolean isXMLSchema() {
			return true;
		}

		public IWalker clone(IWalker dtdWalker) {
			// Copies keep the XML Schema kind.
			return new XSDWalker(pool, getStartPattern(), dtdWalker);
		}

		public IWalker unionWalker(IWalker other) {
			return new XSDWalker(pool, pool.makeChoice(getStartPattern(),
				((PatternWalker) other).getStartPattern()), getDtdWalker());
		}
	}
}
