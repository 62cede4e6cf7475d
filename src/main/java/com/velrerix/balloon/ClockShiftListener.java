package com.velrerix.balloon;

/**
 * Any objects that maintain internal timers based on the system time can be notified that the clock has shifted since last known state.  
 */
public interface ClockShiftListener {
	
	/**
	 * Clock has been moved forward or backwards since last known state.  
	 */
	public void clockHasShifted();
}
