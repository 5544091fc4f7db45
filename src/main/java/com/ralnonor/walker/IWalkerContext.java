package com.ralnonor.walker;

/**
 * The caller's context of a walker, kept by the walker and handed back.
 */
public interface IWalkerContext {
}
