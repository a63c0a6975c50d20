/*
 * Adapts any BiConsumer into a non-threaded MapVisitor by passing each visited key and value
 * straight to the consumer.
 */
package com.dorsavo.map.lambda;

import com.dorsavo.map.visitor.MapVisitor;

import java.util.function.BiConsumer;

public final class MapVisitorBiConsumerWrapper<K, V> extends MapVisitor<K, V> {
	final BiConsumer<? super K, ? super V> biConsumer;

	public MapVisitorBiConsumerWrapper(BiConsumer<? super K, ? super V> biConsumer) {
		this.biConsumer = biConsumer;
	}

	@Override
	public final void visit(K key, V value) {
		this.biConsumer.accept(key, value);
	}
	
}
