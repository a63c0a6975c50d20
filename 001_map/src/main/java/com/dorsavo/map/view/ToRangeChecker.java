/*
 * Range checks for a range with only an upper end, toKey: lower filters pass keys through, no key
 * is below the start and every key is above it. Upper filtering keeps a key only when toKey
 * compares above it by more than inclusiveOffset, which is 0 when exclusive and -1 when inclusive.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

final class
   ToRangeChecker<K, V>
extends KeyBoundsChecker<K, V>
implements Serializable {

    private static final long serialVersionUID = 6836708471954235425L;
    private final Comparator<? super K> keyComparator;
    private final K toKey;
    private final boolean toInclusive;
    private final int inclusiveOffset;

    ToRangeChecker(
        final K toKey,
        final boolean toInclusive,
        final Comparator<? super K> keyComparator)
    {
        this.keyComparator = keyComparator;
        this.toKey = toKey;
        this.toInclusive = toInclusive;
        this.inclusiveOffset = toInclusive ? -1 : 0;
    }

    @Override
    final K filterUpperKey(final K key) {
        // With toKey 5, key 5 compares to 0 and is kept when inclusive (0 > -1) but dropped when
        // exclusive (0 > 0 fails); key 4 compares positive and is kept either way.
        return key == null ? null : compareKeys(toKey, key, keyComparator) > inclusiveOffset ? key : null;
    }

    @Override
    final K filterLowerKey(final K key) {
        return key;
    }

    @Override
    final Map.Entry<K, V> filterUpperEntry(final Map.Entry<K, V> entry) {
        // A null entry or null key yields null; otherwise the same test as filterUpperKey applies
        // to the key.
        return entry == null ? null : entry.getKey() == null ? null : compareKeys(toKey, entry.getKey(), keyComparator) > inclusiveOffset
                ? entry
                : null;
    }

    @Override
    final Map.Entry<K, V> filterLowerEntry(final Map.Entry<K, V> entry) {
        return entry;
    }

    @Override
    final boolean isBelowFrom(final K key) {
        return false;
    }

    @Override
    final boolean isBelowTo(final K key) {
        // Strictly below, whatever toInclusive says: a key equal to toKey gives false.
        return compareKeys(toKey, key, keyComparator) > 0;
    }

    @Override
    final boolean isAboveFrom(final K key) {
        return true;
    }

    @Override
    final boolean isAboveTo(final K key) {
        return compareKeys(key, toKey, keyComparator) > 0;
    }

    @Override
    final boolean isInRange(final Object key) {
        return passesBound(toKey, (K) key, toInclusive, keyComparator, 0);
    }

    @Override
    final void checkRange(final K lowKey, final boolean lowInclusive, final K highKey, final boolean highInclusive) {
        // The flag passed is false only when this bound is exclusive and the requested high end
        // inclusive: toKey 5 exclusive with high 5 inclusive passes false.
        if (isGreaterThan(lowKey, highKey, keyComparator) ||
                !passesBound(toKey, highKey, toInclusive | !highInclusive, keyComparator, 0))
            throw new IllegalArgumentException("key out of range");
    }

    @Override
    public final String toString() {
        return "ToRangeChecker(toKey=" + toKey + " toInclusive=" + toInclusive + ")";
    }
}
