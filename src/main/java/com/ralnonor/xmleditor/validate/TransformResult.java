package com.ralnonor.xmleditor.validate;

/**
 * One output of a transform, held in memory.
 */
public class TransformResult implements ITransformResult {

	private char[] contents;
	private String systemId;

	/**
	 * The array is stored as given, not copied, so later changes to it show through getContents.
	 */
	public TransformResult(char[] contents, String systemId) {
		this.contents = contents;
		this.systemId = systemId;
	}

	public char[] getContents() {
		return contents;
	}

	public String getSystemId() {
		return systemId;
	}
}
