package com.ralnonor.xmleditor.validate;

/**
 * One output of a transform.
 */
public interface ITransformResult {

	public char[] getContents();

	public String getSystemId();
}
