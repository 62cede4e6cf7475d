/*
 * Checks how agent arguments become typed values: size suffixes, booleans, an enum and a clock
 * time. Prefixed system properties override the argument string. Malformed input makes the
 * constructor throw IllegalArgumentException.
 */
package com.velrerix.em4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class OptionParserTest {

    private static final String PREFIX = OptionParser.SYS_PROP_OPTION_PREFIX;

    @Test
    public void readsAgentArgumentsWithSystemPropertiesWinning() {
        // Set before the parser is built, so 40 wins over the 10 in the argument string.
        System.setProperty(PREFIX + "phaseOneObjectSizePerc", "40");
        System.setProperty(PREFIX + "thsScheduledDailyTriggerTime", "7:05");
        try {
            // Spaces around a colon separator are tolerated, and an unknown option name does not
            // throw.
            OptionParser parser = new OptionParser(
                    "startupPhase=2 : boChunkSizeBytes=8m:minBalloonObjectSize=64K:phaseOneObjectSizePerc=10:"
                    + "enableOverflow=TRUE:thsMode=manual:unknownOption=1");

            assertEquals(2, parser.getKnownIntegerOptionValue("startupPhase", 3));
            // 8m means 8 × 1048576 = 8388608 bytes, and 64K means 65536, so suffixes are
            // case-insensitive.
            assertEquals(8 * 1024 * 1024, parser.getKnownIntegerOptionValue("boChunkSizeBytes", 1));
            assertEquals(64 * 1024, parser.getKnownIntegerOptionValue("minBalloonObjectSize", 1));
            assertEquals(40, parser.getKnownIntegerOptionValue("phaseOneObjectSizePerc", 35));
            // Absent from both sources, so the default 20 comes back.
            assertEquals(20, parser.getKnownIntegerOptionValue("phaseTwoObjectSizePerc", 20));
            assertTrue(parser.getKnownBooleanOptionValue("enableOverflow", false));
            assertEquals(OptionParser.THSModeOptionValue.manual, parser.getKnownObjectOptionValue("thsMode", null));
            Date time = parser.getKnownDateOptionValue("thsScheduledDailyTriggerTime", null);
            assertEquals(7, time.getHours());
            assertEquals(5, time.getMinutes());
        } finally {
            System.clearProperty(PREFIX + "phaseOneObjectSizePerc");
            System.clearProperty(PREFIX + "thsScheduledDailyTriggerTime");
        }
    }

    @Test
    public void rejectsMalformedOptions() {
        // These fail in turn for a missing value, two '=' signs, 3000 × 1048576 = 3145728000
        // overflowing int, "yes" not being a boolean, and an unknown enum name.
        for (String args : new String[] { "startupPhase", "startupPhase=1=2", "boChunkSizeBytes=3000m",
                "enableOverflow=yes", "thsMode=sometimes" }) {
            assertThrows(args, IllegalArgumentException.class, () -> new OptionParser(args));
        }
        // 24:00 is out of range; with a null argument string the constructor still reads
        // properties and rejects it.
        System.setProperty(PREFIX + "thsScheduledDailyTriggerTime", "24:00");
        try {
            assertThrows(IllegalArgumentException.class, () -> new OptionParser(null));
        } finally {
            System.clearProperty(PREFIX + "thsScheduledDailyTriggerTime");
        }
    }
}
