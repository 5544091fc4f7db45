/*
 * Checks and runs XPath expressions for the editor with Saxon, returning lists of ResultImpl
 * entries. check only compiles the expression, while evaluate parses the editor's current text,
 * then evaluates the expression and converts each item into a ResultImpl. When an editor node is
 * given, findNodeInDocument finds the matching Saxon element. It pairs the Saxon descendants that
 * have the node's name with the editor's nodes of that name, collected by getContextIterator, by
 * their position. Namespace prefixes from the editor node's chain are declared in both paths. An
 * XPathException in either path becomes a single error entry.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Local;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.resources.AbstractEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLNodeTree.Visitor;
import com.ralnonor.xmleditor.xmltree.XMLTree;
import com.ralnonor.xmleditor.xpath.ResultImpl;
import com.ralnonor.xmleditor.xpath.XPathChecker;
import com.ralnonor.xmleditor.xpath.XPathRunner;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.type.Type;
import net.sf.saxon.xpath.XPathException;
import net.sf.saxon.xpath.StandaloneContext;
import net.sf.saxon.xpath.XPathEvaluator;

import org.w3c.dom.Node;

/** Runs and checks xpaths using saxon 7's evaluator.
*/

public class Saxon7Evaluator
	implements XPathRunner, XPathChecker
{
	public Saxon7Evaluator()
	{
	}
	
	/**
	 * An empty list means compilation found no error. Some errors only show at evaluation time, so
	 * an empty list does not prove the expression will run.
	 */
	public List check(String xpath, XMLNode xpNode)
	{
		LinkedList results = new LinkedList();
		try {
			StandaloneContext sc = new StandaloneContext();
			addNamespaces(sc, xpNode);
			// check for some error ... can only check some, has to be evaluated to get all errors
			ExpressionTool.make(xpath, sc, 0, 0);
		} catch (XPathException saxex) {
			addError(saxex, results);
		}
		return results;
	}
	
	/**
	 * Walks the node's namespace chain and declares each binding whose prefix and URI are both
	 * non-empty. Default-namespace entries and undeclarations are skipped.
	 */
	private void addNamespaces(StandaloneContext context, XMLNode xpNode)
	{
		XMLNode.Namespace ns = xpNode.getNamespaceChain();
		while (ns != null) {
			if (ns.prefix != null && ns.prefix.length()>0) {
				if (ns.uri != null && ns.uri.length()>0) {
					context.declareNamespace(ns.prefix, ns.uri);
				}
			}
			ns = ns.next;
		}
	}
	
	/**
	 * Parses ed.getContents() afresh on each call, with the editor URL as system id so relative
	 * references resolve. If xpNode is null or has no match, the context stays at the document
	 * root and no editor namespaces are declared.
	 */
	public List evaluate(String xpath, AbstractEditor ed, XMLNode xpNode)
	{
		LinkedList results = new LinkedList();
		XPathEvaluator e = new XPathEvaluator();
		StreamSource source = new StreamSource(new CharArrayReader(ed.getContents()), ed.getUrl());
		try {
			NodeInfo context = e.setSource(source);
			if (xpNode != null) {
				context = findNodeInDocument(context, ed.getXMLTree(), xpNode);
				if (context != null) {
					e.setContextNode(context);
					StaticContext sc = e.getStaticContext();
					// Prefixes are added only when the evaluator's static context is a
					// StandaloneContext; otherwise the expression sees only the evaluator's own
					// bindings.
					if (sc instanceof StandaloneContext)
						addNamespaces( (StandaloneContext) sc, xpNode);
				}
			}
			List xr = e.evaluate(xpath);
			convertResults(xr, results);
		} catch (XPathException saxex) {
			addError(saxex, results);
		}
		
		return results;
	}
	
	/**
	 * Error entries have kind 0 and carry the column from the exception's locator, or 0 when there
	 * is none.
	 */
	private void addError(XPathException saxex, LinkedList results)
	{
		String msg = saxex.getLocalizedMessage();
		if (msg == null)
			msg = saxex.toString();
		SourceLocator loc = saxex.getLocator();
		int cPos = 0;
		if (loc != null)
			cPos = loc.getColumnNumber();
		results.add(new ResultImpl(0, Local.getString("Error"), msg, cPos));
	}
	
	/**
	 * Nodes become entries with the node name and a kind from fTypes; atomic values become kind 8
	 * named by their XML Schema type. Nodes that are not DOM Nodes and values of unlisted classes
	 * add no entry, so the list can be shorter than the Saxon result.
	 */
	private void convertResults(List list, LinkedList results)
	{
		// convert saxon results to result entries
		for (Iterator itt = list.iterator(); itt.hasNext() ; ) {
			Object o = itt.next();
			if (o instanceof NodeInfo) {
				NodeInfo item = (NodeInfo) o;
				if (item instanceof Node) {
					Node node = (Node) item;
					String name = node.getNodeName();
					String value = node.getNodeValue();
					if (value == null)
						value = "";
					int kind = item.getNodeKind();
					// Node kinds are looked up in fTypes and mapped to the entry at the same index
					// in fResultTypes. For example, Type.TEXT at index 2 gives kind 3.
					int outType = 9; // used when the node kind is not mapped
					for (int i = 0; i < fTypes.length; i++) {
						if (kind == fTypes[i]) {
							outType = fResultTypes[i];
							break;
						}
					}
					// An element's value is built from its direct text children only, with
					// whitespace runs collapsed. Child text ' a  b ' with attributes x="1" and
					// y="2" yields a b (x="1" y="2"): leading and trailing whitespace is dropped
					// and inner runs become one space. Because the whitespace flag carries across
					// text nodes, 'a' and 'b' separated only by a child element join as ab.
					if (outType == 1) {
						// element: collapsed text content followed by the attributes
						StringBuffer val = new StringBuffer();
						AxisIterator sai = item.iterateAxis(Axis.CHILD, new AnyNodeTest());
						boolean whitespace = false;
						boolean first = true;
						while (sai.next() != null) {
							Item o2 = sai.current();
							if (o2 instanceof NodeInfo) {
								NodeInfo ni2 = (NodeInfo) o2;
								if (ni2.getNodeKind() == Type.TEXT) {
									//get value from node
									if (ni2 instanceof Node) {
										String vt = ( (Node) ni2).getNodeValue();
										int ln = vt.length();
										for (int i = 0; i < ln; i++) {
											char ch = vt.charAt(i);
											if (XMLCharacter.isWhitespace(ch)) {
												whitespace = true;
											} else {
												if (whitespace) {
													if (first == false) //do not add whitespace at start
														val.append(' ');
												}
												whitespace = false;
												first = false; // output at least one char from this condition
												val.append(ch);
											}
										}
									}
								}
							}
						}
						AxisIterator attIt = item.iterateAxis(Axis.ATTRIBUTE, new AnyNodeTest());
						boolean atts = false;
						while (attIt.next() != null) {
							Item atti = attIt.current();
							if (atti instanceof NodeInfo && ((NodeInfo) atti).getNodeKind() == Type.ATTRIBUTE) {
								NodeInfo atNode = (NodeInfo) atti;
								if (atNode instanceof Node) {
									Node atn2 = (Node) atNode;
									String atName = atn2.getNodeName();
									String atVal = atn2.getNodeValue();
									//write the attributes
									if (atts == false) {
										atts = true;
										// A space separates the attribute list from the text only
										// when some text was written; an element without text
										// gives (x="1").
										if (first == false)
											val.append(' ');
										val.append('(');
									} else val.append(' ');
									val.append(atName).append("=\"").append(atVal).append('"');
								}
							}
						} 
						if (atts)
							val.append(')');
						value = val.toString();
					}
					results.add(
						new ResultImpl(outType, name, value, 0));
				}
			} else if (o instanceof Boolean) {
				results.add(new ResultImpl(8, "xsd:boolean", ((Boolean) o).toString(), 0));
			} else if (o instanceof String) {
				results.add(new ResultImpl(8, "xsd:string", (String) o, 0));
			} else if (o instanceof BigDecimal) {
				results.add(new ResultImpl(8, "xsd:decimal", ((BigDecimal) o).toString(), 0));
			} else if (o instanceof Long) {
				results.add(new ResultImpl(8, "xsd:integer", ((Long) o).toString(), 0));
			} else if (o instanceof Double) {
				results.add(new ResultImpl(8, "xsd:double", ((Double) o).toString(), 0));
			} else if (o instanceof Float) {
				results.add(new ResultImpl(8, "xsd:float", ((Float) o).toString(), 0));
			} else if (o instanceof java.util.Date) {
				results.add(new ResultImpl(8, "xsd:dateTime", 
											new java.text.SimpleDateFormat().format((java.util.Date) o), 0));
			}
		}
	}
	
	/**
	 * Returns null unless the node is a start or empty tag. It also returns null when the name is
	 * not in the document's name pool (negative fingerprint), or when the editor runs out of
	 * same-named nodes before a match.
	 */
	private NodeInfo findNodeInDocument(NodeInfo doc, XMLTree xmlTree, XMLNode node)
	{
		String type = node.getType();
		// Identity comparison of type strings relies on the node types being these same constants.
		if (type == XMLNode.START_TAG || type == XMLNode.EMPTY_TAG) {
       		String localName = node.getLocalname();
       		String ns = node.getNamespace();
       		if (ns == null)
       			ns = "";
       		int fp = doc.getNamePool().getFingerprint(ns, localName);
       		if (fp >= 0) {
				AxisIterator ai = doc.iterateAxis(Axis.DESCENDANT,
											new NameTest(Type.ELEMENT, fp));
				// Both sequences hold only elements with this local name and namespace, so the
				// n-th Saxon element is compared with the n-th editor node. The match is correct
				// only if the editor tree's visit order matches Saxon's descendant order.
				Iterator it = getContextIterator(xmlTree, localName, ns);
				while (ai.next() != null) {
					Item item = ai.current();
					if (item instanceof NodeInfo) {
						NodeInfo check = (NodeInfo) item;
						if (check.getNodeKind() == Type.ELEMENT) {
							// got element, compare with the editor node at the same position
							if (it.hasNext()) {
								Object o2 = it.next();
								// Compares by identity, so the editor node must be the very object
								// held in the tree.
								if (o2 == node)
									return check;
							} else {
								return null;
							}
						}
					}
				}
       		}
		}
		return null;
	}

	/**
	 * Collects every start or empty tag in the tree whose local name and namespace match, in visit
	 * order. A null localName on a matching tag type would throw NullPointerException.
	 */
	private Iterator getContextIterator(XMLTree xmlTree, final String localname, final String namespace)
	{
		final LinkedList list = new LinkedList();
		Visitor v = new Visitor() {
			public void visit(XMLNode node) {
				String type = node.getType();
				if (type == XMLNode.START_TAG || type == XMLNode.EMPTY_TAG) {
		       		String localName = node.getLocalname();
		       		String ns = node.getNamespace();
		       		// A null namespace is the empty one, as in findNodeInDocument.
		       		if (localName.equals(localname) && (ns == null ? "" : ns).equals(namespace)) {
		       			list.add(node);
		       		}
		       	}
			}
		};
		xmlTree.visit(v);
		
		return list.iterator();
    }

    /**
     * Parallel arrays: fTypes[i] maps to fResultTypes[i], so the two must keep the same length and
     * order.
     */
    private final static int[]		fTypes = {Type.ELEMENT, Type.ATTRIBUTE, Type.TEXT,
            Type.PROCESSING_INSTRUCTION, Type.COMMENT, Type.DOCUMENT, Type.NAMESPACE};
    private static final int[]		fResultTypes = {1, 2, 3, 4, 5, 6, 7};
}
