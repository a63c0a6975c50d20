package com.dorsavo.map.visitor;

/**
 * Class MapVisitor is a combination of the Visitor and Command patterns to enable complex tasks to be executed on
 * a Map in a single tight loop through the map entries.
 * <p>
 * Start by implementing a MapVisitor which is able to perform the desired function on a single map entry (the function
 * may access additional fields for context or for accumulating a result), and then pass the visitor into the
 * VisitableMap.visit() method.
 * 
 * @param <K> Key Type
 * @param <V> Value Type
 */
public abstract class MapVisitor<K,V> {
	
	/**
	 * Returns this so the result fields can be read straight after visiting.
	 */
	public MapVisitor<K,V> visit(VisitableMap<K,V> map) {
		map.visit(this);
		return this;
	}

	public abstract void visit(K key, V value);
	
	/**
	 * Primitive overloads box and forward to visit(K,V). The casts are unchecked, so a key
	 * overload fits only when K is Long, and value overloads fit only a matching V.
	 */
	public void visit(long key, V value) {visit((K) new Long(key), value);}
	
	public void visit(K key, long value) {visit(key, (V) new Long(value));}
	
	public void visit(long key, long value) {visit((K) new Long(key), (V) new Long(value));}
	
	public void visit(K key, double value) {visit(key, (V) new Double(value));}
	
	public void visit(long key, double value) {visit((K) new Long(key), (V) new Double(value));}
	
	public void visit(K key, float value) {visit(key, (V) new Float(value));}
	
	public void visit(long key, float value) {visit((K) new Long(key), (V) new Float(value));}
	
	public void visit(K key, boolean value) {visit(key, (V) new Boolean(value));}
	
	public void visit(long key, boolean value) {visit((K) new Long(key), (V) new Boolean(value));}
}
