package com.ralnonor.walker;

import java.util.List;

/**
 * Walks a schema along a document to tell what may come next at each point. Names are returned
 * as flat pairs of entries, prefix then local name.
 */
public interface IWalker {

	/**
	 * Get all of the element QNames (or Names, if no namespace) that can validly appear next in
	 * the current context.
	 */
	public String[] getElements();

	/**
	 * Get the elements that must still appear before the current element can end.
	 */
	public String[] getRequiredElements();

	/**
	 * Get every element the current element's content can hold, once each.
	 */
	public String[] getRepeatingElements();

	/**
	 * Get the content of each element of getElements(), in the same order: "empty", "text",
	 * "mixed" or "element".
	 */
	public String[] getElementTypes();

	/**
	 * Get all of the attribute QNames (or Names, if no namespace) that can validly appear next in
	 * the current start tag.
	 */
	public String[] getAttributes();

	/**
	 * Get the attributes that must still appear before the start tag can end.
	 */
	public String[] getRequiredAttributes();

	/**
	 * Get all of the fixed values of the given attribute in the current start tag.
	 */
	public String[] getAttributeValues(String ns, String lname, String qname);

	/**
	 * Get the datatype names of the given attribute's value in the current start tag.
	 */
	public String[] getAttributeTypes(String ns, String lname, String qname);

	/**
	 * Get all of the fixed values of the text of the current element.
	 */
	public String[] getTextValues();

	/**
	 * Get one name class for each element pattern allowed next, as token pairs: (namespace,
	 * local) for a name, (namespace, "*") for any name in a namespace, ("*", "*") for any name,
	 * an exception as ("(", "-"), its pairs, (")", ")") after its wildcard.
	 */
	public String[][] getElementNameClasses();

	/**
	 * Get one name class for each attribute pattern allowed next, as getElementNameClasses.
	 */
	public String[][] getAttributeNameClasses();

	/**
	 * Check whether the given element is accepted in the current context, and go into its start
	 * tag when it is.
	 */
	public boolean acceptElement(String ns, String lname, String qname);

	/**
	 * Check whether the given attribute and value are accepted in the current start tag, and go
	 * past it when they are.
	 */
	public boolean acceptAttribute(String ns, String lname, String qname, String value,
		DocumentContext context);

	/**
	 * Check whether the given attribute is accepted in the current start tag, whatever its
	 * value, and go past it when it is.
	 */
	public boolean acceptAttributeSkipValue(String ns, String lname, String qname);

	/**
	 * Check whether the start tag can end here, and go into the content when it can.
	 */
	public boolean acceptEndAttributes();

	/**
	 * Check the text of the current element, and go past it when it is accepted.
	 */
	public boolean acceptTextValue(String text, DocumentContext context);

	/**
	 * Check whether the current element can end here, and go past it when it can.
	 */
	public boolean acceptEndTag(String ns, String lname, String qname);

	/** Go on as if the current attribute's value were valid. */
	public void skipAttributeValue();

	/** Go on as if the remaining attributes were valid, into the content. */
	public void skipAttributes();

	/** Go on as if the remaining content were valid, up to the end tag. */
	public void skipContents();

	/** Is any content allowed in the current element? */
	public boolean isAny();

	/** Is the current element's content empty? */
	public boolean isEmpty();

	/** Is the current element's content mixed? */
	public boolean isMixed();

	/** Can the current element contain text? */
	public boolean canContainText();

	/** Can the current element contain only text? */
	public boolean isTextOnly();

	/** Can the current element contain only elements? */
	public boolean isElementOnly();

	/** Set the caller's context. */
	public void setContext(IWalkerContext context);

	/** Get the caller's context. */
	public IWalkerContext getContext();

	/** Go back to the root of the document. */
	public void setRootContext();

	/**
	 * Go into the start tag of the first element of the given name found from the root.
	 */
	public void setElementContext(String ns, String lname, String qname);

	/** The message of the last accept that was refused, or null. */
	public String getError();

	/** Are there error messages? */
	public boolean hasErrors();

	/** The error messages. */
	public List getErrors();

	/** Set the error messages. */
	public void setErrors(List errors);

	/**
	 * Return a parameter entity for the given name (without the '%'), or null.
	 */
	public Object getPE(String name);

	/**
	 * Return a general entity for the given name: the replacement text of an internal one, an
	 * Entity for an external or unparsed one, or null.
	 */
	public Object getGE(String name);

	/** Get a notation, or null. */
	public Entity getNotation(String name);

	/** Get the names of the general entities. */
	public String[] getGEs();

	/** Get the names of the parameter entities. */
	public String[] getPEs();

	/** Get the names of the notations. */
	public String[] getNotations();

	/** Is this walker for a DTD? */
	public boolean isDTD();

	/** Is this walker for a W3C XML Schema? */
	public boolean isXMLSchema();

	/**
	 * Create a new walker over the same schema, at the root, for a document with the given DTD
	 * walker.
	 */
	public IWalker clone(IWalker dtdWalker);

	/**
	 * Create a walker that accepts what either this walker or the other accepts.
	 */
	public IWalker unionWalker(IWalker other);
}
