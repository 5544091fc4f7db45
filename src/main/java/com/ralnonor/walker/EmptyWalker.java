package com.ralnonor.walker;

import java.util.List;

/**
 * A walker with no schema: it lists no names, accepts nothing and answers false or null.
 */
public class EmptyWalker implements IWalker {

	private static final String[] EMPTY = new String[0];
	private static final String[][] NO_NCS = new String[0][];

	public String[] getElements() {
		return EMPTY;
	}

	public String[] getRequiredElements() {
		return EMPTY;
	}

	public String[] getRepeatingElements() {
		return EMPTY;
	}

	public String[] getElementTypes() {
		return EMPTY;
	}

	public String[] getAttributes() {
		return EMPTY;
	}

	public String[] getRequiredAttributes() {
		return EMPTY;
	}

	public String[] getAttributeValues(String ns, String lname, String qname) {
		return EMPTY;
	}

	public String[] getAttributeTypes(String ns, String lname, String qname) {
		return EMPTY;
	}

	public String[] getTextValues() {
		return EMPTY;
	}

	public String[][] getElementNameClasses() {
		return NO_NCS;
	}

	public String[][] getAttributeNameClasses() {
		return NO_NCS;
	}

	public boolean acceptElement(String ns, String lname, String qname) {
		return false;
	}

	public boolean acceptAttribute(String ns, String lname, String qname, String value, DocumentContext context) {
		return false;
	}

	public boolean acceptAttributeSkipValue(String ns, String lname, String qname) {
		return false;
	}

	public boolean acceptEndAttributes() {
		return false;
	}

	public boolean acceptTextValue(String text, DocumentContext context) {
		return false;
	}

	public boolean acceptEndTag(String ns, String lname, String qname) {
		return false;
	}

	public void skipAttributeValue() {
	}

	public void skipAttributes() {
	}

	public void skipContents() {
	}

	public boolean isAny() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean isMixed() {
		return false;
	}

	public boolean canContainText() {
		return false;
	}

	public boolean isTextOnly() {
		return false;
	}

	public boolean isElementOnly() {
		return false;
	}

	public void setContext(IWalkerContext context) {
	}

	public IWalkerContext getContext() {
		return null;
	}

	public void setRootContext() {
	}

	public void setElementContext(String ns, String lname, String qname) {
	}

	public String getError() {
		return null;
	}

	public boolean hasErrors() {
		return false;
	}

	public List getErrors() {
		return null;
	}

	public void setErrors(List errors) {
	}

	public Object getPE(String name) {
		return null;
	}

	public Object getGE(String name) {
		return null;
	}

	public Entity getNotation(String name) {
		return null;
	}

	public String[] getGEs() {
		return EMPTY;
	}

	public String[] getPEs() {
		return EMPTY;
	}

	public String[] getNotations() {
		return EMPTY;
	}

	public boolean isDTD() {
		return false;
	}

	public boolean isXMLSchema() {
		return false;
	}

	public IWalker clone(IWalker dtdWalker) {
		return null;
	}

	public IWalker unionWalker(IWalker other) {
		return null;
	}
}
