/*
 * Checks three things about the balloon log formatter. It checks the line layout, and the native
 * level that configure derives from a system property. It also checks that WARNING and SEVERE
 * records are copied into the config MBean's message list.
 */
package com.velrerix.em4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class BalloonLogFormatterTest {

    /**
     * Fixed logger, source class and method names make the output predictable; the messages use
     * printf-style %d and %s with the parameters.
     */
    private static LogRecord record(Level level, String message, Object... parameters) {
        LogRecord record = new LogRecord(level, message);
        record.setLoggerName("com.velrerix.balloon.ElasticByteArrayManager");
        record.setSourceClassName("com.velrerix.balloon.ElasticByteArrayManager");
        record.setSourceMethodName("refresh");
        record.setParameters(parameters);
        return record;
    }

    @Test
    public void formatsTimeThreadClassMethodAndParameters() {
        BalloonLogFormatter formatter = new BalloonLogFormatter();

        String fine = formatter.format(record(Level.FINE, "locked %d bytes of %s", 4096, "id=1"));
        // At FINE the time is HH:mm:ss,SSS and the bracket holds thread id, simple class name and
        // method, e.g. "[1-ElasticByteArrayManager.refresh]".
        assertTrue(fine, fine.matches("\\d\\d:\\d\\d:\\d\\d,\\d{3} \\[\\d+-ElasticByteArrayManager\\.refresh\\] locked 4096 bytes of id=1\\R"));

        String info = formatter.format(record(Level.INFO, "locked %d bytes", 4096));
        // At INFO the method name is left out of the bracket.
        assertTrue(info, info.endsWith("[" + Thread.currentThread().getId() + "-ElasticByteArrayManager] locked 4096 bytes" + System.lineSeparator()));

        String unknown = formatter.format(record(Level.INFO, "%q is not a conversion", 1));
        // An invalid conversion such as %q gives a marker plus the raw message instead of an
        // exception.
        assertTrue(unknown, unknown.contains("] FOUND BADLY FORMATTED LOG MSG: %q is not a conversion"));
    }

    @Test
    public void configureReturnsTheNativeLevelOfTheBalloonLogger() {
        System.setProperty("com.velrerix.balloon.level", "FINE");
        try {
            // FINE maps to 3; with the property cleared the result is 0.
            assertEquals(3, BalloonLogFormatter.configure());
        } finally {
            System.clearProperty("com.velrerix.balloon.level");
        }
        assertEquals(0, BalloonLogFormatter.configure());
    }

    @Test
    public void publishesAgentWarningsToTheConfigMBean() throws Exception {
        BalloonConfig config = new BalloonConfig(true, false, true);
        BalloonLogFormatter.setMessageMbean(config);
        BalloonLogFormatter formatter = new BalloonLogFormatter();

        formatter.format(record(Level.WARNING, "first %s", "warning"));
        // FINE records are not published, so only the WARNING appears.
        formatter.format(record(Level.FINE, "not published"));
        assertArrayEquals(new String[][] { { "WAGT000", "en_US", "first warning" } }, config.getMessages());

        formatter.format(record(Level.SEVERE, "second"));
        // After clearMessages the list still holds the latest SEVERE message, coded EAGT000, and
        // the earlier warning is gone.
        config.clearMessages();
        assertArrayEquals(new String[][] { { "EAGT000", "en_US", "second" } }, config.getMessages());
        // The formatter's target is static, so it is reset to keep later tests from publishing
        // here.
        BalloonLogFormatter.setMessageMbean(null);
    }
}
