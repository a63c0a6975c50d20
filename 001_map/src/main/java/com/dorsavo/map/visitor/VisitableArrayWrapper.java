package com.dorsavo.map.visitor;

/**
 * VisitableArrayWrapper just wraps up an array so that it supports the VisitableMap interface,
 * using the array indexes as keys.
 * 
 * @param <V> - the value type for the map
 */
public class VisitableArrayWrapper<V> extends Visitable<Long,V> {
	final V[] array;
	final int start;
	final int end;
	/**
	 * Covers the whole array: keys 0 to length-1.
	 */
	public VisitableArrayWrapper(V[] array) {
		this.array = array;
		this.start = 0;
		this.end = array.length;
	}

	public VisitableArrayWrapper(V[] array, int start, int end) {
		this.array = array;
		this.start = start;
		this.end = end;
		// The fields are set before the check, but the constructor throws on a bad range. start ==
		// end is allowed and visits nothing, e.g. (arr, 2, 2).
		if (start < 0 || end > array.length || start > end)
			throw new IllegalArgumentException("bad start or end");
	}
	
	@Override
	public void visit(MapVisitor<? super Long, ? super V> mapVisitor) {
		// The int index widens to long, so the visit(long, V) overload boxes it into a Long key.
		for (int i = this.start; i < this.end; i++)
			mapVisitor.visit(i, array[i]);
	}
}
