package com.ralnonor.xmleditor.resources;

/**
 * Told of each resource a document depends on, so the editor can check it again when one
 * changes. The editor hands it in.
 */
public interface ResourceWatcherCallback {

	public void watchResource(String uri);
}
