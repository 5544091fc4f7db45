package com.ralnonor.xmleditor.dtd;

/**
 * A notation declaration.
 */
public class NotationDecl {

	public String name;
	public String publicId;
	public String systemId;

	public NotationDecl(String name, String publicId, String systemId) {
		this.name = name;
		this.publicId = publicId;
		this.systemId = systemId;
	}
}
