package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.UnimplementedException;
import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.thaiopensource.relaxng.impl.Pattern;
import com.thaiopensource.relaxng.impl.PatternPool;
import com.thaiopensource.relaxng.impl.PatternWalker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class XMLSchemaWalker extends PatternWalker {
    /**
     * The key is the namespace URI, with "" for no namespace; the value is the IWalker for that
     * namespace's schema.
     */
    private HashMap fWalkers = new HashMap();
    private Map fDefaultPrefixMap;

    public XMLSchemaWalker(PatternPool pool) {
        super(pool);
    }

    /**
     * Registers the schema walker for a namespace. A null namespace is stored under "", the same
     * key that "##local" is looked up under. A second walker for the same namespace is combined
     * with the first through unionWalker, so both schemas answer for that namespace. Returns this
     * walker so calls can be chained.
     */
    public IWalker addWalker(String ns, IWalker walker) {
        if (ns == null) {
            ns = "";
        }

        IWalker orig = (IWalker) fWalkers.get(ns);
        if (orig != null) {
            // If the walker already registered is an XMLSchemaWalker, its unionWalker throws, so
            // such a walker can only be registered once per namespace.
            IWalker u = orig.unionWalker(walker);
            fWalkers.put(ns, u);
        }
        else {
            fWalkers.put(ns, walker);
        }
        return this;
    }

    public int numSchemas() {
        return fWalkers.size();
    }

    /**
     * Get all of the element QNames (or Names, if no namespace) that can
     * validly appear next in the current context.
     * If an element wildcard is allowed, the elements of the schemas for
     * the matching namespaces are appended.
     *
     * @return A String[] with an entry for each possible element. Each
     * namespaced element will have 2 entries, the prefix and the localpart.
     */
    public String[] getElements() {
        // With no current pattern (before the first element is accepted, or after a rejected first
        // element) there is nothing to list, and the superclass is not called.
        if (pattern == null) {
            return EMPTY;
        }

        // Names allowed by the current pattern come first; names reached through the wildcard are
        // appended after them. The two lists are not deduplicated against each other, so a name
        // can appear twice.
        String[] list = super.getElements();

        if (hasElementWildcard()) {
            // We may still accept a new element from a wildcard namespace
            String[][] anyNs = getElementNameClasses();

            // Now iterate through the namespaces and append all
            // of them to the list
            String[] names = nameClassesToNames(anyNs, fGetElementsFunction);

            // Merge the two lists and return
            if (names != null && names.length > 0) {
                // Both arrays hold flattened prefix/localpart pairs, so the combined array is
                // simply their concatenation. Example: 2 own names (4 entries) plus 3 wildcard
                // names (6 entries) give 10 entries.
                String [] big = new String[list.length + names.length];
                System.arraycopy(list, 0, big, 0, list.length);
                System.arraycopy(names, 0, big, list.length, names.length);
                list = big;
            }
        }
        return list;
    }

    /**
     * These are the namespaces the current element wildcards match, limited to those resolved
     * against the registered schemas.
     */
    private String[] getAnyNamespaces() {
        String[][] anyNs = getElementNameClasses();
        return nameClassesToNamespaces(anyNs);
    }

    /**
     * Get all of the required elements in the current context.
     *
     * @return A String[] with an entry for each required element, or an
     * empty array if there is no current pattern.
     */
    public String[] getRequiredElements() {
        if (pattern == null) {
            return EMPTY;
        }

        return super.getRequiredElements();
    }

    /**
     * Get all of the attribute QNames (or Names, if no namespace) that can
     * validly appear next in the current context.
     * If an attribute wildcard is allowed, the attributes of the schemas for
     * the matching namespaces are appended.
     *
     * @return A String[] with an entry for each possible attribute.
     * Each namespaced element will have 2 entries, the prefix and the localpart.
     */
    public String[] getAttributes() {
        if (pattern == null) {
            return EMPTY;
        }

        String[] list = super.getAttributes();
        // This works like getElements: names allowed by attribute wildcards are appended after the
        // pattern's own attributes, without removing duplicates.
        if (hasAttributeWildcard()) {
            String[][] anyNs = getAttributeNameClasses();

            // Now iterate through the namespaces and append all
            // of them to the list
            String[] attrs = nameClassesToNames(anyNs, fGetAttributesFunction);
            if (attrs != null && attrs.length > 0) {
                String [] big = new String[list.length + attrs.length];
                System.arraycopy(list, 0, big, 0, list.length);
                System.arraycopy(attrs, 0, big, list.length, attrs.length);
                list = big;
            }
        }
        return list;
    }

    /**
     * Get all of the required attributes in the current context.
     *
     * @return A String[] with an entry for each required attribute, or an
     * empty array if there is no current pattern.
     */
    public String[] getRequiredAttributes() {
        if (pattern == null) {
            return EMPTY;
        }

        return super.getRequiredAttributes();
    }

    /**
     * Merging walkers is not supported.
     *
     * @param other The other walker to merge.
     * @return never returns.
     */
    public IWalker unionWalker(IWalker other) {
        // This always throws, which also makes addWalker throw when two walkers of this class are
        // registered for one namespace.
        throw new UnimplementedException();
    }

    /**
     * Get all of the permissible values of the given attribute for the
     * given element.
     *
     * @param ns The namespace.
     * @param lname The localname for the attr.
     * @param qname The qname for the attribute.
     *
     * @return A String[] containing all permissible values of the
     * given attribute, or an empty array if there is no current pattern.
     */
    public String[] getAttributeValues(String ns, String lname, String qname) {
        if (pattern == null) {
            return EMPTY;
        }

        return super.getAttributeValues(ns, lname, qname);
    }

    /**
     * Get all of the permissible types of the given attribute for the
     * given element.
     *
     * @param ns The namespace.
     * @param lname The localname for the attr.
     * @param qname The qname for the attribute.
     *
     * @return A String[] containing the types of the given attribute,
     * or an empty array if there is no current pattern.
     */
    public String[] getAttributeTypes(String ns, String lname, String qname) {
        if (pattern == null) {
            return EMPTY;
        }

        return super.getAttributeTypes(ns, lname, qname);
    }

    /**
     * Get all of the permissible values for text nodes.
     *
     * @return A String[] all values for the text node.
     */
    public String[] getTextValues() {
        if (pattern == null) {
            return EMPTY;
        }

        return super.getTextValues();
    }

    /**
     * Get all of the element types that can validly appear next
     * in the current context.
     *
     * @return An String array with an entry for each possible element.
     */
    public String[] getElementTypes() {
        if (pattern == null) {
            return EMPTY;
        }

        return super.getElementTypes();
    }

    /**
     * Get the context to which this walker is associated.
     */
    public IWalkerContext getContext() {
        return super.getContext();
    }

    /**
     * Get the current error status of the walker, null if ok.
     *
     * @return String with the current error message.
     */
    public String getError() {
        return super.getError();
    }

    /**
     * Check whether the given element is accepted in the current context.
     * If there is no current pattern, the schema for the element's namespace
     * is used; wildcard namespaces are merged into the pattern.
     *
     * @param ns The Namespace to check.
     * @param lname The localname to check.
     * @param qname The QName to check (or name, if no namespace) to check.
     *
     * @return true if the given element is accepted by the walker, else false.
     */
    public boolean acceptElement(String ns, String lname, String qname) {
        // The current pattern is saved first so that a rejected element leaves the walker as it
        // was, and the caller can try another element against the same state.
        Pattern orig = pattern;
        if (pattern == null) {
            // Check out our list to see if we can find a walker for the given namespace
            PatternWalker childWalker = (PatternWalker) fWalkers.get(ns);
            if (childWalker == null) {
                return false;
            }
            this.pattern = childWalker.getPattern();
        }

        // A wildcard lets elements from other schemas appear here. The current pattern is replaced
        // by a choice between it and the start pattern of each matching namespace's schema, so the
        // superclass can accept such an element in one call.
        if (hasElementWildcard()) {
            // We may still accept a new element. Check any and the given ns
            String[] anyNs = getAnyNamespaces();

            for (int i = 0; i < anyNs.length; i++) {
                PatternWalker childWalker = (PatternWalker) fWalkers.get(anyNs[i]);
                if (childWalker != null) {
                    // Need to merge patterns for each anyNs
                    // Get the childWalkers pattern
                    Pattern childPatt = childWalker.getStartPattern();

                    // Get our internal pattern
                    Pattern targetPatt = this.pattern;

                    // Merge the patterns
                    targetPatt = pool.makeChoice(targetPatt, childPatt);
                    this.pattern = targetPatt;
                }
            }
        }
        // On success the merged or adopted pattern stays current, and the walker goes on from it.
        boolean accept = super.acceptElement(ns, lname, qname);

        // If not accepted, then restore the original pattern
        // so that we can try again
        if (!accept) {
            this.pattern = orig;
        }
        return accept;
    }

    /**
     * Check to see if this is a wildcard.
     *
     * @return true if the wildcard was found, else false.
     */
    public boolean isAny() {
        if (pattern == null) {
            return false;
        }

        return super.isAny();
    }

    /**
     * Check to see if the we are EMPTY.
     *
     * @return true if the content is empty, else false.
     */
    public boolean isEmpty() {
        if (pattern == null) {
            return false;
        }

        return super.isEmpty();
    }

    /**
     * @return true if this is a mixed content model.
     */
    public boolean isMixed() {
        if (pattern == null) {
            return false;
        }

        return super.isMixed();
    }

    /**
     * Check to see if this node can contain #PCDATA.
     *
     * @return True if the current node can contain text data.
     */
    public boolean canContainText() {
        if (pattern == null) {
            return false;
        }

        return super.canContainText();
    }

    /**
     * Check to see if this node can only contain #PCDATA, for example
     * a node of the form '(#PCDATA)'.
     *
     * @return True if the current node can contain only text data.
     */
    public boolean isTextOnly() {
        if (pattern == null) {
            return false;
        }

        return super.isTextOnly();
    }

    /**
     * Check to see if this node can only contain other elements and no
     * #PCDATA, for example a node of the form '(name)'.
     *
     * @return True if the current node is an element only
     * (no text data allowed).
     */
    public boolean isElementOnly() {
        if (pattern == null) {
            return false;
        }

        return super.isElementOnly();
    }

    /**
     * Check whether the given attribute is valid for the current context.
     *
     * @param ns The Namespace to check.
     * @param lname The localname to check.
     * @param qname The QName to check (or name, if no namespace) to check.
     * @param value The attribute value.
     *
     * @return true if the attribute was ok, else false.
     */
    public boolean acceptAttribute(String ns, String lname, String qname,
                                   String value, DocumentContext context) {
        if (pattern == null) {
            return false;
        }

        Pattern origPattern = pattern;
        // An attribute wildcard merges the start patterns of the matching namespaces' schemas into
        // the current pattern, the same way as in acceptElement.
        if (hasAttributeWildcard()) {
            String[] anyNs = getAnyNamespaces();

            for (int i = 0; i < anyNs.length; i++) {
                PatternWalker childWalker = (PatternWalker) fWalkers.get(anyNs[i]);
                if (childWalker != null) {
                    // Need to merge patterns for each anyNs
                    // Get the childWalkers pattern
                    Pattern childPatt = childWalker.getStartPattern();

                    // Get our internal pattern
                    Pattern targetPatt = this.pattern;

                    // Merge the patterns
                    targetPatt = pool.makeChoice(targetPatt, childPatt);
                    this.pattern = targetPatt;
                }
            }
        }

        // xsi attributes are always accepted
        boolean ok = "http://www.w3.org/2001/XMLSchema-instance".equals(ns) ||
                super.acceptAttribute(ns, lname, qname, value, context);
        // On rejection the pattern is restored, so the wildcard merge does not leak into later
        // checks.
        if (!ok) {
            this.pattern = origPattern;
        }
        return ok;
    }

    /**
     * Check whether the given attribute is valid for the current context.
     * Values are NOT checked.
     *
     * @param ns The Namespace to check.
     * @param lname The localname to check.
     * @param qname The QName to check (or name, if no namespace) to check.
     *
     * @return true if the attribute was ok, else false.
     */
    public boolean acceptAttributeSkipValue(String ns, String lname,
                                            String qname) {
        if (pattern == null) {
            return false;
        }

        // This follows acceptAttribute, but without the XML Schema instance shortcut and without
        // checking the value.
        Pattern origPattern = pattern;
        if (hasAttributeWildcard()) {
            String[] anyNs = getAnyNamespaces();

            for (int i = 0; i < anyNs.length; i++) {
                PatternWalker childWalker = (PatternWalker) fWalkers.get(anyNs[i]);
                if (childWalker != null) {
                    // Need to merge patterns for each anyNs
                    // Get the childWalkers pattern
                    Pattern childPatt = childWalker.getStartPattern();

                    // Get our internal pattern
                    Pattern targetPatt = this.pattern;

                    // Merge the patterns
                    targetPatt = pool.makeChoice(targetPatt, childPatt);
                    this.pattern = targetPatt;
                }
            }
        }

        boolean ok = super.acceptAttributeSkipValue(ns, lname, qname);
        if (!ok) {
            this.pattern = origPattern;
        }
        return ok;
    }

    /**
     * Check whether the list of attributes can be ended here.
     *
     * @return true if the end attributes were ok, else false.
     */
    public boolean acceptEndAttributes() {
        if (pattern == null) {
            return false;
        }

        return super.acceptEndAttributes();
    }

    /**
     * Check the actual text value of the current node.
     *
     * @param text The text for the node.
     *
     * @return true if the text was ok, else false.
     */
    public boolean acceptTextValue(String text, DocumentContext context) {
        if (pattern == null) {
            return false;
        }

        return super.acceptTextValue(text, context);
    }

    /**
     * Check whether the current element can be ended at this point, eg,
     * the context does not contain required elements.
     *
     * @param ns The Namespace of the element to end.
     * @param lname The localname of the element to end.
     * @param qname The QName (or name, if no namespace) of the element to end.
     *
     * @return true if the end element was ok, else false.
     */
    public boolean acceptEndTag(String ns, String lname, String qname) {
        if (pattern == null) {
            return false;
        }

        return super.acceptEndTag(ns, lname, qname);
    }

    /**
     * Skips the value of the current attribute.
     */
    public void skipAttributeValue() {
        if (pattern != null) {
            super.skipAttributeValue();
        }
    }

    /**
     * Skips the remaining attributes.
     */
    public void skipAttributes() {
        if (pattern != null) {
            super.skipAttributes();
        }
    }

    /**
     * Skips the contents of the current element.
     */
    public void skipContents() {
        if (pattern != null) {
            super.skipContents();
        }
    }

    /**
     * Notification of the current walker context.
     *
     * @param context The current context for the document.
     */
    public void setContext(IWalkerContext context) {
        super.setContext(context);
    }


    /**
     * Resets the walker to the root context.
     */
    public void setRootContext() {
        super.setRootContext();
    }

    /**
     * Sets the current element context.
     *
     * @param ns The Namespace of the element.
     * @param lname The localname of the element.
     * @param qname The QName (or name, if no namespace) of the element.
     */
    public void setElementContext(String ns, String lname, String qname) {
        if (pattern != null) {
            super.setElementContext(ns, lname, qname);
        }
    }

    /**
     * @return true if we contain an error.
     */
    public boolean hasErrors() {
        return super.hasErrors();
    }

    public List getErrors() {
        return super.getErrors();
    }

    public void setErrors(List l) {
        super.setErrors(l);
    }

    /**
     * Return a parameter entity for the given name.
     *
     * @param name A String with the PE name (without the prepending '%').
     *
     * @return mixed value. Can be 'null' where PE not found.
     */
    public Object getPE(String name) {
        return super.getPE(name);
    }

    /**
     * Return a general entity for the given name.
     *
     * @param name A String with the GE name (without the prepending '&').
     *
     * @return mixed value. Can be 'null' where GE not found.
     */
    public Object getGE(String name) {
        return super.getGE(name);
    }

    /**
     * Get a Notation object for the given notation.
     *
     * @param name A String with the notation name.
     *
     * @return the notation entity.
     */
    public Entity getNotation(String name) {
        return super.getNotation(name);
    }

    /**
     * Get an array of all current general entities.
     *
     * @return array list of still active general entities.
     */
    public String[] getGEs() {
        return super.getGEs();
    }

    /**
     * Get an array of all current parameter entities.
     *
     * @return array list of still active parameter entities.
     */
    public String[] getPEs() {
        return super.getPEs();
    }


    /**
     * Get an array of all current notations.
     *
     * @return array list of still active notations.
     */
    public String[] getNotations() {
        return super.getNotations();
    }

    /**
     * Is this walker/handler for DTD's?
     */
    public boolean isDTD() {
        return false;
    }

    /**
     * Is this walker/handler for XML Schema?
     */
    public boolean isXMLSchema() {
        return true;
    }

    /**
     * Create a new Walker for a document loaded with the given DTD Walker.
     *
     * @param dtdWalker The DTD Walker for the Document, or null.
     *
     * @return the new instance.
     */
    public IWalker clone(IWalker dtdWalker) {
        // The clone gets the same child walker instances, which are shared, not copied. It does
        // not take over the current pattern, so it starts with none, and every query falls back to
        // its no-pattern answer until an element is accepted.
        XMLSchemaWalker clone;
        clone = new XMLSchemaWalker(pool);

        clone.setDtdWalker(dtdWalker);

        for (Iterator iter = fWalkers.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String ns = (String) entry.getKey();
            IWalker child = (IWalker) entry.getValue();

            // Going through addWalker is safe here because the keys are unique, so unionWalker is
            // never reached.
            clone.addWalker(ns, child);
        }

        return clone;
    }

    /**
     * Get all of the element QNames (or Names, if no namespace) that can
     * appear in the current element, with any repeated occurrences included.
     *
     * @return A String[] with an entry for each possible element.
     * Each namespaced element will have 2 entries, the prefix and the localpart.
     */
    public String[] getRepeatingElements() {
        if (pattern == null) {
            return EMPTY;
        }

        return super.getRepeatingElements();
    }

    /**
     * The TreeSet removes duplicate namespaces and sorts them, so the result does not depend on
     * the order of the name classes.
     */
    private String[] nameClassesToNamespaces(String[][] nameClasses) {
        TreeSet names = new TreeSet();

        for (int i = 0; i < nameClasses.length; i++) {
            String[] extract = nameClasses[i];
            collectNamespaces(names, extract, 0);
        }

        if (names.size() > 0) {
            return (String[])names.toArray(new String[names.size()]);
        }
        return EMPTY;
    }

    /**
     * Walks a flat array of name-class tokens read in pairs: a token and its partner entry. ")"
     * ends the current group, "*" followed by "*" means any namespace, and "(" followed by "-"
     * opens a subtractive group. Any other token is a namespace, added only when its partner is
     * "*". Tokens are compared by reference with ==, so they must be the same String instances the
     * name classes were built with. The return value is the position just past the group, so a
     * nested call can resume its caller.
     */
    private int collectNamespaces(TreeSet names, String[] nameClass, int pos) {
        while (pos < nameClass.length) {
            // The closing pair is skipped as well, so the caller resumes at the next token after
            // the group.
            if (nameClass[pos] == ")") {
                pos = pos + 2; // skip closing quote
                break; // group end
            }
            else if (nameClass[pos] == "*") {
                // An any-namespace wildcard adds every namespace that has a registered schema.
                if (nameClass[pos+1] == "*") {
                    // We have any - this kinda eats most of the others
                    collectAllNamespaces(names);
                }
                pos = pos + 2; // skip any quote
            }
            else if (nameClass[pos] == "(") {
                // Namespaces inside a subtractive group are collected into their own set and then
                // removed from those gathered so far. Exclusions only affect namespaces added
                // before the group. Example: with {a, b} already collected and a group holding
                // "b", the result is {a}.
                if (nameClass[pos+1] == "-") {
                    // The group is subtractive
                    TreeSet except = new TreeSet();
                    pos = collectNamespaces(except, nameClass, pos+2);

                    // Subtract the exceptions from the names list
                    names.removeAll(except);
                }
            }
            else {
                // We have a namespace
                if (nameClass[pos+1] == "*") {
                    // A namespace token counts only when its partner is "*", meaning all names in
                    // that namespace are allowed.
                    names.add(nameClass[pos]);
                }
                pos = pos + 2; // skip any quote
            }
        }
        return pos;
    }

    /**
     * Maps one wildcard namespace token to the set of namespaces with registered schemas. "##any"
     * takes every registered namespace. "##other!" followed by a namespace takes every registered
     * namespace except "" and that one. "##local" takes "" only when a no-namespace schema is
     * registered. Any other value is added as it stands.
     */
    private void addNamespace(TreeSet names, String ns) {
        // If we encounter ##any then include all namespaces of the walker
        if ("##any".equals(ns)) {
            for (Iterator iter = fWalkers.keySet().iterator(); iter.hasNext();) {
                String wuri = (String) iter.next();
                names.add(wuri);
            }
        }
        else if (ns.startsWith("##other!")) {
            // Example: "##other!urn:a" leaves "urn:a", which is then excluded together with the
            // no-namespace key "".
            ns = ns.substring("##other!".length());
            for (Iterator iter = fWalkers.keySet().iterator(); iter.hasNext();) {
                String wuri = (String) iter.next();
                if (!"".equals(wuri) && !ns.equals(wuri)) {
                    names.add(wuri);
                }
            }
        }
        else if ("##local".equals(ns)) {
            // Only add our local namespace if we have a walker for it
            IWalker localWalker = (IWalker) fWalkers.get("");
            if (localWalker != null) {
                names.add("");
            }
        }
        else {
            names.add(ns);
        }
    }

    /**
     * Skips the tokens up to and including the end of the current group, and also steps over
     * nested groups. A nested group is recognized by a "*" partner followed, two entries later, by
     * "(".
     */
    private int skipNames(String[] nameClass, int pos) {
        while (pos < nameClass.length) {
            if (nameClass[pos] == ")") {
                pos = pos + 2; // skip closing quote
                break; // group end
            }
            else {
                if (nameClass[pos+1] == "*" && pos+3 < nameClass.length &&
                           nameClass[pos+3] == "(") {
                    pos = skipNames(nameClass, pos+4);
                }
                else {
                    pos = pos + 2; // skip any quote
                }
            }
        }
        return pos;
    }

    private void collectAllNamespaces(TreeSet names) {
        // We have any - this kinda eats most of the others
        for (Iterator iter = fWalkers.keySet().iterator(); iter.hasNext();) {
            String uri = (String) iter.next();
            names.add(uri);
        }
    }
    /**
     * To avoid any wildcards we expand the set of names to match the NamespaceLists
     * already collected.
     * <p>
     * Eg, a wildcard which matches everything else's attributes, etc must
     * now be converted into all the elements from the rest of the schemas set.
     */
    private String[] nameClassesToNames(String[][] nameClasses, StringArrayFunction nsfun) {
        TreeSet ns = new TreeSet();
        for (int i = 0; i < nameClasses.length; i++) {
            String[] list = nameClasses[i];
            collectNamespaces(ns, list, 0);
        }

        // Now iterate through the lists and combine attributes for each match
        if (ns.size() > 0) {
            // The set holds String[2] pairs, so it needs the pair comparator. Arrays have no
            // natural ordering, and without the comparator the first add of a second pair would
            // throw ClassCastException.
            TreeSet names = new TreeSet(nameComparator);

            for (Iterator iter = ns.iterator(); iter.hasNext();) {
                String nsurl = (String) iter.next();
                collectNsNames(nsurl, names, nsfun);
            }
            if (names.size() > 0) {
                // Each set element expands back into two entries, so the result is twice the set
                // size.
                String[] result = new String[names.size() * 2];
                int i = 0;
                for (Iterator iter = names.iterator(); iter.hasNext();) {
                    String[] name = (String[]) iter.next();
                    result[i] = name[0];
                    result[i+1] = name[1];
                    i = i + 2;
                }
                return result;
            }
        }
        return EMPTY;
    }

    private void collectNsNames(String nsurl, TreeSet names, StringArrayFunction nsfun) {
        PatternWalker childWalker = (PatternWalker) fWalkers.get(nsurl);
        // A namespace the wildcard matches but that has no registered schema contributes no names.
        if (childWalker == null) {
            return;
        }

        String[] list = nsfun.getValues(childWalker);
        // The schema walker has no prefix map: its names, all in nsurl, take this walker's prefix.
        String prefix = getDefaultPrefix(nsurl);
        for (int i = 0; prefix != null && i < list.length; i += 2) {
            list[i] = prefix;
        }

        namesToSet(list, names);
    }

    /**
     * The list must have an even length. An odd length makes the last pair read past the end and
     * throw ArrayIndexOutOfBoundsException.
     */
    private void namesToSet(String[] list, TreeSet names) {
        // The list holds pairs of entries; each pair becomes one set element
        for (int i = 0; i < list.length; i = i + 2) {
            String[] name = new String[2];
            name[0] = list[i];
            name[1] = list[i+1];
            names.add(name);
        }
    }

    private void collectAllNames(TreeSet names, StringArrayFunction nsfun) {
        for (Iterator iter = fWalkers.values().iterator(); iter.hasNext();) {
            PatternWalker childWalker = (PatternWalker) iter.next();
            String[] list = nsfun.getValues(childWalker);
            namesToSet(list, names);
        }
    }

    private interface StringArrayFunction {
        String[] getValues(IWalker walker);
    }

    private interface NamedStringArrayFunction {
        String[] getValues(IWalker walker, String ns, String lname, String qname);
    }

    private interface NamedBooleanFunction {
        boolean isTrue(IWalker walker, String ns, String lname, String qname);
    }

    private interface NamedBooleanValueFunction {
        boolean isTrue(IWalker walker, String ns, String lname, String qname,
                   String value, DocumentContext context);
    }

    private static StringArrayFunction fGetElementsFunction = new StringArrayFunction() {
            public String[] getValues(IWalker walker) {
                return walker.getElements();
            }
        };

    private static StringArrayFunction fGetRequiredElementsFunction = new StringArrayFunction() {
            public String[] getValues(IWalker walker) {
                return walker.getElements();
            }
        };

    private static StringArrayFunction fGetAttributesFunction = new StringArrayFunction() {
            public String[] getValues(IWalker walker) {
                return walker.getAttributes();
            }
        };

    private static StringArrayFunction fGetRequiredAttributesFunction =
            new StringArrayFunction() {
            public String[] getValues(IWalker walker) {
                return walker.getRequiredAttributes();
            }
        };

    private static StringArrayFunction fGetElementTypesFunction = new StringArrayFunction() {
            public String[] getValues(IWalker walker) {
                return walker.getElementTypes();
            }
        };

    private static NamedBooleanFunction fAcceptElementsFunction =
            new NamedBooleanFunction() {
            public boolean isTrue(IWalker walker, String ns, String lname, String qname) {
                return walker.acceptElement(ns, lname, qname);
            }
        };

    private static NamedBooleanValueFunction fAcceptAttributesFunction =
            new NamedBooleanValueFunction() {
            public boolean isTrue(IWalker walker, String ns, String lname,
                          String qname, String value, DocumentContext context) {
                return walker.acceptAttribute(ns, lname, qname, value, context);
            }
        };

    /**
     * Orders prefix/localpart pairs by prefix, then by localpart. Both entries must be non-null,
     * or compareTo throws NullPointerException.
     */
    private static class NameComparator implements Comparator {
        /**
         * Compare name pairs by their first entry, then by their second entry.
         */
        public int compare(Object o1, Object o2) {
            String[] n1 = (String[]) o1;
            String[] n2 = (String[]) o2;
            int comp = n1[0].compareTo(n2[0]);
            if (comp == 0) {
                comp = n1[1].compareTo(n2[1]);
            }
            return comp;
        }
    }

    private static final NameComparator nameComparator = new NameComparator();

    /**
     * Get the NameClasses for all of the current permissible element QNames.
     *
     * @return A array of name classes, or NO_NCS if there is no current pattern.
     */
    public String[][] getElementNameClasses() {
        // Returning NO_NCS instead of calling the superclass keeps the wildcard helpers from
        // running on a null pattern.
        if (pattern != null) {
            return super.getElementNameClasses();
        }
        return NO_NCS;
    }

    /**
     * Get the NameClasses for all attribute element QNames.
     *
     * @return A array of name classes, or NO_NCS if there is no current pattern.
     */
    public String[][] getAttributeNameClasses() {
        if (pattern != null) {
            return super.getAttributeNameClasses();
        }
        return NO_NCS;
    }

    /**
     * Returns null when no prefix map was set or the namespace has no entry.
     */
    public String getDefaultPrefix(String targetNamespace) {
        if (fDefaultPrefixMap == null) {
            return null;
        }
        return (String) fDefaultPrefixMap.get(targetNamespace);
    }

    /**
     * Set the Map from namespace to default prefix used by getDefaultPrefix().
     * @param prefixMap
     */
    public void setDefaultPrefixMap(Map prefixMap) {
        fDefaultPrefixMap = prefixMap;
    }

}
