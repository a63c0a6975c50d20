package com.dorsavo.map.visitor;

import java.util.List;

/**
 * VisitableListWrapper just wraps up a List so that it supports the VisitableMap interface,
 * using the list indexes as keys.
 * 
 * @param <V> - the value type for the map
 */
public class VisitableListWrapper<V> extends Visitable<Integer,V>{
	final List<V> list;
	final int start;
	final int end;
	/**
	 * end is fixed at construction. If the list shrinks afterwards, get(i) throws
	 * IndexOutOfBoundsException.
	 */
	public VisitableListWrapper(List<V> list) {
		this.list = list;
		this.start = 0;
		this.end = list.size();
	}

	public VisitableListWrapper(List<V> list, int start, int end) {
		this.list = list;
		this.start = start;
		this.end = end;
		// start == end is allowed and visits nothing.
		if (start < 0 || end > list.size() || start > end)
			throw new IllegalArgumentException("bad start or end");
	}
	
	@Override
	public void visit(MapVisitor<? super Integer, ? super V> mapVisitor) {
		// Keys are Integer indexes. get(i) is called per index, so on a LinkedList the loop costs
		// quadratic time.
		for (int i = this.start; i < this.end; i++)
			mapVisitor.visit(Integer.valueOf(i), list.get(i));
	}
}
