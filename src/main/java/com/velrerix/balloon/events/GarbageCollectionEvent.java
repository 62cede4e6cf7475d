/*
 * Abstract record of one garbage collection. The timestamp, duration and committed bytes are fixed
 * at construction, and balloon object statistics are attached later through setBalloonGcStats. The
 * two queue flags go straight to NotificationEvent, and toString renders the timestamp as a time
 * of day.
 */
package com.velrerix.balloon.events;

import com.velrerix.balloon.BalloonObjectGcStats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GarbageCollectionEvent extends NotificationEvent {
    
    private long _timestamp;
    private long _duration;
    private long _committedBytes;
    /**
     * Null until setBalloonGcStats is called, so getBalloonGcStats may return null.
     */
    private BalloonObjectGcStats _balloonGcStats;
       
    private static final Logger _log = Logger.getLogger(GarbageCollectionEvent.class.getName());
    
    public GarbageCollectionEvent(boolean canClearQueue,
                                  boolean canBeClearedFromQueue,
                                  long timestamp,
                                  long duration,
                                  long committedBytes) {
        super(canClearQueue, canBeClearedFromQueue);
        
        _timestamp = timestamp;
        _duration = duration;
        _committedBytes = committedBytes;
    }
    
    public long getTimestamp() {
        return _timestamp;
    }
    
    public long getDuration() {
        return _duration;
    }
    
    public long getCommittedBytes() {
        return _committedBytes;
    }
    
    public BalloonObjectGcStats getBalloonGcStats() {
        return _balloonGcStats;
    }
    
    public void setBalloonGcStats(BalloonObjectGcStats balloonGcStats) {
        // Calling hashCode on the argument means a null stats object throws NullPointerException
        // here, before the field is set.
        _log.log(Level.FINER,
                 "Associating balloonObjectStats %d with gcEvent %d",
                 new Object[] {balloonGcStats.hashCode(), hashCode()});        
        _balloonGcStats = balloonGcStats;
    }
    
    public String toString() {
        // A new formatter is made per call, since SimpleDateFormat instances are not thread-safe
        // to share. The pattern drops the date and uses the default time zone, giving for example
        // 14:03:07,125.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
        
        return ("GCEvent stats: timestamp = " + dateFormat.format(new Date(_timestamp)) + "; " + 
                "duration = " + _duration + "; " +
                "committedBytes = " + _committedBytes + "; " + 
                "hashcode = " + hashCode());
    }
    
    
}
