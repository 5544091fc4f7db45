/*
 * Supplies inert defaults for Saxon's NodeInfo: every query returns null, zero or false, and the
 * copy and namespace-output methods do nothing. A concrete subclass inherits these unless it
 * overrides them.
 */
package com.ralnonor.xmleditor.xerces;

import javax.xml.transform.TransformerException;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.xpath.XPathException;

public abstract class XMLParentInfo implements NodeInfo
{
	/**
	 * Returns false for every node, this one included, so identity checks through this method
	 * never match unless a subclass overrides it.
	 */
	public boolean isSameNode(NodeInfo n)
    {
		return false;
	}

    public String getSystemId()
    {
    	return null;
    }
    
    public String getBaseURI()
	{
		return null;
	}

	public int getLineNumber()
	{
		return 0;
	}
	
	/**
	 * Zero reports any two nodes as being at the same position in document order.
	 */
	public int compareOrder(NodeInfo n)
	{
		return 0;
	}

	public void copy(Receiver output, int whichNamespaces, boolean copyAnnotations) throws TransformerException
	{
	}

	public void outputNamespaceNodes(Receiver out, boolean includeAncestors) throws XPathException
    {
	}

	public String getStringValue()
	{
		return null;
	}

	public int getNameCode()
	{
		return 0;
	}

	public int getFingerprint()
	{
		return 0;
	}

	public String getLocalName()
	{
		return null;
	}

	public String getURI()
	{
		return null;
	}

	public void setSystemId(String systemId)
    {
	}

	public String getDisplayName()
	{
		return null;
	}

	public int getTypeAnnotation()
	{
		return 0;
	}

	public NodeInfo getParent()
	{
		return null;
	}

	public int getItemType()
	{
		return 0;
	}

	/**
	 * Returns null rather than an empty iterator, so callers walking an axis must check for null.
	 */
	public AxisIterator getEnumeration(byte axisNumber, NodeTest nodeTest)
	{
		return null;
	}

	public SequenceIterator getTypedValue() throws XPathException
	{
		return null;
	}

	public String getAttributeValue(String uri, String local)
	{
		return null;
	}

	public String getAttributeValue(int fingerprint)
	{
		return null;
	}

	public NodeInfo getRoot()
	{
		return null;
	}

	public DocumentInfo getDocumentRoot()
    {
		return null;
	}

	public boolean hasChildNodes()
	{
		return false;
	}

	public String generateId()
	{
		return null;
	}
}
