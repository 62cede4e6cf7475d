/*
 * Enables ElasticMemoryMBeanServerInterceptor with a balloon state that reports a 1 TiB balloon,
 * then reads heap used through getAttribute and getAttributes on the platform MBean server.
 */
package com.velrerix.balloon.jmx;

import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.Test;

public class InterceptorTest {

    private static final long BALLOON = 1L << 40;

    @Test
    public void heapUsedIsReportedLessTheBalloon() throws Exception {
        assertTrue(ElasticMemoryMBeanServerInterceptor.enable(new JvmBalloonStateMBean() {
            public long getMaxPotentialBalloonSize() { return BALLOON; }
            public long getPotentialBalloonSizeTotal() { return BALLOON; }
            public long getPotentialBalloonSizeTenured() { return 0; }
        }));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName memory = new ObjectName(ManagementFactory.MEMORY_MXBEAN_NAME);
        long max = Runtime.getRuntime().maxMemory();

        long used = (Long) ((CompositeData) server.getAttribute(memory, "HeapMemoryUsage")).get("used");
        // If the interceptor subtracts the balloon, adding it back gives the real heap used, which
        // is positive and at most the max heap; an unadjusted value plus 1 TiB would exceed any
        // smaller max heap.
        assertTrue(used + BALLOON > 0 && used + BALLOON <= max);

        // A name that cannot be read is left out of the list, and the heap usage after it is still adjusted
        for (String[] names : new String[][] { { "HeapMemoryUsage" }, { "NoSuchAttribute", "HeapMemoryUsage" } }) {
            // Index 0 is the heap usage in both rounds only because the unreadable name adds no
            // entry.
            Attribute attribute = (Attribute) server.getAttributes(memory, names).get(0);
            used = (Long) ((CompositeData) attribute.getValue()).get("used");
            assertTrue(used + BALLOON > 0 && used + BALLOON <= max);
        }
    }
}
