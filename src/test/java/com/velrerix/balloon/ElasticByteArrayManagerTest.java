/*
 * Checks ElasticByteArrayManager's weakening and garbage accounting over a
 * TestNativeSystemInterface with 4096-byte pages. Its tenure callback counts every array as
 * tenured after any collection. The @Before method gives each test a fresh manager, state and
 * internals, and totals are read only after updateValues recounts them.
 */
package com.velrerix.balloon;

import static org.junit.Assert.assertEquals;

import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.jmx.BalloonInternals;
import com.velrerix.balloon.jmx.JvmBalloonState;
import com.velrerix.balloon.sysinfo.TestNativeSystemInterface;

import org.junit.Before;
import org.junit.Test;

public class ElasticByteArrayManagerTest {

    /**
     * Two 4096-byte pages, so each array is wholly lockable and the expected totals are exact
     * multiples.
     */
    private static final int SIZE = 8192;

    /**
     * Built through an empty anonymous subclass, and the same event is passed to every cleanup.
     */
    private final GarbageCollectionEvent _gc = new GarbageCollectionEvent(true, false, 0, 0, 0) {
    };
    private ElasticByteArrayManager _manager;
    private BalloonInternals _internals;
    private JvmBalloonState _state;

    /**
     * A manager over the Java-memory native interface whose collections tenure every array.
     */
    static ElasticByteArrayManager newManager(JvmBalloonState state, BalloonInternals internals) {
        // Package-visible so that HeapSharingCycleTest builds its manager the same way.
        return new ElasticByteArrayManager(BalloonPolicy.ByteArrayGivebackPolicy.LIFO,
                new TestNativeSystemInterface(4096), state, internals,
                new ElasticByteArrayManager.IsTenuredCallback() {
                    public boolean hasEbaBeenTenured(GarbageCollectionEvent gcEvent, boolean hasMoved, long sizeBytes) {
                        return true;
                    }
                    public boolean wasTenuredAreaGarbageCollected(GarbageCollectionEvent gcEvent) {
                        return true;
                    }
                    public long getTotalTenuredEbaBytesSince(int pollIntervalSecs) {
                        return 0;
                    }
                    public void updateWithLatestTenuredEbaBytes(long latestTenuredEbaBytes) {
                    }
                });
    }

    @Before
    public void createManager() throws Exception {
        _internals = new BalloonInternals();
        _state = new JvmBalloonState();
        _manager = newManager(_state, _internals);
    }

    /**
     * Totals are recounted after a state change such as a collection, as in the agent's loop.
     */
    private void collect() {
        _manager.doPostGcCleanup(_gc);
        _manager.updateValues();
    }

    @Test
    public void weakensTenuredArraysToTheTargetAndStrengthensTheSurplus() {
        byte[][] arrays = { new byte[SIZE], new byte[SIZE], new byte[SIZE] };
        for (byte[] array : arrays) {
            _manager.addByteArray(array, BalloonPolicy.ByteArrayReferenceStrength.SOFT, true, false, false);
        }
        // A cleanup runs first, so the callback marks all three arrays tenured before weakening is
        // asked for.
        _manager.doPostGcCleanup(_gc);

        // Asking for 2 * SIZE = 16384 weak bytes turns two of the three 8192-byte arrays weak and
        // leaves one soft.
        _manager.modifyBalloonObjectWeakness("test", 2 * SIZE, false);
        collect();
        assertEquals(2 * SIZE, _internals.getPotentialBalloonSizeWeak());
        assertEquals(SIZE, _internals.getPotentialBalloonSizeSoft());

        // Lowering the request to 8192 strengthens the surplus array, so the weak and soft totals
        // swap to 8192 and 16384.
        _manager.modifyBalloonObjectWeakness("test", SIZE, false);
        collect();
        assertEquals(SIZE, _internals.getPotentialBalloonSizeWeak());
        assertEquals(2 * SIZE, _internals.getPotentialBalloonSizeSoft());
    }

    @Test
    public void countsAClearedArrayAsGarbageAndDropsItFromTheTotals() {
        // Held in a local variable so the collection below cannot clear it, while the weak array
        // has no other reference.
        byte[] kept = new byte[SIZE];
        _manager.addByteArray(kept, BalloonPolicy.ByteArrayReferenceStrength.HARD, false, false, false);
        _manager.addByteArray(new byte[SIZE], BalloonPolicy.ByteArrayReferenceStrength.WEAK, false, false, false);
        // Before any collection, nothing has turned to garbage.
        assertEquals(0, _manager.doPostGcCleanup(_gc).getTotalTenuredEbaBytesBecameGarbage());

        // The test relies on this collection clearing the weak array.
        System.gc();
        BalloonObjectGcStats stats = _manager.doPostGcCleanup(_gc);
        _manager.updateValues();

        // The cleared array shows as SIZE bytes of garbage with one lifespan, and only the kept
        // array's SIZE remains in the total.
        assertEquals(SIZE, stats.getTotalTenuredEbaBytesBecameGarbage());
        assertEquals(1, stats.getObjectLifespans().length);
        assertEquals(SIZE, _state.getPotentialBalloonSizeTotal());

        // The cleared array left the balloon: the next collection does not count it again
        assertEquals(0, _manager.doPostGcCleanup(_gc).getObjectLifespans().length);
    }
}
