package com.dorsavo.map.visitor;

/**
 * Visitable is an abstract class that the application can extend to make a VisitableMap.
 * 
 * The derived class needs to implement a visit() method with the following signature:
 * 
 * 		void visit(MapVisitor<? super K, ? super V> visitor);
 * 
 * @param <K> - the key type for the map
 * @param <V> - the value type for the map
 */
public abstract class Visitable<K,V> implements VisitableMap<K,V> {

	/**
	 * These are stored options only. Each setter returns this, so they chain, e.g.
	 * setThreadingAllowed(false).setThreadingThreshold(1000).
	 */
	private boolean threadingAllowed = true;
	private boolean remotingAllowed = true;
	private boolean reorderingAllowed = false;
	/**
	 * The default is -1.
	 */
	private long threadingThreshold = -1L;
	
	/**
	 * Threading is allowed by default; call setThreadingAllowed(false) to disallow it.
	 * 
	 * @return true if Threading is to be allowed
	 */
	public boolean isThreadingAllowed() {return this.threadingAllowed;}
	public Visitable<K,V> setThreadingAllowed(boolean allowed) {this.threadingAllowed = allowed; return this;}
	
	/**
	 * Remoting is allowed by default; call setRemotingAllowed(false) to disallow it.
	 * 
	 * @return true if Remoting is to be allowed
	 */
	public boolean isRemotingAllowed() {return this.remotingAllowed;}
	public Visitable<K,V> setRemotingAllowed(boolean allowed) {this.remotingAllowed = allowed; return this;}

	/**
	 * By default Reordering is not allowed.
	 * 
	 * @return true if Reordering is to be allowed
	 */
	public boolean isReorderingAllowed() {return this.reorderingAllowed;}
	public Visitable<K,V> setReorderingAllowed(boolean allowed) {this.reorderingAllowed = allowed; return this;}

	/**
	 * Returns this Visitable itself.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Visitable<K,V> getVisitable() {return this;}	

	/**
	 * Stored as given, with no range check.
	 */
	public Visitable<K,V> setThreadingThreshold(long s) {this.threadingThreshold=s;return this;}
	public long getThreadingThreshold() {return this.threadingThreshold;}
	
	/**
	 * Clients need to implement their own:
	 * 
	 * 		void visit(MapVisitor<? super K, ? super V> mapVisitor);
	 */
	
}
