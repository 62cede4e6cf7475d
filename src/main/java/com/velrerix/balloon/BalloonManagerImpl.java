/*
 * Runs a memory balloon inside the Java heap: a polling loop reads one event at a time from the
 * platform system info and reacts to it. On a size-change event it either inflates or deflates. To
 * inflate, it asks the listener for new byte arrays and has the elastic byte array manager lock
 * them. To deflate, it has that manager unlock arrays. The call order is: construct, `init`, then
 * `run` on a dedicated thread until a shutdown event or config error, then `shutdown`. Two pieces
 * of state cross threads: the request tracker, which callers of `giveByteArrayToBalloon` decrement
 * while the loop waits, and the `_interruptible` flag, guarded by `this`.
 */
package com.velrerix.balloon;

import com.velrerix.balloon.events.BalloonSizeChangeEvent;
import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.events.NotificationEvent;
import com.velrerix.balloon.events.SessionIdChangeEvent;
import com.velrerix.balloon.jmx.BalloonInternals;
import com.velrerix.balloon.jmx.JvmBalloonState;
import com.velrerix.balloon.sysinfo.CommonSystemInfo;
import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.PublicSystemInfo;
import com.velrerix.balloon.sysinfo.SystemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BalloonManagerImpl implements BalloonManager, ClockShiftListener {
	
	private static final Logger _log = Logger.getLogger(BalloonManagerImpl.class.getName());

	// The polling time when new object allocation is occurring
	private static final long POLL_FOR_NEW_BYTE_ARRAYS_WAIT_MILLIS = 20;

	// If the measured sleep time is greater than (requested sleep time + this amount), or less than the
	// requested sleep time, then assume the clock has shifted
	private static final long TOLERATE_CLOCK_SHIFT_MILLIS = 10000;
	
	// Maximum time to wait for newly requested byte arrays to arrive
	private static long WAIT_FOR_NEW_BYTE_ARRAYS_TIMEOUT_MILLIS = 500;
	
	// Rate at which the EBA manager is hinted for pShare
	private static long PSHARE_HINT_RATE_BYTES_PER_SECOND = MEGABYTE;
	
	/**
	 * Minimum share of the maximum tenured heap that a GC panic tries to make weak, used in
	 * `checkForReferenceStrengthChange`.
	 */
	private static int MIN_PERCENTAGE_OF_TENURED_HEAP_TO_LOSE_IN_GC_PANIC = 25;
	
	private static final long MAX_TOTAL_BALLOON_SIZE_BYTES = 0x100000000L; // 4096 MB
	
	/**
	 * Lower bound on the single-request cap while inflating slowly, so that cap never drops below
	 * this size.
	 */
	private static final long MIN_BALLOON_OBJECT_REQUEST_SIZE_BYTES = 4 * MEGABYTE;
	
	/**
	 * True only while `mainLoop` runs; a shutdown event or a session config error sets it false
	 * and ends the loop.
	 */
	private boolean _running = false;
	
	private final SystemInfo _sysInfo;
	private final BalloonListener _listener;
	private final BalloonPolicy _policy;
	private final ElasticByteArrayManager _ebaManager;
	private final TransparentHeapSharingManager _thsManager;
	
	private boolean _initialized = false;
	private boolean _started = false;
	
	/**
	 * Bytes per loop pass passed to the pShare hint, computed once in `init` from the poll time.
	 */
	private int _pshareHintSizeBytes = 0;
	
	// Set only while the manager thread is sleeping, so that interrupt() only wakes it from a sleep
	private boolean _interruptible = false;
	
	/**
	 * Flips on each triggered call of `getPauseObjectAllocation`, so triggered calls alternate
	 * between a pause and a slow-inflation window.
	 */
	private boolean _objectAllocationPaused = false;
	
	/**
	 * Taken from system info at construction and replaced by every session-id change event; while
	 * false, the loop only handles shutdown, clock shift and session change events.
	 */
	private boolean _supported;

	/**
	 * Built in `init` and cleared in `shutdown`; `notifyClockShiftListeners` iterates it.
	 */
	private List<ClockShiftListener> _clockShiftListeners;
	
	/**
	 * Timestamps below are `currentTimeMillis` values where zero means unset; `clockHasShifted`
	 * zeroes all three.
	 */
	private long _timeToResumeObjectAllocation = 0;
	
	private long _inflateSlowlyTillTime = 0;
	
	private long _lastTimeBalloonTargetMet = 0;
	
	/**
	 * The manager thread sets the outstanding amount before calling the listener, and callers of
	 * `giveByteArrayToBalloon` subtract array lengths; updates lock on the tracker instance
	 * itself.
	 */
	private class NewArrayObjectRequestTracker {
		long _remainingByteArraysRequested = 0; // Bytes still outstanding from the last inflation request
	}
	private NewArrayObjectRequestTracker _newArrayObjectRequestTracker = new NewArrayObjectRequestTracker();
	
	/**
	 * Routes the EBA manager's tenure questions straight to system info.
	 */
	private class IsTenuredObjectCallbackImpl implements ElasticByteArrayManager.IsTenuredCallback {

		public boolean hasEbaBeenTenured(GarbageCollectionEvent gcEvent, boolean hasMoved, long sizeBytes) {
			return _sysInfo.testForTenuredObject(gcEvent, hasMoved, sizeBytes);
		}
		
		public boolean wasTenuredAreaGarbageCollected(GarbageCollectionEvent gcEvent) {
			return _sysInfo.testForTenuredAreaCollection(gcEvent);
		}

		public long getTotalTenuredEbaBytesSince(int pollIntervalSecs) {
			return _sysInfo.getTotalTenuredEbaBytesSince(pollIntervalSecs);
		}
		
		public void updateWithLatestTenuredEbaBytes(long latestTenuredEbaBytes) {
			_sysInfo.updateWithLatestTenuredEbaBytes(latestTenuredEbaBytes);
		}
		
	}
	
	/**
	 * `_bytesInflated` and `_newBytesReceived` both feed the loop's wait calculation, with new
	 * bytes taking precedence.
	 */
	private class InflateResult {
		long _bytesInflated = 0;
		long _newBytesReceived = 0;
	}
	
	/**
	 * When the platform has no system info, both managers stay null and `_started` stays false, so
	 * `init` refuses and `run` and `shutdown` do nothing.
	 */
	public BalloonManagerImpl(BalloonListener listener, BalloonPolicy policy, NativeSystemInterface nsi) {
		_listener = listener;
		_policy = policy;
		
		_sysInfo = CommonSystemInfo.getSystemInfoForPlatform(nsi);
		if (_sysInfo == null) {
			_ebaManager = null;
			_thsManager = null;
			_log.severe("BalloonManager failed to start - no system info available");
			return;
		}
		
		// Both JMX beans are looked up by class and cast; the tenure callback lets the EBA manager
		// consult system info during GC cleanup.
		_ebaManager = new ElasticByteArrayManager(_policy.getByteArrayGivebackPolicy(), nsi, (JvmBalloonState)_sysInfo.getBalloonJmxBean(JvmBalloonState.class), (BalloonInternals)_sysInfo.getBalloonJmxBean(BalloonInternals.class), new IsTenuredObjectCallbackImpl());
		_thsManager = new TransparentHeapSharingManager(_ebaManager, _sysInfo);
		
		_supported = _sysInfo.getIsSupported();
		
		_started = true;
	}
	
	/**
	 * Marks the thread interruptible only for the sleep, so `interrupt(Thread)` can wake it. An
	 * elapsed time outside [requested, requested + 10000] counts as a clock shift: a 20 ms sleep
	 * measured as 15 ms or 10025 ms triggers `notifyClockShift`, while 10020 ms does not. An
	 * interrupted sleep skips this check.
	 */
	private void sleepWithInterrupt(long sleepMillis) {

		synchronized (this) {
			_interruptible = true;
		}
		
		try {
			long startTime = System.currentTimeMillis();
			Thread.sleep(sleepMillis);
			long elapsedMillis = System.currentTimeMillis() - startTime;
			_log.log(Level.FINEST, "Requested sleep of %d millis - elapsed time was %d millis", new Object[] {sleepMillis, elapsedMillis});
			if (elapsedMillis > sleepMillis + TOLERATE_CLOCK_SHIFT_MILLIS || elapsedMillis < sleepMillis) {
				_sysInfo.notifyClockShift();
			}
		}
		catch (InterruptedException e) {
			_log.finest("Interruped from sleep");
		}
		
		synchronized (this) {
			_interruptible = false;
			// An interrupt that arrived after the sleep ended must not cut the next sleep short
			Thread.interrupted();
		}
		
	}
	
	/**
	 * A call from the manager thread itself is ignored; otherwise the interrupt is delivered only
	 * when the flag is set, checked under the same lock that `sleepWithInterrupt` uses to set and
	 * clear it.
	 */
	public void interrupt(Thread thread) {
		
		if (Thread.currentThread() == thread) {
			return;
		}
		
		synchronized (this) {
			if (_interruptible) {
				thread.interrupt();
			}
		}
	}
	
	/**
	 * Order is system info, EBA manager, then this object, which is also the order the listeners
	 * are told of a shift.
	 */
	private void initClockShiftListeners() {
		_clockShiftListeners = new ArrayList<ClockShiftListener>();
		_clockShiftListeners.add((CommonSystemInfo)_sysInfo);
		_clockShiftListeners.add(_ebaManager);
		_clockShiftListeners.add(this);
	}
	
	/**
	 * Needs a completed constructor. Steps run in order: system info `init`, `postInit` with the
	 * capped max balloon size, pShare hint size, listener `init`, clock listeners, heap sharing
	 * `init`. `_initialized` is set last, so `run` and `shutdown` act only after every step
	 * succeeded.
	 */
	public boolean init() {
		
		if (!_started) {
			_log.severe("Cannot initialize BalloonManager as constructor did not complete successfully");
			return false;
		}
		
		if (!_sysInfo.init(_policy.getEnableJmxInterceptor())) {
			_log.severe("BalloonManager failed to initialize - system info failed to initialize");
			return false;
		}
		
		_sysInfo.postInit(getMaxTotalBalloonSize(), _policy.getInitalThsPolicy());
		
		// Poll time is divided into whole `SECOND_MILLIS` units first, so a poll time shorter than
		// that gives a hint size of zero; the product is cast to `int`.
		_pshareHintSizeBytes = (int)((_policy.getPollTimeMillis() / SECOND_MILLIS) * PSHARE_HINT_RATE_BYTES_PER_SECOND);
		
		_listener.init(_sysInfo.getTenuredHeapCommittedBytes(), getAvailableBalloonableHeapSpace());
		
		initClockShiftListeners();
		
		_thsManager.init();
		
		_initialized = true;
		
		_log.config("BalloonManager initialized");
		
		return true;
		
	}
	
	public ElasticByteArray giveByteArrayToBalloon(byte[] byteArray) {
		// This overload and the heap-sharing one mark the reference strength as the default, which
		// the balloon may change, and the overload taking a reference strength does not.
		return giveByteArrayToBalloon(byteArray, _policy.getDefaultByteArrayReferenceStrength(), true, _sysInfo.testForWaitToInflateTillTenured(), false);
	}
	
	public ElasticByteArray giveByteArrayToBalloon(byte[] byteArray, BalloonPolicy.ByteArrayReferenceStrength referenceStrength) {
		return giveByteArrayToBalloon(byteArray, referenceStrength, false, _sysInfo.testForWaitToInflateTillTenured(), false);
	}
	
	public ElasticByteArray giveTHSByteArrayToBalloon(byte[] byteArray) {
		return giveByteArrayToBalloon(byteArray, _policy.getDefaultByteArrayReferenceStrength(), true, _sysInfo.testForWaitToInflateTillTenured(), _sysInfo.getHeapShareWeakenOnTenure());
	}
	
	/**
	 * Each array's length is subtracted from the outstanding request, which
	 * `waitForByteArraysToBecomeAvailable` polls. Unrequested or surplus arrays drive the count
	 * below zero until the next request assigns a fresh value.
	 */
	private ElasticByteArray giveByteArrayToBalloon(byte[] byteArray, BalloonPolicy.ByteArrayReferenceStrength referenceStrength, boolean referenceStrengthIsDefault, boolean waitToInflateTillTenured, boolean weakenOnTenure) {
		
		synchronized (_newArrayObjectRequestTracker) {
			_newArrayObjectRequestTracker._remainingByteArraysRequested -= byteArray.length;
		}
		
		return _ebaManager.addByteArray(byteArray, referenceStrength, referenceStrengthIsDefault, waitToInflateTillTenured, weakenOnTenure);
		
	}
	
	/**
	 * Does nothing before a successful `init`; otherwise blocks the calling thread in `mainLoop`,
	 * and `_running` stops a second call from entering while the loop is active.
	 */
	public void run() {
		
		if (!_initialized) {
			return;
		}
		
		if (!_running) {
			_running = true;		
			mainLoop();
			_running = false;
		}
	}
	
	/**
	 * Each pass polls one event, refreshes EBA values, then dispatches. Shutdown, clock shift,
	 * session change and GC events end the pass with `continue`, skipping `waitInMainLoop`, so the
	 * next event is polled at once.
	 */
	private void mainLoop() {
		
		long lastLoopStartTimeMillis = 0;
		
		NotificationEvent returnedEvent = null;
		
		long waitedFor = 0;

		while (_running) {
			
			long eventStartTimeMillis = System.currentTimeMillis();
			
			long inflateDeflateBytes = 0;
			long newBytesReceived = 0;
			
			// A null event is possible; it still leads to the weakness check and, with zero delta,
			// the pShare hint.
			returnedEvent = _sysInfo.pollForEvent();				
			if (returnedEvent != null) {
				_log.log(Level.FINE, "balloon event polled: %s", returnedEvent);
			}
			
			_ebaManager.updateValues();
			
			if (NotificationEvent.isShutdownEvent(returnedEvent)) {
				_running = false;
				continue;
			}
				
			if (NotificationEvent.isClockShiftEvent(returnedEvent)) {
				notifyClockShiftListeners();
				continue;
			}
					
			// A session change resets timing state, cancels heap sharing, cleans up deflated
			// objects and refreshes `_supported`; a true config error also ends the loop.
			if (NotificationEvent.isSessionIdChangeEvent(returnedEvent)) {
				notifyClockShiftListeners();
				_thsManager.cancelHeapSharing();
				_ebaManager.doPostSessionIdChangeCleanup(_sysInfo.freeDeflatedObjects());
				_supported = ((SessionIdChangeEvent)returnedEvent).getIsSupported();
				Boolean configError = ((SessionIdChangeEvent)returnedEvent).getConfigError();
				if (configError != null && configError) {
					_running = false;
				}
				continue;
			}
				
			if (_supported) {
				
				if (NotificationEvent.isGarbageCollectionEvent(returnedEvent)) {
					
					GarbageCollectionEvent gcEvent = (GarbageCollectionEvent)returnedEvent;
					
					// GC stats are attached before heap sharing sees the event and before system
					// info is told it was consumed.
					gcEvent.setBalloonGcStats(_ebaManager.doPostGcCleanup(gcEvent));
					_thsManager.dealWithGcEvent(gcEvent);
					
					_sysInfo.notifyGcEventConsumed(gcEvent);	
					
					continue;
				
				}
				else {
				
					_thsManager.dealWithTHSEvents(returnedEvent, _listener, _policy);

				// Whether we received an event or not, we always need to check
				// what the objects being tracked are doing, but for events we also want to change the balloon target
					long delta = 0;
					
					BalloonSizeChangeEvent balloonSizeChangeEvent;
					
					// Only a size-change event yields a nonzero delta: positive inflates, negative
					// deflates by its magnitude.
					if ((balloonSizeChangeEvent = NotificationEvent.isBalloonSizeChangeEvent(returnedEvent)) != null) {						
						delta = balloonSizeChangeEvent.getDelta();
					}
	
					checkForReferenceStrengthChange();
					
					if (delta > 0) {
						InflateResult result = inflateTheBaloon(delta);
						inflateDeflateBytes = result._bytesInflated;
						newBytesReceived = result._newBytesReceived;
						_thsManager.cancelHeapSharing();
					}
					else if (delta < 0) {
						inflateDeflateBytes = deflateTheBalloon(0 - delta);
					}
					else {
						// The pShare hint is only sent when the balloon size is unchanged
						if (!_ebaManager.pshareHintForBytes(_pshareHintSizeBytes)) {
							// When the hint call returns false, system info is told that hints are
							// complete.
							_sysInfo.notifyBalloonHintsCompleted();
						}
					}
					
					// Any pass that did not need to inflate counts as meeting the target;
					// `getPauseObjectAllocation` measures its ten-minute limit from this time.
					if (delta <= 0) {
						_lastTimeBalloonTargetMet = eventStartTimeMillis;
					}
					
				}
				
			}
			
			if (_running) {
				// Heap size is passed in whole megabytes for the policy's rate lookups.
				int maxHeapMegabytes = (int)(_sysInfo.getMaxHeapSizeBytes() / MEGABYTE);
				waitInMainLoop(eventStartTimeMillis, returnedEvent, _sysInfo.getEventPending(), inflateDeflateBytes, newBytesReceived, maxHeapMegabytes);
			}
					
		}
		
	}

	private void notifyClockShiftListeners() {
		
		_log.log(Level.FINE, "Detected clock shift. Informing listeners...");

		for (ClockShiftListener listener : _clockShiftListeners) {
			listener.clockHasShifted();
		}
		
	}
	
	/**
	 * The wait is derived from the bytes just handled. For example, 8,000,000 new bytes at
	 * 4,000,000 B/s give 8,000,000 / 4000 = 2000 ms, or 8000 ms inside a slow-inflation window.
	 * The result is then capped at the poll time. With nothing handled, the wait is the poll time
	 * unless an uncleared pending event needs immediate attention.
	 */
	private void waitInMainLoop(long eventStartTimeMillis, NotificationEvent eventProcessed, NotificationEvent eventPending, long inflateDeflateBytes, long newBytesReceived, int maxHeapMegabytes) {
		
		long desiredWaitTimeMillis = 0;
		
		_log.log(Level.FINER, "Waiting enter - loopStartTime=%d, eventProcessed=%s, inflateDeflateBytes=%d, eventPending=%b, newBytesReceived=%d", new Object[] {eventStartTimeMillis, eventProcessed, inflateDeflateBytes, eventPending, newBytesReceived});
		
		if (newBytesReceived > 0) {
			long inflationRateBytesPerSec = _policy.getAllocateInflationRateBytesPerSec(maxHeapMegabytes);
			// The rate is divided by 1000 to get bytes per millisecond with integer division, then
			// the byte count is divided by that.
			desiredWaitTimeMillis = newBytesReceived / (inflationRateBytesPerSec / 1000);
			if (_inflateSlowlyTillTime > System.currentTimeMillis()) {
				desiredWaitTimeMillis *= 4;
				_log.log(Level.FINEST, "newBytesReceived desiredWaitTimeMillis=%d for slow object allocation", desiredWaitTimeMillis);
			}
			else {
				_log.log(Level.FINEST, "newBytesReceived desiredWaitTimeMillis=%d for default object allocation, newBytesReceived=%d", new Object[] {desiredWaitTimeMillis, newBytesReceived});
			}
		}
		else if (inflateDeflateBytes > 0) {
			if (NotificationEvent.isBalloonSizeInflationEvent(eventProcessed)) {
				desiredWaitTimeMillis = inflateDeflateBytes / (_policy.getDefaultBalloonInflationRateBytesPerSec() / 1000);
				_log.log(Level.FINEST, "inflateBalloon desiredWaitTimeMillis=%d", desiredWaitTimeMillis);
			}
			else if (NotificationEvent.isBalloonSizeDeflationEvent(eventProcessed)) {
				desiredWaitTimeMillis = inflateDeflateBytes / (_policy.getDefaultBalloonDeflationRateBytesPerSec(maxHeapMegabytes) / 1000);				
				_log.log(Level.FINEST, "deflateBalloon desiredWaitTimeMillis=%d", desiredWaitTimeMillis);
			}
		}
		
		if (desiredWaitTimeMillis == 0) {
			// A pending event cuts the wait to zero only when it cannot be cleared from the queue
			// and is not the event just processed.
			if (eventPending == null || eventPending.getCanBeClearedFromQueue() || eventPending == eventProcessed) {			
				desiredWaitTimeMillis = _policy.getPollTimeMillis();
				_log.log(Level.FINEST, "desiredWaitTimeMillis not set, so assume default of %d", desiredWaitTimeMillis);				
			}
			else {
				desiredWaitTimeMillis = 0;
				_log.log(Level.FINEST, "Important event pending - whacking desiredWaitTimeMillis to 0");				
			}
		}
		else if (desiredWaitTimeMillis > _policy.getPollTimeMillis()) {
			// We could allocate very large byte arrays - don't wait too long!
			desiredWaitTimeMillis = _policy.getPollTimeMillis();
			_log.log(Level.FINEST, "desiredWaitTimeMillis is greater than the poll time, so reset to default of %d", desiredWaitTimeMillis);	
		}

		_log.log(Level.FINER, "Waiting desiredWaitTime=%d", desiredWaitTimeMillis);

		if (desiredWaitTimeMillis > 0) {
			
			// Time already spent in this pass counts against the wait: a desired 1000 ms after a
			// 300 ms pass sleeps 700 ms, and a pass longer than the desired time sleeps not at
			// all.
			long actualWaitTimeMillis = desiredWaitTimeMillis - (System.currentTimeMillis() - eventStartTimeMillis);
			
			_log.log(Level.FINER, "Waiting actualWaitTime=%d", actualWaitTimeMillis);
			
			if (actualWaitTimeMillis > 0) {
					sleepWithInterrupt(actualWaitTimeMillis);
			}
			
		}
		_log.finer("Done waiting");
	}
	
	/**
	 * With 10 MB available, a 32 MB single-request cap and 100 MB required, `inflateAmount` is 42
	 * MB. Up to a 32 MB shortfall is requested from the listener, subject to the caps in
	 * `calculateNewBytesToRequest`. At most 42 MB is then locked.
	 */
	private InflateResult inflateTheBaloon(long requiredBytes) {
		
		long bytesToLock = 0;
		long inflateAmount = 0;
		long maxSingleRequestSizeBytes = _policy.getMaxSingleBalloonInflationRequestSizeBytes();		
		
		long currentTime = System.currentTimeMillis();
		
		if (_inflateSlowlyTillTime > currentTime) {
			// Limit the request to 1/200 of the tenured heap, rounded to a multiple of 2 MB
			maxSingleRequestSizeBytes = Math.min(maxSingleRequestSizeBytes,  Math.max(Math.round(_sysInfo.getTenuredHeapMaxSizeBytes() / 200 / 2097152f) * 2097152L, MIN_BALLOON_OBJECT_REQUEST_SIZE_BYTES));
			_log.log(Level.FINEST, "_inflateSlowlyTillTime - max single request size = %d", maxSingleRequestSizeBytes);			
		}
		
		long availableBytes = _ebaManager.getBytesAvailableForInflation();
		
		// If requiredBytes is much bigger than maxSingleRequestSizeBytes, then we might
		// not get all the requiredBytes in one go
		inflateAmount = Math.min(availableBytes + maxSingleRequestSizeBytes, requiredBytes);
		
		long newBytesRequired = calculateNewBytesToRequest(requiredBytes, availableBytes, inflateAmount);
		
		bytesToLock = calculateBytesToInflate(availableBytes, inflateAmount, newBytesRequired);
		
		// System info may raise the request to an array size it needs; that value is both tracked
		// and requested.
		long byteSizeRequired = _sysInfo.getMinArraySizeRequiredFor(newBytesRequired);
		
		long newBytesReceived = 0;
		
		InflateResult result = new InflateResult();
		
		// Only issue a callback notification if we actually wanted to get more memory
		if (newBytesRequired > 0) {
			
			// Set before the callback so arrays delivered during it are subtracted from this
			// request.
			synchronized (_newArrayObjectRequestTracker) {
				_newArrayObjectRequestTracker._remainingByteArraysRequested = byteSizeRequired;
			}
			
			try {
				_listener.byteArraysRequiredForBalloonInflation(byteSizeRequired, getAvailableBalloonableHeapSpace());
			}
			catch (OutOfMemoryError e) {
				_ebaManager.shutdown();
			}
		}

		boolean waitForNewEbas = false;
		
		synchronized (_newArrayObjectRequestTracker) {
			// Also true when nothing was requested this pass but an earlier request is still
			// outstanding.
			waitForNewEbas = _newArrayObjectRequestTracker._remainingByteArraysRequested > 0;
		}
		
		if (waitForNewEbas) {
			// Up to 500 ms, in 20 ms polls.
			waitForByteArraysToBecomeAvailable(WAIT_FOR_NEW_BYTE_ARRAYS_TIMEOUT_MILLIS);
		}
		
		if (newBytesRequired > 0) {
			// With 8 MB requested and 2 MB still outstanding, 6 MB counts as received; surplus
			// delivery makes this exceed the request.
			newBytesReceived = byteSizeRequired - _newArrayObjectRequestTracker._remainingByteArraysRequested;
		}
		
		result._newBytesReceived = newBytesReceived;
		
		// The manager reports how much it actually locked, which can be less than `bytesToLock`
		// when requested arrays did not arrive.
		long inflatedBytes = _ebaManager.lockByteArraysForSize(bytesToLock);

		_log.log(Level.FINE, "balloon inflated by %d bytes", inflatedBytes);
		
		assert inflatedBytes >= 0 : "bytesInflated is negative!";

		result._bytesInflated = inflatedBytes;
		
		return result;
		
	}

	/**
	 * Deflation is capped by the single-request maximum and by the measured balloon size: needing
	 * 50 MB with a 20 MB cap and 12 MB measured unlocks at most 12 MB. A measured size of zero
	 * unlocks nothing.
	 */
	private long deflateTheBalloon(long requiredBytes) {
		
		long deflatedBytes = 0;
		
		long maxSingleRequestSizeBytes = _policy.getMaxSingleBalloonDeflationRequestSizeBytes();
		
		long requestedSize = (maxSingleRequestSizeBytes < requiredBytes) ? maxSingleRequestSizeBytes : requiredBytes;
		
		long amountToRemove = _ebaManager.getLatestMeasuredBalloonSize();
		
		amountToRemove = (amountToRemove < requestedSize) ? amountToRemove : requestedSize;
						
		if (amountToRemove > 0) {

			deflatedBytes = _ebaManager.unlockByteArraysForSize(amountToRemove, _sysInfo.freeDeflatedObjects());
	
			_log.log(Level.FINE, "balloon deflated by %d bytes", deflatedBytes);
		}
		
		return deflatedBytes;
		
	}

	
	// Works out how many new bytes to request from the listener, within the maximum balloon size
	private long calculateNewBytesToRequest(long requiredBytes, long availableBytes, long inflateAmount) {
		
		long newBytesToRequest = 0;
		
		// Only the part of `inflateAmount` not covered by available bytes needs new arrays; with
		// zero or negative shortfall nothing is requested.
		long shortfall = inflateAmount - availableBytes;
		
		_log.log(Level.FINEST, "Calculating new bytes to request: deltaBytes=%d, bytesAvailableForInflation=%d, idealTheoreticalIncrease=%d", new Object[] {requiredBytes, availableBytes, inflateAmount});
		
		if (shortfall > 0) {
			
			// Room left under the capped maximum balloon size, clamped at zero when the balloon is
			// already at or past it.
			long maxAvailableBalloonSpaceBytes = getMaxTotalBalloonSize() - _ebaManager.getLatestPotentialTotalBalloonSize();
			
			if (maxAvailableBalloonSpaceBytes < 0) {
				maxAvailableBalloonSpaceBytes = 0;
			}
			
			newBytesToRequest = Math.min(shortfall, maxAvailableBalloonSpaceBytes);
			
			long latestPotentialTotal = _ebaManager.getLatestPotentialTotalBalloonSize() + newBytesToRequest;
			
			long balloonTarget = _sysInfo.getBalloonStat().getTarget();
			
			// Overshooting the system info target is tolerated up to one single-request maximum;
			// beyond that the whole request is dropped.
			if (latestPotentialTotal > balloonTarget) {
				
				long excessRequest = latestPotentialTotal - balloonTarget;
			
				if (excessRequest > _policy.getMaxSingleBalloonInflationRequestSizeBytes()) {
					_log.log(Level.FINEST, "This request would put the balloon oversize by %d. Returning 0", excessRequest);
					newBytesToRequest = 0;
				}
				
			}
		}
		
		if (newBytesToRequest > 0) {
			
			// Checked only when a positive request remains, so the pause state machine advances
			// only on passes that would allocate.
			if (getPauseObjectAllocation()) {
				newBytesToRequest = 0;
			}

		}
		
		_log.log(Level.FINER, "Calculated new bytes to request=%d", newBytesToRequest);		
		
		assert newBytesToRequest >= 0 : "New bytes to request is negative!";
		
		return newBytesToRequest;
		
	}
	
	/**
	 * Locks what is on hand plus what was requested, never more than `inflateAmount`; for example,
	 * 10 MB available plus 32 MB requested against 42 MB locks 42 MB.
	 */
	private long calculateBytesToInflate(long availableBytes, long inflateAmount, long requestNewBytes) {

		long bytesToInflate = 0;
		
		long locallyAvailableBytes = availableBytes + requestNewBytes;
		
		_log.log(Level.FINEST, "Calculating new bytes to inflate: bytesAvailableForInflation=%d, idealTheoreticalIncrease=%d, requestNewBytes=%d", new Object[] {availableBytes, inflateAmount, requestNewBytes});		
		
		bytesToInflate = (locallyAvailableBytes < inflateAmount) ? locallyAvailableBytes : inflateAmount;
		
		_log.log(Level.FINER, "Calculated new bytes to inflate=%d", bytesToInflate);
		
		assert bytesToInflate >= 0 : "New bytes to inflate is negative!";
		
		return bytesToInflate;
		
	}


	/**
	 * Runs only when system info reports a non-negative count of bytes freed by the last full GC.
	 * In a GC panic, SOME or NONE targets the larger of unmeasured tenured balloon and 25% of max
	 * tenured heap, and ALL targets the whole potential balloon. Otherwise, SOME targets a capped
	 * 10% limit minus freed bytes. A tenured max of 2000 MB gives a 200 MB limit, under the 409.6
	 * MB cap, and 150 MB freed yields 50 MB weak.
	 */
	private void checkForReferenceStrengthChange() {
		
		long gcFreedBytes = _sysInfo.getNonBalloonBytesFreedByLastFullGc();
		
		boolean applyWeaknessBoundary = true;
		
		if (gcFreedBytes > -1) {
			
			long targetWeakBytes = 0;
			
			// Percentage of the tenured heap used as the erosion limit
			int percentageUsageOfMaxTotalHeapToAllowClearanceTo = 10;
			
			long keepAtLeastThisMuch = _sysInfo.getTenuredHeapMaxSizeBytes();
			
			long idealMax = keepAtLeastThisMuch * percentageUsageOfMaxTotalHeapToAllowClearanceTo / 100;
			
			if (_sysInfo.getIsGcPanic()) {
				
				SystemInfo.BalloonWeakTestResult testResult = _sysInfo.testForMakeBalloonWeak(true);
				
				_log.log(Level.WARNING, "GC panic detected");

				if (testResult == SystemInfo.BalloonWeakTestResult.SOME || testResult == SystemInfo.BalloonWeakTestResult.NONE) {
					
					// Attempt to recover at least a predetermined percentage of the tenured heap
					
					long idealBytesToLose = _ebaManager.getLatestPotentialTenuredBalloonSize() - _ebaManager.getLatestMeasuredBalloonSize();
	
					// Divides before multiplying, so the tenured maximum is truncated to whole
					// hundredths first.
					long minBytesToLose = (_sysInfo.getTenuredHeapMaxSizeBytes() / 100) * MIN_PERCENTAGE_OF_TENURED_HEAP_TO_LOSE_IN_GC_PANIC;
					
					long targetBytesToConvert = Math.max(idealBytesToLose, minBytesToLose);
					
					targetWeakBytes = targetBytesToConvert;
					
					_log.log(Level.FINER, "GC panic, making some balloon weak: idealBytesToLose=%d, minBytesToLose=%d, targetBytesToConvert=%d", new Object[] {idealBytesToLose, minBytesToLose, targetBytesToConvert});

				}
				else if (testResult == SystemInfo.BalloonWeakTestResult.ALL) {
					
					targetWeakBytes = _ebaManager.getLatestPotentialTotalBalloonSize();
					
					_log.log(Level.FINER, "GC panic, making all balloon weak");

				}
				
				// Called after every panic pass, whatever the test result.
				_sysInfo.notifyDealingWithGcPanic();
				
			}
			else {
				
				SystemInfo.BalloonWeakTestResult testResult = _sysInfo.testForMakeBalloonWeak(false);
				
				if (testResult == SystemInfo.BalloonWeakTestResult.SOME) {
					
					long absoluteMax = MAX_TOTAL_BALLOON_SIZE_BYTES * percentageUsageOfMaxTotalHeapToAllowClearanceTo / 100;

					if (idealMax > absoluteMax) {
						idealMax = absoluteMax;
					}
					
					targetWeakBytes = idealMax - gcFreedBytes;
									
					_log.log(Level.FINEST, "Calculating amount of balloon to make weak: absoluteLimit=%d, target = (%d-%d) = %d", new Object[] {absoluteMax, idealMax, gcFreedBytes, targetWeakBytes});
					
				}
				else
					if (testResult == SystemInfo.BalloonWeakTestResult.ALL) {
				
					targetWeakBytes = _ebaManager.getLatestPotentialTotalBalloonSize();
					
					_log.log(Level.FINEST, "Making the whole balloon weak");
					
				}
				else if (testResult == SystemInfo.BalloonWeakTestResult.NONE) {
					
					targetWeakBytes = 0;
					
				}
				
				// Outside a panic, a zero balloon target with nothing else to weaken still allows
				// erosion of half the 10% limit, without the weakness boundary.
				if (targetWeakBytes <= 0 && _sysInfo.getBalloonStat().getTarget() == 0) {
					targetWeakBytes = idealMax / 2;
					_log.log(Level.FINER, "Allowing balloon erosion of %d bytes", targetWeakBytes);
					applyWeaknessBoundary = false;
				}
								
			}
			
			// Clamps a negative target from freed bytes exceeding the limit.
			if (targetWeakBytes < 0) {
				targetWeakBytes = 0;
			}
			
			_log.log(Level.FINEST, "non-balloon bytes freed by last GC=%d, target WEAK bytes is now %d", new Object[] {gcFreedBytes, targetWeakBytes});
			
			_ebaManager.modifyBalloonObjectWeakness("defaultSizeReduction", targetWeakBytes, applyWeaknessBoundary);
			
		}
		
	}

	/**
	 * Zero when the target was never met or a clock shift reset it, so the ten-minute check cannot
	 * fire before the target is first met.
	 */
	private long getElapsedMillisTimeSinceBalloonTargetMet(Long timeNow) {
		
		if (_lastTimeBalloonTargetMet == 0) {
			return 0;
		}
		
		long currentTime;
		
		if (timeNow == null) {
			currentTime = System.currentTimeMillis();
		}
		else {
			currentTime = timeNow;
		}
		
		long elapsedTime = currentTime - _lastTimeBalloonTargetMet;
		
		_log.log(Level.FINEST, "Elapsed time since balloon target met = %d millis", elapsedTime);
		
		assert elapsedTime >= 0 : "Elapsed time since balloon target met is negative!";
		
		return elapsedTime;
		
	}
	
	/**
	 * Inside a pause window the answer stays true. Otherwise, young EBA deaths in recent full GCs
	 * or ten minutes under target trigger the cycle. `sleepyTime` is 10 `SECOND_MILLIS`, or 60
	 * when under target too long. A fresh pause lasts one `sleepyTime`, followed by slow inflation
	 * for 2 more when seriously below target, else 4. The next triggered call clears the flag and
	 * allows slow inflation for one `sleepyTime` without pausing.
	 */
	private boolean getPauseObjectAllocation() {
		
		long timeNow = System.currentTimeMillis();
		
		boolean returnVal = false;
		
		if (_timeToResumeObjectAllocation > timeNow) {
			_log.log(Level.FINER, "Continuing to pause object allocation");			
			returnVal = true;
		}
		else {
			
			int numYoungGone = _sysInfo.getNumEbasFromRecentFullGcsWithLifespansLessThan(30, 60);	

			long samplePeriod = 10;
			
			boolean underTargetForTooLong = getElapsedMillisTimeSinceBalloonTargetMet(timeNow) > (10 * MINUTE_MILLIS);
			
			if (numYoungGone > 0 || underTargetForTooLong) {
								
				NativeSystemInterface.BalloonStat balloonStat = _sysInfo.getBalloonStat();
				
				long balloonTotal = _ebaManager.getLatestMeasuredBalloonSize();
				
				long distToTarget = balloonStat.getTarget() - balloonStat.getSize();
				
				// Seriously below means the measured balloon is smaller than the remaining
				// distance from stat size to target.
				boolean balloonSeriouslyBelowTarget = balloonTotal < distToTarget;
				
				if (underTargetForTooLong) {
					samplePeriod *= 6;
				}
				
				long sleepyTime = (SECOND_MILLIS * samplePeriod);
				
				_log.log(Level.FINER, "Objects recently died young=%d, balloonSeriouslyBelowSize=%b, pauseMillis=%d, _objectAllocationPaused=%b, _underTargetForTooLong=%b", new Object[] {numYoungGone, balloonSeriouslyBelowTarget, sleepyTime, _objectAllocationPaused, underTargetForTooLong});
				
				long twiceSleepy = sleepyTime * 2;
				long fourTimesSleepy = sleepyTime * 4;
				
				if (_objectAllocationPaused) {
					// Resume inflation for a bit
					_objectAllocationPaused = false;
					_inflateSlowlyTillTime = timeNow + sleepyTime;
				}
				else {
					_objectAllocationPaused = true;
					_timeToResumeObjectAllocation = timeNow + sleepyTime;
					_inflateSlowlyTillTime = _timeToResumeObjectAllocation + (balloonSeriouslyBelowTarget ? twiceSleepy : fourTimesSleepy);
					returnVal = true;
				}
				
			}
			
		}

		_log.log(Level.FINE, "Returning %b", returnVal);
		
		return returnVal;
		
	}
	
	private long getMaxBalloonableHeapSpace() {
		
		// Divides the heap by 100 before applying the percentage: 50% of 1,000,000,003 bytes gives
		// 10,000,000 × 50 = 500,000,000.
		long maxTenuredBalloonSpaceBytes = _policy.getMaxBalloonSizeAsPercentageOfTenuredHeap() * (_sysInfo.getMaxBalloonableHeapBytes() / 100);
		
		_log.log(Level.FINEST, "Max balloonable heap space is %d bytes", maxTenuredBalloonSpaceBytes);
		
		assert maxTenuredBalloonSpaceBytes >= 0 : "Max balloonable heap space is negative!";
		
		return maxTenuredBalloonSpaceBytes;
		
	}
	
	private long getMaxTotalBalloonSize() {
		
		long maxTenuredBalloonSpaceBytes = getMaxBalloonableHeapSpace();
		
		if (maxTenuredBalloonSpaceBytes > MAX_TOTAL_BALLOON_SIZE_BYTES) {
			maxTenuredBalloonSpaceBytes = MAX_TOTAL_BALLOON_SIZE_BYTES;
		}
		
		_log.log(Level.FINEST, "Max balloon size is %d bytes", maxTenuredBalloonSpaceBytes);
		
		assert maxTenuredBalloonSpaceBytes >= 0 : "Max balloon size is negative!";
		
		
		return maxTenuredBalloonSpaceBytes;
		
	}

	/**
	 * Clamped at zero when tenured usage already exceeds the balloonable maximum.
	 */
	private long getAvailableBalloonableHeapSpace() {
					
		long availableBytesLeftOverRaw = getMaxBalloonableHeapSpace() - _sysInfo.getTenuredHeapUsedBytes();
		
		if (availableBytesLeftOverRaw < 0) {
			availableBytesLeftOverRaw = 0;
		}
		
		_log.log(Level.FINEST, "Available balloonable heap space is %d bytes", availableBytesLeftOverRaw);
		
		assert availableBytesLeftOverRaw >= 0 : "Available balloonable space is negative!";
		
		return availableBytesLeftOverRaw;
		
	}
	
	/**
	 * Makes `timeoutMillis` / 20 polls, for example 25 for 500 ms, returning as soon as nothing is
	 * outstanding. An interrupted poll still counts, and a timeout below 20 ms polls not at all.
	 */
	private  void waitForByteArraysToBecomeAvailable(long timeoutMillis) {
		_log.log(Level.FINEST, "Waiting for new byte arrays to become available");
		long polls = 0;
		while (polls < timeoutMillis / POLL_FOR_NEW_BYTE_ARRAYS_WAIT_MILLIS) {
			synchronized (_newArrayObjectRequestTracker) {
				if (_newArrayObjectRequestTracker._remainingByteArraysRequested <= 0) {
					return;
				}
			}
			sleepWithInterrupt(POLL_FOR_NEW_BYTE_ARRAYS_WAIT_MILLIS);
			polls++;
		}
		
	}
	
	public PublicSystemInfo getSystemInfo() {
		return _sysInfo;
	}
	
	/**
	 * Releases heap sharing, then the EBA manager, then listeners, clears `_initialized`, and
	 * releases system info last. It does not change `_running`; the loop ends on a shutdown event.
	 */
	public void shutdown() {
		
		if (!_initialized) {
			return;
		}
		
		_thsManager.shutdown();
		_ebaManager.shutdown();
		_clockShiftListeners.clear();
		_initialized = false;

		_log.config("BalloonManager successfully shut down");
		
		_sysInfo.shutdown();
		
	}

	/**
	 * Clearing the timestamps ends any pause or slow-inflation window and the ten-minute check,
	 * since they were taken on the old clock.
	 */
	public void clockHasShifted() {
		_timeToResumeObjectAllocation = 0;
		_inflateSlowlyTillTime = 0;
		_lastTimeBalloonTargetMet = 0;
	}

}
