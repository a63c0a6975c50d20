/*
 * Collects only the keys of a map into a container R, because its mapper discards each value and
 * returns the key. The two constructors mirror the parent's: one takes a combiner that mutates the
 * first container, the other a BinaryOperator whose result replaces this visitor's result.
 */
package com.dorsavo.map.lambda;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;

public class KeyCollectingThreadedMapVisitor<K, V, R> extends CollectingThreadedMapVisitor<K, V, R, K> {
	public KeyCollectingThreadedMapVisitor(Supplier<R> supplier, BiConsumer<R, K> accumulator, BiConsumer<R, R> combiner) {
		super(new BiFunction<K, V, K>() {
			@Override
			public K apply(K key, V value) {
				return key;
			}
		}, supplier, accumulator, combiner);
	}
	public KeyCollectingThreadedMapVisitor(Supplier<R> supplier, BiConsumer<R, K> accumulator, BinaryOperator<R> combiner) {
		super(new BiFunction<K, V, K>() {
			@Override
			public K apply(K key, V value) {
				return key;
			}
		}, supplier, accumulator, combiner);
	}

}
