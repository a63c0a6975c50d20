package com.dorsavo.map.air;

/**
 * Sorts above every other object and equals only itself. Descending seeks start from it.
 */
class HighSentinel implements Comparable<Object> {
    public static final HighSentinel INSTANCE = new HighSentinel();

    @Override
    public int compareTo(Object o) {
        // Gives 1 for anything else, null included, so no real key ever ties it.
        return (o == this) ? 0 : 1;
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }

}
