/*
 * Reduces map values alone with the given operator, starting from identity; keys are ignored.
 */
package com.dorsavo.map.lambda;

import java.util.function.BinaryOperator;

public class ValueReducerThreadedMapVisitor<K, V> extends MapReduceThreadedMapVisitor<K, V, V> {
	public ValueReducerThreadedMapVisitor(V identity, BinaryOperator<V> reducer) {
		super((k,v)->v, identity, reducer);
	}
}
