package com.dorsavo.map.visitor;

import java.util.Map;

/**
 * VisitableMapWrapper just wraps up a Map so that it supports the VisitableMap interface.
 * 
 * @param <K> - the key type for the map
 * @param <V> - the value type for the map
 */
public class VisitableMapWrapper<K,V> extends Visitable<K,V>{
	final Map<K,V> map;
	public VisitableMapWrapper(Map<K,V> map) {
		this.map = map;
	}
	
	@Override
	public void visit(MapVisitor<? super K, ? super V> mapVisitor) {
		// Visit order is the map's entrySet iteration order. The map is held by reference, so
		// later changes show up.
		for (Map.Entry<K,V> entry : this.map.entrySet())
			mapVisitor.visit(entry.getKey(), entry.getValue());
	}
}
