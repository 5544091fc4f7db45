package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;

import java.io.CharArrayWriter;

/**
 * Writes out a walker's schema.
 */
public interface IWalkerDumper {

	public CharArrayWriter dump(IWalker walker, String filename, boolean expand, int levels);

	public CharArrayWriter literalDump(IWalker walker);
}
