/*
 * Renders the start pattern of a Jing PatternWalker as text into a CharArrayWriter. It can be
 * pretty-printed, with optional expansion down to a level limit, or written in DumpPattern's
 * literal form. Any other walker, or null, gives null.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.validate.IWalkerDumper;
import com.thaiopensource.relaxng.impl.DumpPattern;
import com.thaiopensource.relaxng.impl.Pattern;
import com.thaiopensource.relaxng.impl.PatternPrettyPrinter;
import com.thaiopensource.relaxng.impl.PatternWalker;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

public class RELAXNGWalkerDumper implements IWalkerDumper {
	
	/**
	 * The output starts with an XML declaration line, then the filename on its own line when one
	 * is given, and then the pattern. Closing the PrintWriter flushes everything into the returned
	 * writer.
	 */
	public CharArrayWriter dump(IWalker walker,String filename, boolean expand, int numberOfLevels) {
		if (walker != null && walker instanceof PatternWalker) {
			Pattern start = ((PatternWalker) walker).getStartPattern();
			CharArrayWriter caw = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(caw);
			pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			if (filename != null) {
				pw.println(filename);		
			}
			PatternPrettyPrinter.dump(pw,start,expand,numberOfLevels);
			pw.close();
			
			return caw;
		} else
			return null;
	}
	
	/**
	 * Unlike dump, this writes no declaration or filename header, only DumpPattern's output for
	 * the start pattern.
	 */
	public CharArrayWriter literalDump(IWalker walker) {
		if (walker != null && walker instanceof PatternWalker) {
		Pattern start = ((PatternWalker) walker).getStartPattern();
		CharArrayWriter caw = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(caw);
		DumpPattern dp = new DumpPattern();
		dp.dump(start,pw);
		pw.close();
			
			return caw;
		} else
			return null;
	}	
}
