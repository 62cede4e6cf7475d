package com.velrerix.balloon.sysinfo;

import com.velrerix.balloon.BalloonObjectGcStats;
import com.velrerix.balloon.BalloonPolicy;
import com.velrerix.balloon.ClockShiftListener;
import com.velrerix.balloon.events.BalloonIsOverTargetEvent;
import com.velrerix.balloon.events.BalloonIsUnderTargetEvent;
import com.velrerix.balloon.events.ClockShiftEvent;
import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.events.NotificationEvent;
import com.velrerix.balloon.events.SessionIdChangeEvent;
import com.velrerix.balloon.events.ShutdownEvent;
import com.velrerix.balloon.jmx.BalloonInternals;
import com.velrerix.balloon.jmx.BalloonStats;
import com.velrerix.balloon.jmx.JvmBalloonState;
import com.velrerix.balloon.jmx.TransparentHeapSharing;
import com.velrerix.balloon.jmx.VmBalloonState;
import com.velrerix.balloon.sysinfo.hotspot.HotspotCollectorUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.NotCompliantMBeanException;

/**
 * The common implementation of SystemInfo shared between different
 * Java runtime environments. Collector-specific subclasses supply the
 * GC history queries, and operations such as
 * getNonBalloonBytesFreedByLastFullGc are implemented here
 * in terms of those lower-level operations.
 */
public abstract class CommonSystemInfo implements SystemInfo, ClockShiftListener
{
    private static final Logger _log = Logger.getLogger(CommonSystemInfo.class.getName());
    /* saved away so we can use it "at will" from event methods */
    private NativeSystemInterface _nativeSystemInterface;
    /**
     * Shared by all callers. getSystemInfoForPlatform creates it once and afterwards returns it
     * unchanged.
     */
    private static SystemInfo _singleton;
    private Queue<NotificationEvent> _eventQueue;
    /**
     * Last guest session ID seen. Each poll compares against it, so a change produces one
     * SessionIdChangeEvent.
     */
    private long _cachedGuestSessionId;
    /**
     * Fixed at construction. It is the rounding unit for array sizes and the smallest balloon
     * delta that polls report. It must be nonzero because both uses divide by it.
     */
    private final int _pageSize;
    /**
     * Time in millis when a blocked overflow balloon was first noticed. 0 means not noticed yet,
     * and it is reset to 0 when blocking ends or the clock shifts.
     */
    private long _lastNoticedOverflowBlocked = 0;
    private JvmBalloonState _jvmBalloonStats;
    private VmBalloonState _vmBalloonStats;
    private BalloonInternals _balloonInternalStats;
    /* cache the last full gc so the same event is not
     * reported twice when polled repeatedly
     */
    private GarbageCollectionEvent _cachedFullGcEvent;
    private long _rememberedAbsoluteOverTargetDelta;
    /* helper class for transparent heap sharing */
    private THSSystemInfoUtils _thsSysInfo;

    /**
     * Set once initialization has succeeded, cleared on shutdown.
     */
    private SafeBoolean _initialized = new SafeBoolean();

    /**
     * Guard against non-supported architectures
     */
    private Object _runtimeMxBean;

    /**
     * A timeout in millis, that is the maximum amount of
     * time we should wait for the balloon to shut down.
     */
    private static final long SHUTDOWN_TIMEOUT = 10000;

    /**
     * Collector-specific helper, HotSpot by default.
     */
    protected static CommonCollectorUtils _collectorUtils = new HotspotCollectorUtils();


   /**
    * Static factory method that returns the system info for the
    * collector in use, creating it on first call.
    *
    * @param ni class that has access to the native routines for some given platform
    *
    * @return the platform specific system info
    */
   public static SystemInfo getSystemInfoForPlatform(final NativeSystemInterface ni){
       // Later calls return the first instance and ignore the ni argument.
       if (_singleton == null) {
           _singleton = _collectorUtils.getSystemInfoForCollector(ni);
       }

       return(_singleton);
   }

   /**
    * When a GC has finished, this determines what
    * events to publish onto the queue for callers that
    * poll for events.
    *
    * @param gcEventsQueue the queue of events from the collector.
    * @return the list of events corresponding to the given queue or null
    */
   public abstract List<NotificationEvent> getEventsForGcInfo(List<CommonCollectorUtils.GcInfo> gcEventsQueue);

   /**
    * Added by init. It gives pollers a ShutdownEvent, then waits up to SHUTDOWN_TIMEOUT for
    * shutdown() to clear _initialized. The JVM does not finish exiting while this hook is still
    * running.
    */
   class ShutdownHookThread extends Thread {
       public ShutdownHookThread() {
           super("em4j-shutdownHook");
       }

       @Override
       public void run() {
           if (!_initialized.isTrue()) {
               _log.log(Level.FINE, "Shutdown thread exiting with no-op as intialized == false");
               return;
           }
           // If someone is still polling for events we should put a shutdown event
           // onto the queue, because they need to know it's time to shut down.
           placeEventOnQueue(new ShutdownEvent());
           // Wait for initialized to be false
           _log.log(Level.FINE, "Shutdown thread blocking till initialized == false");
           // True if shutdown() cleared the flag within the timeout. False if the wait expired or
           // was interrupted first.
           boolean result = _initialized.blockTillValue(false, SHUTDOWN_TIMEOUT);
           _log.log(Level.FINE, "Shutdown thread exiting with %b", result);
       }
   }

   /**
    * This is the callback that responds when the JVM
    * indicates a GC event has finished.
    */
   class GcFinishedCallback implements NativeSystemInterface.GcEventFinishJvmtiCallback {

       /**
        * Runs after every finished GC. It does nothing before a successful init or after shutdown.
        */
       public void gcEventFinished() {
           if (!_initialized.isTrue()) {
               return;
           }

           List<CommonCollectorUtils.GcInfo> gcEventsQueue = _collectorUtils.getGcInfo();

           // Events are queued one at a time, so a later event in this list can clear earlier
           // ones.
           List<NotificationEvent> events = getEventsForGcInfo(gcEventsQueue);

           // There may be no events for this gc information
           if (events!=null && !events.isEmpty()){

               for (NotificationEvent next : events) {
                   placeEventOnQueue(next);
               }
           }
       }
   }

   /**
    * Flag guarded by its own monitor, so the shutdown hook can wait for another thread to change
    * it. At most one thread waits at a time.
    */
   private class SafeBoolean {
       private boolean _value = false;
       private Boolean _waitForValue = null;

       private synchronized boolean isTrue() {
           return _value;
       }

       /**
        * Only a waiter for exactly this value is woken. Setting the value it already has still
        * wakes such a waiter.
        */
       private synchronized void setValue(boolean value) {
           _value = value;
           // Wake up the people waiting for this value to be set
           if (_waitForValue != null && _waitForValue.equals(value)) {
               this.notifyAll();
           }
       }

       /**
        * Returns whether the flag equals value on exit. A second concurrent caller never waits and
        * only reports the current value. Per Object.wait, a timeout of 0 waits without limit.
        */
       private synchronized boolean blockTillValue(boolean value, long timeout) {
           // Only one caller waits at a time; others just compare the current value
           if (_waitForValue == null) {
               if (value != _value) {
                   _waitForValue = value;
                   try {
                       // Returns on notify, timeout or spurious wakeup. The outcome is taken only
                       // from the comparison below.
                       wait(timeout);
                   }
                   catch (InterruptedException e) {
                       // the result below reports whether the value was reached
                   }
               }
               // Clear out _waitForValue when we exit
               _waitForValue = null;
           }
           return value == _value;
       }
   }

   /**
    * Common constructor.
    *
    * @param nativeSystemInterface the interface object.
    */
    protected CommonSystemInfo(NativeSystemInterface nativeSystemInterface)
    {
    	_nativeSystemInterface = nativeSystemInterface;
        // Read once. Every later page calculation uses this value.
        _pageSize = nativeSystemInterface.getPageSizeBytes();

        // Initialize this helper class.
        _thsSysInfo = new THSSystemInfoUtils(this);
        // Creates the MBean objects. They are registered only later, in init.
        initMBeans();
    }

    /**
     * Performs the common initialization and then the subclass
     * specific one in localInit.
     *
     * @param enableJmxInterceptor set this to true if the JMX interceptor shall
     * hide the balloon from the heap usage, false otherwise.
     *
     * @return true if Balloon should be used.
     */
    public boolean init(boolean enableJmxInterceptor)  {
        // After a successful init, further calls only return true. Each failed attempt registers
        // another shutdown hook and GC callback before retrying.
        if (!_initialized.isTrue()) {
            // The queue must exist before _initialized becomes true, because the queue methods
            // lock on it.
            _eventQueue = new LinkedList<NotificationEvent>();
            try {
                // The hook is added before the flag is set. Until then it returns without doing
                // anything.
                Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
                _nativeSystemInterface.registerCallback(new GcFinishedCallback());
                // Baseline that later polls compare against to detect a session change.
                _cachedGuestSessionId = _nativeSystemInterface.getGuestSessionId();
                registerMBeans(enableJmxInterceptor);
                _thsSysInfo.init();

                _log.config("CommonSystemInfo initialized - using " + (runningLargePages() ? "large" : "small") + " pages");

                // This is the common place we set the value of _initialized.
                _initialized.setValue(this.localInit());
            } catch (IllegalStateException e) {
                // initialization failed; _initialized stays false
            }
        }
        // False if localInit declined or setup threw IllegalStateException.
        return _initialized.isTrue();
    }

    /**
     * @return true if Balloon should be used.
     */
    abstract public boolean localInit();

    /**
     * Passes the maximum balloon size to the native layer and the JVM MBean first. Heap sharing
     * and the subclass hook are set up after that.
     */
    public void postInit(long maxBalloonSize, BalloonPolicy.TransparentHeapSharingPolicy thsPolicy){
        // Initialize the JVM and VM states.
        _nativeSystemInterface.postInit(maxBalloonSize);
        _jvmBalloonStats.postInit(maxBalloonSize);

        // Initialize THS
        _thsSysInfo.postInit(thsPolicy);

        // Let subclass do whatever custom post init it wants.
        localPostInit(thsPolicy);
    }
    /**
     *  Subclasses can complete init if needed
     *  @param thsPolicy the heap sharing policy
     */
    abstract public void localPostInit(BalloonPolicy.TransparentHeapSharingPolicy thsPolicy);

    /**
     * Places an event on a queue where it can be polled for later
     * See the pollForEvent method.
     * <p>
     * If the event can clear the queue, all queued events that can be
     * cleared are dropped; the others are kept behind the new event.
     * Otherwise the event is simply appended.
     *
     * @param event event to enqueue
     */
    void placeEventOnQueue(NotificationEvent event) {
        // Events are dropped entirely before init succeeds and after shutdown.
        if(!_initialized.isTrue()) {
            return;
        }
        if (event != null) {
                // Same monitor as pollForEvent and getEventPending.
                synchronized(_eventQueue)
            {
                    Queue<NotificationEvent> keptEvents = null;
                _log.log(Level.FINER, "Placing new event on the event queue: %s", event);
                    // Example: queue [A clearable, B not clearable, C clearable] plus clearing
                    // event E gives [E, B]. The new event goes ahead of the kept ones.
                    if (event.getCanClearQueue()) {
                        for (NotificationEvent e : _eventQueue) {
                            if (!e.getCanBeClearedFromQueue()) {
                                /*
                                 * Events that cannot be cleared are kept
                                 * so the client still learns about them.
                                 */
                                if (keptEvents == null) {
                                    keptEvents = new LinkedList<NotificationEvent>();
                                }
                                keptEvents.add(e);
                            }
                        }
                        _eventQueue.clear();
                    }
                    _eventQueue.add(event);
                    if (keptEvents != null) {
                        _eventQueue.addAll(keptEvents);
                    }

                    // If we're posting a very important event then make sure the code
                    // waiting for event notifications on the JNI layer are notified
                    // now.
                    if(event.getCanClearQueue())
                    {
            			// Called while still holding the queue lock, after the event has been
            			// added. Native waiters therefore find it already queued.
            			_nativeSystemInterface.notifyImportantSystemEvent();
                    }
                }
            }
    }

    /**
     * Decides whether an over target event should be reported.
     * Currently every over target event is reported.
     * @param current delta in bytes
     * @param currentTarget target in bytes
     * @return true if we should report an over target event, false otherwise
     */
    private boolean reportOverTargetEvent(long current, long currentTarget) {
        return true;
    }

    /**
     * This is called on every poll operation and will check for new system state
     * information such as the guest session ID changing.
     */
    private void checkForSystemStateChange() {
        // Now check values given to us by the jvm
        long currentGuestSessionId = _nativeSystemInterface.getGuestSessionId();
        // The event carries the current support and configuration-error state.
        if (currentGuestSessionId != _cachedGuestSessionId) {
            placeEventOnQueue(new SessionIdChangeEvent(NativeSystemInterfaceImpl.getIsSupported(), NativeSystemInterfaceImpl.getConfigError()));
            _cachedGuestSessionId = currentGuestSessionId;
        }
        NativeSystemInterface.BalloonStat balloonStats = getBalloonStat();
        // Now check values given to us by the VM
		if (balloonStats != null) {
		    // Positive means the balloon is below its target. Negative means it is above it.
		    long current = balloonStats.getTarget() - balloonStats.getSize();
		    // Don't just notice the tiniest under target
		    if (current/_pageSize==0) {
		        // Deltas under one page count as on target, since integer division truncates
		        // toward zero. With 4096-byte pages, both -4000 and 4095 become 0.
		        current=0;
		    }
		    if (current < 0) {
                // reportOverTargetEvent always returns true, so every over-target poll queues an
                // event.
                if (reportOverTargetEvent(current, balloonStats.getTarget())) {
                        _rememberedAbsoluteOverTargetDelta = 0;
                        placeEventOnQueue(new BalloonIsOverTargetEvent(balloonStats.getSize(), current));
                }
            }
            else {
                // No event when exactly on target. Otherwise each poll queues one under-target
                // event.
                _rememberedAbsoluteOverTargetDelta = 0;
                if (current > 0) {
                    placeEventOnQueue(new BalloonIsUnderTargetEvent(balloonStats.getSize(), current));
                }
            }
        }

        // Runs on every poll, even when no balloon stat is available.
        _thsSysInfo.tryBoostrapHeapSharing();
    }

    /**
     * Rounds byte sizes up to page boundaries.
     *
     * @param bytesRequested Size of the buffer requested to be allocated.
     * @return The bytes requested rounded up to the nearest pagesize.
     */
    long roundUpToPageSize(long bytesRequested)
    {
        // Example with 4096-byte pages: 5000 % 4096 = 904, so the result is 5000 + 3192 = 8192.
        // 8192 is returned unchanged. Meant for non-negative sizes.
        long pgBytes = bytesRequested%_pageSize;

        if(pgBytes==0)
        {
            return bytesRequested;
        }

        return bytesRequested+(_pageSize-pgBytes);
    }

    /**
     * Reads the balloon stat from the NativeSystemInterface and
     * updates the VM balloon MBean with it.
     * @return Current balloon size, and target, when possible, maybe null on failure.
     */
    public NativeSystemInterface.BalloonStat getBalloonStat() {

        // Null means not supported. The VM MBean then shows size 0 and target 0.
        NativeSystemInterface.BalloonStat stat = _nativeSystemInterface.stat();

        if(stat != null) {
            _vmBalloonStats.update(stat.getSize(), stat.getTarget());
        } else {
            _vmBalloonStats.update(0,0);
        }

        return stat;
    }




	/**
	 * This method returns the current amount of balloon-able heap as a percentage.
	 *
	 * @return the percentage free of balloon-able heap
	 */
    protected int getBalloonableHeapPercentFree() {

        // Share of the tenured maximum that is not in use, truncated. Example: max 1000 and used
        // 250 give 75. The maximum must be nonzero.
        long current = getTenuredHeapMaxSizeBytes() - getTenuredHeapUsedBytes();
        return (int) (current * 100L / getTenuredHeapMaxSizeBytes());
	}

    /**
     * Removes and returns the next queued event. Consecutive events of the
     * same type that can be cleared are collapsed into the last one.
     *
     * <p> Unless the event is a shutdown event, this also checks for
     * system state changes as a side effect.
     *
     * @return a balloon notification event, or null if none is queued
     */
	public NotificationEvent pollForEvent()
    {
        NotificationEvent noticePostPoll;
        synchronized(_eventQueue)
            {
            // Example: with queue [U1, U2, O1], where U1 and U2 are clearable events of the same
            // type, this returns U2 and leaves [O1]. Only the run at the head collapses.
            noticePostPoll = _eventQueue.poll();

            NotificationEvent peek = _eventQueue.peek();

            // poll returns null only when the queue is empty, and then peek is null too. So
            // noticePostPoll is never null inside the loop.
            while (peek != null && noticePostPoll.getCanBeClearedFromQueue()
            		&& noticePostPoll.isSameEventTypeAs(peek)) {

                // Skip over events of the same type that can be cleared.
                noticePostPoll = _eventQueue.poll();
                peek = _eventQueue.peek();
            }
            // Still holding the queue lock. Events queued by this check re-enter the same monitor,
            // which Java allows, and are returned by later polls. This check also runs when the
            // queue was empty.
            if (!(noticePostPoll instanceof ShutdownEvent)) {
                checkForSystemStateChange();
            }
            return noticePostPoll;
        }
	}

    /**
     * Return the head of the queue but don't remove any events.
     *
     * @return the next event, peeked but not removed
     */
    public NotificationEvent getEventPending()
    {
        synchronized(_eventQueue)
        {
            return _eventQueue.peek();
        }
    }

    /**
     * Get a safe size to request for an array. This is the requested size
     * rounded up to whole pages plus one extra page.
     *
     * @param desiredObjSize the desired object size in bytes
     * @return min Array size requested
     */
    public int getMinArraySizeRequiredFor(long desiredObjSize) {

        // Larger sizes are capped with no extra page. Example with 4096-byte pages: 5000 gives
        // 8192 + 4096 = 12288.
        if (desiredObjSize > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        // We are rounding up to a multiple of the hardware page size
        return (int)roundUpToPageSize(desiredObjSize) + _pageSize;
    }

    /**
     * Convenience method that can check for overflow balloon being blocked.
     *
     * @param minimumOverflowDurationSecs Minimum time a client wants overflow to be detected before returning true. 0 means return immediately.
     * @return true if the hypervisor is currently blocking the overflow balloon from being used
     */
    public boolean getOverflowBalloonBlocked(int minimumOverflowDurationSecs) {
        // Example with 30 seconds: the first blocked call at t=0 returns false, and so do calls
        // before t=30. The first call at or after t=30 returns true and restarts the window. Any
        // unblocked call resets the window.
        if(_nativeSystemInterface.getOverflowBalloonBlocked()) {
            if(minimumOverflowDurationSecs <= 0) {
                /* Just return immediately */
                return true;
            }


            long now = System.currentTimeMillis();

            /* Have we noticed and are we past the threshold? */
            if(_lastNoticedOverflowBlocked == 0) {
                _lastNoticedOverflowBlocked = now;
                return false; /* We'll report true in a bit but not now */
            }

            if(_lastNoticedOverflowBlocked +
                    (minimumOverflowDurationSecs) * 1000L <= now) {
                _lastNoticedOverflowBlocked = now;
                return true;
            }
        }
        else {
            /* Reset flag */
            _lastNoticedOverflowBlocked = 0;
        }
        return false;
    }

    private void initMBeans() {
        try {
            _jvmBalloonStats = new JvmBalloonState();
            _vmBalloonStats = new VmBalloonState();
            _balloonInternalStats = new BalloonInternals();
        } catch (NotCompliantMBeanException e) {
            _log.warning(e.getMessage());
        }
    }

    private void registerMBeans(boolean enableJmxInterceptor) {
        _jvmBalloonStats.registerMBean(enableJmxInterceptor);
        _vmBalloonStats.registerMBean();
        _balloonInternalStats.registerMBean();

        try {
            // Only the proxy is kept. If lookup fails the field stays null, and getJvmInitArgs
            // returns null.
            _runtimeMxBean = ManagementFactory.newPlatformMXBeanProxy(
                         ManagementFactory.getPlatformMBeanServer(),
                         ManagementFactory.RUNTIME_MXBEAN_NAME,
                         RuntimeMXBean.class);
        } catch (Exception e) {
            _log.warning("Unable to find and initialize java.lang.Runtime mbean because of exception: " + e);
        }
    }

    private void unregisterMBeans() {
        _jvmBalloonStats.unregisterMBean();
        _vmBalloonStats.unregisterMBean();
        _balloonInternalStats.unregisterMBean();
    }

    /**
     * Matches these exact classes only. Any other class gives null.
     */
    public BalloonStats getBalloonJmxBean(Class<? extends BalloonStats> clazz) {
        BalloonStats bs = null;

        if(clazz.equals(JvmBalloonState.class)) {
            bs = _jvmBalloonStats;
        } else if(clazz.equals(VmBalloonState.class)) {
            bs = _vmBalloonStats;
        } else if(clazz.equals(BalloonInternals.class)) {
            bs = _balloonInternalStats;
        } else if(clazz.equals(TransparentHeapSharing.class)) {
            bs = _thsSysInfo.getTHSMBean();
        }
        return bs;
    }

    /**
     * Get 'inputArguments' from a RuntimeMXBean proxy obtained from
     * {@link ManagementFactory#getPlatformMBeanServer()}, calling it
     * through reflection.
     * @return
     *      null if the call failed.
     */
    public List<String> getJvmInitArgs() {
        List<String> r = null;
        if(_runtimeMxBean!=null) {
            try {
                // Looked up by name on the proxy's class. Any failure is logged and yields null.
                Method m = _runtimeMxBean.getClass().getDeclaredMethod("getInputArguments");
                if (m != null)
                {
                    r = (List<String>)m.invoke(_runtimeMxBean);
                }

            } catch (Exception e) {
                _log.warning("Exception caught getting JVM init args: " + e);
            }
        }
        return r;
    }

    public boolean getIsSupported() {
        return NativeSystemInterfaceImpl.getIsSupported();
    }

    public long getMaxBalloonableHeapBytes() {
        return this.getTenuredHeapMaxSizeBytes();
    }

    public void notifyClockShift() {
        placeEventOnQueue(new ClockShiftEvent());
    }

    public void clockHasShifted() {
        // Restarts the overflow window so a jump in wall-clock time cannot shorten or stretch the
        // blocked duration.
        _lastNoticedOverflowBlocked = 0;
    }

    /**
     * Invoked when balloon hints have been completed; suggests
     * increasing heap sharing.
     */
    public void notifyBalloonHintsCompleted() {
        _thsSysInfo.suggestIncreaseHeapSharing();
    }

    /**
     * Gets the number of non-balloon bytes freed by the most recent full gc.
     *
     * @return -1 if no new information is known from the most recent full GC event,
     * otherwise the tenured bytes freed by that gc minus the tenured balloon
     * bytes that became garbage.
     */
    public long getNonBalloonBytesFreedByLastFullGc() {

        // Also stays -1 when there is no full GC, no balloon stats, or an unknown freed count.
        long nonBalloonBytesFreed = -1;
        GarbageCollectionEvent recentFullGc = getLatestFullGcEventFromHistory();

        if (recentFullGc != null) {
            // Identity comparison, so each event object is reported at most once.
            if (recentFullGc == _cachedFullGcEvent) {
                // We remember the last GarbageCollectionEvent returned here
                // and if we see it again we should not return it again.
                _log.log(Level.FINEST, "Already returned most recent data");
                return -1;
            } else {
                // Save this almost-returned-object and return data from it
                _cachedFullGcEvent = recentFullGc;
            }

            // The event is already cached here. Even if this call ends with -1, a later call for
            // the same event also returns -1.
            final BalloonObjectGcStats balloonGcStats = recentFullGc.getBalloonGcStats();
            if (balloonGcStats != null) {
                long bytesFreed = getTenuredBytesFreedForEvent(recentFullGc);
                if (bytesFreed > -1) {
                    long totalTenuredEbaBytesBecameGarbage = balloonGcStats.getTotalTenuredEbaBytesBecameGarbage();
                    // Example: 100 MB freed, of which 30 MB were balloon arrays that became
                    // garbage, gives 70 MB.
                    nonBalloonBytesFreed = bytesFreed - totalTenuredEbaBytesBecameGarbage;
                    _log.log(Level.FINER, "bytesFreed=%d, ebaBytesFreed=%d, result=%d", new Object[] {bytesFreed, totalTenuredEbaBytesBecameGarbage, nonBalloonBytesFreed } );
                } else {
                    _log.log(Level.FINER, "No information on tenured bytes from SysInfo");
                }
            } else {
                _log.log(Level.FINER, "No information on EBA bytes from SysInfo");
            }
        }

        return nonBalloonBytesFreed;
    }

    /**
     * This returns the number of balloon objects from recent full gcs
     * whose lifespan is at most the given number of seconds.
     *
     * @param pollIntervalSecs requested range to consider
     * @param lifespanSecs maximum lifespan in seconds
     * @return int
     */
    public int getNumEbasFromRecentFullGcsWithLifespansLessThan(int pollIntervalSecs, int lifespanSecs) {

        int numEbas = 0;

        // includeYoung is false here, so only full GCs are counted.
        GarbageCollectionEvent[] recentFullGc = getAllGcEventsFromHistorySince(false, true, pollIntervalSecs);

        if (recentFullGc != null) {
            for (GarbageCollectionEvent gcEvent : recentFullGc) {
                final BalloonObjectGcStats balloonGcStats = gcEvent.getBalloonGcStats();
                if (balloonGcStats != null) {
                    Integer[] ebaLifespans = balloonGcStats.getObjectLifespans();
                    if (ebaLifespans != null) {
                        for (Integer lifespan : ebaLifespans) {
                            // Inclusive: a lifespan equal to lifespanSecs is counted.
                            if (lifespan <= lifespanSecs) {
                                numEbas++;
                            }
                        }
                    }
                }
            }
        }

        _log.log(Level.FINEST, "NumEbasFromRecentFullGcsWithLifespansLessThan pollSecs=%d, lifespanSecs=%d, result=%d", new Object[] {pollIntervalSecs, lifespanSecs, numEbas});

        return numEbas;
    }

    /**
     * Returns the total number of balloon bytes that have been tenured within the past
     * pollIntervalSecs.
     * @param pollIntervalSecs the number of seconds to look back
     * @return
     *      Number of bytes tenured over the past given seconds.
     */
    public long getTotalTenuredEbaBytesSince(int pollIntervalSecs) {
        long totalTenuredEbaBytesSince = 0L;

        // Young and full GCs.
        GarbageCollectionEvent[] recentFullGc = getAllGcEventsFromHistorySince(true, true, pollIntervalSecs);

        if (recentFullGc != null) {
            for (GarbageCollectionEvent gcEvent : recentFullGc) {
                final BalloonObjectGcStats balloonGcStats = gcEvent.getBalloonGcStats();
                if (balloonGcStats != null) {
                    totalTenuredEbaBytesSince += balloonGcStats.getTotalBytesTenured();
                }
            }

        }

        _log.log(Level.FINEST, "balloon objects tenured: pollSecs=%d, returning %d", new Object[] {pollIntervalSecs, totalTenuredEbaBytesSince});

        return totalTenuredEbaBytesSince;
    }

    /**
     * Unregisters the MBeans, cleans up the native interface and the heap
     * sharing helper, and marks this instance as no longer initialized.
     */
    public void shutdown () {
        // Resources are released before the flag is cleared. The shutdown hook's wait therefore
        // ends only after cleanup has finished.
        unregisterMBeans();
        _nativeSystemInterface.cleanUp();
        _thsSysInfo.shutdown();
        _log.config("CommonSystemInfo shutdown complete");
        _initialized.setValue(false);
    }

    abstract protected long getIdleHeapMillisSince(long idleSincePeriod, long currentNow);

    /**
     *  Determines if the heap is in a suitable state for heap sharing.
     *
     * @param tenuredSpacePopulationTestEnabled whether the heap must also be dirty or hold
     * non-balloon tenured objects above a threshold
     *
     * @return true if the heap is suitable, false otherwise.
     */
    abstract protected boolean testHeapSuitableForHeapSharing(boolean tenuredSpacePopulationTestEnabled);

    abstract protected GarbageCollectionEvent getLatestFullGcEventFromHistory();

    /**
     *
     * @param includeYoung whether young GCs are included
     * @param includeFull whether full GCs are included
     * @param pollIntervalSecs the number of seconds to query from
     * @return array of GC events starting from now - pollIntervalSecs
     */
    abstract protected GarbageCollectionEvent[] getAllGcEventsFromHistorySince(boolean includeYoung, boolean includeFull, int pollIntervalSecs);

    /**
     * Returns the tenured bytes freed by the given gc event.
     * @param gcEvent GcEvent to work with
     * @return bytes freed in tenured heap or -1 if the number is unknown
     */
    abstract protected long getTenuredBytesFreedForEvent(GarbageCollectionEvent gcEvent);

	/**
	 * @return true if the old generation is dirty
	 */
	protected abstract boolean isOldGenDirty();
}
