package com.ralnonor.xmleditor.xpath;

/**
 * One result of an XPath: a node, a value or an error.
 */
public class ResultImpl {

	/**
	 * One of the codes listed on the constructor. For 0, an error, name and value hold the error's
	 * title and message.
	 */
	private int type;
	private String name;
	private String value;
	/**
	 * This is zero both for an error with no known column and for every result that is not an
	 * error.
	 */
	private int position;

	/**
	 * @param type 0 error, 1 element, 2 attribute, 3 text, 4 processing instruction, 5 comment,
	 *        6 document, 7 namespace, 8 atomic value, 9 other node
	 * @param name the node name, the value's type, or the error title
	 * @param value the node's value, the value, or the error message
	 * @param position the column of an error in the expression, else 0
	 */
	public ResultImpl(int type, String name, String value, int position) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.position = position;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getPosition() {
		return position;
	}
}
