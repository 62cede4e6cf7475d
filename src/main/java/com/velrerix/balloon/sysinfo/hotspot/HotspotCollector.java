package com.velrerix.balloon.sysinfo.hotspot;

import com.velrerix.balloon.BalloonObjectGcStats;
import com.velrerix.balloon.BalloonPolicy;
import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.events.NotificationEvent;
import com.velrerix.balloon.sysinfo.CommonCollectorUtils;
import com.velrerix.balloon.sysinfo.CommonSystemInfo;
import com.velrerix.balloon.sysinfo.NativeSystemInterface;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>HotspotCollector</code> is the abstract parent of all gc-type-specific
 * classes that collect and store gc info for Hotspot JVMs. Use this class or
 * its static method to get an instance of the appropriate child type for the
 * current heap's configuration.
 *
 */
public abstract class HotspotCollector extends CommonSystemInfo
{
	/*
	 * constants for determining JVM gc algorithm type
	 */
	public static final String SERIAL_YOUNGGEN_ALGORITHM_NAME = "Copy";
	public static final String PARALLEL_YOUNGGEN_ALGORITHM_NAME = "PS Scavenge";
	public static final String PARALLEL_CMS_YOUNGGEN_ALGORITHM_NAME = "ParNew";
	public static final String G1_YOUNGGEN_ALGORITHM_NAME = "G1 Young Generation";

	public static final String SERIAL_OLDGEN_ALGORITHM_NAME = "MarkSweepCompact";
	public static final String PARALLEL_OLDGEN_ALGORITHM_NAME = "PS MarkSweep";
	public static final String CMS_OLDGEN_ALGORITHM_NAME = "ConcurrentMarkSweep";
	public static final String G1_OLDGEN_ALGORITHM_NAME = "G1 Old Generation";

	long _youngGenIdleGcFreqMillisPerGB;

	// Percentage of tenured space used by non-balloon objects above which
	//   the tenured space counts as populated
	private long _thsObjectTenuredPercentFullThreshold = 50;

	private static final Logger _log = Logger.getLogger(HotspotCollector.class.getName());

	/**
	 * Limit applied separately to the young and the old gen consumed-event histories.
	 */
	public static final int MAX_TRACKER_SIZE_ELEMENTS = 1000;

	// Holds JVMTI-derived data storage
	class JVMTIData
	{
		MemoryPoolMXBean _edenBean = null;
		MemoryPoolMXBean _survivorBean = null;
		MemoryPoolMXBean _tenuredBean = null;
		/**
		 * -1 until localInit takes the first snapshot. After that it is refreshed on every
		 * getEventsForGcInfo call.
		 */
		long _tenuredBytesAtLastGc = -1;
		// latest reported tenured EBA bytes
		long _currentTenuredEbaBytes;
		// History of consumed GC events, most recent first
		LinkedList<GarbageCollectionEvent> _consumedOldGenGcEvents;
		LinkedList<GarbageCollectionEvent> _consumedYoungGenGcEvents;
		// indicates whether dirty heap detection code should be run on the next gc
		boolean _dirtyHeapDetectionEnabled;
	}
	
	/**
	 * Returns the JVMTI data holder.
	 */
	JVMTIData getJVMTIData()
	{
		return _jvmtiData;
	}

	private JVMTIData _jvmtiData; 

	private String _youngGenAlgorithmName;
	private String _oldGenAlgorithmName;

	private String _edenBeanName;
	private String _survivorBeanName;
	private String _tenuredBeanName;

	private long _lastGcPanicTime;
	
	/*
	 * Constructor
	 */
	protected HotspotCollector (NativeSystemInterface nsi)
	{
		super(nsi);
		_log.log(Level.FINE, "Initializing system info for collector type: %s", this.getClass().getSimpleName());
	}

	String getYoungGenAlgorithmName()
	{
		return _youngGenAlgorithmName;
	}

	String getOldGenAlgorithmName()
	{
		return _oldGenAlgorithmName;
	}

	void setAlgorithmNames(String youngGenAlgoName, String oldGenAlgoName)
	{
		_youngGenAlgorithmName = youngGenAlgoName;
		_oldGenAlgorithmName = oldGenAlgoName;
	}

	abstract String[] getTenuredMXBeanNames();
	abstract String[] getEdenMXBeanNames();
	abstract String[] getSurvivorMXBeanNames();


	/*
	 * Static method to get a subclass for the given young and old gen algorithm names.
	 */
	static HotspotCollector getGcTypeForNames (NativeSystemInterface nsi, String youngString, String oldString)
	{
		HotspotCollector sysInfo = null;

		// Returns null for any young/old pair not listed here. Serial young with CMS old maps to
		// HotspotCMSCollector.
		if (youngString.equals(SERIAL_YOUNGGEN_ALGORITHM_NAME))
		{
			if (oldString.equals(SERIAL_OLDGEN_ALGORITHM_NAME))
				sysInfo = new HotspotThroughputCollector(nsi);
			else if (oldString.equals(CMS_OLDGEN_ALGORITHM_NAME))
				sysInfo = new HotspotCMSCollector(nsi);
		}
		else if (youngString.equals(PARALLEL_YOUNGGEN_ALGORITHM_NAME))
		{
			if (oldString.equals(PARALLEL_OLDGEN_ALGORITHM_NAME))
				sysInfo = new HotspotParallelThroughputCollector(nsi);
		}
		else if (youngString.equals(PARALLEL_CMS_YOUNGGEN_ALGORITHM_NAME))
		{
			if (oldString.equals(CMS_OLDGEN_ALGORITHM_NAME))
				sysInfo = new HotspotParallelCMSCollector(nsi);
		}
		else if (youngString.equals(G1_YOUNGGEN_ALGORITHM_NAME))
		{
			if (oldString.equals(G1_OLDGEN_ALGORITHM_NAME))
				sysInfo = new HotspotG1Collector(nsi);
		}

		// The names are kept only on a match. They route each GcInfo to the young or old gen path
		// later on.
		if (sysInfo != null)
			sysInfo.setAlgorithmNames(youngString, oldString);

		return sysInfo;
	}

	private boolean matchBeanName(String beanName, String[] comparisonArr)
	{
		boolean result = false;
		for (int i = 0; i < comparisonArr.length; i++)
		{
			if (beanName.equals(comparisonArr[i]))
			{
				result = true;
				break;
			}
		}
		return result;
	}


	/*
	 * Initializes the object and gather application info needed.
	 */
	@Override
	public boolean localInit()
	{
		MemoryPoolMXBean edenBean = null;
		MemoryPoolMXBean survivorBean = null;
		MemoryPoolMXBean tenuredBean = null;

		_log.finest("cycling through garbage collection areas");
		for (MemoryPoolMXBean bean : _collectorUtils.getMemoryPoolBeans())
		{
			String beanName = bean.getName();
			_log.log(Level.FINEST, "> found area %s", beanName);

			// A pool is tested against the eden, survivor and tenured lists in that order and
			// taken by the first that matches. A later pool matching the same list replaces an
			// earlier one.
			if (this.matchBeanName(beanName, this.getEdenMXBeanNames()))
			{
				edenBean = bean;
				_edenBeanName = beanName;
				continue;
			}

			if (this.matchBeanName(beanName, this.getSurvivorMXBeanNames()))
			{
				survivorBean = bean;
				_survivorBeanName = beanName;
				continue;
			}

			if (this.matchBeanName(beanName, this.getTenuredMXBeanNames()))
			{
				tenuredBean = bean;
				_tenuredBeanName = beanName;
				continue;
			}
		}

		if (edenBean == null)
		{
			_log.severe("no appropriate nursery area found for collector");
			return false;
		}

		if (survivorBean == null)
		{
			_log.severe("no appropriate survivor area found for collector");
			return false;
		}

		if (tenuredBean == null)
		{
			_log.severe("no appropriate tenured area found for collector");
			return false;
		}

		// Created only when all three pools were found. Every method that locks _jvmtiData needs
		// localInit to have returned true first.
		_jvmtiData = new JVMTIData();

		// synchronize access to critical data set
		// This sync block is also reproduced at the end of getEventsForGcInfo
		synchronized (_jvmtiData)
		{
			_jvmtiData._edenBean = edenBean;
			_jvmtiData._survivorBean = survivorBean;
			_jvmtiData._tenuredBean = tenuredBean;

			_jvmtiData._consumedYoungGenGcEvents = new LinkedList<GarbageCollectionEvent>();
			_jvmtiData._consumedOldGenGcEvents = new LinkedList<GarbageCollectionEvent>();

			// Make an initial tenured heap used bytes snapshot
			_jvmtiData._tenuredBytesAtLastGc = this.getTenuredHeapUsedBytes();
		}

		_log.fine("HotspotCollector initialized");

		return true;
	}

	/**
	 * Store config values that are only available after the constructor and init are done
	 */
	@Override
	public void localPostInit(BalloonPolicy.TransparentHeapSharingPolicy policy)
	{
		// Converts seconds per GB to millis per GB, for example 10 to 10000.
		_youngGenIdleGcFreqMillisPerGB = 1000L * policy.youngGenIdleGcFreqSecsPerGb;
	}

	/**
	 * Is called when a memory bean indicates that young gen GC has taken place. Must be
	 * implemented by subclasses since young gen behavior differs from algorithm to algorithm.
	 *
	 * @param startTime
	 * @param duration
	 * @param memUsedBeforeGc
	 * @param memUsageAfterGc
	 */
	abstract GarbageCollectionEvent getEventForYoungGenAlgorithm(long startTime, long duration, long memUsedBeforeGc, MemoryUsage memUsageAfterGc);

	/**
	 * Is called when a memory bean indicates that old gen GC has taken place. Must be
	 * implemented by subclasses since old gen behavior differs from algorithm to algorithm.
	 *
	 * @param startTime
	 * @param duration
	 * @param memUsedBeforeGc
	 * @param memUsageAfterGc
	 */
	abstract GarbageCollectionEvent getEventForOldGenAlgorithm(long startTime, long duration, long memUsedBeforeGc, MemoryUsage memUsageAfterGc);

	private GarbageCollectionEvent getEventForHeapArea(HotspotCollectorUtils.HotspotGcInfo gcInfo, String memPoolName)
	{
		// Stays -1 if the pool is missing from the before-GC map. memUsageAfterGc stays null if it
		// is missing from the after-GC map, and both values still go to the subclass.
		long memUsedBeforeGc = -1;
		MemoryUsage memUsageAfterGc = null;

		for (Map.Entry<String,MemoryUsage> entry : gcInfo.getMemoryUsageBeforeGc().entrySet())
		{
			_log.log(Level.FINEST, memPoolName + " memUsageBeforeGC: memPool=%s, used=%d",
					new Object[]{entry.getKey(), entry.getValue().getUsed()});

			if (entry.getKey().equals(memPoolName))
			{
				memUsedBeforeGc = entry.getValue().getUsed();
				break;
			}
		}

		for (Map.Entry<String,MemoryUsage> entry : gcInfo.getMemoryUsageAfterGc().entrySet())
		{
			_log.log(Level.FINEST, memPoolName + " memUsageAfterGC: memPool=%s, used=%d",
					new Object[]{entry.getKey(), entry.getValue().getUsed()});

			if (entry.getKey().equals(memPoolName))
			{
				memUsageAfterGc = entry.getValue();
				break;
			}
		}
		
		if (null != memUsageAfterGc)
		{
			_log.log(Level.FINER, memPoolName + " GC info for %s: %d ms; %d used; max is %d",
					new Object[]{gcInfo.getName(), gcInfo.getDuration(), memUsageAfterGc.getUsed(), memUsageAfterGc.getMax()});
		}
		else
		{
			_log.log(Level.FINER, memPoolName + " incomplete GC info for " + gcInfo.getName());
		}

		GarbageCollectionEvent outgoingEvent;
		
		// Let the subclass build the event appropriate to its young or old gen algorithm
		if (gcInfo.getName().equals(this.getOldGenAlgorithmName()))
		{
			// Dirty heap check example: 1000 MB tenured max and a 70 percent threshold give 10 MB
			// * 70 = 700 MB. The max is divided before it is multiplied, so the result is
			// truncated to whole hundredths.
			outgoingEvent = getEventForOldGenAlgorithm(gcInfo.getStartTime(), gcInfo.getDuration(), memUsedBeforeGc, memUsageAfterGc);

			// If the GC just run is an old gen one, check for dirty linear growth crossing the threshold
			if (memUsedBeforeGc > ((getTenuredHeapMaxSizeBytes() / 100) * this.getDirtyHeapThresholdPercent() ))
			{
				// Stays set until isHeapStillIdle is called with weakenWhenResolved true.
				_log.fine("Enabling dirty heap detection");
				_jvmtiData._dirtyHeapDetectionEnabled = true;
			}
		}
		else
		{
			outgoingEvent = getEventForYoungGenAlgorithm(gcInfo.getStartTime(), gcInfo.getDuration(), memUsedBeforeGc, memUsageAfterGc);
		}
		
		_log.log(Level.FINEST, "Created new " + memPoolName + " GC event, hashcode=%d", outgoingEvent.hashCode());

		assert outgoingEvent != null : "Null GC event!";
		
		return outgoingEvent;
	}

	@Override
	public List<NotificationEvent> getEventsForGcInfo(List<CommonCollectorUtils.GcInfo> gcInfos)
	{
		List<NotificationEvent> finalEventsArray = null;
		List<GarbageCollectionEvent> youngGenEvents = new ArrayList<GarbageCollectionEvent>();
		List<GarbageCollectionEvent> oldGenEvents = new ArrayList<GarbageCollectionEvent>();
		
		for (CommonCollectorUtils.GcInfo gcInfo : gcInfos)
		{
			// Skip entries whose stat() call fails
			if (!gcInfo.stat())
			{
				_log.log(Level.FINEST, "Stat call on %s returned false", gcInfo.getName());
				continue;
			}
			_log.log(Level.FINEST, "Stat call on %s returned true", gcInfo.getName());
			
			GarbageCollectionEvent outgoingEvent = null;
			String beanName;
			
			beanName = gcInfo.getName();
			// Names not matching either algorithm are ignored. The young name is checked first.
			if (beanName.equals(this.getYoungGenAlgorithmName()))
			{
				outgoingEvent = getEventForHeapArea((HotspotCollectorUtils.HotspotGcInfo)gcInfo, _edenBeanName);
				if (null != outgoingEvent)
					youngGenEvents.add(outgoingEvent);
				continue;
			}
			
			if (beanName.equals(this.getOldGenAlgorithmName()))
			{
				outgoingEvent = getEventForHeapArea((HotspotCollectorUtils.HotspotGcInfo)gcInfo, _tenuredBeanName);
				if (null != outgoingEvent)
					oldGenEvents.add(outgoingEvent);
				continue;
			}
		}

		// Drop young gen events that share a timestamp with an old gen event
		if (youngGenEvents.size() + oldGenEvents.size() > 1)
		{
			// Only young events are dropped; every old gen event is kept. The size check only
			// skips work when there is at most one event.
			List<GarbageCollectionEvent> dupesToRemoveFromOutgoingList = new ArrayList<GarbageCollectionEvent>();
			for (GarbageCollectionEvent oldEvent : oldGenEvents)
			{
				long oldEventTimestamp = oldEvent.getTimestamp();
				for (GarbageCollectionEvent youngEvent : youngGenEvents)
				{
					if (youngEvent.getTimestamp() == oldEventTimestamp)
					{
						_log.log(Level.FINEST, "Removing YoungGen event %d as timestamp is a duplicate of an OldGen one", 
								youngEvent.getTimestamp());
						dupesToRemoveFromOutgoingList.add(youngEvent);
					}
				}
			}
			youngGenEvents.removeAll(dupesToRemoveFromOutgoingList);
		}

		// synchronize access to critical data set
		// This sync block also mirrors the one at the end of localInit
		synchronized (_jvmtiData)
		{
			// Update the at-last-gc variable.
			_jvmtiData._tenuredBytesAtLastGc = this.getTenuredHeapUsedBytes();
		}

		// Figure out what events to return
		if (youngGenEvents.size() + oldGenEvents.size() > 0)
		{
			// Returns null, not an empty list, when no events were built. Young events come before
			// old ones.
			finalEventsArray = new ArrayList<NotificationEvent>();
			finalEventsArray.addAll(youngGenEvents);
			finalEventsArray.addAll(oldGenEvents);
		}
		
		if (null == finalEventsArray)
		{
			_log.log(Level.FINEST, "returning NULL result");
		}
		else
		{
			for (NotificationEvent nextEvent : finalEventsArray)
			{
				_log.log(Level.FINEST, "Returning new %s hashcode=%d", new Object[]{nextEvent, nextEvent.hashCode()});
			}
		}
		
		return finalEventsArray;
	}


	public void notifyGcEventConsumed(GarbageCollectionEvent gcEvent)
	{
		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			// Add consumed gcevents to history data storage.
			if (testForTenuredAreaCollection(gcEvent))
			{
				// addFirst keeps each history most recent first. getFirst and the early breaks in
				// getAllGcEventsFromHistorySince depend on that order.
				_jvmtiData._consumedOldGenGcEvents.addFirst(gcEvent);
			}
			else
			{
				_jvmtiData._consumedYoungGenGcEvents.addFirst(gcEvent);
			}
			
			// Prevent unbounded growth.
			if (_jvmtiData._consumedOldGenGcEvents.size() > MAX_TRACKER_SIZE_ELEMENTS)
			{
				_jvmtiData._consumedOldGenGcEvents.removeLast();
			}
			
			if (_jvmtiData._consumedYoungGenGcEvents.size() > MAX_TRACKER_SIZE_ELEMENTS)
			{
				_jvmtiData._consumedYoungGenGcEvents.removeLast();
			}
		}
	}
	
	public int getNumYoungGenEventsSince(int seconds)
	{
		return getNumGcsSince(true, seconds);
	}

	public int getNumOldGenEventsSince(int seconds)
	{
		return getNumGcsSince(false, seconds);
	}
	
	private int getNumGcsSince(boolean useYoungGen, int seconds)
	{
		// The long multiply keeps large second counts from overflowing int.
		long timeThreshold = System.currentTimeMillis() - (seconds * 1000L);
		
		int retval = 0;
		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			LinkedList<GarbageCollectionEvent> targetListToSearch 
				= (useYoungGen ? _jvmtiData._consumedYoungGenGcEvents : _jvmtiData._consumedOldGenGcEvents);
			
			for (GarbageCollectionEvent nextEvent : targetListToSearch)
			{
				// The whole list is scanned, not cut off at the first older event.
				if (nextEvent.getTimestamp() >= timeThreshold)
					retval++;
			}
		}

		return retval;
	}

	public boolean runningLargePages()
	{
		if (getJvmInitArgs() != null)
		{
			for (String str : getJvmInitArgs())
			{
				// Case-insensitive exact match, so -XX:-UseLargePages does not count.
				if (str.equalsIgnoreCase("-XX:+UseLargePages"))
					return true;
			}
		}
		return false;
	}

	public void notifyDealingWithGcPanic()
	{
		_lastGcPanicTime = System.currentTimeMillis();
	}

	@Override
	public void clockHasShifted()
	{
		super.clockHasShifted();
		// Panic time and histories are taken against the old clock, so they are reset rather than
		// compared with new times.
		_lastGcPanicTime = 0;
		
		// Also flush out some event data that will now have bad time stamps
		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			_jvmtiData._consumedOldGenGcEvents.clear();
			_jvmtiData._consumedYoungGenGcEvents.clear();
		}
	}

	protected boolean alreadyDealingWithGcPanic(int graceSecs)
	{
		boolean retval = false;
		
		if (_lastGcPanicTime > 0)
		{
			// The panic holds for graceSecs after it was noted. Once the window has passed, the
			// time is reset to 0 so later calls skip the check.
			if ( (_lastGcPanicTime + (1000L * graceSecs)) > System.currentTimeMillis())
				retval = true;
			else
				_lastGcPanicTime = 0;
		}
		return retval;
	}
	
	
	/**
	 * Walks the young gen GC history, most recent first, and returns the timestamp
	 * since which the heap has been idle, 0 if a non-idle gap was found, or -1 if
	 * there is not enough data to tell.
	 * @param idleSincePeriod lower timestamp limit of the search, ignored if not positive
	 * @param currentNow current time in millis
	 * @param numGapsIncludeTerminatingInCount number of non-idle gaps to skip before stopping
	 */
	private long calculateHeapIdleSince(long idleSincePeriod, long currentNow, int numGapsIncludeTerminatingInCount)
	{
		long idleSinceTs = -1;	
		
		long prevTimestamp = -1;
		long elapsedMillis = -1;
		int remainingNonidleGapsToCount = numGapsIncludeTerminatingInCount;

		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{	
			// The list runs most recent first. The first event is measured against currentNow and
			// each later one against the event before it.
			for (GarbageCollectionEvent event : _jvmtiData._consumedYoungGenGcEvents)
			{
				long lastTimeGapMillis = 0L;
				long currentEventTimestamp = event.getTimestamp();

				long millisBetweenYoungGcConsideredIdle = getMillisBetweenYoungGcConsideredIdle(event);

				// On first iteration, measure the gap from the most recent event to now
				if (-1 == prevTimestamp)
				{
					prevTimestamp = currentEventTimestamp;
					elapsedMillis = currentNow - prevTimestamp;

					// Skip the first event if the gap to now is too short to count as idle
					if (elapsedMillis < millisBetweenYoungGcConsideredIdle)
					{
						// A short gap before the first event still moves prevTimestamp, so the
						// next gap is measured from this event.
						continue;
					}
				}
				else
				{
					elapsedMillis = prevTimestamp - currentEventTimestamp;
					prevTimestamp = currentEventTimestamp;
				}
				
				_log.log(Level.FINEST, "Checking young GC info. elapsedMillis = %d, prevTimestamp = %d, currentEventTimestamp = %d, millisBetweenYoungGcConsideredIdle = %d",
						new Object[]{elapsedMillis, prevTimestamp, currentEventTimestamp, millisBetweenYoungGcConsideredIdle});
				
				// Reaching an event older than the lower bound means every gap checked since then
				// was idle or skipped, so the bound itself is returned.
				if (idleSincePeriod > 0 && currentEventTimestamp < idleSincePeriod)
				{
					_log.finest("Breaking out of loop - Reached timestampLimit");
					if (idleSincePeriod > 0)
						idleSinceTs = idleSincePeriod;
					break;
				}
				
				if (elapsedMillis >= millisBetweenYoungGcConsideredIdle)
				{
					// After the else branch prevTimestamp holds this event's time, so the heap
					// counts as idle since this older event.
					idleSinceTs = prevTimestamp;
					continue;
				}

				// Post-decrement: with 0 the first non-idle gap ends the walk; with 1 one non-idle
				// gap is skipped and the second one ends it.
				if (0 != remainingNonidleGapsToCount--)
				{
					// Looking for a non-idle gap N gaps ago, so not there yet
					continue;
				}

				// 0 means a non-idle gap was hit before any idle gap was seen. A timestamp already
				// found is kept.
				if (-1 == idleSinceTs)
					idleSinceTs = 0L;
				_log.finest("Breaking out of loop - found non-idle GC gap");
				break;
			}
		}

		_log.log(Level.FINEST, "Returning result = %d", idleSinceTs);
		return idleSinceTs;
	}


	@Override
	protected long getIdleHeapMillisSince(long idleSincePeriod, long currentNow)
	{
		long retval = -1;

		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			GarbageCollectionEvent lastOldGenEvent = null;
			if (_jvmtiData._consumedOldGenGcEvents.size() > 0)
				lastOldGenEvent = _jvmtiData._consumedOldGenGcEvents.getFirst();

			// for logging
			int sinceLastFullGcSecs = -1;
			long lastFullGcTimestamp = 0;

			// timestamp of queued old gc
			if (null != lastOldGenEvent)
			{
				lastFullGcTimestamp = lastOldGenEvent.getTimestamp();
				sinceLastFullGcSecs = (int)(currentNow - lastFullGcTimestamp) / 1000;
			}

			//
			// Now, actually do the idle detection
			//

			int thisPeriodCheckSecs = (idleSincePeriod > 0 ? (int)(currentNow - idleSincePeriod) / 1000 : Integer.MAX_VALUE);
			_log.log(Level.FINER
					, "Checking for idle heap during prev %d seconds. Seconds since last full GC = %d"
					, new Object[]{thisPeriodCheckSecs, sinceLastFullGcSecs});

			// If gc has never occurred, lastFullGcTimestamp is 0, so the start of this idle period is used
			long lowerBoundThisPeriod = (lastFullGcTimestamp > idleSincePeriod ? lastFullGcTimestamp : idleSincePeriod);
			// The search starts at the later of the last full GC and the requested period. Gaps
			// before a full GC are not counted.
			retval = calculateHeapIdleSince(lowerBoundThisPeriod, currentNow, 0);
		}
		
		// -1 (not enough data) and 0 (not idle) both become 0 idle millis. A positive timestamp
		// becomes the time elapsed since it.
		if (retval > 0)
		{
			long actualMillis = currentNow - retval;
			_log.log(Level.FINE, "Returning result = %d", actualMillis);
			retval = actualMillis;
		}
		else
			retval = 0L;

		return retval;
	}

	private long getMillisBetweenYoungGcConsideredIdle(GarbageCollectionEvent event)
	{
		// Stays 0 when balloon bytes moved or turned to garbage reach or exceed the committed
		// young gen size.
		long result = 0;
		
		BalloonObjectGcStats stats = event.getBalloonGcStats();
		long balloonedBytes = 0;
		if (null != stats)
			balloonedBytes = stats.getTotalNonTenuredEbaBytesMoved() + stats.getTotalNonTenuredEbaBytesBecameGarbage();
		
		// Worked example: 512 MB committed, no balloon bytes and 10 s/GB (10000 ms/GB) give 512 *
		// 10000 / 1024 = 5000 ms. Less than 1 MB of non-balloon space truncates to 0, so any gap
		// counts as idle.
		long youngGenBytesCommitted = event.getCommittedBytes();

		// Diff between young gen committed and the balloon bytes moved or turned to
		//   garbage, giving the space that matters for idleness
		long youngGenPaidForNonEbaObjectBytes = event.getCommittedBytes() - balloonedBytes;
		
		// Only a positive delta yields a non-zero idle interval; scaled per GB of space
		if (youngGenPaidForNonEbaObjectBytes > 0)
			result = (youngGenPaidForNonEbaObjectBytes / 1048576L) * this._youngGenIdleGcFreqMillisPerGB / 1024;
		
		_log.log(Level.FINEST, "Idle millis calculation: balloonBytes=%d, youngGenCommitted=%d, delta=%d, freqMillis=%d, result=%d", 
				new Object[]{balloonedBytes, youngGenBytesCommitted, youngGenPaidForNonEbaObjectBytes, this._youngGenIdleGcFreqMillisPerGB, result});
		
		return result;
	}

	/**
	 * Debugging routine.
	 *     Interleaves the consumed old and young gen GC events, most recent first,
	 *     and logs each one along with its balloon GC stats.
	 * @param fromTime Skip events older than this absolute time.
	 */
	private void traceGcEventHistory(long fromTime)
	{
		try
		{
			int oldElIdx = 0;
			int youngElIdx = 0;

			_log.finer("Called with fromTime = " + new SimpleDateFormat("HH:mm:ss,SSS").format(new Date(fromTime)));
			
			// synchronize access to critical data set
			synchronized (_jvmtiData)
			{
				for (;;)
				{
					long oldElTs = -1;
					if (oldElIdx < _jvmtiData._consumedOldGenGcEvents.size())
					{
						oldElTs = _jvmtiData._consumedOldGenGcEvents.get(oldElIdx).getTimestamp();
						if (oldElTs < fromTime)
							oldElTs = -1;
					}
					
					long youngElTs = -1;
					if (youngElIdx < _jvmtiData._consumedYoungGenGcEvents.size())
					{
						youngElTs = _jvmtiData._consumedYoungGenGcEvents.get(youngElIdx).getTimestamp();
						if (youngElTs < fromTime)
							youngElTs = -1;
					}

					// -1 marks a list that is used up or past fromTime. A sum of -2 means both
					// lists are done.
					if (oldElTs + youngElTs == -2)
						break;
					
					GarbageCollectionEvent nextElement;
					
					// Ties go to the old gen event first.
					if (oldElTs >= youngElTs)
					{
						nextElement = _jvmtiData._consumedOldGenGcEvents.get(oldElIdx++);
					}
					else
					{
						nextElement = _jvmtiData._consumedYoungGenGcEvents.get(youngElIdx++);
					}
					
					_log.finer(nextElement.toString());
					if (null != nextElement.getBalloonGcStats())
						_log.finer(nextElement.getBalloonGcStats().toString());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isHeapStillIdle(long stateChangeTime, boolean weakenWhenResolved)
	{
		long currentTime = System.currentTimeMillis();
		// Passing 1 skips one non-idle gap, so a single short gap does not end idleness.
		long lastNonIdleTimestamp = calculateHeapIdleSince(stateChangeTime, currentTime, 1);

		// Clears the flag set after an old gen GC crossed the dirty heap threshold.
		if (weakenWhenResolved)
		{
			synchronized(_jvmtiData)
			{
				_jvmtiData._dirtyHeapDetectionEnabled = false;
			}
		}
		
		boolean result = true;
		String reason = "OOPS! Coding error!";

		// -1 gives true, 0 gives false, and every positive timestamp also gives true.
		if (lastNonIdleTimestamp == -1)
		{
			reason = "Analysis: Not enough data to determine. Returning true";
		}
		else if (lastNonIdleTimestamp == 0)
		{
			reason = "Analysis: Definitely no longer idle. Returning false.";
			result = false;
		}
		else if (lastNonIdleTimestamp == stateChangeTime)
		{
			reason = "Analysis: Has been idle since heap sharing started. Returning true.";
		}
		else
		{
			reason = "No clause matched. Returning true";
		}
		
		_log.finer(reason);
		
		return result;
	}

	abstract int getDirtyHeapThresholdPercent();

	@Override
	protected boolean testHeapSuitableForHeapSharing(boolean tenuredSpacePopulationTestEnabled)
	{
		long tenuredHeapMaxSize = getTenuredHeapMaxSizeBytes();
		long tenuredHeapCommitted = getTenuredHeapCommittedBytes();
		// Balloon (EBA) bytes last reported through updateWithLatestTenuredEbaBytes are left out
		// of the tenured usage.
		long tenuredHeapUsedBytesNonBalloon = getTenuredHeapUsedBytes() - this.getLatestTenuredEbaBytes();
		boolean dirtyOldGen = isOldGenDirty();

		// Require known max and committed sizes, with the committed size
		//   having reached the max size
		boolean metBasicRequirements
			= ((tenuredHeapMaxSize > 0 && tenuredHeapCommitted > 0) && (tenuredHeapMaxSize - tenuredHeapCommitted == 0));

		boolean result;
		if (tenuredSpacePopulationTestEnabled)
		{
			// Check whether non-balloon usage exceeds the threshold percentage
			boolean usageThresholdExceeded 
				= ((tenuredHeapUsedBytesNonBalloon * 100 / tenuredHeapMaxSize) 
					 > _thsObjectTenuredPercentFullThreshold);
			// With the population test on, the heap also has to be dirty or have non-balloon
			// tenured use above _thsObjectTenuredPercentFullThreshold percent of max.
			result = metBasicRequirements &&
				(dirtyOldGen || usageThresholdExceeded);
		}
		else
		{
			result = metBasicRequirements;
		}

		_log.log(Level.FINER, "tenuredHeapMax = %d, tenuredHeapCommitted = %d, tenuredNonBalloonHeapUsed = %d, dirtyOldGen = %b, result = %b", 
				new Object[]{tenuredHeapMaxSize, tenuredHeapCommitted, tenuredHeapUsedBytesNonBalloon, dirtyOldGen, result});

		return result;
	}

	@Override
	protected GarbageCollectionEvent getLatestFullGcEventFromHistory()
	{
		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			if (_jvmtiData._consumedOldGenGcEvents.size() > 0)
				return _jvmtiData._consumedOldGenGcEvents.getFirst();
		}

		return null;
	}

	@Override
	protected GarbageCollectionEvent[] getAllGcEventsFromHistorySince(boolean includeYoung, boolean includeFull, int seconds)
	{
		// Setting consistent with getNumXXXGCSince - seconds is diff between current time 
		//   and timestamp of event.
		long timeThreshold = System.currentTimeMillis() - (seconds * 1000L);
		
		GarbageCollectionEvent[] result = null;

		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			List<GarbageCollectionEvent> gcEventList = new ArrayList<GarbageCollectionEvent>();

			if (includeFull)
			{
				if (_jvmtiData._consumedOldGenGcEvents.size() > 0)
				{
					// The early break depends on the most-recent-first order kept by
					// notifyGcEventConsumed.
					for (GarbageCollectionEvent event : _jvmtiData._consumedOldGenGcEvents)
					{
						// List ordered from most to least recent to get break possibility
						if (event.getTimestamp() >= timeThreshold)
							gcEventList.add(event);
						else
							break;
					}
				}
			}
			if (includeYoung)
			{
				if (_jvmtiData._consumedYoungGenGcEvents.size() > 0)
				{
					for (GarbageCollectionEvent event : _jvmtiData._consumedYoungGenGcEvents)
					{
						// List ordered from most to least recent to get break possibility
						if (event.getTimestamp() >= timeThreshold)
							gcEventList.add(event);
						else
							break;
					}
				}
			}
			if (gcEventList.size() > 0)
			{
				// Returns null, not an empty array, when no event falls in the window. Old gen
				// events come before young ones.
				result = gcEventList.toArray(new GarbageCollectionEvent[0]);
			}
		}
		
		return result;
	}

	@Override
	protected long getTenuredBytesFreedForEvent(GarbageCollectionEvent gcEvent)
	{
		// -1 for any event that is not a TenuredCollectorGcEvent.
		if (gcEvent instanceof HotspotGenerationalCollector.TenuredCollectorGcEvent)
			return ((HotspotGenerationalCollector.TenuredCollectorGcEvent)gcEvent).getTenuredBytesReclaimed();
		else
			return -1L;
	}

	public boolean getHeapShareWeakenOnTenure()
	{
		// Always true.
		return true;
	}

	boolean getDirtyHeapDetectionEnabled()
	{
		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			return _jvmtiData._dirtyHeapDetectionEnabled; 
		}
	}

	public void updateWithLatestTenuredEbaBytes(long ebaBytes)
	{
		_log.log(Level.FINEST, "Latest EBA bytes updated to %d", ebaBytes);

		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			_jvmtiData._currentTenuredEbaBytes = ebaBytes;
		}
	}
	
	protected long getLatestTenuredEbaBytes()
	{
		// synchronize access to critical data set
		synchronized (_jvmtiData)
		{
			return _jvmtiData._currentTenuredEbaBytes;
		}
	}

}
