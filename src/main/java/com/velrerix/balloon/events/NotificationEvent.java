package com.velrerix.balloon.events;

/**
 * Base class of every event on the balloon event queue. An event that can clear the queue drops
 * the queued events that can be cleared from it; the static tests accept a null event.
 */
public abstract class NotificationEvent {
    
    private final boolean _canClearQueue;
    private final boolean _canBeClearedFromQueue;
    
    public NotificationEvent(boolean canClearQueue,
                             boolean canBeClearedFromQueue) {
        _canClearQueue = canClearQueue;
        _canBeClearedFromQueue = canBeClearedFromQueue;
    }
    
    public boolean getCanClearQueue() {
        return _canClearQueue;
    }
    
    public boolean getCanBeClearedFromQueue() {
        return _canBeClearedFromQueue;
    }
    
    public boolean isSameEventTypeAs(NotificationEvent event) {
        return event != null && event.getClass() == getClass();
    }
    
    public static boolean isShutdownEvent(NotificationEvent event) {
        return event instanceof ShutdownEvent;
    }
    
    public static boolean isClockShiftEvent(NotificationEvent event) {
        return event instanceof ClockShiftEvent;
    }
    
    public static boolean isSessionIdChangeEvent(NotificationEvent event) {
        return event instanceof SessionIdChangeEvent;
    }
    
    public static boolean isGarbageCollectionEvent(NotificationEvent event) {
        return event instanceof GarbageCollectionEvent;
    }
    
    /**
     * @return the event as a size change event, or null when it is not one
     */
    public static BalloonSizeChangeEvent isBalloonSizeChangeEvent(NotificationEvent event) {
        return (event instanceof BalloonSizeChangeEvent) ? (BalloonSizeChangeEvent) event : null;
    }
    
    public static boolean isBalloonSizeInflationEvent(NotificationEvent event) {
        return event instanceof BalloonIsUnderTargetEvent;
    }
    
    public static boolean isBalloonSizeDeflationEvent(NotificationEvent event) {
        return event instanceof BalloonIsOverTargetEvent;
    }
    
    public static boolean isTHSSuggestionEvent(NotificationEvent event) {
        return event instanceof THSSuggestionEvent;
    }
    
    public static boolean isTHSCancelEvent(NotificationEvent event) {
        return event instanceof THSCancelEvent;
    }
}
