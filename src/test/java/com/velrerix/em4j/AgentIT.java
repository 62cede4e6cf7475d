package com.velrerix.em4j;

import static com.velrerix.em4j.AgentProcess.BALLOON;
import static com.velrerix.em4j.AgentProcess.CONFIG;
import static com.velrerix.em4j.AgentProcess.MB;
import static com.velrerix.em4j.AgentProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.Test;

/**
 * End-to-end: each test starts the agent the way its users do, with the stand-ins in front.
 */
public class AgentIT {

    // Within a page of the target: the agent leaves smaller differences alone
    private static final long PAGE_TOLERANCE = 64 * 1024;

    private static boolean near(Object size, long target) {
        return Math.abs((Long) size - target) < PAGE_TOLERANCE;
    }

    @Test
    public void inflatesToTheTargetTenuresUnderG1AndDeflates() throws Exception {
        try (AgentProcess agent = new AgentProcess("target=0\n", "verbose=true", 300)) {
            agent.jmx();
            agent.state("target=" + 32 * MB + "\n");
            waitFor("inflation", () -> near(agent.attribute(BALLOON + "VmBalloonState", "BalloonSize"), 32 * MB));
            assertTrue((Long) agent.attribute(BALLOON + "JvmBalloonState", "PotentialBalloonSizeTotal") >= 32 * MB);

            agent.invoke("java.lang:type=Memory", "gc");
            waitFor("tenured arrays", () -> (Long) agent.attribute(BALLOON + "JvmBalloonState", "PotentialBalloonSizeTenured") > 0);

            agent.state("target=" + 24 * MB + "\n");
            waitFor("deflation", () -> near(agent.attribute(BALLOON + "VmBalloonState", "BalloonSize"), 24 * MB));
        }
    }

    @Test
    public void followsParallelAndSerialCollections() throws Exception {
        for (String collector : new String[] { "-XX:+UseParallelGC", "-XX:+UseSerialGC" }) {
            try (AgentProcess agent = new AgentProcess("target=" + 16 * MB + "\n", "verbose=true", 300, collector)) {
                waitFor("inflation", () -> near(agent.attribute(BALLOON + "VmBalloonState", "BalloonSize"), 16 * MB));
                waitFor("tenured arrays", () -> {
                    agent.invoke("java.lang:type=Memory", "gc");
                    return (Long) agent.attribute(BALLOON + "JvmBalloonState", "PotentialBalloonSizeTenured") > 0;
                });
            }
        }
    }

    /**
     * At exit the agent's shutdown hook stops its loop and releases the balloon's locks, which the
     * native stand-in prints at native log level 1. (Its "agent exiting" line races with the JDK's
     * own logging shutdown hook, which may close the log handlers first.)
     */
    @Test
    public void reportsStartUpConditionsAndExitsWithTheApplication() throws Exception {
        try (AgentProcess agent = new AgentProcess("target=" + 16 * MB + "\n", "verbose=true", 10,
                "-Dcom.velrerix.balloon.level=INFO")) {
            waitFor("start-up", () -> agent.attribute(CONFIG, "SuitableHeapSize"));
            for (String condition : new String[] { "EsxVersionCompatible", "VmxOptionSet", "GuestToolsInstalled" }) {
                assertEquals(condition, Boolean.TRUE, agent.attribute(CONFIG, condition));
            }
            waitFor("the start-up message", () -> Arrays.deepToString((String[][]) agent.attribute(CONFIG, "Messages"))
                    .contains("[IAGT000, en_US, EM4J 1.3.0 agent initialized]"));
            assertEquals(0L, agent.attribute(BALLOON + "BalloonInternals", "PotentialBalloonSizeHard"));
            waitFor("inflation", () -> near(agent.attribute(BALLOON + "VmBalloonState", "BalloonSize"), 16 * MB));

            assertTrue(agent.waitForExit(60));
            String log = agent.log();
            assertTrue(log.contains("enableOverflow=0 maxOverflowBalloonSizePerc=0 chunkSizeBytes=0"));
            assertTrue(log, log.matches("(?s).*Guest application done.*balloon: unlock \\d+ bytes -> unlocked \\d+, balloon 0\\R.*"));
        }
    }

    @Test
    public void refusesToBalloonInASmallHeap() throws Exception {
        try (AgentProcess agent = new AgentProcess("target=" + 16 * MB + "\n", "", 300, "-Xmx256m")) {
            waitFor("start-up", () -> agent.attribute(CONFIG, "SuitableHeapSize") != null);
            assertEquals(Boolean.FALSE, agent.attribute(CONFIG, "SuitableHeapSize"));
            waitFor("the manager to stop", () -> !agent.jmx().isRegistered(new ObjectName(BALLOON + "VmBalloonState")));
            assertTrue(agent.log().contains("Java heap size is too small for EM4J"));
        }
    }

    @Test
    public void refusesAnUnsupportedJvm() throws Exception {
        try (AgentProcess agent = new AgentProcess(false, "", "", 1)) {
            assertTrue(agent.waitForExit(30));
            assertTrue(agent.log().contains("Incompatible Java VM: HotSpot expected. EM4J not enabled"));
        }
    }

    @Test
    public void overflowSettingsReachTheNativeLibrary() throws Exception {
        try (AgentProcess agent = new AgentProcess("", "enableOverflow=true:boChunkSizeBytes=8m:boMaxOverflowBalloonSizePerc=50",
                2, "-Dcom.velrerix.balloon.level=INFO")) {
            assertTrue(agent.waitForExit(30));
            assertTrue(agent.log().contains("enableOverflow=1 maxOverflowBalloonSizePerc=50 chunkSizeBytes=8388608"));
        }
    }

    /**
     * On a heap of many gigabytes the phase 2 share is more than an array can hold: the agent
     * pre-fills the largest array it can.
     */
    @Test
    public void preFillsALargeHeap() throws Exception {
        try (AgentProcess agent = new AgentProcess("", "startupPhase=2", 300, "-Xmx24g")) {
            waitFor("pre-fill", () -> (Long) agent.attribute(BALLOON + "BalloonInternals", "PotentialBalloonSizeHard") > Integer.MAX_VALUE / 2);
        }
    }

    /**
     * Pre-fills the balloon with one hard array, then compares the heap used that JMX reports with
     * the sum of the heap pools, which the interceptor leaves alone. The two are read one after
     * the other while the application runs, so they may differ by some megabytes without it: half
     * the balloon tells the cases apart.
     */
    @Test
    public void interceptorHidesTheBalloonFromHeapUsed() throws Exception {
        for (boolean enabled : new boolean[] { true, false }) {
            try (AgentProcess agent = new AgentProcess("", "startupPhase=2:enableJmxInterceptor=" + enabled, 300)) {
                long balloon = waitFor("pre-fill", () -> {
                    Long hard = (Long) agent.attribute(BALLOON + "BalloonInternals", "PotentialBalloonSizeHard");
                    return hard > 0 ? hard : null;
                });
                long reported = agent.heapUsed();
                long pools = 0;
                MBeanServerConnection jmx = agent.jmx();
                for (ObjectName pool : jmx.queryNames(new ObjectName("java.lang:type=MemoryPool,*"), null)) {
                    if ("HEAP".equals(jmx.getAttribute(pool, "Type"))) {
                        pools += (Long) ((CompositeData) jmx.getAttribute(pool, "Usage")).get("used");
                    }
                }
                assertEquals("interceptor " + enabled, enabled, reported + balloon / 2 <= pools);
            }
        }
    }

    @Test
    public void manualHeapSharingRunsACycle() throws Exception {
        String ths = BALLOON + "TransparentHeapSharing";
        try (AgentProcess agent = new AgentProcess("", "", 300)) {
            List<Object> states = new ArrayList<Object>();
            // A trigger is an event that a collection can clear from the queue before the agent
            // takes it, so it is given again until the cycle starts.
            for (int attempt = 0; agent.attribute(ths, "LastTHSStartTime") == null; attempt++) {
                assertTrue("no cycle started", attempt < 20);
                agent.invoke(ths, "triggerManualTHS");
                for (int sample = 0; sample < 60 && agent.attribute(ths, "LastTHSStartTime") == null; sample++) {
                    Thread.sleep(50);
                }
            }
            for (int sample = 0; !states.contains("FINISHED"); sample++) {
                assertTrue("no FINISHED state after " + states, sample < 600);
                Object state = agent.attribute(ths, "CurrentTHSState");
                if (states.isEmpty() || !state.equals(states.get(states.size() - 1))) {
                    states.add(state);
                }
                if (sample % 20 == 0) {
                    agent.invoke("java.lang:type=Memory", "gc");
                }
                Thread.sleep(50);
            }
            int running = states.indexOf("RUNNING");
            assertTrue(states.toString(), running >= 0 && running < states.indexOf("FINISHED"));
        }
    }
}
