package com.thaiopensource.validate;

import com.thaiopensource.relaxng.impl.SchemaReaderImpl;
import com.thaiopensource.relaxng.parse.BuildException;
import com.thaiopensource.relaxng.parse.Div;
import com.thaiopensource.relaxng.parse.Grammar;
import com.thaiopensource.relaxng.parse.GrammarSection;
import com.thaiopensource.relaxng.parse.IllegalSchemaException;
import com.thaiopensource.relaxng.parse.Include;
import com.thaiopensource.relaxng.parse.IncludedGrammar;
import com.thaiopensource.relaxng.parse.Location;
import com.thaiopensource.relaxng.parse.Parseable;
import com.thaiopensource.relaxng.parse.ParsedPattern;
import com.thaiopensource.relaxng.parse.SchemaBuilder;
import com.thaiopensource.relaxng.parse.Scope;
import com.thaiopensource.relaxng.parse.compact.CompactParseable;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.rng.CompactSchemaReader;
import com.thaiopensource.xml.sax.CountingErrorHandler;
import com.thaiopensource.xml.sax.XMLReaderCreator;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads a schema and validates documents against it. It takes the place of Jing's own driver and
 * adds schema fragments: while the fragment flag is on, a compact-syntax module whose top-level
 * grammar has no start (a file of definitions that other schemas include) loads as if it had
 * "start |= notAllowed", and is checked for everything else. Every problem goes to the error
 * handler of the properties; the XML readers for schema and document come from their XML reader
 * creator and resolve entities with their entity resolver.
 */
public class ValidationDriver {

	/** Reads compact syntax like Jing's reader, but the module is parsed as a fragment. */
	private static final SchemaReader fragmentReader = new SchemaReaderImpl() {
		// Called for each schema this reader loads; only the module's own parse is wrapped, while
		// its includes and external references parse as usual.
		protected Parseable createParseable(XMLReaderCreator xrc, InputSource in, ErrorHandler eh) {
			final Parseable parseable = new CompactParseable(in, eh);
			return new Parseable() {
				public ParsedPattern parse(SchemaBuilder sb, Scope scope)
					throws BuildException, IllegalSchemaException {
					// The module's scope marks which grammar is the top-level one, see Fragment.
					return parseable.parse((SchemaBuilder) Fragment.proxy(SchemaBuilder.class,
						new Fragment(sb, sb, scope, null)), scope);
				}
				public ParsedPattern parseInclude(String uri, SchemaBuilder sb, IncludedGrammar g)
					throws BuildException, IllegalSchemaException {
					return parseable.parseInclude(uri, sb, g);
				}
				public ParsedPattern parseExternal(String uri, SchemaBuilder sb, Scope scope)
					throws BuildException, IllegalSchemaException {
					return parseable.parseExternal(uri, sb, scope);
				}
			};
		}
	};

	private final PropertyMap schemaProperties;
	private final PropertyMap instanceProperties;
	private final CountingErrorHandler eh;
	private final SchemaReader sr;
	private boolean fragment;
	private Schema schema;
	private Validator validator;
	private XMLReader xr;

	/**
	 * Creates a driver that reads schemas with the schema reader.
	 */
	public ValidationDriver(PropertyMap properties, SchemaReader schemaReader) {
		PropertyMapBuilder builder = new PropertyMapBuilder(properties);
		// Put in before either map is taken, so schema and documents are both read through the
		// resolving creator.
		ValidateProperty.XML_READER_CREATOR.put(builder, new ResolvingCreator(
			ValidateProperty.XML_READER_CREATOR.get(properties),
			ValidateProperty.ENTITY_RESOLVER.get(properties)));
		// Taken before the counting handler is put in, so schema errors go straight to the
		// caller's handler and are not counted.
		schemaProperties = builder.toPropertyMap();
		eh = new CountingErrorHandler(ValidateProperty.ERROR_HANDLER.get(properties));
		// Documents report through the counting handler, which validate resets and reads.
		ValidateProperty.ERROR_HANDLER.put(builder, eh);
		instanceProperties = builder.toPropertyMap();
		sr = schemaReader;
	}

	/**
	 * Sets whether the next compact-syntax schemas load as fragments, with no start needed. It
	 * changes nothing for other schema readers; the caller resets it.
	 */
	public void setSchemaFragment(boolean fragment) {
		this.fragment = fragment;
	}

	/**
	 * Loads the schema. Returns false if it is incorrect, its errors having gone to the error
	 * handler.
	 */
	public boolean loadSchema(InputSource in) throws SAXException, IOException {
		try {
			// An identity check against the compact reader's singleton: any other reader ignores
			// the flag.
			schema = (fragment && sr == CompactSchemaReader.getInstance() ? fragmentReader : sr)
				.createSchema(in, schemaProperties);
			// A validator made from the previous schema is dropped; the next validate creates one.
			validator = null;
			return true;
		} catch (IncorrectSchemaException e) {
			// The schema's errors have already gone to the properties' error handler.
			return false;
		}
	}

	/**
	 * Validates the document against the loaded schema. Returns true if it is valid, its errors
	 * having gone to the error handler otherwise.
	 */
	public boolean validate(InputSource in) throws SAXException, IOException {
		// loadSchema must have succeeded first; schema is null until then.
		if (validator == null)
			validator = schema.createValidator(instanceProperties);
		// One reader serves every document, with the counting handler as its error handler.
		if (xr == null) {
			xr = ValidateProperty.XML_READER_CREATOR.get(instanceProperties).createXMLReader();
			xr.setErrorHandler(eh);
		}
		// The count covers only this document.
		eh.reset();
		xr.setContentHandler(validator.getContentHandler());
		DTDHandler dh = validator.getDTDHandler();
		if (dh != null)
			xr.setDTDHandler(dh);
		try {
			xr.parse(in);
			return !eh.getHadErrorOrFatalError();
		} finally {
			// Reset even when parsing throws, so the next document starts the validator anew.
			validator.reset();
		}
	}

	/** Creates XML readers that resolve entities with the entity resolver. */
	private static class ResolvingCreator implements XMLReaderCreator {
		private final XMLReaderCreator xrc;
		private final EntityResolver resolver;

		ResolvingCreator(XMLReaderCreator xrc, EntityResolver resolver) {
			this.xrc = xrc;
			this.resolver = resolver;
		}

		public XMLReader createXMLReader() throws SAXException {
			XMLReader reader = xrc.createXMLReader();
			if (resolver != null)
				reader.setEntityResolver(resolver);
			return reader;
		}
	}

	/**
	 * Passes the parser's calls on to the schema builder, or to a grammar made in the module's
	 * own scope and the divisions and includes of that grammar, noting whether start is defined
	 * there. When the grammar ends without start, start is first defined as notAllowed, so that
	 * every other check of the grammar still runs.
	 */
	private static class Fragment implements InvocationHandler {
		private final Object target;
		private final SchemaBuilder sb;
		/** The scope of the module, while calls go to the schema builder; else null. */
		private final Scope root;
		/** Whether the grammar defines start, shared with its divisions and includes. */
		private final boolean[] start;

		Fragment(Object target, SchemaBuilder sb, Scope root, boolean[] start) {
			this.target = target;
			this.sb = sb;
			this.root = root;
			this.start = start;
		}

		static Object proxy(Class type, Fragment handler) {
			// The proxy class is defined in the interface's own class loader.
			return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			Class type = m.getReturnType();
			// root is null for a grammar, division or include handler; a define of start in any of
			// them sets the shared flag.
			if (root == null && m.getName().equals("define") && GrammarSection.START.equals(args[0]))
				start[0] = true;
			else if (root == null && m.getName().equals("endGrammar") && !start[0]) {
				Location loc = (Location) args[0];
				((Grammar) target).define(GrammarSection.START, GrammarSection.COMBINE_CHOICE,
					sb.makeNotAllowed(loc, null), loc, null);
			}
			Object result;
			try {
				result = m.invoke(target, args);
			} catch (InvocationTargetException e) {
				// The target's own exception, such as a BuildException, reaches the parser instead
				// of the reflective wrapper.
				throw e.getTargetException();
			}
			// Only the grammar made in the module's scope is tracked, with a fresh flag; nested
			// grammars and other builder results pass through unwrapped.
			if (root != null && type == Grammar.class && args[0] == root)
				return proxy(type, new Fragment(result, sb, null, new boolean[1]));
			// Divisions and includes share the grammar's flag, so start defined in any of them
			// counts for the whole grammar; their own divisions and includes are wrapped the same
			// way at any depth.
			if (root == null && (type == Div.class || type == Include.class))
				return proxy(type, new Fragment(result, sb, null, start));
			return result;
		}
	}
}
