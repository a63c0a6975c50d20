/*
 * Immutable key-value pair handed out as a Map.Entry. setValue always throws, so callers cannot
 * write through it.
 */
package com.dorsavo.map.air;

import java.io.Serializable;
import java.util.Map;

class EntrySnapshot<K, V> implements Serializable, Map.Entry<K,V> {

	private static final long serialVersionUID = -7156728614366827398L;
	
	final K key;
    final V value;
    
    /**
     * The no-argument form gives a null key and value.
     */
    public EntrySnapshot() { this(null, null); }
    
    public EntrySnapshot(Map.Entry<? extends K, ? extends V> entry) {
        this.key = entry.getKey();
        this.value = entry.getValue();
    }
    
    public EntrySnapshot(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final K getKey() {
        return key;
    }
    @Override
    public final V getValue() {
        return value;
    }

    /**
     * Entries are read-only.
     */
    @Override
    public final V setValue(V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean equals(Object o) {
      if (!(o instanceof Map.Entry))
        return false;
      Map.Entry e = (Map.Entry)o;
      Object e_key = e.getKey();
      Object e_value = e.getValue();
      // Any Map.Entry with equal key and value matches, nulls matching nulls, so it can equal
      // entries of other Map implementations.
      return (key == null ? e_key == null : key.equals(e_key)) && (value == null ? e_value == null : value.equals(e_value));
    }

    @Override
    final public int hashCode() {
        // XOR of the two hashes, as Map.Entry defines it: a key hash of 5 and a value hash of 3
        // give 6.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public final String toString() {
      return key.toString()+"="+value;
    }

}
