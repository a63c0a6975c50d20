/*
 * Maps each entry to R and folds the results with the reducer, starting from identity. It either
 * visits a VisitableMap or reduces a parallel stream. Split children also start from identity, and
 * merge folds a child's result into the parent's, so identity must leave any value unchanged under
 * the reducer.
 */
package com.dorsavo.map.lambda;

import com.dorsavo.map.visitor.ThreadedMapVisitor;
import com.dorsavo.map.visitor.VisitableMap;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;

public class MapReduceThreadedMapVisitor<K, V, R> extends ThreadedMapVisitor<K, V> {
	final BiFunction<K, V, R> mapper;
	final R identity;
	final BinaryOperator<R> reducer;
	private R result = null;

	public MapReduceThreadedMapVisitor(BiFunction<K, V, R> mapper, R identity, BinaryOperator<R> reducer) {
		this.mapper = mapper;
		this.identity = identity;
		this.reducer = reducer;
		this.result = identity;
	}

	public R getResult(Map<K, V> map) {
		if (map instanceof VisitableMap) {
			// Reset so that a second call does not fold onto the previous result.
			this.result = this.identity;
			((VisitableMap<K,V>)map).visit(this);
			return this.result;
		}
		return map.entrySet().stream().
				map(e -> this.mapper.apply(e.getKey(),e.getValue())).
				parallel().
				reduce(this.identity, this.reducer);
		
	}

	@Override
	public void visit(K key, V value) {
		this.result = this.reducer.apply(this.result, this.mapper.apply(key, value));
	}

	@Override
	public MapReduceThreadedMapVisitor<K, V, R> split() {
		return new MapReduceThreadedMapVisitor<K, V, R>(this.mapper, this.identity, this.reducer);
	}

	@Override
	public void merge(ThreadedMapVisitor<K, V> other) {
		this.result = this.reducer.apply(this.result, ((MapReduceThreadedMapVisitor<K, V, R>)other).result);
	}
}
