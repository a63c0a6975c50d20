/*
 * Maps each entry to a T and gathers the results into a mutable container R built by the supplier,
 * much like Stream.collect with its four arguments. getResult visits a VisitableMap with this
 * visitor, or collects a stream of the entries for any other map. When a visit is split, each
 * child fills its own container, and merge folds the child's container into the parent's through
 * the combiner.
 */
package com.dorsavo.map.lambda;

import com.dorsavo.map.visitor.ThreadedMapVisitor;
import com.dorsavo.map.visitor.VisitableMap;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;

public class CollectingThreadedMapVisitor<K,V,R,T> extends ThreadedMapVisitor<K, V> {
	final BiFunction<K, V, T> mapper;
	final Supplier<R> supplier;
	final BiConsumer<R, T> accumulator;
	final BiConsumer<R, R> combiner;
	// Set only by the constructor that takes a returning operator; split() hands it on.
	final BinaryOperator<R> operatorCombiner;
	/**
	 * The container being filled; it stays null until getResult() or split() sets it.
	 */
	R result = null;
	
	public CollectingThreadedMapVisitor(
			BiFunction<K,V,T> mapper
			, Supplier<R> supplier
			, BiConsumer<R, T> accumulator
			, BiConsumer<R, R> combiner) {
		this.mapper = mapper;
		this.supplier = supplier;
		this.accumulator = accumulator;
		this.combiner = combiner;
		this.operatorCombiner = null;
	}

	public CollectingThreadedMapVisitor(
			BiFunction<K,V,T> mapper
			, Supplier<R> supplier
			, BiConsumer<R, T> accumulator
			, BinaryOperator<R> operatorCombiner) {
		this.mapper = mapper;
		this.supplier = supplier;
		this.accumulator = accumulator;
		this.operatorCombiner = operatorCombiner;
		this.combiner = new BiConsumer<R, R>() {
			BinaryOperator<R> operator = operatorCombiner;

			@Override
			public final void accept(R t, R u) {
				// Writes the result field of the visitor whose constructor built this adapter, not
				// the argument t; each split builds its own.
				result = operator.apply(t, u);
			}
		};	
	}

	public R getResult(Map<K,V> map) {
		// Each call starts from a fresh container, so entries from earlier calls are not mixed in.
		this.result = this.supplier.get();
		if (map instanceof VisitableMap) {
			((VisitableMap<K,V>)map).visit(this);
			return this.result;
		}
		// This stream is sequential, and its answer is the container that collect returns.
		return map.entrySet().stream().map(e -> this.mapper.apply(e.getKey(),e.getValue())).collect(this.supplier, this.accumulator, this.combiner);
		
	}

	@Override
	public void visit(K key, V value) {
		this.accumulator.accept(this.result, this.mapper.apply(key, value));
	}

	@Override
	public CollectingThreadedMapVisitor<K, V, R, T> split() {
		// The child is built with the same constructor form, so an operator combiner gets a new
		// adapter that writes the child's own result.
		CollectingThreadedMapVisitor<K, V, R, T> child = operatorCombiner != null
				? new CollectingThreadedMapVisitor<K, V, R, T>(this.mapper, this.supplier, this.accumulator, this.operatorCombiner)
				: new CollectingThreadedMapVisitor<K, V, R, T>(this.mapper, this.supplier, this.accumulator, this.combiner);
		// The child starts with its own empty container.
		child.result = this.supplier.get();
		return child;
	}

	@Override
	public void merge(ThreadedMapVisitor<K, V> other) {
		// A mutating combiner folds the child's container into this one; with an operator, the
		// adapter stores the returned value as this.result.
		this.combiner.accept(this.result, ((CollectingThreadedMapVisitor<K,V,R,T>)other).result);
	}
}
