package com.thaiopensource.relaxng.translate;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DocumentReaderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The editor's front end to Trang (com.thaiopensource:trang:20091111): translates a schema read
 * through an entity resolver into memory files. Trang bundles Jing classes that clash with the
 * Jing the rest of the program uses, so it runs in a class loader of its own, from the trang.jar
 * that the build copies beside this class, and is reached by reflection; only the JDK's classes,
 * such as org.xml.sax, are shared with it.
 */
public class Translator {

	private static final Object[] NONE = new Object[0];
	private static ClassLoader loader;

	private ErrorHandler errorHandler;
	private EntityResolver resolver;

	/**
	 * Problems are reported to errorHandler; every input, the main one and those it includes, is
	 * opened through resolver.
	 */
	public Translator(ErrorHandler errorHandler, EntityResolver resolver) {
		this.errorHandler = errorHandler;
		this.resolver = resolver;
	}

	/**
	 * Translates as Trang's "-I inType -O outType inUri outUri" does, and puts each file produced
	 * in memFiles: the main one under outUri, the others beside it under the names Trang gives
	 * them. Returns 0 when it succeeded, 1 when the translation failed and 2 for bad arguments or
	 * an unknown type; the problems go to the error handler.
	 */
	public int translate(String[] args, MemFiles memFiles) throws SAXException {
		String inType = null;
		String outType = null;
		int i = 0;
		// -I and -O pairs come first, in either order, and a later flag of a kind replaces the
		// earlier one; the loop stops at the first other argument or at a flag with no value after
		// it.
		for (; i + 1 < args.length && ("-I".equals(args[i]) || "-O".equals(args[i])); i += 2) {
			if (args[i].equals("-I"))
				inType = args[i + 1];
			else
				outType = args[i + 1];
		}
		// Exactly two arguments must follow the flags: for "-I rng -O rnc a.rng a.rnc", i ends at
		// 4 of 6.
		if (args.length - i != 2 || args[i] == null || args[i + 1] == null)
			return badArgument("expected: -I inputType -O outputType inputUri outputUri", null);
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try {
			// Trang's service and JAXP lookups go through the context class loader
			Thread.currentThread().setContextClassLoader(trangLoader());
			return translate(inType, outType, args[i], args[i + 1], memFiles);
		} catch (SAXParseException e) {
			// Thrown by the XML parser after it reported the error
			return 1;
		} catch (SAXException e) {
			// Passed on as they are, so the catch of Exception below does not wrap them;
			// SAXParseException, a subclass, is handled above.
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Trang's own failures (input, output, parameters) come after it has reported why
			if (e.getClass().getClassLoader() == loader)
				return 1;
			// Any other checked exception, such as one from the JDK's own classes, reaches the
			// caller wrapped.
			throw new SAXException(e);
		} finally {
			// Restored on every path, so the caller's context class loader is back after a failure
			// too.
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	private int translate(String inType, String outType, String inUri, String outUri, MemFiles memFiles)
		throws Exception {
		Class formats = trangClass("relaxng.translate.Formats");
		// A missing -I or -O also gives a null format, and so the same unknown-type report.
		Object inFormat = inType == null ? null
			: call(formats, "createInputFormat", new Object[] { inType });
		if (inFormat == null)
			return badArgument("unknown input type " + inType, inUri);
		Object outFormat = outType == null ? null
			: call(formats, "createOutputFormat", new Object[] { outType });
		if (outFormat == null)
			return badArgument("unknown output type " + outType, inUri);
		// The proxy class is made in Trang's loader, the one that can see the Resolver interface.
		Object resolverProxy = Proxy.newProxyInstance(loader,
			new Class[] { trangClass("resolver.Resolver") }, new ResolverHandler());
		Object schemas;
		// inType is not null here, since a null one returned above.
		if (inType.equals("rnc"))
			schemas = call(inFormat, "load",
				new Object[] { inUri, new String[0], outType, errorHandler, resolverProxy });
		else
			schemas = load(inType, inUri, outType, resolverProxy, inFormat);
		// Null means the problem was already reported, as load does for a DTD syntax error.
		if (schemas == null)
			return 1;

		// createTempFile reserves a unique name; deleting that file and making a directory of the
		// same name gives a private folder for Trang's output.
		File dir = File.createTempFile("trang", "");
		dir.delete();
		dir.mkdir();
		try {
			// The last path segment names the main output: ".../schemas/book.xsd" gives
			// "book.xsd", and a URI ending in '/' gives "schema".
			String name = outUri.substring(outUri.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			File main = new File(dir, name.length() > 0 ? name : "schema");
			// The extension for the other files is the main name's own, ".xsd" for "book.xsd"; a
			// name without a dot, or with one only in first place like ".xsd", gets "." plus the
			// output type. The Integers fit int parameters, since fits accepts anything for a
			// primitive type and reflection unboxes it.
			Object outDir = make("relaxng.output.LocalOutputDirectory", new Object[] {
				call(schemas, "getMainUri", NONE), main, dot > 0 ? name.substring(dot) : "." + outType,
				"UTF-8", new Integer(72), new Integer(2) });
			// The files are read back as UTF-8, whatever encoding the inputs had
			call(outDir, "setEncoding", new Object[] { "UTF-8" });
			call(outFormat, "output",
				new Object[] { schemas, outDir, new String[0], inType, errorHandler });
			File[] files = dir.listFiles();
			// The main file goes under outUri itself; any other file goes under its name resolved
			// against outUri.
			for (int i = 0; i < files.length; i++)
				memFiles.put(files[i].equals(main) ? outUri : Misc.getAbsUrl(outUri, files[i].getName()),
					new String(DocumentReaderFactory.read(new FileInputStream(files[i])), "UTF-8"));
			return 0;
		} finally {
			// Runs even when the translation throws; the files go first, since File.delete removes
			// only an empty directory.
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++)
				files[i].delete();
			dir.delete();
		}
	}

	/**
	 * Loads an rng, dtd or xml input as Trang's input format of that type does, but with the main
	 * input opened through the resolver: those formats read it from its URI, and Trang 20091111's
	 * dtd format reads the entities it refers to from their URIs too, not through its resolver.
	 * Returns null when a DTD has a syntax error, which is reported here.
	 */
	private Object load(String inType, String inUri, String outType, Object resolverProxy,
		Object inFormat) throws Exception {
		if (inType.equals("dtd")) {
			Object options = make("relaxng.input.dtd.Converter$Options", NONE);
			if ("xsd".equals(outType)) {
				field(options, "inlineAttlistDecls", Boolean.TRUE);
				field(options, "generateStart", Boolean.FALSE);
			}
			Object dtd;
			try {
				// The parser gets its entities through ResolverEntityManager, and so through the
				// resolver proxy, not from their URIs.
				dtd = call(make("xml.dtd.parse.DtdParserImpl", NONE), "parse", new Object[] { inUri,
					make("relaxng.input.dtd.ResolverEntityManager", new Object[] { resolverProxy }) });
			} catch (IOException e) {
				// Trang's ParseException is an IOException whose class comes from Trang's loader,
				// so it is recognized by name; other IOExceptions go on to the caller.
				if (!e.getClass().getName().equals("com.thaiopensource.xml.dtd.parse.ParseException"))
					throw e;
				// Its details are read by reflection for the same reason, and it is reported as a
				// located SAXParseException.
				errorHandler.error(new SAXParseException((String) call(e, "getMessageBody", NONE),
					null, (String) call(e, "getLocation", NONE),
					((Integer) call(e, "getLineNumber", NONE)).intValue(),
					((Integer) call(e, "getColumnNumber", NONE)).intValue()));
				return null;
			}
			Object reporter = make("relaxng.output.common.ErrorReporter",
				new Object[] { errorHandler, inFormat.getClass() });
			return call(make("relaxng.input.dtd.Converter", new Object[] { dtd, reporter, options }),
				"convert", NONE);
		}
		Object sax = make("resolver.xml.sax.SAXResolver", new Object[] { resolverProxy });
		// Opened here through the resolver proxy, so the parser never fetches the main URI itself.
		InputSource main = (InputSource) call(sax, "open", new Object[] { new InputSource(inUri) });
		XMLReader reader = (XMLReader) call(sax, "createXMLReader", NONE);
		Object datatypes = make("datatype.DatatypeLibraryLoader", NONE);
		if (inType.equals("rng"))
			return call(trangClass("relaxng.input.parse.SchemaBuilderImpl"), "parse", new Object[] {
				make("relaxng.parse.sax.SAXParseable",
					new Object[] { new SAXSource(reader, main), sax, errorHandler }),
				inUri, errorHandler, datatypes, Boolean.TRUE });
		// xml: a schema inferred from the document
		Object handler = make("xml.infer.InferHandler", new Object[] { datatypes });
		// Errors go straight to the error handler; the inferred schema is taken from the handler
		// only after a parse that did not throw.
		reader.setErrorHandler(errorHandler);
		reader.setContentHandler((ContentHandler) handler);
		reader.parse(main);
		Object schemas = make("relaxng.edit.SchemaCollection", NONE);
		call(schemas, "setMainUri", new Object[] { inUri });
		Object inferrer = make("relaxng.input.xml.Inferrer",
			new Object[] { call(handler, "getSchema", NONE) });
		((Map) call(schemas, "getSchemaDocumentMap", NONE)).put(inUri,
			make("relaxng.edit.SchemaDocument", new Object[] { field(inferrer, "grammar", null) }));
		return schemas;
	}

	private int badArgument(String message, String uri) throws SAXException {
		errorHandler.error(new SAXParseException(message, null, uri, 1, 0));
		return 2;
	}

	/**
	 * Trang's resolver: references are resolved against their base and every input is opened
	 * through the entity resolver, or from its URI when that gives nothing.
	 */
	private class ResolverHandler implements InvocationHandler {

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			// Object's methods reach the handler too: equality and hash are by identity, and any
			// method but resolve and open, toString among them, gets a fixed string.
			if (name.equals("equals"))
				return Boolean.valueOf(proxy == args[0]);
			if (name.equals("hashCode"))
				return new Integer(System.identityHashCode(proxy));
			if (!name.equals("resolve") && !name.equals("open"))
				return "Translator resolver";
			// Both resolve and open take the input as their last argument.
			Object input = args[args.length - 1];
			if (name.equals("resolve")) {
				// An input already resolved keeps its URI; otherwise its reference is made
				// absolute against its base.
				if (!Boolean.TRUE.equals(call(input, "isResolved", NONE)))
					call(input, "setUri", new Object[] { Misc.getAbsUrl(
						(String) call(args[0], "getBase", NONE),
						(String) call(args[0], "getUriReference", NONE)) });
				return null;
			}
			// An input that is already open is left as it is.
			if (Boolean.TRUE.equals(call(input, "isOpen", NONE)))
				return null;
			String uri = (String) call(input, "getUri", NONE);
			InputSource source;
			try {
				source = resolver.resolveEntity(null, uri);
			} catch (SAXException e) {
				// A checked exception that Resolver's methods do not declare would reach Trang as
				// an UndeclaredThrowableException, so it is wrapped in Trang's ResolverException.
				throw (Throwable) make("resolver.ResolverException", new Object[] { e });
			}
			// A character stream wins over a byte stream, which keeps its declared encoding; with
			// neither, the URI is opened directly.
			if (source != null && source.getCharacterStream() != null)
				call(input, "setCharacterStream", new Object[] { source.getCharacterStream() });
			else if (source != null && source.getByteStream() != null) {
				call(input, "setByteStream", new Object[] { source.getByteStream() });
				call(input, "setEncoding", new Object[] { source.getEncoding() });
			} else
				call(input, "setByteStream", new Object[] { new URL(uri).openStream() });
			return null;
		}
	}

	/**
	 * Calls the method of that name that takes args on target, a class for a static method,
	 * passing on what the method throws.
	 */
	private static Object call(Object target, String name, Object[] args) throws Exception {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		// On a class only its own declared methods count, private static ones included; on an
		// object, public methods with inherited ones. The first whose parameters fit is called, so
		// of two overloads that both fit, reflection's order picks one.
		Method[] methods = target instanceof Class ? c.getDeclaredMethods() : c.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && fits(methods[i].getParameterTypes(), args)) {
				// Needed for non-public methods and for public methods of non-public classes.
				methods[i].setAccessible(true);
				try {
					return methods[i].invoke(target instanceof Class ? null : target, args);
				} catch (InvocationTargetException e) {
					// The method's own exception reaches the caller, not the reflective wrapper;
					// rethrow throws an Error itself.
					throw rethrow(e);
				}
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name);
	}

	/**
	 * Makes an object of one of Trang's classes with the constructor that takes args.
	 */
	private static Object make(String className, Object[] args) throws Exception {
		// Declared constructors include non-public ones, hence setAccessible below.
		Constructor[] constructors = trangClass(className).getDeclaredConstructors();
		for (int i = 0; i < constructors.length; i++) {
			if (fits(constructors[i].getParameterTypes(), args)) {
				constructors[i].setAccessible(true);
				try {
					return constructors[i].newInstance(args);
				} catch (InvocationTargetException e) {
					throw rethrow(e);
				}
			}
		}
		throw new NoSuchMethodException(className);
	}

	/**
	 * Sets the field of that name of target to value, unless value is null; returns the field's
	 * value.
	 */
	private static Object field(Object target, String name, Object value) throws Exception {
		// Only a field declared by the object's own class is found, not an inherited one.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		if (value != null)
			f.set(target, value);
		return f.get(target);
	}

	private static boolean fits(Class[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++)
			if (!types[i].isPrimitive() && args[i] != null && !types[i].isInstance(args[i]))
				return false;
		return true;
	}

	private static Exception rethrow(InvocationTargetException e) {
		if (e.getTargetException() instanceof Error)
			throw (Error) e.getTargetException();
		return (Exception) e.getTargetException();
	}

	private static Class trangClass(String name) throws ClassNotFoundException {
		// Relies on trangLoader having run; until then loader is null and the lookup goes to the
		// bootstrap loader.
		return Class.forName("com.thaiopensource." + name, true, loader);
	}

	/**
	 * Trang's class loader, over trang.jar. Its parent is the platform class loader (Java 9 on),
	 * or the bootstrap one that holds the whole JDK on Java 8.
	 */
	private static synchronized ClassLoader trangLoader() throws Exception {
		if (loader == null) {
			// Looked up relative to this class's package.
			URL jar = Translator.class.getResource("trang.jar");
			if (jar == null)
				throw new FileNotFoundException("trang.jar beside " + Translator.class.getName());
			if (!jar.getProtocol().equals("file")) {
				// Packed in the program's own jar: a class loader can only read it from a file
				File copy = File.createTempFile("trang", ".jar");
				// The copy must outlast the cached loader that reads it, so it goes only when the
				// JVM exits.
				copy.deleteOnExit();
				OutputStream out = new FileOutputStream(copy);
				out.write(DocumentReaderFactory.read(jar.openStream()));
				out.close();
				jar = copy.toURI().toURL();
			}
			ClassLoader parent = null;
			try {
				// Called by reflection because the method is missing on Java 8; there the lookup
				// fails and parent stays null.
				parent = (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader", (Class[]) null)
					.invoke(null, (Object[]) null);
			} catch (NoSuchMethodException e) {
			}
			// Made once and kept for the process; the method is synchronized so concurrent first
			// calls make only one.
			loader = new URLClassLoader(new URL[] { jar }, parent);
		}
		return loader;
	}
}
