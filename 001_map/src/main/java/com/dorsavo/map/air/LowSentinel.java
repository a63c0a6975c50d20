/*
 * Compares below every object but itself and equals only itself, so it works as a start key below
 * all real keys.
 */
package com.dorsavo.map.air;

class LowSentinel implements Comparable<Object> {
    public static final LowSentinel INSTANCE = new LowSentinel();
    
    @Override
    public int compareTo(Object o) {
        return (o == this) ? 0 : -1;
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }

}
