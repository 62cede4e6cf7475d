/*
 * Stateless event that passes true, false as its two NotificationEvent flags.
 */
package com.velrerix.balloon.events;

public class ShutdownEvent extends NotificationEvent {
    public ShutdownEvent() {
        super(true, false);
    }    
}
