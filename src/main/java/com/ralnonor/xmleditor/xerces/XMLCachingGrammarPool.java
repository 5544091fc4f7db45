/*
 * Caches parsed Xerces grammars in one static map that every pool instance shares. The map is
 * keyed by target namespace, with DTDs under the empty namespace, and each value is a soft
 * reference to a singly linked chain of CachedGrammar nodes. Xerces calls retrieveGrammar, which
 * checks the configured namespace mapping, the system id and the schema location hints against the
 * cache, and otherwise loads schemas through XercesSchemaReader; cacheGrammars stores grammars
 * Xerces parsed itself. Each node records its source's modification stamp and is dropped once that
 * stamp changes. getWalker turns the whole cache into one walker of schema and DTD entity
 * information, and every access to the map synchronizes on it.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Misc;
import com.ralnonor.util.UnimplementedException;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.log.Log;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.resources.URIResource;
import com.thaiopensource.relaxng.impl.DTDWalker;
import com.thaiopensource.relaxng.impl.PatternPool;
import com.thaiopensource.relaxng.impl.SchemaWalkerFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLEntityDecl;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XMLSchemaDescription;

public class XMLCachingGrammarPool implements XMLGrammarPool
{
	/////////////////////////////////////////////////////////////////////////////// Fields & Properties
    private ResourceWatcherCallback rwcb;
    private ErrorCallback ecb;
    private String noNamespaceSchemaLocation;
    /**
     * Maps a namespace to a schema URI, taken from the first two items of each constructor triple;
     * retrieveGrammar tries the mapped URI before any other candidate.
     */
    private HashMap nsmap = new HashMap();
    /**
     * Maps a namespace to a default prefix, filled only for triples whose third item is non-empty,
     * and handed to each walker that getWalker builds.
     */
    private HashMap pfxmap = new HashMap();
    /**
     * Set by lockPool; while it is true cacheGrammars stores nothing, but the loads in
     * retrieveGrammar still add to the cache.
     */
    private boolean fLocked;
    
    /**
     * Static, so all pools see one cache. The soft reference holds only the chain head and the
     * other nodes are reachable through next, so when the collector clears the reference the whole
     * chain for that namespace goes, and a later lookup removes the dead entry.
     */
    private static HashMap grammarMap = new HashMap();
    private static final EmptyWalker EMPTY_WALKER = new EmptyWalker();
    /**
     * URIs whose walker conversion already failed and was logged; because it is static, each URI
     * is logged once no matter how many pools hit it.
     */
    private static final HashSet alreadyReportedInternalErrors = new HashSet();
	/**
	 * Each getMod call with an empty URI takes this value and increments it, so two such calls
	 * never return the same stamp: a DTD cached with stamp 1 is later checked against 2 and counts
	 * as out of date.
	 */
	private static long uniqueMod = 1;	// used for grammars w/o a systemId - e.g. DTDs
    
    
    /////////////////////////////////////////////////////////////////////////////// Constructor

    public XMLCachingGrammarPool(String ns2uris[], String noNamespaceSchemaLocation, ErrorCallback ecb, ResourceWatcherCallback rwcb)
    {
    	this.noNamespaceSchemaLocation = noNamespaceSchemaLocation;
        this.ecb = ecb;
        this.rwcb = rwcb;
        
        // ns2uris is read as triples of namespace, schema URI and prefix, so its length must be a
        // multiple of three or the ii+1 and ii+2 reads run past its end; for example
        // {"urn:a","a.xsd",""} maps urn:a to a.xsd and gives it no prefix.
        for (int ii = 0; ii < ns2uris.length; ii += 3)
        {
        	nsmap.put(ns2uris[ii], ns2uris[ii+1]);
        	if (ns2uris[ii+2].length()>0)
        		pfxmap.put(ns2uris[ii], ns2uris[ii+2]);
        }
    }

    
    /////////////////////////////////////////////////////////////////////////////// Methods
    
    public void removeCacheForUri(String uri)
    {
		// Drops every namespace entry whose reference was cleared or whose head node came from
		// uri, taking that entry's whole chain with it; a matching node further down a chain is
		// left in place. Removal goes through the iterator so the map is not modified behind its
		// own iteration.
		synchronized (grammarMap)
		{
			Iterator it = grammarMap.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				String key = (String) entry.getKey();
				SoftReference sr = (SoftReference) entry.getValue();
				if (sr!=null)
				{
					CachedGrammar cg = (CachedGrammar) sr.get();
					if (cg==null || uri.equals(cg.uri)) 
			    		it.remove();
				}
				else
		    		it.remove();
			}
		}
    }
    
    /**
     * Returns the chain head for ns, or null, and removes the map entry when its soft reference
     * has been cleared; callers hold the grammarMap lock.
     */
    private CachedGrammar getGrammarCache(String ns)
    {
    	CachedGrammar cg = null;
    	SoftReference sr = (SoftReference)grammarMap.get(ns);
    	if (sr != null)
    	{
    		cg = (CachedGrammar) sr.get();
    		if (cg == null) grammarMap.remove(ns);
    	}
    	return cg;
    }
    
    private Grammar getFirstCachedGrammar(String ns)
    {
    	CachedGrammar cg = getGrammarCache(ns);
    	return cg != null ? cg.grammar : null;
    }
    
    /**
     * Walks the chain for a node from grammarUri whose stamp still equals the source's current
     * one. A node from that URI with an older stamp is unlinked, either from its predecessor or,
     * at the head, by pointing the map entry at the next node or removing the entry, and the walk
     * continues. Grammar type is not compared here.
     */
    private Grammar getCachedGrammar(String ns, String grammarUri)
    {
    	CachedGrammar cg = getGrammarCache(ns);
    	CachedGrammar lastcg = null;
    	while (cg != null)
    	{
    		if (cg.uri.equals(grammarUri))
    		{
    			if (getMod(cg.uri) == cg.mod)
    				return cg.grammar;
    			else
    			{
    				if (lastcg!=null)
    					lastcg.next = cg.next;
    				else if (cg.next != null)
    					grammarMap.put(ns, new SoftReference(cg.next));
    				else
    					grammarMap.remove(ns);
    			}
    		}
    		else
    			lastcg = cg;
    		cg = cg.next;
    	}
    	
    	return null;
    }
    
    /**
     * The stamp is read once before the sweep, so the new node and the freshness check share it. A
     * node with the same URI and type and a current stamp makes this call a no-op; a stale one is
     * unlinked the same way as in getCachedGrammar.
     */
    private void putCachedGrammar(String ns, String grammarUri, Grammar grammar, String grammarType)
    {
    	CachedGrammar newcg = makeCache(ns, grammar, grammarUri, grammarType, getMod(grammarUri));
		CachedGrammar cg = null;
    	SoftReference sr = (SoftReference)grammarMap.get(ns);
    	if (sr != null)
    	{
    		cg = (CachedGrammar) sr.get();
    		if (cg == null) grammarMap.remove(ns);
    	}

    	// sweep the list for an entry with the same uri and type, dropping it if it is out of date
    	CachedGrammar lastcg = null;
    	for (CachedGrammar scan = cg; scan != null; lastcg = scan, scan = scan.next)
    	{
    		if (scan.uri.equals(grammarUri) && scan.grammarType.equals(grammarType))
			{
				if (scan.mod == getMod(grammarUri))
					return; // already exists
				else
				{
					if (lastcg!=null)
						lastcg.next = scan.next;
					else if (scan.next != null)
						grammarMap.put(ns, new SoftReference(cg = scan.next));
					else
					{
						grammarMap.remove(ns);
						cg = null;  // list is now empty so the new grammar starts a new one
					}
				}
			}
    	}
    		
		// cg is the head of the list, or null if there is none: insert after the head or start a new list
		if (cg != null)
		{
			// New nodes go right after the head, so the head, which getFirstCachedGrammar returns,
			// stays the first grammar cached for the namespace until it is removed.
			newcg.next = cg.next;
			cg.next = newcg;
		}
		else 
			grammarMap.put(ns, new SoftReference(newcg));
    }
    
 
    /**
     * Looks up or loads the schema given as the no-namespace location and caches it under the
     * empty namespace. Returns null when no location was configured or when the loaded set holds
     * no grammar whose system id equals that location.
     */
    public Grammar getNoNamespaceGrammar()
    {
    	if (noNamespaceSchemaLocation == null)
    		return null;
    	
    	synchronized (grammarMap)
		{
	    	Grammar g = getCachedGrammar("", noNamespaceSchemaLocation);
	    	if (g != null)
	    		return g;
	    	
	        // load+parse schema file.
	        XMLGrammarPool gp = XercesSchemaReader.getGrammarPool(noNamespaceSchemaLocation, ecb, rwcb);
	        Grammar[] grammars = gp.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);

	        for (int ii = 0; ii < grammars.length; ++ii)
	        {
	            SchemaGrammar grammar = (SchemaGrammar) grammars[ii];
	            XMLGrammarDescription xmlGrammarDescription = grammar.getGrammarDescription();
	            // The expanded system id is preferred, with the literal one as fallback, when
	            // matching against the configured location.
	            String grammarSystemId = xmlGrammarDescription.getExpandedSystemId();
	            if (grammarSystemId == null)
	            	grammarSystemId = xmlGrammarDescription.getLiteralSystemId();
	            // Only the grammar whose system id equals the requested location is
	            // cached and returned. Any other grammars that were loaded with it are ignored.
	            if (noNamespaceSchemaLocation.equals(grammarSystemId))
	            {
	            	putCachedGrammar("", noNamespaceSchemaLocation, grammar, XMLGrammarDescription.XML_SCHEMA);
	                return grammar;
	            }
	        }
		}

        return null;
    }
    
    // Supplies the no-namespace schema, if one was given, as the initial set of schema grammars.
    public Grammar[] retrieveInitialGrammarSet(String grammarType)
    {
        if (noNamespaceSchemaLocation != null && grammarType == XMLGrammarDescription.XML_SCHEMA)
        {
	        Grammar nonamespace = getNoNamespaceGrammar();
	        if (nonamespace != null)
	        {
	        	Grammar[] grammars = new Grammar[1];
	        	grammars[0] = nonamespace;
	            return grammars;
	        }
        }
        return new Grammar[0];
    }


    /**
     * Xerces calls this with grammars it parsed. Schemas are filed under their own namespace and
     * DTDs under the empty one, each keyed by expanded system id or else the literal one; a DTD
     * with neither gets the empty string, which through getMod gets a stamp that no later lookup
     * matches. Other grammar types are ignored.
     */
    public void cacheGrammars(String grammarType, Grammar[] grammars)
    {
        if (fLocked)
            return;
        
		synchronized (grammarMap)
		{
			for (int ii = 0; ii < grammars.length; ++ii)
			{
				Grammar grammar = grammars[ii];
				XMLGrammarDescription description = grammar.getGrammarDescription();
				String type = description.getGrammarType();
				
				if (type == XMLGrammarDescription.XML_SCHEMA)
				{
					String grammarUri = description.getExpandedSystemId();
							if (grammarUri==null)
								grammarUri = description.getLiteralSystemId();
							putCachedGrammar(description.getNamespace(), grammarUri, grammar, type);
				}
				else if (type == XMLGrammarDescription.XML_DTD)
				{
					String grammarUri = description.getExpandedSystemId();
							if (grammarUri==null)
								grammarUri = description.getLiteralSystemId();
							if (grammarUri==null)
								grammarUri = "";
							putCachedGrammar("", grammarUri, grammar, type);
				}
			}
		}
    }

    private CachedGrammar makeCache(String ns, Grammar grammar, String systemId, String type, long mod) 
    {
    	CachedGrammar cg = new CachedGrammar();
    	cg.grammar = grammar;
    	cg.uri = systemId;
    	cg.ns = ns;
    	cg.grammarType = type;
    	cg.mod = mod;
		return cg;
	}

	/**
	 * Builds a new composite walker over every grammar still cached. A schema's walker is built
	 * once and kept on its node; if building it throws IllegalStateException or overflows the
	 * stack, the failure is logged once per URI and that schema is left out. For a DTD, only
	 * general entities with both a name and a value are collected. EMPTY_WALKER is returned when
	 * the map is empty or no schema walker was added, even if a DTD walker was set.
	 */
	public IWalker getWalker()
    {
		synchronized (grammarMap)
		{
			if (grammarMap.size() == 0)
			{
				return EMPTY_WALKER;
			}
			
	        PatternPool pp = new PatternPool();
	        XMLSchemaWalker walker = new XMLSchemaWalker(pp);
	        walker.setDefaultPrefixMap(pfxmap);

			Iterator it = grammarMap.values().iterator();
			while	(it.hasNext())
			{
				SoftReference sr = (SoftReference)it.next();
				// A cleared reference yields null, which skips the inner loop; the dead entry
				// stays until a lookup removes it.
				CachedGrammar cg = (CachedGrammar)sr.get();
				while	(cg != null)
				{
					if(cg.grammarType.equals(XMLGrammarDescription.XML_SCHEMA))
					{
						if (cg.walker == null)
						{
							try
							{
								cg.walker = SchemaWalkerFactory.schemaToWalker((SchemaGrammar)cg.grammar, pp);
							}
							catch (IllegalStateException e)
							{
								handleExceptions(e, cg.uri);
							}
							catch (StackOverflowError e)
							{
								handleExceptions(e, cg.uri);
							}
						}
						if (cg.walker != null)
							walker.addWalker(cg.ns, cg.walker);
					}
					else if (cg.grammarType.equals(XMLGrammarDescription.XML_DTD))
					{
						DTDGrammar dtdGrammar = (DTDGrammar) cg.grammar;
						DTDWalker dtdWalker = new DTDWalker(pp);
						
						XMLEntityDecl decl = new XMLEntityDecl();
						int index = 0;
						boolean valid = false;
						while (dtdGrammar.getEntityDecl(index, decl))
						{
							if (!decl.isPE)
							{
								String entityName = decl.name;
								String entityValue = decl.value;
								if (entityName != null && entityValue != null)
								{
									dtdWalker.addGE(entityName, entityValue);
									valid = true;
								}
							}
							++index;
						}
						if (valid)
							walker.setDtdWalker(dtdWalker);
					}
					cg = cg.next;
				}
				
			}
			if (walker.numSchemas()==0)
			{
				return EMPTY_WALKER;
			}
	        return walker;
		}
    }
    
    private void handleExceptions(Throwable e, String uri)
    {
    	if (!alreadyReportedInternalErrors.contains(uri))
    	{
    		alreadyReportedInternalErrors.add(uri);
			Log.log(e);
    	}
    }
    
	public Grammar retrieveGrammar(XMLGrammarDescription description)
    {
		String ns = null;
		LinkedList urls = new LinkedList();

		{
			
			String grammarUri = description.getExpandedSystemId();
			if (grammarUri!=null)
			{
				urls.add(grammarUri);
			}
			if (description.getGrammarType() == XMLGrammarDescription.XML_SCHEMA)
			{
				XMLSchemaDescription schDesc = (XMLSchemaDescription)description;
				String[] hints = schDesc.getLocationHints();
				if (hints != null)
				{
					for (int ii=0; hints != null && ii<hints.length; ii++)
					{
						if (!urls.contains(hints[ii]))
							urls.add(hints[ii]);
					}
				}
				ns = schDesc.getNamespace();
			}
			else if (description.getGrammarType() == XMLGrammarDescription.XML_DTD)
			{
				ns = "";
			}
		}
		
		String mappedUri = (String)nsmap.get(ns);
		if (mappedUri != null && !urls.contains(mappedUri))
			urls.addFirst(mappedUri);

		if (urls.size() > 0)
		{
			synchronized (grammarMap)
			{
				Iterator it = urls.iterator();
				while	(it.hasNext())
				{
					String grammarUri = (String)it.next(); 
					// Cache keys are absolute URIs, so a relative candidate is resolved against
					// the description's base before the lookup.
					if (!Misc.isAbsolute(grammarUri))
					{
	        			grammarUri =  Misc.getAbsUrl(description.getBaseSystemId(), grammarUri);
					}
			    	Grammar g = getCachedGrammar(ns, grammarUri);
			    	if (g != null)
			    	{
				        return g;
			    	}
				}
				if (description.getGrammarType() == XMLGrammarDescription.XML_SCHEMA)
				{
					it = urls.iterator();
					while	(it.hasNext())
					{
						String grammarUri = (String)it.next(); 
						if (!Misc.isAbsolute(grammarUri))
						{
							// A relative hint with no base gets null; Xerces asks again with one.
							if (description.getBaseSystemId() == null)
								return null;
			    			grammarUri =  Misc.getAbsUrl(description.getBaseSystemId(), grammarUri);
						}
				        XMLGrammarPool gp = XercesSchemaReader.getGrammarPool(grammarUri, ecb, rwcb);
				        if (gp != null)
				        {
					        Grammar[] grammars = gp.retrieveInitialGrammarSet(description.getGrammarType());
	
					        for (int ii=0; ii < grammars.length; ++ii)
					        {
					            SchemaGrammar grammar = (SchemaGrammar)grammars[ii];
					            XMLGrammarDescription grammarDesc = grammar.getGrammarDescription();
					            // The loaded grammar must carry the candidate as its literal
					            // system id; the description is then given the same literal id
					            // before the grammar is returned.
					            if (grammarUri.equals(grammarDesc.getLiteralSystemId()))
					            {
					            	putCachedGrammar(ns, grammarUri, grammar, XMLGrammarDescription.XML_SCHEMA);
					            	description.setLiteralSystemId(grammarUri);
					                return grammar;
					            }
					        }
				        }
					}
				}
			}
		}
        // A DTD not cached under its system id gets null, so Xerces reads the document's own. A
        // schema falls back to whatever grammar heads the namespace's chain, which may come from
        // a different URI than any requested.
        if (description.getGrammarType() == XMLGrammarDescription.XML_DTD)
        	return null;
        synchronized (grammarMap)
        {
        	return getFirstCachedGrammar(ns);
        }
    }


	/**
	 * A non-empty URI takes its stamp from URIResource; an empty one gets a fresh counter value,
	 * so a grammar without a system id never passes a freshness check.
	 */
	private long getMod(String uri)
	{
		if (uri.length()==0)
			return uniqueMod++;
		return URIResource.getMod(uri);
	}
    
    ////////////////////////////////////////////// Pool locking and unlocking
    public void lockPool()
    {
        fLocked = true;
    }

    public void unlockPool()
    {
        fLocked = false;
    }

    /**
     * Always throws, so the cache empties only through removeCacheForUri or when the collector
     * clears soft references.
     */
    public void clear()
    {
    	throw new UnimplementedException();
    }

    /////////////////////////////////////////////////////////////////////////////// Inner classes
    private static class CachedGrammar
    {
    	Grammar grammar;
    	String ns;
    	String uri;
    	String grammarType;
    	/**
    	 * Modification stamp of the source at caching time, compared against the current one by
    	 * getCachedGrammar and putCachedGrammar.
    	 */
    	long mod;
    	/**
    	 * Built lazily by getWalker for schema nodes; stays null until then, or if building
    	 * failed.
    	 */
    	IWalker walker;
    	/**
    	 * Next node in the same namespace's chain.
    	 */
    	CachedGrammar next;
    }
}
