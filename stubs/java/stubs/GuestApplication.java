/*
 * Stand-in for the guest's Java application (see README, "Stand-ins"). It keeps a modest working
 * set, replaces part of it now and then so that old objects die, and makes short-lived garbage at
 * a steady, low rate, so the JVM has young and old collections. It runs until it is stopped, or
 * for the seconds given as its argument.
 */
package stubs;

public class GuestApplication {

    private static final int WORKING_SET_ARRAYS = 64;
    private static final int ARRAY_BYTES = 256 * 1024;

    static volatile byte[] _lastGarbage;

    public static void main(String[] args) throws InterruptedException {
        long endMillis = args.length > 0
            ? System.currentTimeMillis() + Long.parseLong(args[0]) * 1000L : Long.MAX_VALUE;
        byte[][] workingSet = new byte[WORKING_SET_ARRAYS][];
        for (int tick = 0; System.currentTimeMillis() < endMillis; tick++) {
            // Every tick, a tenth of a second, makes 64 KB of garbage; every tenth one replaces a
            // working set array.
            _lastGarbage = new byte[64 * 1024];
            if (tick % 10 == 0) {
                workingSet[(tick / 10) % WORKING_SET_ARRAYS] = new byte[ARRAY_BYTES];
            }
            Thread.sleep(100);
        }
        System.out.println("Guest application done");
    }
}
