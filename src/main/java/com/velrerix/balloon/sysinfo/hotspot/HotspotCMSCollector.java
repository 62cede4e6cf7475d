package com.velrerix.balloon.sysinfo.hotspot;

import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.SystemInfo;

public class HotspotCMSCollector extends HotspotGenerationalCollector {

    /**
     * The following two config items define how many seconds of previous GC
     * events we scan back when determining if we have detected a GC-panic
     * scenario. See {@link #getIsGcPanic()} for further details.
     */
    private static final int GC_PANIC_TEST_SECS = 60;

    /**
     * Zero makes one old-gen collection inside the window enough to panic, because the test below
     * is strictly greater than.
     */
    private static final int GC_PANIC_CYCLE_THREHSOLD = 0;

    /**
     * The following two config items define how much young gen cycling needs
     * to occur over a short period before we swap to waiting to inflate when
     * tenured cycles. See {@link #testForWaitToInflateTillTenured()}.
     */
    private static final int GC_WAIT_TO_INFLATE_TEST_SECS = 30;

    private static final int GC_WAIT_TO_INFLATE_CYCLE_THREHSOLD = 5;

    private static final int DIRTY_HEAP_THRESHOLD_PERC = 50;

    HotspotCMSCollector( NativeSystemInterface nsi ) {
        super( nsi );
    }

    @Override
    String[] getTenuredMXBeanNames() {
        // These names must equal the memory pool names the JVM reports under CMS.
        return new String[] { "CMS Old Gen" };
    }

    @Override
    String[] getEdenMXBeanNames() {
        return new String[] { "Eden Space" };
    }

    @Override
    String[] getSurvivorMXBeanNames() {
        return new String[] { "Survivor Space" };
    }

    /**
     * Make the balloon weak when critical or when 40% or less of the
     * balloonable heap is free.
     */
    public SystemInfo.BalloonWeakTestResult testForMakeBalloonWeak( boolean isCritical ) {
        // The 40% bound is inclusive, and a critical call forces SOME whatever the free share.
        if( isCritical || (getBalloonableHeapPercentFree() <= 40) ) {
            return SystemInfo.BalloonWeakTestResult.SOME;
        }
        return SystemInfo.BalloonWeakTestResult.NONE;
    }

    /**
     * For CMS the balloonable heap is limited to half of the old-gen maximum
     * size.
     */
    @Override
    public long getMaxBalloonableHeapBytes() {
        // Integer division drops an odd byte, so an old-gen maximum of 1025 bytes gives 512.
        return getTenuredHeapMaxSizeBytes() / 2;
    }

    /**
     * Panic when the heap is fully committed, we are not already dealing with a
     * recent panic, and there was at least one old-gen collection within the
     * last GC_PANIC_TEST_SECS seconds.
     */
    public boolean getIsGcPanic() {
        // The panic test runs only once the heap is fully committed and no panic is already being
        // handled in the same window. Otherwise repeated checks would report one episode many
        // times.
        if( _collectorUtils.isHeapFullyCommitted() && alreadyDealingWithGcPanic( GC_PANIC_TEST_SECS ) == false ) {
            if( getNumOldGenEventsSince( GC_PANIC_TEST_SECS ) > GC_PANIC_CYCLE_THREHSOLD ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wait to inflate until tenured collects when young gen has cycled more
     * than the threshold number of times within the recent test period.
     */
    public boolean testForWaitToInflateTillTenured() {
        // Strictly greater than: six young collections within 30 seconds trigger waiting, five do
        // not.
        return getNumYoungGenEventsSince( GC_WAIT_TO_INFLATE_TEST_SECS ) > GC_WAIT_TO_INFLATE_CYCLE_THREHSOLD;
    }

    @Override
    int getDirtyHeapThresholdPercent() {
        return DIRTY_HEAP_THRESHOLD_PERC;
    }

    @Override
    public boolean getHeapShareWeakenOnTenure() {
        return false;
    }

    /**
     * Old gen is treated as dirty whenever dirty heap detection is enabled.
     */
    @Override
    protected boolean isOldGenDirty() {
        return getDirtyHeapDetectionEnabled();
    }
}
