/*
 * Runs BalloonManagerImpl over NativeSystemInterfaceImpl from the balloon library, and changes the
 * balloon target by rewriting the file named by the BALLOON_STATE_FILE environment variable.
 * writeState and startManager are shared with SessionChangeTest and NativeInitTest.
 */
package com.velrerix.balloon;

import static com.velrerix.em4j.AgentProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.THSTriggerType;
import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.NativeSystemInterfaceImpl;

import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

/**
 * Drives BalloonManagerImpl over the native stand-in, as the agent does, through the state file.
 */
public class NativeBalloonTest {

    static final long MB = 1024 * 1024;

    public static void writeState(String state) throws IOException {
        // The file is truncated on each write, so it holds only the latest state; an unset
        // variable makes FileWriter throw NullPointerException.
        try (FileWriter writer = new FileWriter(System.getenv("BALLOON_STATE_FILE"))) {
            writer.write(state);
        }
    }

    /**
     * Starts a manager over the native interface on a daemon thread that runs its loop and then
     * shuts it down, as the agent's thread does.
     */
    public static Thread startManager(NativeSystemInterface nsi) {
        BalloonPolicy policy = new BalloonPolicyBean(BalloonPolicy.ByteArrayGivebackPolicy.LIFO,
                BalloonPolicy.ByteArrayReferenceStrength.SOFT, null,
                new BalloonPolicy.TransparentHeapSharingPolicy(THSTriggerType.AUTO, 30, 300, null), false);
        // A one-element array lets the listener and the thread lambda reach the manager, which is
        // assigned after they are built.
        BalloonManagerImpl[] manager = new BalloonManagerImpl[1];
        manager[0] = new BalloonManagerImpl(new BalloonListener() {
            public void init(long budget, long maxTotalPossible) {
            }
            public void byteArraysRequiredForBalloonInflation(long bytesRequired, long maxBalloonUsageHint) {
                // Answers an inflation request by allocating exactly the requested bytes and
                // giving them straight back to the manager.
                manager[0].giveByteArrayToBalloon(new byte[(int) bytesRequired]);
            }
            public boolean suggestCreateHeapSharingObject(int size) {
                return false;
            }
        }, policy, nsi);
        assertTrue(manager[0].init());
        Thread thread = new Thread(() -> {
            manager[0].run();
            manager[0].shutdown();
        });
        // An important native event interrupts the loop thread through the manager.
        nsi.registerCallback((NativeSystemInterface.ImportantSystemEventCallback) () -> manager[0].interrupt(thread));
        // Daemon, so a loop that never ends cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void inflatesToTheTargetAndDeflatesWhenItFalls() throws Exception {
        // Written before the library loads, so the interface starts with a target of zero.
        writeState("target=0\n");
        System.loadLibrary("balloon");
        NativeSystemInterface nsi = NativeSystemInterfaceImpl.getNativeSystemInterface(0, null);
        int page = nsi.getPageSizeBytes();
        startManager(nsi);

        writeState("target=" + 24 * MB + "\n");
        // The size only has to come within one page of 24 MB, while the reported target must equal
        // it exactly.
        waitFor("inflation", () -> Math.abs(24 * MB - nsi.stat().getSize()) < page);
        assertEquals(24 * MB, nsi.stat().getTarget());

        writeState("target=" + 16 * MB + "\n");
        waitFor("deflation", () -> Math.abs(16 * MB - nsi.stat().getSize()) < page);
    }
}
