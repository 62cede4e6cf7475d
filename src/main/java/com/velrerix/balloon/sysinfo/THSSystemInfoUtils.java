package com.velrerix.balloon.sysinfo;

import com.velrerix.balloon.BalloonPolicy;
import com.velrerix.balloon.events.THSCancelEvent;
import com.velrerix.balloon.events.THSSuggestionEvent.THSBootstrapEvent;
import com.velrerix.balloon.events.THSSuggestionEvent.THSInflationEvent;
import com.velrerix.balloon.jmx.TransparentHeapSharing;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.OperationsCallback;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.THSState;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.THSTriggerType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.NotCompliantMBeanException;

/**
 * Holds the transparent heap sharing settings and decides when to queue bootstrap and inflation
 * events. THSData fields are read and written under the THSData lock, while JMX bean updates
 * happen outside it.
 */
public class THSSystemInfoUtils {
	private static final Logger _log = Logger.getLogger(THSSystemInfoUtils.class.getName());
	
	// Heap Sharing settings
	class THSData {
		long _idleWaitMillisBeforeThsBootstrap = Long.MAX_VALUE;		// Long.MAX_VALUE means auto bootstrapping disabled
		THSTriggerType _thsTriggerType = THSTriggerType.AUTO;
		Date _thsSpecifiedTriggerTime = null;						// Specified trigger time  - used for description in JMX bean				
		Calendar _runningScheduledTriggerDate = null;				// null time means THS event is not scheduled
	}
	private THSData _thsData;
	private TransparentHeapSharing _thsStats;
	private CommonSystemInfo _sysInfo;
	
	public THSSystemInfoUtils(CommonSystemInfo sysInfo) {
		_sysInfo = sysInfo;
	}
	
	//==========================================================================
	// JMX Callback
	//==========================================================================
	class ThsOperationsCallbackImpl implements OperationsCallback {
		public void setIdleWaitMins(int minutes) {
			// The 1000L makes the product a long, so 30 minutes gives 1,800,000 ms.
			setIdleWaitMillis(minutes * 60 * 1000L);
		}

		public void setScheduledTriggerTime(Date date) {
			setThsTriggerTime(date);
		}

		public void setTriggerType(THSTriggerType type) {
			setThsTrigger(type);
		}

		public void start() {
			_sysInfo.placeEventOnQueue(new THSBootstrapEvent());
		}

		public void cancel() {
			_sysInfo.placeEventOnQueue(new THSCancelEvent());
		}
	}

	/**
	 * Must run before postInit and any callback, since they lock on _thsData, which is created
	 * here.
	 */
	protected boolean init() {
		_thsData = new THSData();
		try {
			_thsStats = new TransparentHeapSharing(new ThsOperationsCallbackImpl(), 
					THSTriggerType.AUTO, THSState.AUTO_WAITING);
		} catch (NotCompliantMBeanException e) {
			_log.warning(e.getMessage());
		}
		_thsStats.registerMBean();
		return true;
	}
	
	protected void postInit(BalloonPolicy.TransparentHeapSharingPolicy ths) {
		String schedTime = ths.scheduledDailyTriggerTime == null ? "null"
				: new SimpleDateFormat("HH:mm").format(ths.scheduledDailyTriggerTime);
		synchronized (_thsData) {
			_thsData._thsTriggerType = ths.triggerType;
			// Long arithmetic: 10 minutes becomes 600,000 ms.
			_thsData._idleWaitMillisBeforeThsBootstrap = ths.autoIdleHeapMinsBeforeTrigger * 60 * 1000L;
			_thsData._thsSpecifiedTriggerTime = ths.scheduledDailyTriggerTime;
			_log.log(Level.FINE, "Initializing THS values: triggerType = %s, idleWaitMins = %d, schedTriggerTime = %s",
					new Object[] {ths.triggerType.toString(), ths.autoIdleHeapMinsBeforeTrigger, schedTime});
		}
		_thsStats.updateTriggerType(ths.triggerType);
		if (ths.triggerType.equals(THSTriggerType.AUTO)) {
			_thsStats.updateIdleHeapMinsBeforeTrigger(ths.autoIdleHeapMinsBeforeTrigger);
			_thsStats.updateRuntimeState(THSState.AUTO_WAITING);
		} else if (ths.triggerType.equals(THSTriggerType.SCHEDULED)) {
			_thsStats.updateScheduledTriggerTime(ths.scheduledDailyTriggerTime);
			_thsStats.updateRuntimeState(THSState.SCHEDULED_WAITING);
		} else if (ths.triggerType.equals(THSTriggerType.MANUAL)) {
			_thsStats.updateRuntimeState(THSState.MANUAL_WAITING);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	private void setThsTrigger(THSTriggerType triggerType) {
		synchronized (_thsData) {
			_thsData._thsTriggerType = triggerType;
		}
		
		_thsStats.updateTriggerType(triggerType);
		
		// Leaving SCHEDULED clears both the specified and the running trigger time.
		if (triggerType != THSTriggerType.SCHEDULED) {
			// End any set scheduled time
			setThsTriggerTime(null);
		}
		
		// Long.MAX_VALUE disables the idle test, since no idle time can exceed it.
		if (triggerType != THSTriggerType.AUTO) {
			// Invalidate trigger idle time if not in AUTO mode
			setIdleWaitMillis(Long.MAX_VALUE);
		}
	}
	
	private void setThsTriggerTime(Date time) {
		synchronized (_thsData) {
			_thsData._thsSpecifiedTriggerTime = time;
			// Clearing the running date makes the next schedule check rebuild it from the new
			// time.
			_thsData._runningScheduledTriggerDate = null;
		}
		_thsStats.updateScheduledTriggerTime(time); // JMX bean needs to know this value
	}
	
	private void setIdleWaitMillis(long millis) {
		Integer waitForBootstrapMins = null;
		synchronized(_thsData) {
			_thsData._idleWaitMillisBeforeThsBootstrap = millis;
		}
		if (millis != Long.MAX_VALUE) {
			// Whole minutes only, so 90,000 ms reports as 1. Long.MAX_VALUE reaches the bean as
			// null.
			waitForBootstrapMins = (int) (millis / 60000L);
		}
		_thsStats.updateIdleHeapMinsBeforeTrigger(waitForBootstrapMins);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	protected void tryBoostrapHeapSharing() {
		boolean heapSharingAvailable = _sysInfo.testHeapSuitableForHeapSharing(true);
		_thsStats.updateHeapInSuitableState(heapSharingAvailable);
		if (heapSharingAvailable) {
			synchronized (_thsData) {
				if (_thsData._thsTriggerType == THSTriggerType.AUTO) {
					long now = System.currentTimeMillis();
					// Idle time is measured from 0 to now. Bootstrap requires strictly more than
					// the configured wait.
					long idleHeapMillis = _sysInfo.getIdleHeapMillisSince(0L, now);
					_log.log(Level.FINER, "Testing for bootstrap heap sharing: idleHeapMillis=%d, _idleWaitMillisBeforeThsBootstrap=%d",
							new Object[] {idleHeapMillis, _thsData._idleWaitMillisBeforeThsBootstrap});
					if (idleHeapMillis > _thsData._idleWaitMillisBeforeThsBootstrap) {
						_log.finer("Heap has been idle long enough to bootstrap heap sharing");
						_sysInfo.placeEventOnQueue(new THSBootstrapEvent());
					}
				} else if (_thsData._thsTriggerType == THSTriggerType.SCHEDULED) {
					if (isTimeToScheduleHeapSharing()) {
						_log.finer("Bootstraping scheduled heap sharing event");
						_sysInfo.placeEventOnQueue(new THSBootstrapEvent());	
					}
				}
			}
		} else {
			_log.finer("Heap not in a suitable state to bootstrap heap sharing");			
		}

	}

	private boolean isTimeToScheduleHeapSharing() {
		synchronized (_thsData) {
			// scheduling process is to set up a Calendar (_runningScheduledTriggerDate) value which is the next time
			// (once a day) the scheduled user specified time should occur.  If now is after that time, then the next day 
			// is set up for the running value.
			if (_thsData._thsSpecifiedTriggerTime == null) {
				_log.warning("Heap sharing scheduled but no time set!");
				return false;
			}
			if (_thsData._runningScheduledTriggerDate == null) {
				// Create date object to represent upcoming event with user specified time, but date is set to current date
				Calendar runningDate = Calendar.getInstance();
				// Only the time of day is taken from the specified Date; the running date stays
				// today until adjusted.
				Date specDate = _thsData._thsSpecifiedTriggerTime;		// Only hours and min and sec are used, no month day year
				runningDate.set(Calendar.HOUR_OF_DAY, specDate.getHours());
				runningDate.set(Calendar.MINUTE, specDate.getMinutes());
				runningDate.set(Calendar.SECOND, specDate.getSeconds());
				// If today's time has already passed, the first trigger is tomorrow. For example,
				// a 09:00 schedule set at 14:00 first fires the next morning.
				if (runningDate.before(Calendar.getInstance())) {
					// If set event time is before current time, set to tomorrow
					runningDate.add(Calendar.DAY_OF_MONTH, 1);
				}
				_log.log(Level.FINE, "Scheduling heap sharing bootstrap event for %s", 
						(new SimpleDateFormat("HH:mm:ss,SSS")).format(runningDate.getTime()));
				_thsData._runningScheduledTriggerDate = runningDate;
				// Setting up the running date never fires. A trigger is reported only on a later
				// call, after that date has passed.
				return false;
			} else if (_thsData._runningScheduledTriggerDate.before(Calendar.getInstance())) {
				// The next user specified time has now passed time of day.  Set next time to the
				// first day on which it is still to come
				while (_thsData._runningScheduledTriggerDate.before(Calendar.getInstance())) {
					_thsData._runningScheduledTriggerDate.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Returns true once for the passed trigger, however many days behind, and moves the
				// running date on to the next trigger still to come.
				_log.log(Level.FINE, "Time to initiate heap sharing is now due. Setting new time to %s", _thsData._runningScheduledTriggerDate);
				return true;
			} else {
				return false;
			}
		}
	}
	
	protected void suggestIncreaseHeapSharing() {
		synchronized (_thsData) {
			boolean thsAvail = true;
			if (_thsData._thsTriggerType == THSTriggerType.MANUAL) {
				// Manual triggering skips the heap suitability test
			} else {
				// Only the AUTO and SCHEDULED paths pass false to the suitability test.
				thsAvail = _sysInfo.testHeapSuitableForHeapSharing(false);
			}
			if (!thsAvail) {
				_log.finer("Heap is not in a suitable state for increasing heap sharing");
			} else {
				_sysInfo.placeEventOnQueue(new THSInflationEvent());
			}
		}
	}
	
	//==========================================================================
	// Cleanup
	//==========================================================================
	
	protected void shutdown() {
		// Unregister JMX bean
		_thsStats.unregisterMBean();
	}
	
	protected TransparentHeapSharing getTHSMBean() {
		return _thsStats;
	}
}
