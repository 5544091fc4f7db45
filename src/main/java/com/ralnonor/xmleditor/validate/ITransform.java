package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

/**
 * Runs XSLT transforms.
 */
public interface ITransform {

	/**
	 * Transforms the arguments' input document with the stylesheet; returns null after
	 * reporting an error.
	 */
	public ITransformResult[] transform(String stylesheet, TransformArguments args,
		ErrorCallback errors, ResourceWatcherCallback watcher);

	/**
	 * Transforms the instance with the stylesheet; returns null after reporting an error.
	 */
	public ITransformResult[] transform(String stylesheet, String instance,
		TransformArguments args, ErrorCallback errors, ResourceWatcherCallback watcher);
}
