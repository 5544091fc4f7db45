package com.thaiopensource.relaxng.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;
import org.relaxng.datatype.DatatypeLibraryFactory;
import org.relaxng.datatype.ValidationContext;
import org.relaxng.datatype.helpers.DatatypeLibraryLoader;

/**
 * Makes datatypes with the libraries that DatatypeLibraryLoader finds (as Jing does), and records
 * the name and parameters each datatype is made with: Jing's datatypes do not know them.
 */
public class DatatypeRecorder implements DatatypeLibraryFactory {

	/** Each datatype made to its record: its type name, then its parameters' names and values. */
	private static final Map RECORDS = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Finds the libraries in the same way Jing does.
	 */
	private final DatatypeLibraryFactory loader = new DatatypeLibraryLoader();

	/** The XML Schema datatypes, made here, for the walker factories that make types by name. */
	static final DatatypeLibrary XSD_TYPES = new DatatypeRecorder()
		.createDatatypeLibrary("http://www.w3.org/2001/XMLSchema-datatypes");

	/**
	 * Returns the record of a datatype: the name of the type it was made from, then the name and
	 * value of each parameter; null for a datatype not made here.
	 */
	static String[] getRecord(Datatype dt) {
		return (String[]) RECORDS.get(dt);
	}

	public DatatypeLibrary createDatatypeLibrary(String uri) {
		final DatatypeLibrary library = loader.createDatatypeLibrary(uri);
		if (library == null)
			return null;
		return new DatatypeLibrary() {
			public DatatypeBuilder createDatatypeBuilder(String name) throws DatatypeException {
				final DatatypeBuilder builder = library.createDatatypeBuilder(name);
				// The record is filled as parameters arrive and is read when the datatype is made.
				final List record = new ArrayList();
				record.add(name);
				return new DatatypeBuilder() {
					public void addParameter(String param, String value, ValidationContext context)
						throws DatatypeException {
						builder.addParameter(param, value, context);
						// The parameter is recorded after the builder accepts it, so one that is
						// rejected is not listed.
						record.add(param);
						record.add(value);
					}

					public Datatype createDatatype() throws DatatypeException {
						return record(builder.createDatatype(), record);
					}
				};
			}

			public Datatype createDatatype(String name) throws DatatypeException {
				// Made without a builder, so the record is the name alone.
				return record(library.createDatatype(name), Collections.singletonList(name));
			}
		};
	}

	private static Datatype record(Datatype dt, List record) {
		// Weak keys let unused datatypes be collected with their records. The map is synchronized
		// because every recorder shares it.
		RECORDS.put(dt, record.toArray(new String[record.size()]));
		return dt;
	}
}
