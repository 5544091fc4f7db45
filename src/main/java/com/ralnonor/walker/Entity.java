package com.ralnonor.walker;

/**
 * An external or unparsed entity, or a notation, of a DTD.
 */
public class Entity {

	private String name;
	private String publicId;
	private String systemId;
	private String notation;

	public Entity(String name, String publicId, String systemId, String notation) {
		this.name = name;
		this.publicId = publicId;
		this.systemId = systemId;
		this.notation = notation;
	}

	public String getName() {
		return name;
	}

	public String getPublicId() {
		return publicId;
	}

	public String getSystemId() {
		return systemId;
	}

	/** The notation of an unparsed entity; null for others. */
	public String getNotation() {
		return notation;
	}
}
