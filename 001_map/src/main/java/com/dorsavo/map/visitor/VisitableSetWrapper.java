package com.dorsavo.map.visitor;

import java.util.Set;

/**
 * VisitableSetWrapper just wraps up a Set so that it supports the VisitableMap interface.
 * Because a Set doesn't have any values, you have to provide a constant value that is
 * passed as the value for every element of the Set.
 * 
 * @param <E> - the key type for the map
 * @param <V> - the value type for the map
 */
public class VisitableSetWrapper<E,V> extends Visitable<E,V>{
	final Set<E> set;
	final V value;
	public VisitableSetWrapper(Set<E> set, V value) {
		this.set = set;
		this.value = value;
	}
	
	@Override
	public void visit(MapVisitor<? super E, ? super V> mapVisitor) {
		// Every element gets the same value object, shared across all calls.
		for (E entry : this.set)
			mapVisitor.visit(entry, this.value);
	}

}
