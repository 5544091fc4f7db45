package com.thaiopensource.relaxng.impl;

import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.validate.AbstractSchema;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.Validator;

/**
 * Two schemas that a document must both satisfy, such as a pattern schema and its ID-type
 * schema. It takes the place of Jing's own, whose fields are private, so that the editor can
 * read the two schemas.
 */
public class CombineSchema extends AbstractSchema {

	public final Schema schema1;
	public final Schema schema2;

	public CombineSchema(Schema schema1, Schema schema2, PropertyMap properties) {
		super(properties);
		this.schema1 = schema1;
		this.schema2 = schema2;
	}

	/**
	 * Each call makes a fresh validator from each schema with the same properties, and a document
	 * must satisfy both.
	 */
	public Validator createValidator(PropertyMap properties) {
		return new CombineValidator(schema1.createValidator(properties),
			schema2.createValidator(properties));
	}
}
