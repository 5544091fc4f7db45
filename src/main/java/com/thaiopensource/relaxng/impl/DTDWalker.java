package com.thaiopensource.relaxng.impl;

import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A walker read from a DTD. Besides the element patterns it holds the DTD's general and parameter
 * entities and notations, in the order they were declared; it answers the entity queries itself.
 */
public class DTDWalker extends PatternWalker {

	private Map ges;
	private Map pes;
	private Map notations;
	/** The content of the elements declared ANY. */
	Pattern any;

	/**
	 * Makes a walker with no elements, to hold entities.
	 */
	public DTDWalker(PatternPool pool) {
		// Insertion-ordered maps, so that getGEs, getPEs and getNotations list names in
		// declaration order.
		this(pool, null, new LinkedHashMap(), new LinkedHashMap(), new LinkedHashMap());
	}

	DTDWalker(PatternPool pool, Pattern start, Map ges, Map pes, Map notations) {
		super(pool, start, null);
		this.ges = ges;
		this.pes = pes;
		this.notations = notations;
		// ENTITY and NOTATION values are checked against this DTD's own declarations.
		setDtdWalker(this);
	}

	/** Makes a walker over the start pattern with the entities and notations of the other. */
	DTDWalker(DTDWalker entities, Pattern start) {
		// The maps are shared, not copied, so an entity added through either walker shows in both.
		this(entities.pool, start, entities.ges, entities.pes, entities.notations);
		any = entities.any;
	}

	/**
	 * Adds a general entity, unless one of that name is already declared.
	 *
	 * @param value the replacement text of an internal entity, an Entity for an external or
	 * unparsed one
	 */
	public void addGE(String name, Object value) {
		// The first declaration of a name wins, as in XML, and later ones are ignored.
		if (!ges.containsKey(name))
			ges.put(name, value);
	}

	/**
	 * Adds a parameter entity (its name without '%'), unless one of that name is already declared.
	 *
	 * @param value the replacement text of an internal entity, an Entity for an external one
	 */
	public void addPE(String name, Object value) {
		if (!pes.containsKey(name))
			pes.put(name, value);
	}

	/**
	 * Adds a notation, unless one of that name is already declared.
	 */
	public void addNotation(Entity notation) {
		if (!notations.containsKey(notation.getName()))
			notations.put(notation.getName(), notation);
	}

	public Object getGE(String name) {
		return ges.get(name);
	}

	public Object getPE(String name) {
		return pes.get(name);
	}

	public Entity getNotation(String name) {
		return (Entity) notations.get(name);
	}

	public String[] getGEs() {
		return (String[]) ges.keySet().toArray(EMPTY);
	}

	public String[] getPEs() {
		return (String[]) pes.keySet().toArray(EMPTY);
	}

	public String[] getNotations() {
		return (String[]) notations.keySet().toArray(EMPTY);
	}

	/**
	 * Is the current content, past the attributes, that of an element declared ANY?
	 */
	public boolean isAny() {
		Pattern p = content();
		// setContent puts each attribute in a group in front of the content, so the content model
		// is the last operand of the nested groups.
		while (p instanceof GroupPattern)
			p = ((GroupPattern) p).getOperand2();
		// The patterns are compared by identity. The null test keeps a walker with no ANY pattern
		// from matching null content.
		return p != null && p == any;
	}

	public boolean isDTD() {
		return true;
	}

	/**
	 * Returns a walker over the same DTD at the root, with this DTD's entities and notations; the
	 * DTD walker given is not used, as a DTD answers for its own entities.
	 */
	public IWalker clone(IWalker dtdWalker) {
		return new DTDWalker(this, getStartPattern());
	}
}
