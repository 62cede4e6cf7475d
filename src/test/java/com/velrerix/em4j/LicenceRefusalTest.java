/*
 * Checks what happens when the licence factory refuses. Building a LicensingAccessor and calling
 * noteStarting and noteStopping must throw nothing, and together must log exactly one WARNING
 * whose message contains "refused".
 */
package com.velrerix.em4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LicenceRefusalTest {

    @Test
    public void refusedLicenceIsLoggedAndStartingAndStoppingCarryOn() {
        List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger(LicensingAccessor.class.getName());
        // The handler collects records from the accessor's logger; it is never removed, so it
        // stays for the rest of the JVM.
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        });

        LicensingAccessor accessor = new LicensingAccessor("/tmp");
        accessor.noteStarting();
        accessor.noteStopping();

        // One record across both calls, so the refusal is not logged again by noteStarting or
        // noteStopping.
        assertEquals(1, records.size());
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().contains("refused"));
    }
}
