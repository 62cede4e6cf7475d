/*
 * Abstract event with flags false and true, plus two empty subclasses. The manager treats
 * THSBootstrapEvent as a request to start sharing and any other subclass as a request within a
 * running share.
 */
package com.velrerix.balloon.events;

public abstract class THSSuggestionEvent extends NotificationEvent {
    public THSSuggestionEvent() {
        super(false, true);
    }
    
    public static class THSBootstrapEvent extends THSSuggestionEvent {
        
    }
    
    public static class THSInflationEvent extends THSSuggestionEvent {
        
    }
}
