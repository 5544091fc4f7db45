package com.ralnonor.xml;

/**
 * A position in a document.
 */
public interface LocatorInfo {

	public String getPublicId();

	public String getSystemId();

	public int getLineNumber();

	public int getColumnNumber();
}
