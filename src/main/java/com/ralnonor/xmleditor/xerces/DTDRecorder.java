/*
 * Collects the DTD declarations reported through the SAX DeclHandler and DTDHandler callbacks into
 * a single DTDDecl, which getDTDDecl returns. Element and attribute declarations share one
 * ElementDecl per element name, so an attribute list declared before its element still attaches to
 * that element. Parameter entities are identified by the leading '%' that SAX puts on their names
 * and are kept only when the constructor flag is set. General, external and unparsed entities go
 * into the general-entity table.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xmleditor.dtd.AttributeDecl;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.dtd.ElementDecl;
import com.ralnonor.xmleditor.dtd.ExternalEntityDecl;
import com.ralnonor.xmleditor.dtd.InternalEntityDecl;
import com.ralnonor.xmleditor.dtd.NotationDecl;
import com.ralnonor.xmleditor.dtd.UnparsedEntityDecl;

import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;

public class DTDRecorder
	implements DeclHandler, DTDHandler {

	private DTDDecl dtd;
	/**
	 * When false, parameter-entity declarations are dropped entirely.
	 */
	private boolean includeParameterEntities;

	public DTDRecorder(boolean includeParameterEntities) {
		dtd = new DTDDecl();
		this.includeParameterEntities = includeParameterEntities;
	}

	public DTDDecl getDTDDecl() {
		return dtd;
	}

	// DeclHandler implementation

	public void elementDecl(String name, String model)
		throws SAXException {
		// If an element is declared more than once, the last content model stored wins.
		getElement(name).model = model;
	}

	public void attributeDecl(
		String eName,
		String aName,
		String type,
		String mode,
		String value)
		throws SAXException {
		getElement(eName).addAttribute(
			new AttributeDecl(aName, type, mode, value));
	}
	
	/**
	 * Looks the element up by name and creates and registers it when absent, and the null check
	 * handles a DTDDecl whose element table does not exist yet. Example: an ATTLIST for "p"
	 * arriving first creates ElementDecl "p", and a later ELEMENT p finds it and only sets its
	 * model.
	 */
	private ElementDecl getElement(String name) {
		ElementDecl el = dtd.elements == null ? null:
			(ElementDecl) dtd.elements.get(name);
		if (el == null) {
			el = new ElementDecl(name);	
			dtd.addElement(el);
		}
		return el;
	}
	
	public void internalEntityDecl(String name, String value)
		throws SAXException {
		InternalEntityDecl intEnt = new InternalEntityDecl(name,value);
		// For example, "%common" goes to the parameter table or is discarded depending on the
		// flag, while "common" always goes to the general table.
		if (!name.startsWith("%")) {
			dtd.addGeneralEntity(intEnt);
		} else if (includeParameterEntities)
			dtd.addParameterEntity(intEnt);
	}

	public void externalEntityDecl(
		String name,
		String publicId,
		String systemId)
		throws SAXException {
		ExternalEntityDecl extEnt = new ExternalEntityDecl(name,publicId,systemId);
		if (!name.startsWith("%")) {
			dtd.addGeneralEntity(extEnt);
		} else if (includeParameterEntities)
			dtd.addParameterEntity(extEnt);
	}

	// DTDHandler implementation

	public void notationDecl(
		String name,
		String publicId,
		String systemId)
		throws SAXException {
			NotationDecl decl = new NotationDecl(name,publicId,systemId);
			dtd.addNotation(decl);
	}

	public void unparsedEntityDecl(
		String name,
		String publicId,
		String systemId,
		String notationName)
		throws SAXException {
			UnparsedEntityDecl unparsedEnt =
				new UnparsedEntityDecl(
					name,
					publicId,
					systemId,
					notationName);
			// Unparsed entities share the general-entity table with parsed ones.
			dtd.addGeneralEntity(unparsedEnt);
	}

}
