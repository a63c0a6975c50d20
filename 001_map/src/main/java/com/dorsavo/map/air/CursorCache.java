/*
 * Gives each thread its own Cursor, made by initialValue on that thread's first get.
 */
package com.dorsavo.map.air;

class CursorCache extends ThreadLocal<Cursor> {

     static final CursorCache cursors = new CursorCache(); 

    public Cursor create() {
        return new Cursor();
    }
    
    @Override
    public Cursor initialValue() {
        return create();
    }
}
