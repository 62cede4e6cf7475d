/*
 * Subclass of BalloonSizeChangeEvent that forwards size and delta unchanged and adds no state.
 */
package com.velrerix.balloon.events;

public class BalloonIsUnderTargetEvent extends BalloonSizeChangeEvent {
    public BalloonIsUnderTargetEvent(long size,
                                     long delta) {
        super(size, delta);
    }
}
