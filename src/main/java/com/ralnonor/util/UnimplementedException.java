package com.ralnonor.util;

/**
 * Thrown by an operation that is not implemented.
 */
public class UnimplementedException extends RuntimeException {

	public UnimplementedException() {
		super("Not implemented");
	}
}
