package com.dorsavo.map.lambda;

import java.util.function.BiConsumer;

/**
 * BiConsumer that also declares split() and merge() for dividing work.
 */
public interface ThreadedBiConsumer<K,V> extends BiConsumer<K, V> {
	ThreadedBiConsumer<K,V> split();
	void merge(ThreadedBiConsumer<K,V> other);
}
