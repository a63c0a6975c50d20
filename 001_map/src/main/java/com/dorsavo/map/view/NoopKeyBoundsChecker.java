/*
 * Every filter returns its argument as is, and the position tests answer as if the two ends lay at
 * the infinities: no key is below the start or above the end, and every key is above the start and
 * below the end.
 */
package com.dorsavo.map.view;

import java.util.Comparator;
import java.util.Map;

//
// Bounds checker for an unbounded range: every key is in range, only the
// order of the two ends of a requested range is checked.
//
final class
   NoopKeyBoundsChecker<K, V>
extends KeyBoundsChecker<K, V> {

    private static final long serialVersionUID = 6493710257507437584L;
    private final Comparator<? super K> keyComparator;

    NoopKeyBoundsChecker(final Comparator<? super K> keyComparator) {
        this.keyComparator = keyComparator;
    }

    @Override
    final K filterUpperKey(final K key) {
        return key;
    }

    @Override
    final K filterLowerKey(final K key) {
        return key;
    }

    @Override
    final Map.Entry<K, V> filterUpperEntry(final Map.Entry<K, V> entry) {
        return entry;
    }

    @Override
    final Map.Entry<K, V> filterLowerEntry(final Map.Entry<K, V> entry) {
        return entry;
    }

    @Override
    final boolean isBelowFrom(final K key) {
        // So SubNavigableSet.higher always takes the wrapped set's own higher() of the probe.
        return false;
    }

    @Override
    final boolean isBelowTo(final K key) {
        // So SubNavigableSet.floor always takes the wrapped set's floor of the probe.
        return true;
    }

    @Override
    final boolean isAboveFrom(final K key) {
        return true;
    }

    @Override
    final boolean isAboveTo(final K key) {
        return false;
    }

    @Override
    final boolean isInRange(final Object key) {
        return true;
    }

    @Override
    final void checkRange(final K
        lowKey, final boolean lowInclusive, final K highKey, final boolean highInclusive)
    {
        // The two inclusive flags play no part; only the two ends are compared, using the kept
        // comparator.
        if (isGreaterThan(lowKey, highKey, keyComparator))
            throw new IllegalArgumentException("key out of range");
    }

    @Override
    public final String toString() {
        return "NoopKeyBoundsChecker()";
    }
}
