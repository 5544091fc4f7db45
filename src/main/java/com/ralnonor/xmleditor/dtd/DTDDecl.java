package com.ralnonor.xmleditor.dtd;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The declarations of a DTD, each map in declaration order. Each map is null until its first
 * declaration is added.
 */
public class DTDDecl {

	/** ElementDecl by element name. */
	public HashMap elements;

	/** InternalEntityDecl, ExternalEntityDecl or UnparsedEntityDecl by entity name. */
	public HashMap generalEntities;

	/** InternalEntityDecl or ExternalEntityDecl by name, with its leading "%". */
	public HashMap parameterEntities;

	/** NotationDecl by notation name. */
	public HashMap notations;

	public void addElement(ElementDecl decl) {
		if (elements == null)
			elements = new LinkedHashMap();
		elements.put(decl.name, decl);
	}

	public void addGeneralEntity(EntityDecl decl) {
		if (generalEntities == null)
			generalEntities = new LinkedHashMap();
		generalEntities.put(decl.name, decl);
	}

	public void addParameterEntity(EntityDecl decl) {
		if (parameterEntities == null)
			parameterEntities = new LinkedHashMap();
		parameterEntities.put(decl.name, decl);
	}

	public void addNotation(NotationDecl decl) {
		if (notations == null)
			notations = new LinkedHashMap();
		notations.put(decl.name, decl);
	}
}
