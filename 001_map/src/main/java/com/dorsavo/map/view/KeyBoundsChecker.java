/*
 * Base and factory for the key range checks used by bounded map views. create looks at which
 * bounds are non-null and returns a subclass holding only those bounds. The static helpers compare
 * keys with the supplied comparator or, when it is null, with natural ordering. The instance
 * checks declared here throw RuntimeException unless a subclass overrides them.
 */
package com.dorsavo.map.view;

import java.util.Comparator;
import java.util.Map.Entry;

class KeyBoundsChecker<K, V> {

	/**
	 * A null key leaves that side unbounded: both keys give FullRangeChecker, only fromKey gives
	 * FromRangeChecker, only toKey gives ToRangeChecker, and neither gives NoopKeyBoundsChecker.
	 */
	static <K, V> KeyBoundsChecker<K, V> create(final K fromKey, final boolean fromInclusive, final K toKey,
			final boolean toInclusive, final Comparator<? super K> comparator) {
		if (fromKey != null)
			return toKey != null ? new FullRangeChecker<K, V>(fromKey, fromInclusive, toKey, toInclusive, comparator)
					: new FromRangeChecker<K, V>(fromKey, fromInclusive, comparator);
		else
			return toKey != null ? new ToRangeChecker<K, V>(toKey, toInclusive, comparator) : new NoopKeyBoundsChecker<K, V>(
					comparator);
	}

	static final <K> int compareKeys(final K key1, final K key2, final Comparator<? super K> comparator) {
		// With no comparator, key1 must implement Comparable; otherwise the cast throws
		// ClassCastException.
		return comparator == null ? ((Comparable<K>) key1).compareTo(key2) : comparator.compare(key1, key2);
	}

	static final <K> int compareKeysInclusive(final K key1, final K key2, final boolean inclusive,
			final Comparator<? super K> comparator) {
		final int compare = compareKeys(key1, key2, comparator);
		// An exclusive comparison turns equality into "greater": equal keys with inclusive false
		// yield 1 instead of 0.
		if (compare == 0 && !inclusive)
			return 1;
		return compare;
	}

	/**
	 * Performs the same checks as the single-argument overload: a null key throws
	 * NullPointerException, and a key outside the subclass's range throws
	 * IllegalArgumentException.
	 */
	final void checkKey(final Object key, final boolean inclusive) {
		if (key == null)
			throw new NullPointerException();
		if (!isInRange(key))
			throw new IllegalArgumentException("key out of range");
	}

	final void checkKey(final Object key) {
		if (key == null)
			throw new NullPointerException();
		if (!isInRange(key))
			throw new IllegalArgumentException("key out of range");
	}

	/**
	 * Throws IllegalArgumentException if key does not satisfy bounds
	 */
	void checkRange(final K lowKey, final boolean lowInclusive, final K highKey, final boolean highInclusive) {
		throw new RuntimeException();
	}

	/**
	 * Utilities for comparing fromKey against toKey. Uses comparator; falls back to natural ordering.
	 *
	 */
	static final <K> boolean passesBound(final K fromKey, final K toKey, final boolean fromInclusive,
			final Comparator<? super K> comparator, final int direction) {
		// A null on either side means there is no bound, so the check passes. Otherwise fromKey
		// must sort after toKey, or equal it when fromInclusive is set. With 5 and 5, the check
		// passes only when inclusive.
		if (fromKey == null || toKey == null)
			return true;
		final int comparison = compareKeys(fromKey, toKey, comparator);
		if (comparison > 0)
			return true;
		return fromInclusive & comparison == 0;
	}

	/**
	 * Returns true iff key1 and key2 are not null, and key1 is greater than key2.
	 */
	static final <K> boolean isGreaterThan(final K key1, final K key2, final Comparator<? super K> comparator) {
		return key1 != null && key2 != null && compareKeys(key1, key2, comparator) > 0;
	}

	K filterUpperKey(final K key) {
		throw new RuntimeException();
	}

	K filterLowerKey(final K key) {
		throw new RuntimeException();
	}

	Entry<K, V> filterUpperEntry(final Entry<K, V> entry) {
		throw new RuntimeException();
	}

	Entry<K, V> filterLowerEntry(final Entry<K, V> entry) {
		throw new RuntimeException();
	}

	boolean isBelowFrom(final K key) {
		throw new RuntimeException();
	}

	boolean isAboveFrom(final K key) {
		throw new RuntimeException();
	}

	boolean isBelowTo(final K key) {
		throw new RuntimeException();
	}

	boolean isAboveTo(final K key) {
		throw new RuntimeException();
	}

	boolean isInRange(final Object key) {
		throw new RuntimeException();
	}

	boolean matchesLower(final K key, final boolean lowInclusive) {
		throw new RuntimeException();
	}
}
