/*
 * Exposes the Transparent Heap Sharing status to JMX and turns JMX operations into calls on an
 * OperationsCallback. Status values are pushed in through the update methods and read back by the
 * getters, all under the _lock inherited from BalloonStats. The schedule, auto and manual
 * operations do nothing while the state is RUNNING. Otherwise they set a waiting state and hand
 * the trigger type and its parameters to the callback. stopTHS acts only while the state is
 * RUNNING.
 */
package com.velrerix.balloon.jmx;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.management.NotCompliantMBeanException;

/**
 * Implementation of the the JMX interface for reporting on the status and triggering 
 * Transparent Heap Sharing
 * 
 */
public class TransparentHeapSharing extends BalloonStats implements TransparentHeapSharingMBean {
	
	/**
	 * Must be non-null, because getTHSTriggerType calls toString on it. It changes only through
	 * updateTriggerType; the operations below pass the new type to the callback instead of writing
	 * this field.
	 */
	private THSTriggerType _triggerType;
	private THSState _currentState;
	/**
	 * Stays null until updateIdleHeapMinsBeforeTrigger is called, and the getter returns that
	 * null.
	 */
	private Integer _autoIdleHeapMinsBefore;
	private Date _lastStartTime;
	/**
	 * Stays null until updateScheduledTriggerTime is called, in which case
	 * getScheduledDailyTHSTriggerTime returns null.
	 */
	private Date _scheduledTriggerTime;
	private OperationsCallback _opsCallback;
	/**
	 * Starts false until updateHeapInSuitableState reports otherwise.
	 */
	private boolean _heapInSuitableState;

	public TransparentHeapSharing(OperationsCallback opsCallback, THSTriggerType triggerType, THSState currentState) throws NotCompliantMBeanException {
		super("com.velrerix.balloon", TransparentHeapSharingMBean.class, "Attributes and operations related to the Transparent Heap Sharing feature");
		this._opsCallback = opsCallback;
		this._triggerType = triggerType;
		this._currentState = currentState;

	}
	
	/**
	 * Keys match the attribute names (getter names without "get") and the operation names of
	 * TransparentHeapSharingMBean, each paired with a text description.
	 */
	@Override
	protected Map<String, String> getMethodDescriptions() {
		
		Map<String, String> methodDescriptionMap = new HashMap<String, String>();
		
		methodDescriptionMap.put("THSTriggerType", "The current type of trigger for Transparent Heap Sharing: AUTO, SCHEDULED or MANUAL");
		methodDescriptionMap.put("CurrentTHSState", "The state of the THS feature: WAITING, RUNNING or FINISHED");
		methodDescriptionMap.put("LastTHSStartTime", "The last time Transparent Heap Sharing was triggered");
		methodDescriptionMap.put("ScheduledDailyTHSTriggerTime", "The daily time Transparent Heap Sharing is scheduled to start (SCHEDULED mode only)");
		methodDescriptionMap.put("HeapInSuitableStateForTrigger", "True if the heap has enough dirty state and is currentSize == maxSize. SCHEDULED and AUTO will not trigger if false.");
		methodDescriptionMap.put("AutoIdleHeapMinsBeforeTHS", "Number of mins heap must be idle before Transparent Heap Sharing triggers (AUTO mode only)");
		methodDescriptionMap.put("scheduleDailyTHSTrigger", "Switch to daily SCHEDULED mode in 24-hour time. p1 = hours, p2 = mins");
		methodDescriptionMap.put("autoIdleHeapTHSTrigger", "Switch to AUTO mode. p1 = minutes heap must be idle for before trigger");
		methodDescriptionMap.put("triggerManualTHS", "Start Transparent Heap Sharing immediately. Ignores HeapInSuitableStateForTrigger value");
		methodDescriptionMap.put("stopTHS", "Stop Transparent Heap Sharing from running and switch to MANUAL mode");
		
		return methodDescriptionMap;
		
	}


	/**
	 * The update methods are the inbound side of this bean: each stores one value under _lock so
	 * the synchronized getters never read a half-written field.
	 */
	public void updateTriggerType(THSTriggerType triggerType) {
		
		synchronized (_lock) {
			this._triggerType = triggerType;
		}
		
	}
	
	public void updateIdleHeapMinsBeforeTrigger(Integer mins) {
		
		synchronized (_lock) {
			this._autoIdleHeapMinsBefore = mins;
		}
		
	}
	
	public void updateLastStartTime(Date lastStartTime) {
		
		synchronized (_lock) {
			this._lastStartTime = lastStartTime;
		}
		
	}
	
	public void updateScheduledTriggerTime(Date scheduledTriggerTime) {
		
		synchronized (_lock) {
			this._scheduledTriggerTime = scheduledTriggerTime;
		}
	}
	
	public void updateRuntimeState(THSState state) {
		
		synchronized (_lock) {
			this._currentState = state;
		}
		
	}
	
	
	public void updateHeapInSuitableState(boolean suitable) {
		
		synchronized (_lock) {
			this._heapInSuitableState = suitable;
		}
		
	}

	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#getTHSTriggerType()
	 */
	@Override
	public String getTHSTriggerType() {
		
		synchronized (_lock) {
			return _triggerType.toString();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#scheduleDailyTHSTrigger(int, int)
	 */
	@Override
	public void scheduleDailyTHSTrigger(int hours, int minutes) {
		
		// Validate the hours and minutes
		if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
			// Out-of-range input is dropped silently with no exception. For example, hours 24 or
			// minutes 60 leaves the mode and the schedule unchanged.
			return;
		}
		
		synchronized (_lock) {
			
			// A run in progress blocks a switch to scheduled mode.
			if (_currentState == THSState.RUNNING)
				return;
				
				// The state is set before the callback is told the new type and time, all while
				// the same lock is held.
				_currentState = THSState.SCHEDULED_WAITING;
				
				this._opsCallback.setTriggerType(THSTriggerType.SCHEDULED);
				
				// The Date keeps today's date and the current milliseconds and replaces only the
				// hours, minutes and seconds in local time. Called at 15:40 with (9, 30), it
				// yields today at 09:30:00, which is earlier than the call.
				Date scheduledTime = new Date();
				scheduledTime.setHours(hours);
				scheduledTime.setMinutes(minutes);
				scheduledTime.setSeconds(0);

				_opsCallback.setScheduledTriggerTime(scheduledTime);

			}
		}
	
		
		
		
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#autoIdleHeapTHSTrigger(int)
	 */
	@Override
	public void autoIdleHeapTHSTrigger(int minutesToWait) {
		
		// Validate minutesToWait
		if (minutesToWait <= 0) {
			// Zero or negative waits are ignored, so the previous mode stays in force.
			return;
		}
		
		synchronized (_lock) {
			
			if (_currentState == THSState.RUNNING)
				return;
			
			// Like the scheduled case, this refuses to act during a run, then records AUTO_WAITING
			// and passes the idle wait to the callback.
			_currentState = THSState.AUTO_WAITING;
			
			_opsCallback.setTriggerType(THSTriggerType.AUTO);

			_opsCallback.setIdleWaitMins(minutesToWait);

		}
		
	}
	
	
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#getCurrentTHSState()
	 */
	@Override
	public String getCurrentTHSState() {
		
		synchronized (_lock) {
			return _currentState.toString();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#triggerManualTHS()
	 */
	@Override
	public void triggerManualTHS() {
		
		synchronized (_lock) {
			
			if (_currentState == THSState.RUNNING)
				return;
					
			// The state moves to MANUAL_WAITING and start is called at once, without consulting
			// _heapInSuitableState.
			_currentState = THSState.MANUAL_WAITING;
			
			_opsCallback.setTriggerType(THSTriggerType.MANUAL);
			_opsCallback.start();

		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#stopTHS()
	 */
	@Override
	public void stopTHS() {
		
		synchronized (_lock) {
			
			// Outside RUNNING this does nothing, so calling it while SCHEDULED_WAITING or
			// AUTO_WAITING leaves that mode in place.
			if (_currentState == THSState.RUNNING) {
				
				_currentState = THSState.MANUAL_WAITING;
				
				_opsCallback.setTriggerType(THSTriggerType.MANUAL);
				_opsCallback.cancel();

			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#getAutoIdleHeapMinsBeforeTHS()
	 */
	@Override
	public Integer getAutoIdleHeapMinsBeforeTHS() {
		synchronized (_lock) {
			return _autoIdleHeapMinsBefore;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#getLastTHSStartTime()
	 */
	@Override
	public Date getLastTHSStartTime() {
		// Returns the stored Date reference itself rather than a copy.
		synchronized (_lock) {
			return _lastStartTime;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#getScheduledDailyTHSTriggerTime()
	 */
	@Override
	public String getScheduledDailyTHSTriggerTime() {
		synchronized (_lock) {
			
			if (this._scheduledTriggerTime != null) {
				// Formats as a 24-hour "HH:mm" string, so a time set for 09:30 reads "09:30".
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");			
				return sdf.format(_scheduledTriggerTime);
			} else {
				return null;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.balloon.jmx.TransparentHeapSharingMBean#getHeapInSuitableStateForTrigger()
	 */
	@Override
	public boolean getHeapInSuitableStateForTrigger() {
		synchronized (_lock) {
			return _heapInSuitableState;
		}
	}

}
