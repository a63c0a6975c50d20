/*
 * Checks keys for a view bounded only from below. It keeps keys at or above fromKey, or strictly
 * above when the bound is exclusive. The upper side is open, so the upper filters return their
 * input unchanged and isBelowTo and isAboveTo return constants.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map.Entry;

final class FromRangeChecker<K, V> extends KeyBoundsChecker<K, V> implements Serializable {
	private static final long serialVersionUID = 7112961393604667375L;
	private final Comparator<? super K> comparator;
	private final K fromKey;
	private final boolean fromInclusive;
	private final int fromBound;

	FromRangeChecker(final K fromKey, final boolean fromInclusive, final Comparator<? super K> comparator) {
		this.comparator = comparator;
		this.fromKey = fromKey;
		this.fromInclusive = fromInclusive;
		// Threshold for compare results: inclusive accepts compare > -1 (key equal or above),
		// exclusive needs compare > 0. With fromKey 10, key 10 passes only when inclusive.
		fromBound = fromInclusive ? -1 : 0;
	}

	@Override
	final K filterUpperKey(final K key) {
		return key;
	}

	@Override
	final K filterLowerKey(final K key) {
		// Returns the key itself when it clears the bound and null otherwise; a null key stays
		// null.
		return key == null ? null : compareKeys(key, fromKey, comparator) > fromBound ? key : null;
	}

	@Override
	final Entry<K, V> filterUpperEntry(final Entry<K, V> entry) {
		return entry;
	}

	@Override
	final Entry<K, V> filterLowerEntry(final Entry<K, V> entry) {
		return entry == null ? null : entry.getKey() == null ? null : compareKeys(entry.getKey(), fromKey, comparator) > fromBound ? entry
				: null;
	}

	@Override
	final boolean isBelowFrom(final K key) {
		return compareKeys(fromKey, key, comparator) > 0;
	}

	@Override
	final boolean isBelowTo(final K key) {
		return true;
	}

	@Override
	final boolean isAboveFrom(final K key) {
		return compareKeys(key, fromKey, comparator) > 0;
	}

	@Override
	final boolean isAboveTo(final K key) {
		return false;
	}

	@Override
	final boolean isInRange(final Object key) {
		return passesBound((K) key, fromKey, fromInclusive, comparator, 0);
	}

	@Override
	final void checkRange(final K lowKey, final boolean lowInclusive, final K highKey, final boolean highInclusive) {
		// A requested low end equal to fromKey is accepted when that end is exclusive or fromKey
		// is inclusive. For example, an exclusive fromKey of 10 rejects an inclusive low end of
		// 10. A null lowKey passes.
		if (isGreaterThan(lowKey, highKey, comparator) || !passesBound(lowKey, fromKey, !lowInclusive | fromInclusive, comparator, 0))
			throw new IllegalArgumentException("key out of range");
	}

	@Override
	public final String toString() {
		return "FromRangeChecker(fromKey=" + fromKey + " fromInclusive=" + fromInclusive + ")";
	}
}
