/*
 * Abstract event holding a balloon size and a delta, both set once in the constructor. Every
 * subclass gets the fixed NotificationEvent flags false and true.
 */
package com.velrerix.balloon.events;

public abstract class BalloonSizeChangeEvent extends NotificationEvent {
    
    private long _size;    
    private long _delta;
    
    public BalloonSizeChangeEvent(long size,
                                  long delta) {
        super(false, true);
        
        _delta = delta;
        _size = size;
    }
    
    public long getDelta() {
        return _delta;
    }
    
    public long getSize() {
        return _size;
    }    
}
