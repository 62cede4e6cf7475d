/*
 * Steps TransparentHeapSharingManager through its states with THS events and collection events,
 * and reads each resulting state from the TransparentHeapSharing MBean. One SystemInfo with a
 * MANUAL trigger serves both tests. Each test builds a fresh manager over a new
 * ElasticByteArrayManager and calls init before its first event.
 */
package com.velrerix.balloon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.events.THSCancelEvent;
import com.velrerix.balloon.events.THSSuggestionEvent;
import com.velrerix.balloon.jmx.BalloonInternals;
import com.velrerix.balloon.jmx.JvmBalloonState;
import com.velrerix.balloon.jmx.TransparentHeapSharing;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.THSTriggerType;
import com.velrerix.balloon.sysinfo.CommonSystemInfo;
import com.velrerix.balloon.sysinfo.SystemInfo;
import com.velrerix.balloon.sysinfo.TestNativeSystemInterface;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TransparentHeapSharingManager's cycle under G1, where every collection counts as tenured.
 */
public class HeapSharingCycleTest {

    private static SystemInfo _sysInfo;
    private static TransparentHeapSharing _ths;
    private final GarbageCollectionEvent _gc = new GarbageCollectionEvent(true, false, 0, 0, 0) {
    };
    private final BalloonPolicy _policy = new TestBalloonPolicy();
    /**
     * Ignores init and inflation requests and accepts every heap-sharing object it is offered.
     */
    private final BalloonListener _listener = new BalloonListener() {
        public void init(long budget, long maxTotalPossible) {
        }
        public void byteArraysRequiredForBalloonInflation(long bytesRequired, long maxBalloonUsageHint) {
        }
        public boolean suggestCreateHeapSharingObject(int size) {
            return true;
        }
    };
    private TransparentHeapSharingManager _manager;

    @BeforeClass
    public static void initSystemInfo() {
        _sysInfo = CommonSystemInfo.getSystemInfoForPlatform(new TestNativeSystemInterface(4096));
        // init must report success before postInit is given 1L << 30 and the MANUAL trigger
        // policy.
        assertTrue(_sysInfo.init(false));
        _sysInfo.postInit(1L << 30, new BalloonPolicy.TransparentHeapSharingPolicy(THSTriggerType.MANUAL, 30, 300, null));
        // The MBean is looked up from the SystemInfo, so the tests see the states the manager
        // records there.
        _ths = (TransparentHeapSharing) _sysInfo.getBalloonJmxBean(TransparentHeapSharing.class);
    }

    @AfterClass
    public static void shutdownSystemInfo() {
        _sysInfo.shutdown();
    }

    @Before
    public void startReady() throws Exception {
        _manager = new TransparentHeapSharingManager(
                ElasticByteArrayManagerTest.newManager(new JvmBalloonState(), new BalloonInternals()), _sysInfo);
        _manager.init();
    }

    private void bootstrap() {
        // A bootstrap event starts a cycle from the waiting state; the first test shows that it is
        // ignored while FINISHED.
        _manager.dealWithTHSEvents(new THSSuggestionEvent.THSBootstrapEvent(), _listener, _policy);
    }

    @Test
    public void bootstrapRunsThroughTwoCollectionsToFinishedAndBackToReady() {
        assertEquals("MANUAL_WAITING", _ths.getCurrentTHSState());
        bootstrap();
        assertEquals("RUNNING", _ths.getCurrentTHSState());
        assertNotNull(_ths.getLastTHSStartTime());
        // The cycle needs two collections: the first leaves it RUNNING and the second moves it to
        // FINISHED.
        _manager.dealWithGcEvent(_gc);
        assertEquals("RUNNING", _ths.getCurrentTHSState());
        _manager.dealWithGcEvent(_gc);
        assertEquals("FINISHED", _ths.getCurrentTHSState());
        bootstrap();
        assertEquals("FINISHED", _ths.getCurrentTHSState());
        // From FINISHED, the next collection, not a bootstrap, returns the manager to
        // MANUAL_WAITING.
        _manager.dealWithGcEvent(_gc);
        assertEquals("MANUAL_WAITING", _ths.getCurrentTHSState());
    }

    @Test
    public void cancelReturnsTheFirstPhaseToReadyAndTheSecondToFinished() {
        // With no cycle running, a cancel changes nothing.
        _manager.dealWithTHSEvents(new THSCancelEvent(), _listener, _policy);
        assertEquals("MANUAL_WAITING", _ths.getCurrentTHSState());

        bootstrap();
        // Cancelled before any collection, in the first phase, the cycle goes back to
        // MANUAL_WAITING.
        _manager.dealWithTHSEvents(new THSCancelEvent(), _listener, _policy);
        assertEquals("MANUAL_WAITING", _ths.getCurrentTHSState());

        bootstrap();
        _manager.dealWithGcEvent(_gc);
        // After one collection the cycle is in its second phase, and a cancel ends it as FINISHED
        // instead.
        _manager.dealWithTHSEvents(new THSCancelEvent(), _listener, _policy);
        assertEquals("FINISHED", _ths.getCurrentTHSState());
    }
}
