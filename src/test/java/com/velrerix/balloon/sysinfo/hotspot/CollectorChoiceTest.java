/*
 * Checks that HotspotCollector.getGcTypeForNames picks a collector class from the young and old
 * collector bean names, and returns null for pairs it does not know. Also checks that
 * HotspotCollectorUtils stamps collections with a start time no later than the present.
 */
package com.velrerix.balloon.sysinfo.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrerix.balloon.sysinfo.CommonCollectorUtils;
import com.velrerix.balloon.sysinfo.TestNativeSystemInterface;

import org.junit.Test;

public class CollectorChoiceTest {

    private static Class<?> collectorFor(String young, String old) {
        HotspotCollector collector = HotspotCollector.getGcTypeForNames(new TestNativeSystemInterface(4096), young, old);
        // Returns the chosen collector's class, or null when no collector matches.
        return collector == null ? null : collector.getClass();
    }

    @Test
    public void picksTheCollectorForEachYoungAndOldPair() {
        assertEquals(HotspotG1Collector.class, collectorFor("G1 Young Generation", "G1 Old Generation"));
        assertEquals(HotspotParallelThroughputCollector.class, collectorFor("PS Scavenge", "PS MarkSweep"));
        assertEquals(HotspotThroughputCollector.class, collectorFor("Copy", "MarkSweepCompact"));
        assertEquals(HotspotCMSCollector.class, collectorFor("Copy", "ConcurrentMarkSweep"));
        assertEquals(HotspotParallelCMSCollector.class, collectorFor("ParNew", "ConcurrentMarkSweep"));
        // Mixing names from different collectors matches nothing.
        assertNull(collectorFor("PS Scavenge", "MarkSweepCompact"));
        assertNull(collectorFor("G1 Young Generation", "PS MarkSweep"));
    }

    @Test
    public void stampsACollectionWithTheTimeItStarted() {
        HotspotCollectorUtils utils = new HotspotCollectorUtils();
        // Requests a collection so there is at least one to stamp; the test fails if none is
        // reported.
        System.gc();
        int stamped = 0;
        for (CommonCollectorUtils.GcInfo info : utils.getGcInfo()) {
            // Only infos whose stat() returns true are checked and counted.
            if (info.stat()) {
                assertTrue(((HotspotCollectorUtils.HotspotGcInfo) info).getStartTime() <= System.currentTimeMillis());
                stamped++;
            }
        }
        assertTrue(stamped > 0);
    }
}
