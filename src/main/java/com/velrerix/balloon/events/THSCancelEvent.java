/*
 * Stateless event that passes false for both of its NotificationEvent flags.
 */
package com.velrerix.balloon.events;

public class THSCancelEvent extends NotificationEvent  {
    public THSCancelEvent() {
        super(false, false);
    };    
}
