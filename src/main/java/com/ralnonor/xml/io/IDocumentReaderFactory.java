package com.ralnonor.xml.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Opens documents for reading.
 */
public interface IDocumentReaderFactory {

	/**
	 * Opens a reader on the document at the URL, decoded as an XML entity is: by its byte-order
	 * mark or encoding declaration, else as UTF-8.
	 *
	 * @throws java.io.FileNotFoundException when there is no such document
	 */
	public Reader createReader(String url) throws IOException;
}
