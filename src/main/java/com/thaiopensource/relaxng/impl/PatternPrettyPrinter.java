package com.thaiopensource.relaxng.impl;

import com.thaiopensource.xml.util.Name;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.relaxng.datatype.Datatype;

/**
 * Writes a pattern as a readable RELAX NG grammar. Each element written as a reference gets a
 * define of its own, named after the element and holding it, with the elements it contains
 * written as references in turn.
 */
public class PatternPrettyPrinter {

	private final PrintWriter pw;
	private final boolean expand;
	private final int levels;
	private String indent = "";
	/** The namespace that names without an ns attribute are in where the writing is. */
	private String ns = "";
	/** The define name of each element referenced. */
	private final Map names = new HashMap();
	private final Set used = new HashSet();
	/** The elements referenced, in order; their defines are written after the start. */
	private final List defined = new ArrayList();
	/** The elements being written in place, outermost first. */
	private final List open = new ArrayList();

	private PatternPrettyPrinter(PrintWriter pw, boolean expand, int levels) {
		this.pw = pw;
		this.expand = expand;
		this.levels = levels;
	}

	/**
	 * Writes the start pattern as a grammar (without an XML declaration). With expand, element
	 * content is written in place down to levels nested elements and deeper elements as
	 * references; without, every element is a reference to its define.
	 */
	public static void dump(PrintWriter pw, Pattern start, boolean expand, int levels) {
		new PatternPrettyPrinter(pw, expand, levels).grammar(start);
	}

	private void grammar(Pattern start) {
		// XSD is the default datatype library, so type() marks RELAX NG's own types with an empty
		// one.
		start("grammar xmlns=\"http://relaxng.org/ns/structure/1.0\" datatypeLibrary=\""
			+ "http://www.w3.org/2001/XMLSchema-datatypes\"");
		start("start");
		pattern(start, 0);
		end("start");
		for (int i = 0; i < defined.size(); i++) {
			ElementPattern e = (ElementPattern) defined.get(i);
			start("define name=\"" + names.get(e) + "\"");
			// At depth levels, every element inside is written as a reference. Defines added while
			// writing go to the end of the list, and the loop reaches them because it rereads the
			// size.
			element(e, levels);
			end("define");
		}
		end("grammar");
	}

	/** Writes p with its elements at the given depth of elements written in place. */
	private void pattern(Pattern p, int depth) {
		if (p instanceof ElementPattern) {
			ElementPattern e = (ElementPattern) p;
			// An element already being written in place becomes a reference, so recursive content
			// ends.
			if (expand && depth < levels && !open.contains(e))
				element(e, depth + 1);
			else
				line("<ref name=\"" + defineName(e) + "\"/>");
		} else if (p instanceof AttributePattern) {
			AttributePattern a = (AttributePattern) p;
			String tag = "attribute" + nameAttributes(a.getNameClass(), true);
			// An attribute with a single name and text content can be written as an empty element,
			// since text is its default content.
			if (a.getContent() instanceof TextPattern && tag.indexOf(" name=") > 0)
				line("<" + tag + "/>");
			else {
				start(tag);
				// Without a single name, the name class is written as the first child.
				if (tag.indexOf(" name=") < 0)
					nameClass(a.getNameClass(), false);
				pattern(a.getContent(), depth);
				end("attribute");
			}
		} else if (p instanceof ChoicePattern) {
			List operands = operands(p, ChoicePattern.class);
			// A choice that includes empty is written as optional. choice(empty, oneOrMore(x)) is
			// written as zeroOrMore.
			if (!remove(operands, EmptyPattern.class)) {
				start("choice");
				patterns(operands, depth);
				end("choice");
			} else if (operands.size() == 1 && operands.get(0) instanceof OneOrMorePattern) {
				start("zeroOrMore");
				contents(((OneOrMorePattern) operands.get(0)).getOperand(), depth);
				end("zeroOrMore");
			} else {
				start("optional");
				if (operands.size() == 1)
					contents((Pattern) operands.get(0), depth);
				else {
					start("choice");
					patterns(operands, depth);
					end("choice");
				}
				end("optional");
			}
		} else if (p instanceof GroupPattern) {
			start("group");
			contents(p, depth);
			end("group");
		} else if (p instanceof InterleavePattern) {
			List operands = operands(p, InterleavePattern.class);
			// Text in an interleave is written as mixed, and a lone other operand then needs no
			// interleave.
			boolean mixed = remove(operands, TextPattern.class);
			if (mixed)
				start("mixed");
			if (operands.size() > 1 || !mixed)
				start("interleave");
			patterns(operands, depth);
			if (operands.size() > 1 || !mixed)
				end("interleave");
			if (mixed)
				end("mixed");
		} else if (p instanceof OneOrMorePattern) {
			start("oneOrMore");
			contents(((OneOrMorePattern) p).getOperand(), depth);
			end("oneOrMore");
		} else if (p instanceof ListPattern) {
			start("list");
			contents(((ListPattern) p).getOperand(), depth);
			end("list");
		} else if (p instanceof DataPattern) {
			Datatype dt = ((DataPattern) p).getDatatype();
			String[] record = DatatypeRecorder.getRecord(dt);
			// The record is the type name and then name, value pairs. {"string", "maxLength", "5"}
			// has length 3 and gives one param, and an unrecorded type has none.
			int length = record == null ? 1 : record.length;
			if (length == 1 && !(p instanceof DataExceptPattern))
				line("<data" + type(dt) + "/>");
			else {
				start("data" + type(dt));
				for (int i = 1; i < length; i += 2)
					line("<param name=\"" + escape(record[i]) + "\">" + escape(record[i + 1])
						+ "</param>");
				if (p instanceof DataExceptPattern) {
					start("except");
					pattern(((DataExceptPattern) p).getExcept(), depth);
					end("except");
				}
				end("data");
			}
		} else if (p instanceof ValuePattern)
			line("<value" + type(((ValuePattern) p).getDatatype()) + ">"
				+ escape(((ValuePattern) p).getValue().toString()) + "</value>");
		else if (p instanceof TextPattern)
			line("<text/>");
		else if (p instanceof EmptyPattern)
			line("<empty/>");
		else
			line("<notAllowed/>");
	}

	/** Removes the patterns of that class from the list; were there any? */
	private static boolean remove(List patterns, Class c) {
		boolean found = false;
		// The list is walked backwards so removals do not shift the indexes still to check.
		for (int i = patterns.size() - 1; i >= 0; i--)
			if (c.isInstance(patterns.get(i))) {
				patterns.remove(i);
				found = true;
			}
		return found;
	}

	/** Writes the element with its content, the elements in it at the given depth. */
	private void element(ElementPattern e, int depth) {
		String tag = "element" + nameAttributes(e.getNameClass(), false);
		// Saved so that the namespace of a single-named element applies only inside it.
		String outer = ns;
		start(tag);
		// A name class leaves ns unchanged, while a single name sets it for the names inside.
		if (tag.indexOf(" name=") < 0)
			nameClass(e.getNameClass(), false);
		else
			ns = ((SimpleNameClass) e.getNameClass()).getName().getNamespaceUri();
		// Kept on the stack while its content is written, so nested uses of it become references.
		open.add(e);
		contents(e.getContent(), depth);
		open.remove(open.size() - 1);
		ns = outer;
		end("element");
	}

	/** Writes p where a group is implied: a group's operands one after another. */
	private void contents(Pattern p, int depth) {
		patterns(operands(p, GroupPattern.class), depth);
	}

	private void patterns(List patterns, int depth) {
		for (int i = 0; i < patterns.size(); i++)
			pattern((Pattern) patterns.get(i), depth);
	}

	/** The operands of p and of its nested patterns of that class, in order. */
	private static List operands(Pattern p, Class binary) {
		List list = new ArrayList();
		if (binary.isInstance(p)) {
			list.addAll(operands(((BinaryPattern) p).getOperand1(), binary));
			list.addAll(operands(((BinaryPattern) p).getOperand2(), binary));
		} else
			list.add(p);
		return list;
	}

	/** A unique define name for the element, after its name. */
	private String defineName(ElementPattern e) {
		String name = (String) names.get(e);
		if (name == null) {
			NameClass nc = e.getNameClass();
			String base = nc instanceof SimpleNameClass
				? ((SimpleNameClass) nc).getName().getLocalName() : "element";
			name = base;
			// Set.add fails on a name already taken, so a second element "a" gets "a.2", then
			// "a.3".
			for (int i = 2; !used.add(name); i++)
				name = base + "." + i;
			names.put(e, name);
			// Recorded so that grammar writes its define after the start pattern.
			defined.add(e);
		}
		return name;
	}

	/**
	 * The name and ns attributes of a single name, else ""; an attribute's name is in no
	 * namespace unless an ns attribute says so.
	 */
	private String nameAttributes(NameClass nc, boolean attribute) {
		if (!(nc instanceof SimpleNameClass))
			return "";
		Name name = ((SimpleNameClass) nc).getName();
		String uri = name.getNamespaceUri();
		// An attribute does not inherit the ns in effect, so one in a namespace always gets an ns
		// attribute.
		if (attribute)
			return " name=\"" + escape(name.getLocalName()) + "\""
				+ (uri.length() == 0 ? "" : " ns=\"" + escape(uri) + "\"");
		return " name=\"" + escape(name.getLocalName()) + "\"" + ns(uri);
	}

	/** The ns attribute for a namespace, or "" where it is the one names are in already. */
	private String ns(String uri) {
		return uri.equals(ns) ? "" : " ns=\"" + escape(uri) + "\"";
	}

	/** Writes a name class as name, nsName, anyName and except elements. */
	private void nameClass(NameClass nc, final boolean inChoice) {
		nc.accept(new NameClassVisitor() {
			public void visitChoice(NameClass nc1, NameClass nc2) {
				// Nested choices are merged into one choice element.
				if (!inChoice)
					start("choice");
				nameClass(nc1, true);
				nameClass(nc2, true);
				if (!inChoice)
					end("choice");
			}

			public void visitNsName(String ns) {
				line("<nsName" + ns(ns) + "/>");
			}

			public void visitNsNameExcept(String ns, NameClass except) {
				String outer = PatternPrettyPrinter.this.ns;
				start("nsName" + ns(ns));
				// Names in the except are written relative to the nsName's namespace.
				PatternPrettyPrinter.this.ns = ns;
				except(except);
				PatternPrettyPrinter.this.ns = outer;
				end("nsName");
			}

			public void visitAnyName() {
				line("<anyName/>");
			}

			public void visitAnyNameExcept(NameClass except) {
				start("anyName");
				except(except);
				end("anyName");
			}

			public void visitName(Name name) {
				line("<name" + ns(name.getNamespaceUri()) + ">" + escape(name.getLocalName())
					+ "</name>");
			}

			public void visitNull() {
				visitError();
			}

			// This name class matches no name: anyName except anyName.
			public void visitError() {
				start("anyName");
				start("except");
				line("<anyName/>");
				end("except");
				end("anyName");
			}

			private void except(NameClass except) {
				start("except");
				nameClass(except, false);
				end("except");
			}
		});
	}

	/** The type attribute of a datatype, with the empty library for RELAX NG's own types. */
	private static String type(Datatype dt) {
		// The grammar's default library is XSD, so RELAX NG's own types need an empty
		// datatypeLibrary.
		return " type=\"" + PatternWalker.datatypeName(dt) + "\""
			+ (dt.getClass().getName().startsWith("com.thaiopensource.relaxng.")
				? " datatypeLibrary=\"\"" : "");
	}

	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Escaped for both text and double-quoted attribute values.
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private void start(String tag) {
		line("<" + tag + ">");
		indent += "  ";
	}

	private void end(String name) {
		// Each end must match an earlier start, which added the two spaces removed here.
		indent = indent.substring(2);
		line("</" + name + ">");
	}

	private void line(String text) {
		pw.println(indent + text);
	}
}
