package com.thaiopensource.relaxng.impl;

import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.validate.AbstractSchema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;

/**
 * A schema of one start pattern. It takes the place of Jing's own, whose fields are private, so
 * that the editor can read the start pattern.
 */
public class PatternSchema extends AbstractSchema {

	/**
	 * The builder the validators start from; each validator gets its own ValidatorPatternBuilder
	 * over it.
	 */
	public final SchemaPatternBuilder spb;
	public final Pattern start;

	public PatternSchema(SchemaPatternBuilder spb, Pattern start, PropertyMap properties) {
		super(properties);
		this.spb = spb;
		this.start = start;
	}

	/**
	 * A fresh builder per validator, over the shared schema builder, reporting to the properties'
	 * error handler.
	 */
	public Validator createValidator(PropertyMap properties) {
		return new PatternValidator(start, new ValidatorPatternBuilder(spb),
			ValidateProperty.ERROR_HANDLER.get(properties));
	}
}
