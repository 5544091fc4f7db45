package com.ralnonor.xmleditor.xerces;

/**
 * These are the feature and property identifiers shared by the Xerces validators.
 */
public interface Xerces2Constants {
    /**
     * This is loaded by class name through XMLReaderFactory, so the Xerces SAX parser must be on
     * the classpath.
     */
    public static String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    /** Namespaces feature id (http://xml.org/sax/features/namespaces). */
    public static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";

    /** Validation feature id (http://xml.org/sax/features/validation). */
    public static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";

    /** Schema validation feature id (http://apache.org/xml/features/validation/schema). */
    public static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";

    /**
     * Schema full checking feature id
     * (http://apache.org/xml/features/validation/schema-full-checking).
     */
    public static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";

    /** Continue after fatal error feature id */
    public static final String CONTINUE_AFTER_FATAL_ERROR_ID = "http://apache.org/xml/features/continue-after-fatal-error";

    /** The http://apache.org/xml/features/validation/dynamic feature id */
    public static final String VALIDATION_DYNAMIC = "http://apache.org/xml/features/validation/dynamic";

    // Defaults

    /** Default namespaces support (true). */
    public static final boolean DEFAULT_NAMESPACES = true;

    /** Default validation support (false). */
    public static final boolean DEFAULT_VALIDATION = false;

    /** Default Schema validation support (false). */
    public static final boolean DEFAULT_SCHEMA_VALIDATION = false;

    /** Default Schema full checking support (false). */
    public static final boolean DEFAULT_SCHEMA_FULL_CHECKING = false;

}
