package com.thaiopensource.relaxng.impl;

import com.ralnonor.util.UnimplementedException;
import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;

import java.util.List;

/**
 * PLACEHOLDER until the walker lands.
 */
public class PatternWalker implements IWalker {

	protected static final String[] EMPTY = new String[0];
	protected static final String[][] NO_NCS = new String[0][];

	protected Pattern pattern;
	protected PatternPool pool;

	public PatternWalker(PatternPool pool) {
		this.pool = pool;
	}

	public PatternWalker(PatternPool pool, Pattern start, IWalker dtdWalker) {
		this.pool = pool;
		this.pattern = start;
	}

	public Pattern getStartPattern() {
		throw new UnimplementedException();
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setDtdWalker(IWalker dtdWalker) {
		throw new UnimplementedException();
	}

	public boolean hasElementWildcard() {
		throw new UnimplementedException();
	}

	public boolean hasAttributeWildcard() {
		throw new UnimplementedException();
	}

	public String getDefaultPrefix(String ns) {
		return null;
	}

	public String[] getElements() {
		throw new UnimplementedException();
	}

	public String[] getRequiredElements() {
		throw new UnimplementedException();
	}

	public String[] getRepeatingElements() {
		throw new UnimplementedException();
	}

	public String[] getElementTypes() {
		throw new UnimplementedException();
	}

	public String[] getAttributes() {
		throw new UnimplementedException();
	}

	public String[] getRequiredAttributes() {
		throw new UnimplementedException();
	}

	public String[] getAttributeValues(String ns, String lname, String qname) {
		throw new UnimplementedException();
	}

	public String[] getAttributeTypes(String ns, String lname, String qname) {
		throw new UnimplementedException();
	}

	public String[] getTextValues() {
		throw new UnimplementedException();
	}

	public String[][] getElementNameClasses() {
		throw new UnimplementedException();
	}

	public String[][] getAttributeNameClasses() {
		throw new UnimplementedException();
	}

	public boolean acceptElement(String ns, String lname, String qname) {
		throw new UnimplementedException();
	}

	public boolean acceptAttribute(String ns, String lname, String qname, String value, DocumentContext context) {
		throw new UnimplementedException();
	}

	public boolean acceptAttributeSkipValue(String ns, String lname, String qname) {
		throw new UnimplementedException();
	}

	public boolean acceptEndAttributes() {
		throw new UnimplementedException();
	}

	public boolean acceptTextValue(String text, DocumentContext context) {
		throw new UnimplementedException();
	}

	public boolean acceptEndTag(String ns, String lname, String qname) {
		throw new UnimplementedException();
	}

	public void skipAttributeValue() {
		throw new UnimplementedException();
	}

	public void skipAttributes() {
		throw new UnimplementedException();
	}

	public void skipContents() {
		throw new UnimplementedException();
	}

	public boolean isAny() {
		throw new UnimplementedException();
	}

	public boolean isEmpty() {
		throw new UnimplementedException();
	}

	public boolean isMixed() {
		throw new UnimplementedException();
	}

	public boolean canContainText() {
		throw new UnimplementedException();
	}

	public boolean isTextOnly() {
		throw new UnimplementedException();
	}

	public boolean isElementOnly() {
		throw new UnimplementedException();
	}

	public void setContext(IWalkerContext context) {
		throw new UnimplementedException();
	}

	public IWalkerContext getContext() {
		throw new UnimplementedException();
	}

	public void setRootContext() {
		throw new UnimplementedException();
	}

	public void setElementContext(String ns, String lname, String qname) {
		throw new UnimplementedException();
	}

	public String getError() {
		throw new UnimplementedException();
	}

	public boolean hasErrors() {
		throw new UnimplementedException();
	}

	public List getErrors() {
		throw new UnimplementedException();
	}

	public void setErrors(List errors) {
		throw new UnimplementedException();
	}

	public Object getPE(String name) {
		throw new UnimplementedException();
	}

	public Object getGE(String name) {
		throw new UnimplementedException();
	}

	public Entity getNotation(String name) {
		throw new UnimplementedException();
	}

	public String[] getGEs() {
		throw new UnimplementedException();
	}

	public String[] getPEs() {
		throw new UnimplementedException();
	}

	public String[] getNotations() {
		throw new UnimplementedException();
	}

	public boolean isDTD() {
		throw new UnimplementedException();
	}

	public boolean isXMLSchema() {
		throw new UnimplementedException();
	}

	public IWalker clone(IWalker dtdWalker) {
		throw new UnimplementedException();
	}

	public IWalker unionWalker(IWalker other) {
		throw new UnimplementedException();
	}
}
