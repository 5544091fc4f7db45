package com.thaiopensource.relaxng.impl;

import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.thaiopensource.xml.util.Name;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.ValidationContext;

/**
 * Walks a Jing start pattern along a document with Jing's own derivatives. The current position
 * is a pattern: the start pattern at the root, and inside an element an after pattern whose first
 * operand is what is left of the element's content.
 */
public class PatternWalker implements IWalker {

	protected static final String[] EMPTY = new String[0];
	protected static final String[][] NO_NCS = new String[0][];

	/** The name class tokens: any name, an exception's start and end. */
	private static final String ANY = "*";
	private static final String OPEN = "(";
	private static final String MINUS = "-";
	private static final String CLOSE = ")";

	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	/** Where the walker is; null for nowhere. */
	protected Pattern pattern;
	protected PatternPool pool;

	private Pattern start;
	private IWalker dtdWalker;
	private IWalkerContext context;
	private String error;
	private List errors = new ArrayList();

	/** The attribute whose value was refused by the last acceptAttribute, else null. */
	private Name refusedAttribute;

	public PatternWalker(PatternPool pool) {
		this.pool = pool;
	}

	/**
	 * Makes a walker at the root of the start pattern.
	 */
	public PatternWalker(PatternPool pool, Pattern start, IWalker dtdWalker) {
		this.pool = pool;
		this.start = start;
		this.pattern = start;
		this.dtdWalker = dtdWalker;
	}

	public Pattern getStartPattern() {
		return start;
	}

	public Pattern getPattern() {
		return pattern;
	}

	/** Sets the DTD walker that answers the entity queries. */
	public void setDtdWalker(IWalker dtdWalker) {
		this.dtdWalker = dtdWalker;
	}

	/** The DTD walker that answers the entity queries, or null. */
	protected IWalker getDtdWalker() {
		return dtdWalker;
	}

	/**
	 * Returns the prefix to list names of the namespace with, or null for none.
	 */
	public String getDefaultPrefix(String ns) {
		return null;
	}

	/**
	 * Is some element allowed next by a name class of more than one name?
	 */
	public boolean hasElementWildcard() {
		return hasWildcard(collect(pattern, false, false));
	}

	/**
	 * Is some attribute allowed next by a name class of more than one name?
	 */
	public boolean hasAttributeWildcard() {
		return hasWildcard(collect(pattern, true, false));
	}

	private static boolean hasWildcard(List patterns) {
		// Any name class other than a single name counts, a choice of two names as well.
		for (Iterator it = patterns.iterator(); it.hasNext();)
			if (!(nameClass((Pattern) it.next()) instanceof SimpleNameClass))
				return true;
		return false;
	}

	// Names

	public String[] getElements() {
		return names(collect(pattern, false, false), null);
	}

	public String[] getRequiredElements() {
		return requiredNames(false);
	}

	public String[] getRepeatingElements() {
		// Every element the remaining content holds, not only those allowed next.
		return names(collect(content(), false, true), null);
	}

	public String[] getElementTypes() {
		List owners = new ArrayList();
		// names adds one owner per listed pair, so owner i gives the type of name i.
		names(collect(pattern, false, false), owners);
		String[] types = new String[owners.size()];
		for (int i = 0; i < types.length; i++)
			types[i] = contentKind(((ElementPattern) owners.get(i)).getContent());
		return types;
	}

	public String[] getAttributes() {
		return names(collect(pattern, true, false), null);
	}

	public String[] getRequiredAttributes() {
		return requiredNames(true);
	}

	public String[][] getElementNameClasses() {
		return nameClasses(collect(pattern, false, false));
	}

	public String[][] getAttributeNameClasses() {
		return nameClasses(collect(pattern, true, false));
	}

	// Values

	public String[] getAttributeValues(String ns, String lname, String qname) {
		List values = new ArrayList();
		for (Iterator it = attributes(ns, lname).iterator(); it.hasNext();)
			values(((AttributePattern) it.next()).getContent(), values, false);
		return (String[]) values.toArray(EMPTY);
	}

	public String[] getAttributeTypes(String ns, String lname, String qname) {
		List types = new ArrayList();
		for (Iterator it = attributes(ns, lname).iterator(); it.hasNext();)
			values(((AttributePattern) it.next()).getContent(), types, true);
		return (String[]) types.toArray(EMPTY);
	}

	public String[] getTextValues() {
		List values = new ArrayList();
		values(content(), values, false);
		return (String[]) values.toArray(EMPTY);
	}

	/** The attribute patterns allowed next that the name matches. */
	private List attributes(String ns, String lname) {
		// A null namespace is no namespace.
		Name name = new Name(ns == null ? "" : ns, lname);
		List found = new ArrayList();
		for (Iterator it = collect(pattern, true, false).iterator(); it.hasNext();) {
			Pattern p = (Pattern) it.next();
			if (nameClass(p).contains(name))
				found.add(p);
		}
		return found;
	}

	// Driving

	public boolean acceptElement(String ns, String lname, String qname) {
		if (pattern == null)
			return refuse("element \"" + qname + "\" not allowed here");
		PatternMemo next = memo().startTagOpenDeriv(new Name(ns == null ? "" : ns, lname));
		if (next.isNotAllowed())
			return refuse("element \"" + qname + "\" not allowed here");
		return moveTo(next);
	}

	public boolean acceptAttribute(String ns, String lname, String qname, String value,
		DocumentContext context) {
		if (pattern == null)
			return refuse("attribute \"" + qname + "\" not allowed here");
		Name name = new Name(ns == null ? "" : ns, lname);
		PatternMemo next = memo().startAttributeDeriv(name);
		if (next.isNotAllowed())
			return refuse("attribute \"" + qname + "\" not allowed here");
		next = next.dataDeriv(value, new Context(context));
		if (next.isNotAllowed()) {
			refuse("bad value for attribute \"" + qname + "\"");
			// Set after refuse, which clears it; this is what skipAttributeValue goes on from.
			refusedAttribute = name;
			return false;
		}
		return moveTo(next);
	}

	public boolean acceptAttributeSkipValue(String ns, String lname, String qname) {
		if (pattern == null)
			return refuse("attribute \"" + qname + "\" not allowed here");
		PatternMemo next = memo().startAttributeDeriv(new Name(ns == null ? "" : ns, lname));
		if (next.isNotAllowed())
			return refuse("attribute \"" + qname + "\" not allowed here");
		return moveTo(next.recoverAfter());
	}

	public boolean acceptEndAttributes() {
		if (pattern == null)
			return refuse("no element");
		PatternMemo next = memo().endAttributes();
		if (next.isNotAllowed())
			return refuse("required attributes missing: " + list(getRequiredAttributes()));
		return moveTo(next);
	}

	/**
	 * Text of data content (a datatype or values) is checked as a whole, and the content is then
	 * done; other text is checked as mixed text. Whitespace in element content is ignored.
	 */
	public boolean acceptTextValue(String text, DocumentContext context) {
		Pattern content = content();
		if (content == null)
			return refuse("text not allowed here");
		if (content.getContentType() == Pattern.DATA_CONTENT_TYPE) {
			// Data content takes the whole text at once. Jing's data derivative of an after
			// pattern goes past the end tag, which is why acceptEndTag uses it too.
			PatternMemo after = memo().textOnly().dataDeriv(text, new Context(context));
			if (after.isNotAllowed())
				return refuse("bad character content");
			// Wrapping what follows the element in after(empty, ...) keeps the walker inside the
			// element with nothing left, so more text is refused and the end tag takes the empty
			// content.
			return moveTo(pool.getPatternMemo(pool.makeAfter(pool.makeEmpty(), after.getPattern())));
		}
		// Blank text stays put, but still clears the last error.
		if (DataDerivFunction.isBlank(text))
			return moveTo(memo());
		PatternMemo next = memo().mixedTextDeriv();
		if (next.isNotAllowed())
			return refuse("text not allowed here");
		return moveTo(next);
	}

	public boolean acceptEndTag(String ns, String lname, String qname) {
		Pattern content = content();
		if (content == null)
			return refuse("no element to end");
		PatternMemo next;
		if (content.getContentType() == Pattern.DATA_CONTENT_TYPE)
			next = memo().textOnly().dataDeriv("", new Context(null));
		else
			next = memo().endTagDeriv();
		if (next.isNotAllowed())
			return refuse("element \"" + qname + "\" incomplete; missing required elements: "
				+ list(getRequiredElements()));
		return moveTo(next);
	}

	/**
	 * Goes past the attribute whose value the last acceptAttribute refused.
	 */
	public void skipAttributeValue() {
		if (pattern != null && refusedAttribute != null)
			moveTo(memo().startAttributeDeriv(refusedAttribute).recoverAfter());
	}

	public void skipAttributes() {
		if (content() != null)
			moveTo(memo().ignoreMissingAttributes());
	}

	public void skipContents() {
		if (content() != null)
			moveTo(pool.getPatternMemo(pool.makeAfter(pool.makeEmpty(),
				memo().recoverAfter().getPattern())));
	}

	// Content

	public boolean isAny() {
		for (Iterator it = collect(content(), false, false).iterator(); it.hasNext();) {
			String[] tokens = tokens(nameClass((Pattern) it.next()));
			// Compared by identity with the constants that tokens adds.
			if (tokens[0] == ANY && tokens[1] == ANY)
				return true;
		}
		return false;
	}

	public boolean isEmpty() {
		return "empty".equals(contentKind(content()));
	}

	public boolean isMixed() {
		return "mixed".equals(contentKind(content()));
	}

	public boolean canContainText() {
		String kind = contentKind(content());
		return "text".equals(kind) || "mixed".equals(kind);
	}

	public boolean isTextOnly() {
		return "text".equals(contentKind(content()));
	}

	public boolean isElementOnly() {
		return "element".equals(contentKind(content()));
	}

	/**
	 * Returns "empty", "text", "mixed" or "element" for a content pattern, or null for none.
	 */
	private String contentKind(Pattern content) {
		if (content == null)
			return null;
		switch (content.getContentType()) {
		case Pattern.EMPTY_CONTENT_TYPE:
			return "empty";
		case Pattern.ELEMENT_CONTENT_TYPE:
			return "element";
		case Pattern.DATA_CONTENT_TYPE:
			return "text";
		default:
			// Other content types: content with no element anywhere in it counts as text.
			return collect(content, false, true).isEmpty() ? "text" : "mixed";
		}
	}

	/**
	 * What is left of the current element's content (the first operands of the after patterns),
	 * or null at the root.
	 */
	protected Pattern content() {
		return pattern == null ? null : firstOperands(pattern);
	}

	private Pattern firstOperands(Pattern p) {
		if (p instanceof AfterPattern)
			return ((AfterPattern) p).getOperand1();
		// Several element patterns may have matched one start tag; their contents are joined by a
		// choice.
		if (p instanceof ChoicePattern) {
			Pattern p1 = firstOperands(((ChoicePattern) p).getOperand1());
			Pattern p2 = firstOperands(((ChoicePattern) p).getOperand2());
			return p1 == null ? p2 : p2 == null ? p1 : pool.makeChoice(p1, p2);
		}
		// At the root the start pattern holds no after pattern, so content is null there.
		return null;
	}

	// Context

	public void setContext(IWalkerContext context) {
		this.context = context;
	}

	public IWalkerContext getContext() {
		return context;
	}

	public void setRootContext() {
		// Back at the root; the last refused attribute no longer applies.
		pattern = start;
		refusedAttribute = null;
	}

	/**
	 * Goes into the start tag of the first element of that name found from the current position,
	 * else from the start pattern, depth first; an element of that one name is taken before one
	 * whose name class (such as a wildcard) only allows it. Stays where it is when there is none.
	 */
	public void setElementContext(String ns, String lname, String qname) {
		Name name = new Name(ns == null ? "" : ns, lname);
		// First only elements named by that one name, from here and then from the start; then any
		// name class that allows the name, in the same order.
		Pattern[] from = {pattern, start, pattern, start};
		ElementPattern found = null;
		for (int i = 0; found == null && i < from.length; i++)
			found = findElement(from[i], name, i < 2, new HashSet());
		if (found != null) {
			// Inside the start tag: the element's content is left, and nothing follows its end.
			pattern = pool.makeAfter(found.getContent(), pool.makeEmpty());
			refusedAttribute = null;
		}
	}

	/** With named, only an element whose name class is that one name is found. */
	private ElementPattern findElement(Pattern p, Name name, boolean named, HashSet seen) {
		// Seen stops the walk from going round a recursive pattern for ever.
		if (p == null || !seen.add(p))
			return null;
		if (p instanceof ElementPattern) {
			ElementPattern e = (ElementPattern) p;
			if (e.getNameClass().contains(name)
				&& (!named || e.getNameClass() instanceof SimpleNameClass))
				return e;
			// A non-matching element is searched into, so the search reaches nested elements.
			return findElement(e.getContent(), name, named, seen);
		}
		Pattern[] operands = operands(p);
		for (int i = 0; i < operands.length; i++) {
			ElementPattern e = findElement(operands[i], name, named, seen);
			if (e != null)
				return e;
		}
		return null;
	}

	// Errors

	public String getError() {
		return error;
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public List getErrors() {
		return errors;
	}

	public void setErrors(List errors) {
		this.errors = errors;
	}

	private boolean refuse(String message) {
		error = message;
		errors.add(message);
		refusedAttribute = null;
		return false;
	}

	private boolean moveTo(PatternMemo next) {
		pattern = next.getPattern();
		error = null;
		refusedAttribute = null;
		return true;
	}

	private PatternMemo memo() {
		return pool.getPatternMemo(pattern);
	}

	private static String list(String[] pairs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pairs.length; i += 2) {
			if (i > 0)
				sb.append(", ");
			// An empty prefix prints the local name alone; for example ("xml", "lang", "", "a")
			// gives "xml:lang, a".
			if (pairs[i].length() > 0)
				sb.append(pairs[i]).append(':');
			sb.append(pairs[i + 1]);
		}
		return sb.toString();
	}

	// Entities

	public Object getPE(String name) {
		return dtdWalker == null ? null : dtdWalker.getPE(name);
	}

	public Object getGE(String name) {
		return dtdWalker == null ? null : dtdWalker.getGE(name);
	}

	public Entity getNotation(String name) {
		return dtdWalker == null ? null : dtdWalker.getNotation(name);
	}

	public String[] getGEs() {
		return dtdWalker == null ? EMPTY : dtdWalker.getGEs();
	}

	public String[] getPEs() {
		return dtdWalker == null ? EMPTY : dtdWalker.getPEs();
	}

	public String[] getNotations() {
		return dtdWalker == null ? EMPTY : dtdWalker.getNotations();
	}

	// Kind and copies

	public boolean isDTD() {
		return false;
	}

	public boolean isXMLSchema() {
		return false;
	}

	public IWalker clone(IWalker dtdWalker) {
		return new PatternWalker(pool, start, dtdWalker);
	}

	/**
	 * Returns a walker over the choice of both start patterns; the other walker must be a
	 * PatternWalker.
	 */
	public IWalker unionWalker(IWalker other) {
		return new PatternWalker(pool,
			pool.makeChoice(start, ((PatternWalker) other).getStartPattern()), dtdWalker);
	}

	// Pattern analysis

	/**
	 * Collects the element (or attribute) patterns of p that may come next, not looking into
	 * element content; with all, those that may come anywhere in p.
	 */
	private List collect(Pattern p, boolean attributes, boolean all) {
		List found = new ArrayList();
		if (p != null)
			collect(p, attributes, all, found);
		return found;
	}

	private void collect(Pattern p, boolean attributes, boolean all, List found) {
		if (p instanceof ElementPattern || p instanceof AttributePattern) {
			// Element and attribute content is not looked into; a pattern is listed once.
			if ((p instanceof AttributePattern) == attributes && !found.contains(p))
				found.add(p);
		} else if (p instanceof AfterPattern)
			collect(((AfterPattern) p).getOperand1(), attributes, all, found);
		else if (p instanceof GroupPattern && !attributes && !all) {
			GroupPattern g = (GroupPattern) p;
			collect(g.getOperand1(), attributes, all, found);
			if (g.getOperand1().isNullable())
				collect(g.getOperand2(), attributes, all, found);
		} else if (!(p instanceof ListPattern) && !(p instanceof DataExceptPattern)) {
			Pattern[] operands = operands(p);
			for (int i = 0; i < operands.length; i++)
				collect(operands[i], attributes, all, found);
		}
	}

	/** The operands of a choice, group, interleave, one or more, after or reference. */
	private static Pattern[] operands(Pattern p) {
		if (p instanceof BinaryPattern)
			return new Pattern[] {((BinaryPattern) p).getOperand1(),
				((BinaryPattern) p).getOperand2()};
		if (p instanceof OneOrMorePattern)
			return new Pattern[] {((OneOrMorePattern) p).getOperand()};
		if (p instanceof RefPattern)
			return new Pattern[] {((RefPattern) p).getPattern()};
		return new Pattern[0];
	}

	/**
	 * Returns the names of the elements (or attributes) that every way through p holds, or null
	 * when there is no way through p.
	 */
	private List required(Pattern p, boolean attributes) {
		List names = new ArrayList();
		if (p.isNotAllowed())
			return null;
		if (p instanceof ElementPattern || p instanceof AttributePattern) {
			// Only a name class of one name is counted as required.
			if ((p instanceof AttributePattern) == attributes
				&& nameClass(p) instanceof SimpleNameClass)
				names.add(((SimpleNameClass) nameClass(p)).getName());
		} else if (p instanceof ChoicePattern) {
			List names1 = required(((ChoicePattern) p).getOperand1(), attributes);
			List names2 = required(((ChoicePattern) p).getOperand2(), attributes);
			// A way through that is not allowed does not count; when both are, the choice holds
			// only what both sides hold. Example: choice(group(a, b), a) requires a.
			if (names1 == null || names2 == null)
				return names1 == null ? names2 : names1;
			names1.retainAll(names2);
			return names1;
		} else if (p instanceof AfterPattern)
			return required(((AfterPattern) p).getOperand1(), attributes);
		else {
			Pattern[] operands = operands(p);
			for (int i = 0; i < operands.length; i++) {
				List more = required(operands[i], attributes);
				if (more == null)
					return null;
				// Group, interleave, one or more and references need every operand's names; names
				// are kept once.
				more.removeAll(names);
				names.addAll(more);
			}
		}
		return names;
	}

	private String[] requiredNames(boolean attributes) {
		List names = pattern == null ? null : required(pattern, attributes);
		if (names == null)
			return EMPTY;
		// Two entries per name: prefix and local name, as list prints them.
		String[] pairs = new String[names.size() * 2];
		for (int i = 0; i < names.size(); i++) {
			Name name = (Name) names.get(i);
			pairs[2 * i] = prefix(name.getNamespaceUri());
			pairs[2 * i + 1] = name.getLocalName();
		}
		return pairs;
	}

	/**
	 * Collects the fixed values of p, or with types the datatype names of its values.
	 */
	private void values(Pattern p, List found, boolean types) {
		String value = null;
		if (p instanceof ValuePattern)
			value = types ? datatypeName(((ValuePattern) p).getDatatype())
				: ((ValuePattern) p).getValue().toString();
		else if (p instanceof DataPattern && types)
			value = datatypeName(((DataPattern) p).getDatatype());
		else if (p instanceof TextPattern && types)
			value = "string";
		else if (!(p instanceof ElementPattern) && !(p instanceof AttributePattern)
			&& p != null) {
			Pattern[] operands = operands(p);
			for (int i = 0; i < operands.length; i++)
				values(operands[i], found, types);
		}
		if (value != null && !found.contains(value))
			found.add(value);
	}

	/**
	 * The name of the type a datatype was made from, as DatatypeRecorder recorded it (a
	 * restriction is named after the type it restricts); one not recorded, such as RELAX NG's own
	 * string and token, is named after its class.
	 */
	static String datatypeName(Datatype dt) {
		String[] record = DatatypeRecorder.getRecord(dt);
		if (record != null)
			return record[0];
		String name = dt.getClass().getName();
		// With no package the whole class name is kept. Example: a class StringDatatype gives
		// "string".
		name = name.substring(name.lastIndexOf('.') + 1);
		if (name.endsWith("Datatype"))
			name = name.substring(0, name.length() - "Datatype".length());
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	// Names and name classes

	private static NameClass nameClass(Pattern p) {
		return p instanceof ElementPattern ? ((ElementPattern) p).getNameClass()
			: ((AttributePattern) p).getNameClass();
	}

	/**
	 * Lists the names of the patterns' name classes as (prefix, local) pairs, once each, leaving
	 * out wildcards and the names they except; owners gets the pattern of each name.
	 */
	private String[] names(List patterns, List owners) {
		List pairs = new ArrayList();
		HashSet seen = new HashSet();
		for (Iterator it = patterns.iterator(); it.hasNext();) {
			Pattern p = (Pattern) it.next();
			String[] tokens = tokens(nameClass(p));
			int depth = 0;
			// Tokens come in pairs; depth counts exception brackets, so excepted names are
			// skipped, as are wildcards (local "*").
			for (int i = 0; i < tokens.length; i += 2) {
				if (tokens[i] == OPEN)
					depth++;
				else if (tokens[i] == CLOSE)
					depth--;
				else if (depth == 0 && tokens[i + 1] != ANY
					&& seen.add(tokens[i] + ' ' + tokens[i + 1])) {
					pairs.add(prefix(tokens[i]));
					pairs.add(tokens[i + 1]);
					if (owners != null)
						owners.add(p);
				}
			}
		}
		return (String[]) pairs.toArray(EMPTY);
	}

	/** The default prefix of the namespace; "xml" for the XML namespace, else "" where none. */
	private String prefix(String ns) {
		String prefix = getDefaultPrefix(ns);
		return prefix != null ? prefix : XML_NS.equals(ns) ? "xml" : "";
	}

	private static String[][] nameClasses(List patterns) {
		String[][] classes = new String[patterns.size()][];
		for (int i = 0; i < classes.length; i++)
			classes[i] = tokens(nameClass((Pattern) patterns.get(i)));
		return classes;
	}

	/**
	 * The name class as token pairs: (namespace, local) for a name, (namespace, "*") for any name
	 * in a namespace, ("*", "*") for any name; an exception follows its wildcard as ("(", "-"),
	 * its pairs, (")", ")").
	 */
	private static String[] tokens(NameClass nc) {
		final List tokens = new ArrayList();
		nc.accept(new NameClassVisitor() {
			public void visitChoice(NameClass nc1, NameClass nc2) {
				nc1.accept(this);
				nc2.accept(this);
			}

			public void visitNsName(String ns) {
				add(ns, ANY);
			}

			public void visitNsNameExcept(String ns, NameClass except) {
				add(ns, ANY);
				except(except);
			}

			public void visitAnyName() {
				add(ANY, ANY);
			}

			public void visitAnyNameExcept(NameClass except) {
				add(ANY, ANY);
				except(except);
			}

			public void visitName(Name name) {
				add(name.getNamespaceUri(), name.getLocalName());
			}

			public void visitNull() {
			}

			public void visitError() {
			}

			private void except(NameClass except) {
				add(OPEN, MINUS);
				except.accept(this);
				add(CLOSE, CLOSE);
			}

			private void add(String first, String second) {
				tokens.add(first);
				tokens.add(second);
			}
		});
		return (String[]) tokens.toArray(EMPTY);
	}

	/**
	 * Hands the editor's document context to Jing; entity and notation names are looked up in
	 * the DTD walker, and allowed when there is none.
	 */
	private class Context implements ValidationContext {
		private DocumentContext context;

		Context(DocumentContext context) {
			this.context = context;
		}

		public String resolveNamespacePrefix(String prefix) {
			if (context != null)
				return context.resolveNamespacePrefix(prefix);
			// With no document context only the empty prefix resolves, to no namespace.
			return prefix.length() == 0 ? "" : null;
		}

		public String getBaseUri() {
			return context == null ? null : context.getBaseUri();
		}

		public boolean isUnparsedEntity(String name) {
			// With no DTD walker every entity and notation name is allowed, so values are not
			// refused for it.
			if (dtdWalker == null)
				return true;
			Object ge = dtdWalker.getGE(name);
			// A general entity with a notation is an unparsed one.
			return ge instanceof Entity && ((Entity) ge).getNotation() != null;
		}

		public boolean isNotation(String name) {
			return dtdWalker == null || dtdWalker.getNotation(name) != null;
		}
	}
}
