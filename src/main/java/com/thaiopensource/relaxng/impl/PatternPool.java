package com.thaiopensource.relaxng.impl;

/**
 * Builds and memoizes the patterns of walkers. Its schema pattern builder makes the element,
 * attribute and data patterns of schemas converted from DTDs and W3C XML Schemas.
 */
public class PatternPool extends ValidatorPatternBuilder {

	final SchemaPatternBuilder schemaBuilder;

	public PatternPool() {
		this(new SchemaPatternBuilder());
	}

	/**
	 * The builder is kept so that element, attribute and data patterns are made alongside this
	 * pool's own patterns.
	 */
	private PatternPool(SchemaPatternBuilder schemaBuilder) {
		super(schemaBuilder);
		this.schemaBuilder = schemaBuilder;
	}

	/**
	 * Returns a pattern that matches what either pattern matches.
	 */
	public Pattern makeChoice(Pattern p1, Pattern p2) {
		return super.makeChoice(p1, p2);
	}
}
