package com.ralnonor.xmleditor.dtd;

/**
 * An entity declaration.
 */
public abstract class EntityDecl {

	/** The entity name; a parameter entity's starts with "%". */
	public String name;

	protected EntityDecl(String name) {
		this.name = name;
	}
}
