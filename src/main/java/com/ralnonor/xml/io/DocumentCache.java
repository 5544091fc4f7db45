package com.ralnonor.xml.io;

import com.ralnonor.xmleditor.resources.URIResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * The shared cache of documents by URL. A cached document is read again when its modification
 * time changes. Documents under http://www.w3.org/ are read from the copies under
 * cache/www.w3.org/ on the class path.
 */
public class DocumentCache {

	private static final String W3C = "http://www.w3.org/";
	private static final DocumentCache cache = new DocumentCache();

	/** Maps a URL to its CachedDocument. */
	private HashMap documents = new HashMap();

	public static DocumentCache getCache() {
		return cache;
	}

	/**
	 * Returns the text of the document at the URL, read through the factory.
	 *
	 * @throws FileNotFoundException when there is no such document
	 */
	public synchronized String getContents(String url, IDocumentReaderFactory factory)
		throws IOException {
		long mod = URIResource.getMod(url);
		CachedDocument doc = (CachedDocument) documents.get(url);
		if (doc != null && doc.mod == mod)
			return doc.text;
		String location = url;
		if (url.startsWith(W3C)) {
			URL copy = DocumentCache.class.getClassLoader().getResource(
				"cache/www.w3.org/" + url.substring(W3C.length()));
			if (copy == null)
				throw new FileNotFoundException(url);
			location = copy.toExternalForm();
		}
		StringBuffer sb = new StringBuffer();
		Reader r;
		try {
			r = factory.createReader(location);
		} catch (MalformedURLException e) {
			throw new FileNotFoundException(url);
		}
		try {
			char[] buf = new char[8192];
			int n;
			while ((n = r.read(buf)) > 0)
				sb.append(buf, 0, n);
		} finally {
			r.close();
		}
		doc = new CachedDocument();
		doc.mod = mod;
		doc.text = sb.toString();
		documents.put(url, doc);
		return doc.text;
	}

	private static class CachedDocument {
		long mod;
		String text;
	}
}
