/*
 * Tracks a list of ElasticByteArrayImpl objects and drives their native locking, unlocking,
 * reference-strength changes and page-sharing hints as the balloon grows or shrinks. Arrays enter
 * through addByteArray, which places them at the head or tail of _arrays according to the giveback
 * policy, and leave only during post-GC cleanup once their data is gone. Aggregate sizes are kept
 * in cached fields: any mutating method calls systemStateChange to mark them stale, and the next
 * getter rebuilds them in one pass and pushes the totals to the JMX state objects. Tenure
 * decisions and the tenured-bytes history are delegated to an IsTenuredCallback.
 */
package com.velrerix.balloon;

import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.jmx.BalloonInternals;
import com.velrerix.balloon.jmx.JvmBalloonState;
import com.velrerix.balloon.sysinfo.NativeSystemInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible for managing related ElasticByteArrays
 */
public class ElasticByteArrayManager implements ClockShiftListener {
    private final static Logger _log = Logger.getLogger(ElasticByteArrayManager.class.getName());

    /**
     * Supplies tenure decisions and the tenured-byte history: doPostGcCleanup asks it per GC, and
     * refreshCachedValues reads and feeds back tenured totals.
     */
    interface IsTenuredCallback {
        /**
         * Called for each live, not-yet-tenured array after a GC; true makes the manager mark that
         * array tenured permanently.
         */
        boolean hasEbaBeenTenured(GarbageCollectionEvent gcEvent, boolean hasMoved, long sizeBytes);

        /**
         * Decides whether a GC's array lifespans are copied into the returned stats.
         */
        boolean wasTenuredAreaGarbageCollected(GarbageCollectionEvent gcEvent);

        /**
         * Read with an argument of 10 and divided by 10 to give a bytes-per-second rate for the
         * MBean update.
         */
        long getTotalTenuredEbaBytesSince(int pollIntervalSecs);

        /**
         * Receives the tenured potential balloon size each time the cache is rebuilt.
         */
        void updateWithLatestTenuredEbaBytes(long latestTenuredEbaBytes);
    }


    /**
     * Head-to-tail order encodes age under the giveback policy: FIFO inserts at the head, LIFO
     * appends at the tail, and the lock, unlock, strength and hint walks depend on that order.
     */
    private final LinkedList<ElasticByteArrayImpl> _arrays;
    private final BalloonPolicy.ByteArrayGivebackPolicy _givebackPolicy;
    /**
     * Length of the per-array native state buffer, fetched once so every new array gets a buffer
     * of the same size.
     */
    private final int _nativeEbaStateSize;
    private final NativeSystemInterface _nativeSystemInterface;
    /**
     * Queried on every cache rebuild and every GC, so it must be non-null before any getter runs.
     */
    private IsTenuredCallback _isTenuredCallback;

    /**
     * Guarded by _idSyncObj; pre-incremented, so the first id handed out is 1.
     */
    private int idCntr = 0;

    // various cached values
    private long _cachedBytesAvailableForInflation;
    private long _cachedMeasuredBalloonSize;
    private long _cachedTotalPotentialBalloonSize;
    private long _cachedTenuredPotentialBalloonSize;
    private long _cachedTenuredHintedBytes;
    private long _cachedPotentialBalloonSizeWeak;
    private long _cachedPotentialBalloonSizeSoft;
    private long _cachedPotentialBalloonSizeHard;
    /**
     * False forces the next getter to rescan _arrays; every method that can change an array's
     * size, locks, tenure or strength resets it through systemStateChange.
     */
    private boolean _cachedValuesCorrect = false;

    // state change listener to notify
    private ElasticByteArray.EbaStateChangeListener _ebaStateChangeListener;

    // sub-system interfaces to inform of changing values
    private JvmBalloonState _jvmBalloonStats;
    private BalloonInternals _balloonStats;

    private Object _idSyncObj = new Object();

    public static final int MAX_TRACKER_SIZE_ELEMENTS = 1000;

    /**
     * Maintain a queue for balloon object details
     * @param givebackPolicy
     * @param nativeSystemInterface
     * @param jvmBalloonState
     * @param balloonInternals
     * @param isTenuredCallback
     */
    ElasticByteArrayManager(BalloonPolicy.ByteArrayGivebackPolicy givebackPolicy, NativeSystemInterface nativeSystemInterface,
                            JvmBalloonState jvmBalloonState, BalloonInternals balloonInternals, IsTenuredCallback isTenuredCallback) {
        _nativeEbaStateSize = nativeSystemInterface.getNativeEbaStateSize();
        _nativeSystemInterface = nativeSystemInterface;
        _arrays = new LinkedList<ElasticByteArrayImpl>();
        _givebackPolicy = givebackPolicy;
        _jvmBalloonStats = jvmBalloonState;
        _balloonStats = balloonInternals;
        _isTenuredCallback = isTenuredCallback;

        _log.config("ElasticByteArrayManager initialized");
    }

    private boolean isFifoQueue() {
        return _givebackPolicy.equals(BalloonPolicy.ByteArrayGivebackPolicy.FIFO);
    }

    private boolean isLifoQueue() {
        return _givebackPolicy.equals(BalloonPolicy.ByteArrayGivebackPolicy.LIFO);
    }

    /**
     * Synchronized so concurrent callers get distinct ids; an id is consumed even when the native
     * initialization that follows fails.
     */
    private int getNewId() {
        synchronized (_idSyncObj) {
            return ++idCntr;
        }
    }

    /**
     * @param initData
     * @param referenceStrength
     * @param referenceStrengthIsDefault
     * @param waitToInflateTillTenured
     * @param weakenOnTenure
     * @return null if the new ElasticByteArray could not be created or managed, due to a resource problem
     */
    ElasticByteArray addByteArray(byte[] initData, BalloonPolicy.ByteArrayReferenceStrength referenceStrength, boolean referenceStrengthIsDefault, boolean waitToInflateTillTenured, boolean weakenOnTenure) {
        // Marked stale first because the new array will change every aggregate once it is queued.
        systemStateChange();

        byte[] nativeEbaState = new byte[_nativeEbaStateSize];
        final int id = getNewId();
        // The native layer fills nativeEbaState and returns the managed size; zero or a negative
        // value means the array could not be set up, so no wrapper is created.
        final int eba_size = _nativeSystemInterface.initializeNewArray(id, initData, nativeEbaState);
        if (eba_size <= 0) {
            return null;
        }
        ElasticByteArrayImpl eba = new ElasticByteArrayImpl(id, eba_size, nativeEbaState,
                _ebaStateChangeListener, referenceStrength, referenceStrengthIsDefault, waitToInflateTillTenured, weakenOnTenure, initData);
        
        /**
         * add the element to the head of the arrays queue if FIFO or to the tail
         * if LIFO
         */
        if (isFifoQueue()) {
            _log.log(Level.FINE, "adding byte array id=%d to FIFO queue", eba.getId());
            _arrays.addFirst(eba);
        } else if (isLifoQueue()) {
            _log.log(Level.FINE, "adding byte array id=%d to LIFO queue", eba.getId());
            _arrays.add(eba);
        } else {
            return null;
        }

        return eba;
    }

    public void setEbaStateChangeListener(ElasticByteArray.EbaStateChangeListener l) {
        _ebaStateChangeListener = l;
    }

    /**
     * Only clears the flag; the rescan is deferred to the next getter so several mutations in a
     * row cost a single pass.
     */
    private void systemStateChange() {
        _cachedValuesCorrect = false;
    }

    /**
     * iterate over every EBA and check/update cached values for bytes available
     * and actual byteArrayBalloonSize
     */
    private void refreshCachedValues() {
        // Returns at once while the cache is valid, so the getters below cost one flag check
        // between state changes.
        if (!_cachedValuesCorrect) {
            long bytesAvailableForInflation = 0;
            long totalMeasuredBalloonSizeBytes = 0;
            long totalToBeBallonedSizeBytes = 0;
            long totalTenuredToBeBallonedSizeBytes = 0;
            long potentialBalloonSizeWeak = 0;
            long potentialBalloonSizeSoft = 0;
            long potentialBalloonSizeHard = 0;
            long tenuredHintedBytes = 0;
            long totalTenuredEbaBytesSince = _isTenuredCallback.getTotalTenuredEbaBytesSince(10);
            // Integer division gives a per-second rate, for example 50000 bytes over 10 seconds
            // gives 5000, and anything under 10 bytes gives 0.
            long tenuredEbaBytesPerSec = totalTenuredEbaBytesSince / 10;

            final Iterator<ElasticByteArrayImpl> iterator = _arrays.iterator();
            while (iterator.hasNext()) {
                ElasticByteArrayImpl eba = iterator.next();
                // Garbage arrays stay in _arrays until the next post-GC cleanup drops them, and are
                // only skipped here.
                if (!eba.isGarbage()) {
                    BalloonPolicy.ByteArrayReferenceStrength currentReferenceStrength = eba.getCurrentReferenceStrength();

                    bytesAvailableForInflation += eba.getLockableBytes();
                    totalMeasuredBalloonSizeBytes += eba.getLockedBytes();
                    totalToBeBallonedSizeBytes += eba.getSize();

                    // Arrays whose strength is none of WEAK, SOFT or HARD, such as NONE, still
                    // count toward the total size but toward no per-strength bucket.
                    if (currentReferenceStrength.equals(BalloonPolicy.ByteArrayReferenceStrength.WEAK)) {
                        potentialBalloonSizeWeak += eba.getSize();
                    } else if (currentReferenceStrength.equals(BalloonPolicy.ByteArrayReferenceStrength.SOFT)) {
                        potentialBalloonSizeSoft += eba.getSize();
                    } else if (currentReferenceStrength.equals(BalloonPolicy.ByteArrayReferenceStrength.HARD)) {
                        potentialBalloonSizeHard += eba.getSize();
                    }
                    if (eba.isTenured()) {
                        totalTenuredToBeBallonedSizeBytes += eba.getSize();

                        // Tenured arrays with nothing locked and no longer hintable are counted as
                        // hinted; testForSufficientHints compares this total with the guest's
                        // shared plus swapped memory.
                        if (eba.getLockedBytes() == 0 && !eba.isHintable()) {
                            tenuredHintedBytes += eba.getSize();
                        }
                    }
                }
            }

            _cachedBytesAvailableForInflation = bytesAvailableForInflation;
            _cachedMeasuredBalloonSize = totalMeasuredBalloonSizeBytes;

            _cachedTotalPotentialBalloonSize = totalToBeBallonedSizeBytes;
            _cachedTenuredPotentialBalloonSize = totalTenuredToBeBallonedSizeBytes;
            // The callback receives the new tenured total on every rebuild, so its history
            // advances only when a getter triggers a rescan.
            _isTenuredCallback.updateWithLatestTenuredEbaBytes(_cachedTenuredPotentialBalloonSize);

            _cachedPotentialBalloonSizeWeak = potentialBalloonSizeWeak;
            _cachedPotentialBalloonSizeSoft = potentialBalloonSizeSoft;
            _cachedPotentialBalloonSizeHard = potentialBalloonSizeHard;
            _cachedTenuredHintedBytes = tenuredHintedBytes;

            // in addition to updating local stats, update some MBeans
            _jvmBalloonStats.update(totalToBeBallonedSizeBytes, totalTenuredToBeBallonedSizeBytes);
            _balloonStats.update(potentialBalloonSizeHard, potentialBalloonSizeSoft,
                    potentialBalloonSizeWeak, totalMeasuredBalloonSizeBytes, tenuredEbaBytesPerSec);

            _log.log(Level.FINEST, "Refreshing cached values: bai=%d, mbs=%d, topbs=%d, tepbs=%d, pbsW=%d, pbsS=%d, pbsH=%d, cthb=%d",
                    new Object[]{bytesAvailableForInflation, totalMeasuredBalloonSizeBytes, totalToBeBallonedSizeBytes, totalTenuredToBeBallonedSizeBytes, potentialBalloonSizeWeak,
                    potentialBalloonSizeSoft, potentialBalloonSizeHard, tenuredHintedBytes});

            // Set last so that a rebuild interrupted part-way leaves the cache marked stale.
            _cachedValuesCorrect = true;
        }
    }

    long getBytesAvailableForInflation() {
        refreshCachedValues();
        return _cachedBytesAvailableForInflation;
    }

    long getLatestMeasuredBalloonSize() {
        refreshCachedValues();
        return _cachedMeasuredBalloonSize;
    }

    long getLatestPotentialTotalBalloonSize() {
        refreshCachedValues();
        return _cachedTotalPotentialBalloonSize;
    }

    long getLatestPotentialTenuredBalloonSize() {
        refreshCachedValues();
        return _cachedTenuredPotentialBalloonSize;
    }

    long getLatestTenuredHintedBytes() {
        refreshCachedValues();
        return _cachedTenuredHintedBytes;
    }

    void updateValues() {
        // refreshing the cached values also sends data to the interested MBeans
        refreshCachedValues();
    }

    /**
     * Any strength other than WEAK, SOFT or HARD yields 0.
     */
    private long getPotentialBalloonSizeOfReferenceStrength(BalloonPolicy.ByteArrayReferenceStrength referenceStrength) {
        refreshCachedValues();
        if (referenceStrength.equals(BalloonPolicy.ByteArrayReferenceStrength.WEAK)) {
            return _cachedPotentialBalloonSizeWeak;
        } else if (referenceStrength.equals(BalloonPolicy.ByteArrayReferenceStrength.SOFT)) {
            return _cachedPotentialBalloonSizeSoft;
        } else if (referenceStrength.equals(BalloonPolicy.ByteArrayReferenceStrength.HARD)) {
            return _cachedPotentialBalloonSizeHard;
        }
        return 0;
    }

    /**
     * Ensure that the full bytesToLock is not locked if it is greater than
     * remainingBytesToLock
     *
     * @param lockableBytes
     * @param remainingBytesToLock
     * @return
     */
    private int getBytesToLockUnlockForArray(int lockableBytes, long remainingBytesToLock) {
        int ret;
        if (remainingBytesToLock < lockableBytes) {
            ret = (int)remainingBytesToLock;
        } else {
            ret = lockableBytes;
        }
        return ret;
    }

    /**
     * Walks from the head of _arrays in every policy, locking each array's lockable bytes until
     * the request is met, and returns the bytes actually locked, which can be less than sizeBytes
     * when arrays run out.
     */
    long lockByteArraysForSize(long sizeBytes) {
        systemStateChange();

        long bytesRemaining = sizeBytes;
        final Iterator<ElasticByteArrayImpl> iterator = _arrays.iterator();

        _log.log(Level.FINER, "Locking byte arrays for size=%d", sizeBytes);

        while (iterator.hasNext()) {
            ElasticByteArrayImpl eba = iterator.next();

            final int lockableBytes = eba.getLockableBytes();
            if (lockableBytes > 0) {
                final int bytesToLock = getBytesToLockUnlockForArray(lockableBytes, bytesRemaining);
                _log.log(Level.FINER, "Lockable bytes for eba id=%d is %d, totalToBeLocked=%d, bytesToLock=%d", new Object[]{eba.getId(), lockableBytes, bytesRemaining, bytesToLock});
                // Subtracts what the native call really locked rather than bytesToLock, so a
                // partial lock leaves the shortfall for the next array.
                bytesRemaining -= lockByteArray(eba, bytesToLock);
            }
            if (bytesRemaining <= 0)
                break;
        }
        return sizeBytes - bytesRemaining;
    }

    /**
     * Returns 0 for an array whose data has been collected, so the caller simply moves on.
     */
    private int lockByteArray(ElasticByteArrayImpl eba, int bytesToLock) {
        final byte[] array = eba.getArray();
        if (array != null) {
            // On the first lock of an array its state becomes BALLOONED and its contents are
            // zeroed before any native locking.
            if (eba.getLockedBytes() == 0) {
                // going from 0 locked bytes to some locked bytes
                eba.notifyStateChange(ElasticByteArray.BalloonObjectState.BALLOONED);
                // if data has fallen out of the cache has zero fill be needed?
                eba.zero();
            }

            int bytesLocked = _nativeSystemInterface.lockByteArray(array, eba.getNativeEbaState(), bytesToLock);
            eba.notifyLockIncrease(bytesLocked);
            return bytesLocked;
        } else {
            return 0;
        }
    }

    /**
     * @param sizeBytes
     * @param adjustStrengthThreshold if false, don't adjust the eba to 'NONE' when the byte array lock count is 0
     * @return
     */
    long unlockByteArraysForSize(long sizeBytes, boolean adjustStrengthThreshold) {
        systemStateChange();

        long bytesRemaining = sizeBytes;

        final boolean walkForwards = isFifoQueue();
        // With an empty list both indices are equal (0 and 0, or -1 and -1), so the loop body
        // never runs and 0 is returned.
        int startIndex = walkForwards ? 0 : _arrays.size() - 1;
        int finishIndex = walkForwards ? _arrays.size() : -1;

        _log.log(Level.FINER, "Unlocking byte arrays for size=%d, walkForwards=%b", new Object[]{sizeBytes, walkForwards});

        for (int ii = startIndex; ii != finishIndex;) {
            ElasticByteArrayImpl eba = _arrays.get(ii);

            final int lockedBytes = eba.getLockedBytes();

            if (lockedBytes > 0) {
                final int bytesToUnlock = getBytesToLockUnlockForArray(lockedBytes, bytesRemaining);
                _log.log(Level.FINER, "Unlockable bytes for eba id=%d is %d, totalToBeUnlocked=%d, bytesToUnlock=%d", new Object[]{eba.getId(), lockedBytes, bytesRemaining, bytesToUnlock});
                bytesRemaining -= unlockByteArray(eba, bytesToUnlock);

                // Only arrays drained to zero locked bytes in this call are reset to NONE, and the
                // reset is forced.
                if (adjustStrengthThreshold && eba.getLockedBytes() == 0) {
                    eba.changeReferenceStrength(BalloonPolicy.ByteArrayReferenceStrength.NONE, true);
                }
            }
            // Checked after each array, so the walk stops at the first array that brings the
            // remainder to zero or below.
            if (bytesRemaining <= 0)
                break;
            if (walkForwards) {
                ii++;
            } else {
                ii--;
            }
        }
        return sizeBytes - bytesRemaining;
    }

    /**
     * Like lockByteArray, reports the native count so callers account for partial unlocks.
     */
    private int unlockByteArray(ElasticByteArrayImpl eba, int bytesToUnlock) {
        final byte[] array = eba.getArray();

        if (array != null) {
            int bytesUnlocked = _nativeSystemInterface.unlockByteArray(array, eba.getNativeEbaState(), bytesToUnlock);
            eba.notifyLockDecrease(bytesUnlocked);
            // Returning to zero locked bytes moves the array back to AVAILABLE, the counterpart of
            // the BALLOONED transition on first lock.
            if (eba.getLockedBytes() == 0) {
                eba.notifyStateChange(ElasticByteArray.BalloonObjectState.AVAILABLE);
            }
            return bytesUnlocked;
        } else {
            return 0;
        }
    }

    /**
     * For each live array this records a move and may tenure it. Each array whose getArray returns
     * null is counted by tenure state, reported as GARBAGE and dropped from _arrays.
     */
    BalloonObjectGcStats doPostGcCleanup(GarbageCollectionEvent gcEvent) {
        _log.fine("starting post-GC cleanup...");
        systemStateChange();

        List<Integer> lifespanTenuredList = new ArrayList<Integer>();
        BalloonObjectGcStats stats = new BalloonObjectGcStats();

        // Asked once per GC before the walk, because the answer decides whether lifespans are
        // reported.
        final boolean tenuredAreaGarbageCollected = _isTenuredCallback.wasTenuredAreaGarbageCollected(gcEvent);

        final Iterator<ElasticByteArrayImpl> iterator = _arrays.iterator();

        while (iterator.hasNext()) {
            ElasticByteArrayImpl eba = iterator.next();

            final byte[] array = eba.getArray();
            if (array != null) {
                boolean hasMoved = false;

                // A positive result means the collector relocated the array; the count is passed
                // to the array and also steers the tenure decision below.
                final int movedSize = _nativeSystemInterface.checkForByteArrayMove(array, eba.getNativeEbaState());

                if (movedSize > 0) {
                    // the eba has moved
                    eba.notifyHasMoved(movedSize);
                    hasMoved = true;
                    if (eba.isTenured()) {
                        stats._totalTenuredEbaBytesMoved += eba.getSize();
                    } else {
                        stats._totalNonTenuredEbaBytesMoved += eba.getSize();
                    }
                }

                // Tenure is one-way here: once set, the callback is not consulted again for that
                // array.
                if (!eba.isTenured()) {
                    // the eba's data is still alive, so possibly tenure the eba
                    final boolean becameTenured = _isTenuredCallback.hasEbaBeenTenured(gcEvent, hasMoved, eba.getSize());
                    if (becameTenured) {
                        eba.setTenured();
                        stats._totalBytesTenured += eba.getSize();
                    }
                }
            } else {
                if (eba.isTenured()) {
                    stats._totalTenuredEbaBytesBecameGarbage += eba.getSize();
                } else {
                    stats._totalNonTenuredEbaBytesBecameGarbage += eba.getSize();
                }
                eba.notifyStateChange(ElasticByteArray.BalloonObjectState.GARBAGE);
                // Lifespans are collected for every array that became garbage but are attached to
                // the stats only when the tenured area was collected.
                lifespanTenuredList.add(eba.getLifespanSecs());
                // Removing through the iterator keeps the LinkedList traversal valid while entries
                // are dropped.
                iterator.remove();
            }
        }

        if (tenuredAreaGarbageCollected) {
            stats._objectLifespans = lifespanTenuredList.toArray(new Integer[0]);
        }

        _log.log(Level.FINE, "done post-GC cleanup: " + stats);
        return stats;
    }

    /**
     * Release the native locks of arrays that have not moved, record moves of the others,
     * optionally reset reference strengths to 'NONE', then rebalance the weakness of all arrays
     */
    void doPostSessionIdChangeCleanup(boolean adjustStrengthThreshold) {
        _log.fine("starting post-sessionId cleanup...");
        systemStateChange();

        final Iterator<ElasticByteArrayImpl> iterator = _arrays.iterator();

        while (iterator.hasNext()) {
            ElasticByteArrayImpl eba = iterator.next();

            final byte[] array = eba.getArray();
            if (array != null) {
                final int movedSize = _nativeSystemInterface.checkForByteArrayMove(array, eba.getNativeEbaState());

                // For unmoved arrays the native locks are released directly, without notifying the
                // array of a lock decrease; moved arrays only report their move.
                if (movedSize == 0) {
                    final int lockedBytes = eba.getLockedBytes();
                    if (lockedBytes > 0)
                        _nativeSystemInterface.unlockByteArray(array, eba.getNativeEbaState(), lockedBytes);
                } else {
                    eba.notifyHasMoved(movedSize);
                }
                if (adjustStrengthThreshold) {
                    eba.changeReferenceStrength(BalloonPolicy.ByteArrayReferenceStrength.NONE, true);
                }
            }
        }

        // fix up the weakness of all balloon objects as if the balloon size has just been reached
        modifyBalloonObjectWeakness("postSessionIdChange", getLatestPotentialTotalBalloonSize(), false);

        _log.fine("done post-sessionId cleanup");
    }

    /**
     * Loop over eba's and modify ReferenceStrength. Return any bytes that have
     * not yet been modified; 0 means that all bytes were modified
     *
     * @param desc
     * @param referenceStrength
     * @param totalBytesToModify
     * @param force
     * @param tenuredOnly
     * @param walkBackwards
     */
    private long doLoopAndModifyStrengths(String desc,
                                          BalloonPolicy.ByteArrayReferenceStrength referenceStrength, long totalBytesToModify, boolean force,
                                          boolean tenuredOnly, boolean walkBackwards) {

        int startIndex = walkBackwards ? _arrays.size() - 1 : 0;
        int finishIndex = walkBackwards ? -1 : _arrays.size();

        long totalBytesRemaining = totalBytesToModify;
        // Indices are fixed from the size at entry, so _arrays must not change during the walk.
        for (int ii = startIndex; ii != finishIndex; ii = walkBackwards ? ii - 1 : ii + 1) {
            ElasticByteArrayImpl eba = _arrays.get(ii);
            if (tenuredOnly && !eba.isTenured())
                continue;

            _log.log(Level.FINEST, "%s reference strength of id=%d to %s - remainingBytes=%d", new Object[]{desc, eba.getId(), referenceStrength, totalBytesRemaining});
            boolean weakenStrengthChanged = eba.changeReferenceStrength(referenceStrength, force);
            if (weakenStrengthChanged) {
                totalBytesRemaining -= eba.getSize();
                if (totalBytesRemaining <= 0)
                    break;
            }
        }
        if (totalBytesRemaining < 0)
            totalBytesRemaining = 0;

        return totalBytesRemaining;
    }

    /**
     * Some event has occurred - loop over the eba's and weaken or strengthen
     * them so that the weak bytes match totalToBeBallonedSizeBytes.
     *
     * @param eventName
     * @param totalToBeBallonedSizeBytes
     * @param inflating if true, the weakening is forced
     */
    void modifyBalloonObjectWeakness(String eventName, long totalToBeBallonedSizeBytes, boolean inflating) {
        systemStateChange();

        long bytesAvailableForWeakBytes = getPotentialBalloonSizeOfReferenceStrength(BalloonPolicy.ByteArrayReferenceStrength.WEAK);
        // For example a target of 20000 with 12000 weak bytes needs 8000 more weakened, while
        // 25000 weak bytes gives -5000, so 5000 bytes are strengthened.
        long bytesRequired = totalToBeBallonedSizeBytes - bytesAvailableForWeakBytes;
        long remaining;
        if (bytesRequired > 0) {
            // more bytes need to be weak - weaken some arrays
            _log.log(Level.FINE, "Attempting to weaken %d bytes as a result of %s (bac=%d)", new Object[]{bytesRequired, eventName, bytesAvailableForWeakBytes});
            final BalloonPolicy.ByteArrayReferenceStrength fromStrength = BalloonPolicy.ByteArrayReferenceStrength.WEAK;

            // The first pass only touches tenured arrays, walking from the tail, and is forced
            // only when inflating.
            remaining = doLoopAndModifyStrengths("Attempting to convert", fromStrength,
                    bytesRequired, inflating, true, true);

            // While inflating, any shortfall is covered by a forced second pass over every array
            // from the head, tenured or not.
            if (inflating && remaining > 0) {
                doLoopAndModifyStrengths("Forcing convertion of", fromStrength, remaining, inflating, false, false);
            }
        } else if (bytesRequired < 0) {
            // too many bytes are weak - strengthen some to soft
            long bytesToStrengthenToWeak = 0 - bytesRequired;
            _log.log(Level.FINE, "Attempting to strengthen %d bytes as a result of %s (bac=%d)", new Object[]{bytesToStrengthenToWeak, eventName, bytesAvailableForWeakBytes});

            // Strengthening is never forced and only touches tenured arrays from the head; its
            // remainder is ignored.
            doLoopAndModifyStrengths("Attempting to convert", BalloonPolicy.ByteArrayReferenceStrength.SOFT, bytesToStrengthenToWeak, false, true, false);
        }
    }

    /**
     * @return true if it is still sensible to continue with hinting. false if hinting is complete
     */
    boolean pshareHintForBytes(int hintSizeBytes) {
        // Walks from the tail, sending one hint to the first hintable live array; a result of
        // exactly 1 ends the call with true, any other result marks that array not hintable and
        // moves on.
        boolean finishedIterationWithoutDetectingShare = true;
        // loop backwards from the end of the queue
        for (int ii = _arrays.size() - 1; ii >= 0; ii--) {
            final ElasticByteArrayImpl eba = _arrays.get(ii);
            if (eba.isHintable()) {
                final byte[] array = eba.getArray();
                if (array != null) {
                    _log.log(Level.FINER, "Sending eba id=%d for hints of length %d", new Object[]{eba.getId(), hintSizeBytes});
                    final int sharedMemIncrease = _nativeSystemInterface.pshareHintForArray(array, eba.getNativeEbaState(), hintSizeBytes);
                    // Returning here skips the sufficiency test, so callers continue hinting while
                    // hints keep succeeding.
                    if (sharedMemIncrease == 1) {
                        _log.finer("psharing successfully completed. Returning true");
                        return true;
                    } else {
                        _log.finer("cannot further pshare this EBA. Setting not hintable");
                        eba.setNotHintable();
                        finishedIterationWithoutDetectingShare = false;
                    }
                }
            }
        }
        // if any flags where changed then the cached values may be out of date
        if (finishedIterationWithoutDetectingShare == false) {
            // Must precede testForSufficientHints, since arrays just made not hintable change the
            // tenured hinted total that the test reads.
            systemStateChange();
        }

        return !testForSufficientHints();
    }

    /**
     * Hints are judged sufficient while the guest's shared plus swapped memory reaches the tenured
     * hinted total; otherwise every array is asked to reconsider hinting and false is returned.
     */
    boolean testForSufficientHints() {
        final long sharedBytes = _nativeSystemInterface.getGuestSharedMemory();
        final long swappedBytes = _nativeSystemInterface.getGuestSwappedMemory();
        final long cachedTenuredHintedBytes = getLatestTenuredHintedBytes();

        boolean foundSufficientHints = true;
        // For example 3000 shared and 1000 swapped against 6000 hinted bytes falls short, so
        // re-hinting is suggested.
        if (sharedBytes + swappedBytes < cachedTenuredHintedBytes) {
            // not enough hints of tenured areas have taken effect,
            // so ask every EBA to reconsider its hint-ability

            for (int ii = 0; ii < _arrays.size(); ii++) {
                final ElasticByteArrayImpl eba = _arrays.get(ii);
                eba.suggestReHint();
            }
            foundSufficientHints = false;
        }
        _log.log(Level.FINE, "Testing for sufficient hints - tenuredBytesHinted = %d, shared = %d, swapped = %d, returning = %b",
                new Object[]{cachedTenuredHintedBytes, sharedBytes, swappedBytes, foundSufficientHints});

        return foundSufficientHints;
    }

    /**
     * forward the clock shift to every managed array
     */
    public void clockHasShifted() {
        for (final ElasticByteArrayImpl eba : _arrays) {
            eba.clockHasShifted();
        }
    }

    /**
     * Releases native locks of unmoved arrays and rebalances strengths without resetting them to
     * NONE, then forgets every array.
     */
    void shutdown() {
        doPostSessionIdChangeCleanup(false);
        _arrays.clear();
        _log.fine("ElasticByteArrayManager shut down");
    }
}
