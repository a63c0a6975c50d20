/*
 * Counts the values equal to searchValue, treating two nulls as equal. It either visits a
 * VisitableMap or filters a parallel stream of the values.
 */
package com.dorsavo.map.lambda;

import com.dorsavo.map.visitor.ThreadedMapVisitor;
import com.dorsavo.map.visitor.VisitableMap;

import java.util.Map;

public class ValueCounterThreadedMapVisitor<K,V> extends ThreadedMapVisitor<K, V> {
	
	V searchValue;
	Map<K,V> map;
	long count;
	
	public long getResult(Map<K,V> map, V searchValue) {
		if (map instanceof VisitableMap) {
			// Reset the fields before visiting so counts from earlier calls do not carry over.
			this.count = 0;
			this.searchValue = searchValue;
			this.map = map;
			((VisitableMap<K,V>)map).visit(this);
			return this.count;
		}
		return map.values().stream().
				parallel().
				filter(v->v==searchValue || (v != null && v.equals(searchValue))).
				count();
		
	}

	@Override
	public void visit(K key, V value) {
		if (value==this.searchValue || (value != null && value.equals(this.searchValue)))
			this.count++;
	}
	
	@Override
	public ThreadedMapVisitor<K, V> split() {
		// The child starts at count 0 and shares the search value; merge adds its count to the
		// parent's.
		ValueCounterThreadedMapVisitor<K, V> query = new ValueCounterThreadedMapVisitor<K,V>();
		query.map = this.map;
		query.searchValue = this.searchValue;
		return query;
	}

	@Override
	public void merge(ThreadedMapVisitor<K, V> child) {
		this.count += ((ValueCounterThreadedMapVisitor<K,V>)child).count;
	}
}
