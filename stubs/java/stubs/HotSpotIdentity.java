/*
 * Stand-in for a HotSpot 1.6/1.7 JVM (see README, "Stand-ins"). A Java agent given before the
 * balloon agent: it makes this JVM present itself as a HotSpot 1.7 VM, and does nothing else.
 */
package stubs;

import java.lang.instrument.Instrumentation;

public class HotSpotIdentity {

    public static void premain(String agentArgs, Instrumentation inst) {
        System.setProperty("java.vm.name", "Java HotSpot(TM) 64-Bit Server VM");
        System.setProperty("java.runtime.version", "1.7.0_80-b15");
    }
}
