/*
 * An empty class with no fields or methods.
 */
package com.ralnonor.xmleditor.xerces;

public class PSVIGrabber {
}
