package com.ralnonor.xmleditor.dtd;

import java.util.ArrayList;

/**
 * An element declaration and its attribute declarations.
 */
public class ElementDecl {

	public String name;

	/** The content model as SAX gives it, such as "(a|b)*" or "EMPTY"; null until declared. */
	public String model;

	/** The AttributeDecls in declaration order. */
	public ArrayList attributes = new ArrayList();

	public ElementDecl(String name) {
		this.name = name;
	}

	public void addAttribute(AttributeDecl decl) {
		attributes.add(decl);
	}
}
