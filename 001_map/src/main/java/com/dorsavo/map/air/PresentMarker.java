/*
 * Single shared value that AirSetBase.add stores for each added element.
 */
package com.dorsavo.map.air;

class PresentMarker {
    static final PresentMarker PRESENT = new PresentMarker();
}
