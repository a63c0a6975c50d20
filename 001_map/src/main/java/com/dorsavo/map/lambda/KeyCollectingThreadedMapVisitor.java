package com.dorsavo.map.lambda;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;

public class KeyCollectingThreadedMapVisitor<K, V, R> extends CollectingThreadedMapVisitor<K, V, R, K> {
	/**
	 * The mapper drops the value, so only keys reach the accumulator.
	 */
	public KeyCollectingThreadedMapVisitor(Supplier<R> mutableReducer, BiConsumer<R, K> consumer, BiConsumer<R, R> dual) {
		super(new BiFunction<K, V, K>() {
			@Override
			public K apply(K key, V value) {
				return key;
			}
		}, mutableReducer, consumer, dual);
	}
	/**
	 * Same, but the combiner is a BinaryOperator that returns the merged container.
	 */
	public KeyCollectingThreadedMapVisitor(Supplier<R> mutableReducer, BiConsumer<R, K> consumer, BinaryOperator<R> operator) {
		super(new BiFunction<K, V, K>() {
			@Override
			public K apply(K key, V value) {
				return key;
			}
		}, mutableReducer, consumer, operator);
	}

}
