package com.dorsavo.map.visitor;

/**
 * To safely allow parallel processing of a Map by several threads
 * it needs to be split into multiple sections that can be processed
 * autonomously.  But to be useful there needs to be an ability to 
 * merge results back into the original Visitor.
 */
public abstract class ThreadedMapVisitor<K,V> extends MapVisitor<K,V> {

	public ThreadedMapVisitor() {
		super();
	}

	/**
	 * Must return an independent visitor for one section, with its own result state.
	 */
	public abstract ThreadedMapVisitor<K,V> split();
	/**
	 * child is a visitor returned by split(); its result is folded into this one.
	 */
	public abstract void merge(ThreadedMapVisitor<K,V> child);

}
