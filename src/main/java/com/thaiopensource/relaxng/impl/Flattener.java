package com.thaiopensource.relaxng.impl;

import com.ralnonor.walker.IWalker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Cuts a pattern walker's schema down to its first levels of nested elements.
 */
public class Flattener {

	/**
	 * These fields are the state of one flatten call and are reset by each call.
	 */
	private PatternPool pool;
	private int levels;
	/** The copies made, by element and depth. */
	private Map copies = new HashMap();

	/**
	 * Returns a new walker (same pool, same DTD walker) over a copy of the walker's start pattern
	 * in which the elements nested deeper than levels keep their names and have empty content; a
	 * walker that is not a pattern walker is returned as it is.
	 */
	public IWalker flatten(IWalker walker, int levels) {
		if (!(walker instanceof PatternWalker))
			return walker;
		PatternWalker pw = (PatternWalker) walker;
		this.pool = pw.pool;
		this.levels = levels;
		// Copies from an earlier call belong to another pattern.
		copies.clear();
		// The DTD walker is kept, so entity and notation queries still answer from the original
		// DTD.
		return new PatternWalker(pool, copy(pw.getStartPattern(), 1), pw.getDtdWalker());
	}

	/** Copies p, whose elements are at the given depth (the root elements at 1). */
	private Pattern copy(Pattern p, int depth) {
		if (p instanceof ElementPattern) {
			ElementPattern e = (ElementPattern) p;
			// All depths past levels share one key, so each deep element is copied once with empty
			// content, and recursive content stops there.
			if (depth > levels)
				depth = levels + 1;
			// The key is the element and its depth: the same element at depth 1 and at depth 2 may
			// need different copies.
			Object key = Arrays.asList(new Object[] {e, new Integer(depth)});
			Pattern copy = (Pattern) copies.get(key);
			if (copy == null) {
				Pattern content = depth > levels ? pool.makeEmpty()
					: copy(e.getContent(), depth + 1);
				copy = pool.schemaBuilder.makeElement(e.getNameClass(), content, e.getLocator());
				copies.put(key, copy);
			}
			return copy;
		}
		if (p instanceof ChoicePattern)
			return pool.makeChoice(copy(((ChoicePattern) p).getOperand1(), depth),
				copy(((ChoicePattern) p).getOperand2(), depth));
		if (p instanceof GroupPattern)
			return pool.makeGroup(copy(((GroupPattern) p).getOperand1(), depth),
				copy(((GroupPattern) p).getOperand2(), depth));
		if (p instanceof InterleavePattern)
			return pool.makeInterleave(copy(((InterleavePattern) p).getOperand1(), depth),
				copy(((InterleavePattern) p).getOperand2(), depth));
		if (p instanceof OneOrMorePattern)
			return pool.makeOneOrMore(copy(((OneOrMorePattern) p).getOperand(), depth));
		// Attributes, text, data, values, lists, empty and not allowed hold no elements.
		return p;
	}
}
