/*
 * Stateless event that passes true, false as its two NotificationEvent flags.
 */
package com.velrerix.balloon.events;

public class ClockShiftEvent extends NotificationEvent {
    public ClockShiftEvent() {
        super(true, false);
    }
}
