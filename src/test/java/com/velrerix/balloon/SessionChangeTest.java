/*
 * Starts the manager under session 1, then writes session 2 with support=-2. The loop thread must
 * end within 30 seconds, the interface must report session 2, and the last flag pair recorded by
 * the two-Boolean callback must be true/true.
 */
package com.velrerix.balloon;

import static com.velrerix.balloon.NativeBalloonTest.startManager;
import static com.velrerix.balloon.NativeBalloonTest.writeState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.NativeSystemInterfaceImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SessionChangeTest {

    @Test
    public void configErrorAfterASessionChangeStopsTheManager() throws Exception {
        writeState("session=1\nsupport=0\n");
        System.loadLibrary("balloon");
        NativeSystemInterface nsi = NativeSystemInterfaceImpl.getNativeSystemInterface(0, null);
        List<String> states = new ArrayList<String>();
        nsi.registerCallback((Boolean supported, Boolean configError) -> states.add(supported + "/" + configError));
        Thread manager = startManager(nsi);

        writeState("session=2\nsupport=-2\n");
        // join returns on timeout without throwing, so isAlive decides the outcome.
        manager.join(30000);

        assertFalse("manager loop still running", manager.isAlive());
        assertEquals(2, nsi.getGuestSessionId());
        assertEquals("true/true", states.get(states.size() - 1));
    }
}
