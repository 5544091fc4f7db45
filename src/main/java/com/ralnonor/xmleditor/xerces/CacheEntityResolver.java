/*
 * Resolves external entities and stylesheet URIs for Xerces XNI, SAX and JAXP transformers. It
 * reads the resource's whole text through ExternalEntity and the plug-in's document reader
 * factory, then hands it back as an in-memory reader. All three entry points share
 * internalResolve, and when that returns null they return null so the caller can fall back to its
 * own resolution. Each resource that does resolve is reported to the optional
 * ResourceWatcherCallback.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.log.Log;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

public class CacheEntityResolver
	implements XMLEntityResolver,EntityResolver,URIResolver {
	
	/**
	 * May be null, in which case resolved resources are not reported for watching.
	 */
	private ResourceWatcherCallback rwCallback;
	
	public CacheEntityResolver(ResourceWatcherCallback rwCallback) {
		this.rwCallback = rwCallback;
	}

	/**
	 * The XNI entry point. The expanded system id is the one watched, while the returned source
	 * keeps the literal and base ids so that relative references inside the entity still resolve
	 * against the original base. An IOException is rethrown wrapped in an XNIException.
	 */
	public XMLInputSource resolveEntity(XMLResourceIdentifier xmlResourceIdentifier)
		throws XNIException, IOException {
			
		try {			
			Reader r;
			if ((r = internalResolve(xmlResourceIdentifier.getPublicId(),
					xmlResourceIdentifier.getLiteralSystemId(),
					xmlResourceIdentifier.getBaseSystemId())) != null) {
				String pubId = xmlResourceIdentifier.getPublicId();
				String litSysId = xmlResourceIdentifier.getLiteralSystemId();
				String expSysId = xmlResourceIdentifier.getExpandedSystemId();
				if (rwCallback != null)
					rwCallback.watchResource(expSysId);
				return new XMLInputSource(pubId,
							  litSysId,
							  xmlResourceIdentifier.getBaseSystemId(),
							  r,
							  "UTF-8");
			}
			return null;
		} catch (IOException ioe) {
			throw new XNIException(ioe);
		}
	}
		
	/**
	 * The SAX entry point has no base, so the system id is passed on as given. Only a non-null
	 * system id is reported for watching.
	 */
	public org.xml.sax.InputSource resolveEntity(String publicId, String systemId)
		throws SAXException, IOException {
		try {
			Reader r;
			if ((r = internalResolve(publicId, systemId, null)) != null) {
				if (systemId != null && rwCallback != null)
				    rwCallback.watchResource(systemId);
				org.xml.sax.InputSource source = new org.xml.sax.InputSource(r);
				source.setPublicId(publicId);
				source.setSystemId(systemId);
				return source;
			} else {
				return null;
			}
		} catch (IOException ioe) {
			throw new SAXException(ioe);
		}
	}

	/**
	 * With a base, an entity is built for the base location and getEntity resolves pubId and sysId
	 * against it. Without a base, sysId itself is used as the entity's location. The contents are
	 * read fully into a buffer before the reader is returned.
	 */
	protected Reader internalResolve(String pubId, String sysId, String baseSysId)
		throws IOException {
	
		DocumentCache.getCache();
		StringBuffer sb = new StringBuffer();
		IDocumentReaderFactory dFactory = PluginFactoryExtension.getFactory();		
		ExternalEntity externalEntity;
		if (baseSysId != null)
			externalEntity = new ExternalEntity(null,
									    pubId,
									    baseSysId,
									    dFactory).getEntity(pubId,sysId);
		else
			externalEntity = new ExternalEntity(null,
							    pubId,
							    sysId,
							    dFactory);
		
		try {
			externalEntity.getContents(sb);
			return new StringReader(sb.toString());
		} catch (FileNotFoundException fnfe) {
			// Let something else handle it
		} catch (IOException ioe) {
			// Other read failures are logged rather than thrown, so the caller only sees null and
			// the parser falls back.
			Log.log(ioe);
		}
		return null;
	}
	
	/**
	 * The JAXP entry point. The reported and watched system id is href made absolute against base
	 * with Misc.getAbsUrl, or href as it is when base is null. internalResolve still receives the
	 * raw href and base.
	 */
	public Source resolve(String href,String base)
		throws TransformerException {
			String sysId = base != null ? Misc.getAbsUrl(base,href) : href;
			try {
			Reader r;
			if ((r = internalResolve(null, href, base)) != null) {
				if (rwCallback != null)
					rwCallback.watchResource(sysId);
				org.xml.sax.InputSource source = new org.xml.sax.InputSource(r);
				source.setSystemId(sysId);
				return new SAXSource(source);
			}
			return null;
		} catch (IOException ioe) {
			throw new TransformerException(ioe);
		}				
	}
}
