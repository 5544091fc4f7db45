/*
 * A cache resolver that returns one preloaded reader for a single URL and sends every other
 * request to the superclass, with no watcher callback.
 */
package com.ralnonor.xmleditor.xerces;

import java.io.IOException;
import java.io.Reader;

public class PreloadedCacheEntityResolver
extends CacheEntityResolver {
	
	private String url;
	private Reader reader;
	
	public PreloadedCacheEntityResolver(String url,Reader reader) {
		super(null);
		this.url = url;
		this.reader = reader;
	}
	
	protected Reader internalResolve(String pubId, String sysId,String baseSysId)
		throws IOException {
		 // The match is an exact string comparison on the system id. When delegating, the base is
		 // dropped, so the superclass treats sysId as a location in its own right.
		 if (sysId != null && sysId.equals(url)) {
		 	return reader;
		 }
		 return super.internalResolve(pubId,sysId,null);
		 
	}		 		 
}
