/*
 * Writes each support value to the state file and checks the factory: -1 and -2 both give no
 * interface, with a config error reported only for -2, while 1 keeps the interface although
 * getIsSupported then reports false.
 */
package com.velrerix.balloon.sysinfo;

import static com.velrerix.balloon.NativeBalloonTest.writeState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NativeInitTest {

    @Test
    public void initResultDecidesWhetherTheInterfaceIsKept() throws Exception {
        System.loadLibrary("balloon");

        writeState("support=-1\n");
        assertNull(NativeSystemInterfaceImpl.getNativeSystemInterface(0, null));
        assertNull(NativeSystemInterfaceImpl.getConfigError());

        writeState("support=-2\n");
        assertNull(NativeSystemInterfaceImpl.getNativeSystemInterface(0, null));
        assertEquals(Boolean.TRUE, NativeSystemInterfaceImpl.getConfigError());

        writeState("support=1\n");
        assertNotNull(NativeSystemInterfaceImpl.getNativeSystemInterface(0, null));
        assertFalse(NativeSystemInterfaceImpl.getIsSupported());
    }
}
