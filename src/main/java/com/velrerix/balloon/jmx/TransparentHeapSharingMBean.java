package com.velrerix.balloon.jmx;

import java.util.Date;

/**
 * JMX interface for reporting on the status and triggering Transparent Heap Sharing
 * 
 */
public interface TransparentHeapSharingMBean  {

	
	/**
	 * The current type of trigger for Transparent Heap Sharing
	 * @return THSTriggerType
	 */
	String getTHSTriggerType();
	
	/**
	 * The state of the THS feature
	 * @return THSState
	 */
	String getCurrentTHSState();
	
	/**
	 * The last time Transparent Heap Sharing was triggered
	 * @return
	 */
	Date getLastTHSStartTime();
	
	/**
	 * Automaticially start Transparent Heap Sharing every day at int hrs, int mins (24 hr clock).
	 */
	void scheduleDailyTHSTrigger(int hoursOfDay, int minutesOfHour);
	
	/**
	 * The daily time Transparent Heap Sharing is scheduled to start (SCHEDULED mode only)
	 * @return
	 */
	String getScheduledDailyTHSTriggerTime();
	
	/**
	 * Start Transparent Heap Sharing when the heap has been idle for this number of minutes.
	 * @param minutesToWait
	 */
	void autoIdleHeapTHSTrigger(int minutesToWait);

	/**
	 * True if the heap has enough dirty state and is currentSize == maxSize. SCHEDULED and AUTO will not trigger if false.
	 * @return
	 */
	boolean getHeapInSuitableStateForTrigger();
	
	/**
	 * Number of mins heap must be idle before Transparent Heap Sharing triggers (AUTO mode only)
	 * @return
	 */
	Integer getAutoIdleHeapMinsBeforeTHS();
	
	/**
	 * Start Transparent Heap Sharing immediately. Ignores HeapInSuitableStateForTrigger value
	 */
	void triggerManualTHS();
	
	/**
	 * Stop Transparent Heap Sharing from running and switch to MANUAL mode
	 */
	void stopTHS();

	
	/**
	 * Type of THS trigger
	 */
	static enum THSTriggerType {MANUAL, SCHEDULED, AUTO};

	/**
	 * The getters report these names via toString, so renaming a constant changes the strings JMX
	 * clients see.
	 */
	static enum THSState {MANUAL_WAITING, SCHEDULED_WAITING, AUTO_WAITING, RUNNING, FINISHED};

	/**
	 * TransparentHeapSharing calls these while holding its lock; start, setIdleWaitMins and
	 * setScheduledTriggerTime only when not RUNNING, cancel only when RUNNING.
	 */
	interface OperationsCallback {
		
		public void setTriggerType(THSTriggerType triggerType);
		
		public void start();
		
		public void cancel();
		
		public void setIdleWaitMins(int minutesToWait);

		public void setScheduledTriggerTime(Date date);
			
	}


}
