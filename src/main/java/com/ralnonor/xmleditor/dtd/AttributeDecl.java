package com.ralnonor.xmleditor.dtd;

/**
 * An attribute declaration.
 */
public class AttributeDecl {

	public String name;

	/** The type as SAX gives it, such as "CDATA", "ID" or "(a|b)". */
	public String type;

	/** "#IMPLIED", "#REQUIRED", "#FIXED" or null. */
	public String mode;

	/** The default value, or null. */
	public String value;

	public AttributeDecl(String name, String type, String mode, String value) {
		this.name = name;
		this.type = type;
		this.mode = mode;
		this.value = value;
	}
}
