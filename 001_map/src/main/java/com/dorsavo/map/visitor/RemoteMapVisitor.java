package com.dorsavo.map.visitor;

/**
 * An abstract basic class implementing ThreadedMapVisitor, intended for remote
 * filtering and reduction of results. Not implemented yet: constructing one throws.
 */
public abstract class RemoteMapVisitor<K,V> extends ThreadedMapVisitor<K,V> {

	/**
	 * Every subclass constructor reaches this throw, so no instance can be built.
	 */
	public RemoteMapVisitor() {
		// TODO implement
		throw new UnsupportedOperationException("RemoteMapVisitor is work in progress");
	}

}
