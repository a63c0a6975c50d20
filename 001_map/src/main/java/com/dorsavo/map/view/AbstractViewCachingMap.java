package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * Caches each collection view in a transient field, built on first use. After deserialization the
 * fields are null and are rebuilt on the next call.
 */
public abstract class AbstractViewCachingMap<K, V> extends AbstractConcurrentNavigableMap<K, V> implements Serializable {
	static final long serialVersionUID = 5191679217617824625L;

	protected transient ConcurrentNavigableMap<K, V> descendingMapView;
	protected transient NavigableSet<K> navigableKeySetView;
	protected transient NavigableSet<K> descendingKeySetView;
	protected transient Set<Map.Entry<K, V>> entrySetView;
	protected transient Collection<V> valuesView;

	@Override
	public ConcurrentNavigableMap<K, V> descendingMap() {
		// The field is read once into a local so that the null check and the return see the same
		// value. Without synchronization, concurrent first calls may each build a view, so the
		// identity of the returned view is not guaranteed.
		final ConcurrentNavigableMap<K, V> mv = descendingMapView;
		return mv != null ? mv : (descendingMapView = new DescendingMap<K, V>(this));
	}

	@Override
	public NavigableSet<K> keySet() {
		// keySet and navigableKeySet share one cached field, so both return the same object.
		return navigableKeySetView == null ? (navigableKeySetView = new ConcurrentKeySet(this)) : navigableKeySetView;
	}

	@Override
	public NavigableSet<K> navigableKeySet() {
		return navigableKeySetView == null ? (navigableKeySetView = new ConcurrentKeySet(this)) : navigableKeySetView;
	}

	@Override
	public NavigableSet<K> descendingKeySet() {
		return descendingKeySetView == null ? (descendingKeySetView = new DescendingKeySet(this)) : descendingKeySetView;
	}

	/**
	 * Returns a {@link java.util.Set} view of the mappings contained in this
	 * map. The view is created on first use and cached.
	 * 
	 * @return a set view of the mappings contained in this map
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return entrySetView == null ? (entrySetView = new EntrySet(this)) : entrySetView;
	}

	/**
	 * Returns a {@link java.util.Collection} view of the values contained in this map.
	 * The view is created on first use and cached.
	 *
	 * @return a collection view of the values contained in this map
	 */
	@Override
	public Collection<V> values() {
		final Collection<V> vs = valuesView;
		return vs != null ? vs : (valuesView = new MapValues(this));
	}
}
// abstract class AbstractViewCachingMap
