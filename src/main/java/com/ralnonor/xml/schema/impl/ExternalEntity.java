package com.ralnonor.xml.schema.impl;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xml.io.IDocumentReaderFactory;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An external entity, read through the document cache. Its system id is taken relative to the
 * entity that refers to it.
 */
public class ExternalEntity {

	private String publicId;
	private String systemId;
	private IDocumentReaderFactory factory;

	public ExternalEntity(ExternalEntity parent, String publicId, String systemId,
		IDocumentReaderFactory factory) {
		this.publicId = publicId;
		this.systemId = parent == null ? systemId : Misc.getAbsUrl(parent.systemId, systemId);
		this.factory = factory;
	}

	/**
	 * Returns the entity that systemId names relative to this one.
	 */
	public ExternalEntity getEntity(String publicId, String systemId) {
		return new ExternalEntity(this, publicId, systemId, factory);
	}

	/**
	 * Appends the entity's text.
	 *
	 * @throws FileNotFoundException when the entity does not exist
	 */
	public void getContents(StringBuffer sb) throws IOException {
		if (systemId == null)
			throw new FileNotFoundException(publicId);
		sb.append(DocumentCache.getCache().getContents(systemId, factory));
	}
}
