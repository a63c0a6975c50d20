/*
 * Checks keys for a view with both a lower and an upper bound. Lower filters test against fromKey
 * and upper filters against toKey, each returning its input or null. isInRange and checkRange
 * combine both sides through passesBound.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map.Entry;

final class FullRangeChecker<K, V> extends KeyBoundsChecker<K, V> implements Serializable {
	private static final long serialVersionUID = 2411968259545185948L;
	private final Comparator<? super K> comparator;
	private final K fromKey;
	private final boolean fromInclusive;
	private final K toKey;
	private final boolean toInclusive;
	private final int fromBound;
	private final int toBound;

	FullRangeChecker(final K fromKey, final boolean fromInclusive, final K toKey, final boolean toInclusive,
			final Comparator<? super K> comparator) {
		this.comparator = comparator;
		this.fromKey = fromKey;
		this.fromInclusive = fromInclusive;
		fromBound = fromInclusive ? -1 : 0;
		this.toKey = toKey;
		this.toInclusive = toInclusive;
		// Same threshold scheme as fromBound: -1 admits a key equal to toKey, while 0 requires the
		// key to be strictly below it.
		toBound = toInclusive ? -1 : 0;
	}

	@Override
	final K filterUpperKey(final K key) {
		// Compares toKey against the key, so a positive result means the key is below the bound;
		// for example, an inclusive toKey of 20 keeps 20 and an exclusive one drops it.
		return key == null ? null : compareKeys(toKey, key, comparator) > toBound ? key : null;
	}

	@Override
	final K filterLowerKey(final K key) {
		return key == null ? null : compareKeys(key, fromKey, comparator) > fromBound ? key : null;
	}

	@Override
	final Entry<K, V> filterUpperEntry(final Entry<K, V> entry) {
		return entry == null ? null : entry.getKey() == null ? null : compareKeys(toKey, entry.getKey(), comparator) > toBound ? entry
				: null;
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
		return compareKeys(toKey, key, comparator) > 0;
	}

	@Override
	final boolean isAboveFrom(final K key) {
		return compareKeys(key, fromKey, comparator) > 0;
	}

	@Override
	final boolean isAboveTo(final K key) {
		return compareKeys(key, toKey, comparator) > 0;
	}

	@Override
	final boolean isInRange(final Object key) {
		// A null key passes both sides, because passesBound treats null as unbounded.
		return passesBound((K) key, fromKey, fromInclusive, comparator, 0) && passesBound(toKey, (K) key, toInclusive, comparator, 0);
	}

	@Override
	final void checkRange(final K lowKey, final boolean lowInclusive, final K highKey, final boolean highInclusive) {
		// Rejects a reversed request, then checks the low end as FromRangeChecker does. A high end
		// equal to toKey is allowed when toKey is inclusive or the requested high end is
		// exclusive.
		if (isGreaterThan(lowKey, highKey, comparator)
				|| !passesBound(lowKey, fromKey, !lowInclusive | fromInclusive, comparator, 0)
				|| !passesBound(toKey, highKey, toInclusive | !highInclusive, comparator, 0))
			throw new IllegalArgumentException("key out of range");
	}

	@Override
	public final String toString() {
		return "FullRangeChecker(fromKey=" + fromKey + " fromInclusive=" + fromInclusive + " toKey=" + toKey + " toInclusive="
				+ toInclusive + ")";
	}
}
