package com.thaiopensource.validate;

import com.ralnonor.util.UnimplementedException;
import com.thaiopensource.util.PropertyMap;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** PLACEHOLDER until the validation driver lands. */
public class ValidationDriver {

	public ValidationDriver(PropertyMap properties, SchemaReader schemaReader) {
	}

	public void setSchemaFragment(boolean fragment) {
		throw new UnimplementedException();
	}

	public boolean loadSchema(InputSource in) throws SAXException, IOException {
		throw new UnimplementedException();
	}

	public boolean validate(InputSource in) throws SAXException, IOException {
		throw new UnimplementedException();
	}
}
