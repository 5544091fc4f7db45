package com.ralnonor.xmleditor.dtd;

/**
 * An unparsed entity declaration.
 */
public class UnparsedEntityDecl extends ExternalEntityDecl {

	public String notation;

	public UnparsedEntityDecl(String name, String publicId, String systemId, String notation) {
		super(name, publicId, systemId);
		this.notation = notation;
	}
}
