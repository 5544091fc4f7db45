package com.ralnonor.xmleditor.dtd;

/**
 * An internal entity declaration.
 */
public class InternalEntityDecl extends EntityDecl {

	/** The replacement text. */
	public String value;

	public InternalEntityDecl(String name, String value) {
		super(name);
		this.value = value;
	}
}
