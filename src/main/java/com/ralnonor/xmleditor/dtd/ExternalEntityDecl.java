package com.ralnonor.xmleditor.dtd;

/**
 * An external parsed entity declaration.
 */
public class ExternalEntityDecl extends EntityDecl {

	public String publicId;
	public String systemId;

	public ExternalEntityDecl(String name, String publicId, String systemId) {
		super(name);
		this.publicId = publicId;
		this.systemId = systemId;
	}
}
