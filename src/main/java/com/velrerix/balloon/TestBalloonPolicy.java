package com.velrerix.balloon;

/**
 * Fixed policy with 4096-byte request sizes and rates, a 2-second poll, LIFO giveback and SOFT
 * default strength.
 */
public class TestBalloonPolicy implements BalloonPolicy {

    /**
     * what is the size of byte arrays that need to be reclaimed in a single balloon request
     */
    public int getMaxSingleBalloonInflationRequestSizeBytes() {
        // 1024 * 4 = 4096 bytes.
        return 1024 * 4;
    }

    /**
     * what is the size of byte arrays that need to be returned in a single balloon request
     */
    public int getMaxSingleBalloonDeflationRequestSizeBytes() {
        return 1024 * 4;
    }

    /**
     * how fast should the balloon be inflated?
     */
    public long getDefaultBalloonInflationRateBytesPerSec() {
        return 1024 * 4;
    }

    /**
     * how fast should the balloon be deflated?
     */
    public long getDefaultBalloonDeflationRateBytesPerSec(long heapSizeMb) {
        return 1024 * 4;
    }


    public int getPollTimeMillis() {
        return 2000;
    }

    public BalloonPolicy.ByteArrayGivebackPolicy getByteArrayGivebackPolicy() {
        return BalloonPolicy.ByteArrayGivebackPolicy.LIFO;
    }

    public ByteArrayReferenceStrength getDefaultByteArrayReferenceStrength() {
        return ByteArrayReferenceStrength.SOFT;
    }

    public boolean getEnableJmxInterceptor() {
        return true;
    }

    /**
     * how fast should the balloon be allocated?
     */
    public long getAllocateInflationRateBytesPerSec(long heapSizeMb) {
        return 1024 * 4;
    }

    /**
     * 100 places no cap below the whole tenured heap.
     */
    public int getMaxBalloonSizeAsPercentageOfTenuredHeap() {
        return 100;
    }

    /**
     * Null is returned here instead of a policy object, and for overflow thresholds too.
     */
    public BalloonPolicy.TransparentHeapSharingPolicy getInitalThsPolicy() {
        return null;
    }

    public BalloonOverflowThresholds getBalloonOverflowThresholds() {
        return null;
    }


}
