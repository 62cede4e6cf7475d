/*
 * Checks the queue rules of a CommonSystemInfo shared by both tests: placeEventOnQueue adds
 * events, and pollForEvent returns them, or null once the queue is empty. Each test polls until it
 * gets null, leaving the queue empty for the other.
 */
package com.velrerix.balloon.sysinfo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrerix.balloon.events.BalloonIsOverTargetEvent;
import com.velrerix.balloon.events.BalloonIsUnderTargetEvent;
import com.velrerix.balloon.events.NotificationEvent;
import com.velrerix.balloon.events.ShutdownEvent;
import com.velrerix.balloon.events.THSCancelEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventQueueTest {

    private static CommonSystemInfo _sysInfo;

    @BeforeClass
    public static void initSystemInfo() {
        _sysInfo = (CommonSystemInfo) CommonSystemInfo.getSystemInfoForPlatform(new TestNativeSystemInterface(4096));
        assertTrue(_sysInfo.init(false));
    }

    @AfterClass
    public static void shutdownSystemInfo() {
        _sysInfo.shutdown();
    }

    @Test
    public void eventThatClearsTheQueueKeepsOnlyUnclearableEvents() {
        NotificationEvent kept = new THSCancelEvent();
        NotificationEvent shutdown = new ShutdownEvent();
        _sysInfo.placeEventOnQueue(new BalloonIsUnderTargetEvent(0, 8192));
        _sysInfo.placeEventOnQueue(kept);
        _sysInfo.placeEventOnQueue(new BalloonIsOverTargetEvent(0, -8192));
        // The shutdown event clears the queue: both balloon size events are dropped, and the
        // cancel event, which cannot be cleared, stays.
        _sysInfo.placeEventOnQueue(shutdown);

        // The clearing event comes out first, although it was placed last.
        assertSame(shutdown, _sysInfo.pollForEvent());
        assertSame(kept, _sysInfo.pollForEvent());
        assertNull(_sysInfo.pollForEvent());
    }

    @Test
    public void pollCollapsesARunOfClearableEventsOfOneType() {
        NotificationEvent latest = new BalloonIsUnderTargetEvent(0, 16384);
        NotificationEvent over = new BalloonIsOverTargetEvent(0, -8192);
        // Two consecutive under-target events collapse into the later one, and the over-target
        // event, being of another type, is returned on its own.
        _sysInfo.placeEventOnQueue(new BalloonIsUnderTargetEvent(0, 8192));
        _sysInfo.placeEventOnQueue(latest);
        _sysInfo.placeEventOnQueue(over);

        assertSame(latest, _sysInfo.pollForEvent());
        assertSame(over, _sysInfo.pollForEvent());
        assertNull(_sysInfo.pollForEvent());
    }
}
