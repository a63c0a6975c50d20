/*
 * Collects only the values of a map, because its mapper ignores the key and returns the value.
 * Only the mutating BiConsumer combiner form is offered.
 */
package com.dorsavo.map.lambda;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class ValueCollectingThreadedMapVisitor<K, V, R> extends CollectingThreadedMapVisitor<K, V, R, V> {
	public ValueCollectingThreadedMapVisitor(Supplier<R> supplier, BiConsumer<R, V> accumulator, BiConsumer<R, R> combiner) {
		super(new BiFunction<K, V, V>() {
			@Override
			public V apply(K key, V value) {
				return value;
			}
		}, supplier, accumulator, combiner);
	}
}
