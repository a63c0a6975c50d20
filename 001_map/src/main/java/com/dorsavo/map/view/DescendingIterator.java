/*
 * Walks a navigable set backwards by supplying its last element as the start and each next lower
 * element as the successor.
 */
package com.dorsavo.map.view;

import java.util.NavigableSet;

class DescendingIterator<E> extends AscendingIterator<E> {
  DescendingIterator(NavigableSet<E> set) {
    super(set);
  }

  @Override
  public final E fetchFirst() {
    return set.last();
  }

  @Override
  public final E fetchHigher(E item) {
    return set.lower(item);
  }
}
