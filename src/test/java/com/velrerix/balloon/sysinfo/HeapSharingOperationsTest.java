/*
 * Calls the TransparentHeapSharing MBean's operations on a SystemInfo set up once with an AUTO
 * trigger policy. It then reads the trigger type, state, schedule and pending event that the
 * operations leave behind.
 */
package com.velrerix.balloon.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerix.balloon.BalloonPolicy;
import com.velrerix.balloon.events.THSCancelEvent;
import com.velrerix.balloon.jmx.TransparentHeapSharing;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.THSState;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.THSTriggerType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TransparentHeapSharing MBean operations, as the agent's THSSystemInfoUtils answers them.
 */
public class HeapSharingOperationsTest {

    private static CommonSystemInfo _sysInfo;
    private static TransparentHeapSharing _ths;

    @BeforeClass
    public static void initSystemInfo() {
        _sysInfo = (CommonSystemInfo) CommonSystemInfo.getSystemInfoForPlatform(new TestNativeSystemInterface(4096));
        assertTrue(_sysInfo.init(false));
        _sysInfo.postInit(1L << 30, new BalloonPolicy.TransparentHeapSharingPolicy(THSTriggerType.AUTO, 30, 300, null));
        _ths = (TransparentHeapSharing) _sysInfo.getBalloonJmxBean(TransparentHeapSharing.class);
    }

    @AfterClass
    public static void shutdownSystemInfo() {
        _sysInfo.shutdown();
    }

    @Test
    public void scheduleAndAutoTriggersChangeOnlyOnValidInput() {
        // A valid schedule switches the trigger to SCHEDULED, sets SCHEDULED_WAITING and reports
        // the time zero-padded as 07:05.
        _ths.scheduleDailyTHSTrigger(7, 5);
        assertEquals("SCHEDULED", _ths.getTHSTriggerType());
        assertEquals("SCHEDULED_WAITING", _ths.getCurrentTHSState());
        assertEquals("07:05", _ths.getScheduledDailyTHSTriggerTime());

        // Hour 24, minute 60 and zero idle minutes are all rejected, so the 07:05 schedule
        // survives.
        _ths.scheduleDailyTHSTrigger(24, 0);
        _ths.scheduleDailyTHSTrigger(8, 60);
        _ths.autoIdleHeapTHSTrigger(0);
        assertEquals("SCHEDULED", _ths.getTHSTriggerType());
        assertEquals("07:05", _ths.getScheduledDailyTHSTriggerTime());

        // A valid idle time switches the state to AUTO_WAITING and clears the scheduled time to
        // null.
        _ths.autoIdleHeapTHSTrigger(12);
        assertEquals("AUTO_WAITING", _ths.getCurrentTHSState());
        assertEquals(Integer.valueOf(12), _ths.getAutoIdleHeapMinsBeforeTHS());
        assertEquals(null, _ths.getScheduledDailyTHSTriggerTime());
    }

    @Test
    public void stopWhileRunningSwitchesToManualAndCancels() {
        // The state is forced to RUNNING so that stopTHS has a running cycle to cancel.
        _ths.updateRuntimeState(THSState.RUNNING);
        _ths.stopTHS();

        assertEquals("MANUAL_WAITING", _ths.getCurrentTHSState());
        assertEquals("MANUAL", _ths.getTHSTriggerType());
        assertEquals(null, _ths.getAutoIdleHeapMinsBeforeTHS());
        // Stopping leaves a THSCancelEvent for the manager and turns the trigger to MANUAL with no
        // idle minutes.
        assertTrue(_sysInfo.getEventPending() instanceof THSCancelEvent);
    }
}
