/*
 * Runs a BiConsumer over every entry of a Visitable. A ThreadedBiConsumer is wrapped in a visitor
 * that can split and merge, so the visitable may divide the work. Any other consumer goes into a
 * plain MapVisitor, which offers no split.
 */
package com.dorsavo.map.lambda;

import com.dorsavo.map.visitor.MapVisitor;
import com.dorsavo.map.visitor.ThreadedMapVisitor;
import com.dorsavo.map.visitor.Visitable;

import java.util.function.BiConsumer;

public class ForEachWrapper<K,V> {
	final Visitable<K, V> visitable;

	public ForEachWrapper(Visitable<K, V> visitable){
		this.visitable = visitable;
	}
	
	/**
	 * Each split wraps tbc.split(), and merge hands the child's consumer to tbc.merge().
	 */
	private static class BiConsumerMapVisitor<K,V> extends ThreadedMapVisitor<K,V> {
		final ThreadedBiConsumer<K, V> tbc;
		
		BiConsumerMapVisitor(ThreadedBiConsumer<K, V> tbc) {
			this.tbc = tbc;
		}
		
		@Override
		public void visit(K key, V value) {
			this.tbc.accept(key, value);
		}
	
		@Override
		public ThreadedMapVisitor<K,V> split() {
			return new BiConsumerMapVisitor<K,V>(this.tbc.split());
		}
	
		@Override
		public void merge(ThreadedMapVisitor<K,V> other) {
			this.tbc.merge(((BiConsumerMapVisitor<K,V>)other).tbc);
		}
	}
	
	public void forEach(BiConsumer<? super K, ? super V> biConsumer) {
		if (biConsumer instanceof ThreadedBiConsumer)
			this.visitable.visit(new BiConsumerMapVisitor<K,V>((ThreadedBiConsumer<K, V>)biConsumer));
		else
			this.visitable.visit(new MapVisitor<K,V>() {
				@Override
				public void visit(K key, V value) {
					biConsumer.accept(key, value);
				}
			});
	}
}
