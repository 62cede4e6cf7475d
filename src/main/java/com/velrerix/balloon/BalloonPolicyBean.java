/*
 * Supplies the balloon policy values to the balloon code. Giveback order, reference strength,
 * overflow thresholds, heap sharing settings and the interceptor flag are fixed by the
 * constructor, while the request sizes, rates, size percentage and poll period start at the
 * DEFAULT constants and can be changed through setters at any time. The allocation inflation and
 * deflation getters scale a per-gigabyte-of-heap setting to a given heap size in megabytes. No
 * setter checks its value.
 */
package com.velrerix.balloon;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configurable bean implementation of BalloonPolicy.
 */
public class BalloonPolicyBean implements BalloonPolicy {
    
    /**
     * Used only by the two heap-scaled rate getters, at FINEST.
     */
    private static final Logger _log = Logger.getLogger(BalloonPolicyBean.class.getName());
    
    /**
     * A flat rate that does not depend on heap size.
     */
    public static final long DEFAULT_INFLATION_RATE_BYTES_PER_SEC = 256 * BalloonManager.MEGABYTE;
    /**
     * Per gigabyte of heap; getAllocateInflationRateBytesPerSec scales it to the heap size.
     */
    public static final long DEFAULT_ALLOCATE_INFLATION_RATE_BYTES_PER_SEC_PER_GBHEAP = 8 * BalloonManager.MEGABYTE;
    public static final long DEFAULT_DEFLATION_RATE_BYTES_PER_SEC_PER_GBHEAP = 2 * BalloonManager.MEGABYTE;
    /**
     * 16 MiB and 4 MiB caps for a single inflation and deflation request.
     */
    public static final int DEFAULT_MAX_INFLATION_REQUEST_SIZE_BYTES = 16 * 1024 * 1024;
    public static final int DEFAULT_MAX_DEFLATION_REQUEST_SIZE_BYTES = 4 * 1024 * 1024;
    public static final int DEFAULT_MAX_BALLOON_SIZE_PERCENTAGE = 95;
    /**
     * The balloon manager wakes every 2000 ms, that is every two seconds, by default.
     */
    public static final int DEFAULT_POLL_TIME_MILLIS = 2000;

    private int maxSingleBalloonInflationRequestSizeBytes = DEFAULT_MAX_INFLATION_REQUEST_SIZE_BYTES;
    private int maxSingleBalloonDeflationRequestSizeBytes = DEFAULT_MAX_DEFLATION_REQUEST_SIZE_BYTES;
    private long defaultBalloonInflationRateBytesPerSec = DEFAULT_INFLATION_RATE_BYTES_PER_SEC;
    private long defaultAllocateInflationRateBytesPerSecPerGbHeap = DEFAULT_ALLOCATE_INFLATION_RATE_BYTES_PER_SEC_PER_GBHEAP;
    private long defaultBalloonDeflationRateBytesPerSecPerGbHeap = DEFAULT_DEFLATION_RATE_BYTES_PER_SEC_PER_GBHEAP;
    private int maxBalloonSizeAsPercentageOfTenuredHeap = DEFAULT_MAX_BALLOON_SIZE_PERCENTAGE;
    private int pollTimeMillis = DEFAULT_POLL_TIME_MILLIS;
    /**
     * These final fields have no setters; they keep the constructor's values for the bean's
     * lifetime.
     */
    private final ByteArrayGivebackPolicy byteArrayGivebackPolicy;
    private final ByteArrayReferenceStrength defaultByteArrayReferenceStrength;
    private final BalloonOverflowThresholds balloonOverflowThresholds;
    private final TransparentHeapSharingPolicy transparentHeapSharingPolicy;
    
    private final boolean enableJmxInterceptor;

    /**
     * Arguments are stored as given, and null is not checked; all numeric fields keep their
     * defaults until a setter is called.
     */
    public BalloonPolicyBean(final ByteArrayGivebackPolicy byteArrayGivebackPolicy, 
                             final ByteArrayReferenceStrength defaultByteArrayReferenceStrength,
                             final BalloonOverflowThresholds balloonOverflowThresholds,
                             final TransparentHeapSharingPolicy transparentHeapSharingPolicy,
                             final boolean enableJmxInterceptor) {

        this.byteArrayGivebackPolicy = byteArrayGivebackPolicy;
        this.defaultByteArrayReferenceStrength = defaultByteArrayReferenceStrength;
        this.enableJmxInterceptor = enableJmxInterceptor;
        this.balloonOverflowThresholds = balloonOverflowThresholds;
        this.transparentHeapSharingPolicy = transparentHeapSharingPolicy;
    }


    public int getMaxSingleBalloonInflationRequestSizeBytes() {
        return maxSingleBalloonInflationRequestSizeBytes;
    }
    
    /**
     * The value is stored without any range check.
     */
    public void setMaxSingleBalloonInflationRequestSizeBytes(int maxSingleBalloonInflationRequestSizeBytes) {
        this.maxSingleBalloonInflationRequestSizeBytes = maxSingleBalloonInflationRequestSizeBytes;
    }

    public int getMaxSingleBalloonDeflationRequestSizeBytes() {
        return maxSingleBalloonDeflationRequestSizeBytes;
    }
    
    public void setMaxSingleBalloonDeflationRequestSizeBytes(int maxSingleBalloonDeflationRequestSizeBytes) {
        this.maxSingleBalloonDeflationRequestSizeBytes = maxSingleBalloonDeflationRequestSizeBytes;
    }

    public long getDefaultBalloonInflationRateBytesPerSec() {
        return defaultBalloonInflationRateBytesPerSec;
    }
    
    public void setDefaultBalloonInflationRateBytesPerSec(long defaultBalloonInflationRateBytesPerSec) {
    	this.defaultBalloonInflationRateBytesPerSec = defaultBalloonInflationRateBytesPerSec;
    }

    public long getAllocateInflationRateBytesPerSec(long heapSizeMb) {
    	// The per-GB rate is first divided by 1024 to give a per-MB rate, then multiplied by heap
    	// size. With the default 8 MiB this is 8192 bytes per MB, so a 2048 MB heap gets 16777216
    	// bytes per second. Integer division drops any remainder, so a per-GB rate below 1024
    	// yields 0.
    	long rate = (defaultAllocateInflationRateBytesPerSecPerGbHeap / 1024) * heapSizeMb;
        _log.log(Level.FINEST, "Allocation inflation rate for %dmb heap = %d bytes per sec", new Object[]{heapSizeMb, rate});
        return rate;
    }

    /**
     * Despite its name, this takes the per-gigabyte-of-heap rate, not the final rate, which the
     * getter then scales.
     */
    public void setAllocateInflationRateBytesPerSec(long defaultAllocateInflationRateBytesPerSecPerGbHeap) {
    	this.defaultAllocateInflationRateBytesPerSecPerGbHeap = defaultAllocateInflationRateBytesPerSecPerGbHeap;
    }
    
    public long getDefaultBalloonDeflationRateBytesPerSec(long heapSizeMb) {
    	// Same scaling as the allocation rate: the 2 MiB default gives 2048 bytes per MB, so a
    	// 4096 MB heap deflates at 8388608 bytes per second.
    	long rate = (defaultBalloonDeflationRateBytesPerSecPerGbHeap / 1024) * heapSizeMb;
        _log.log(Level.FINEST, "Deflation rate for %dmb heap = %d bytes per sec", new Object[]{heapSizeMb, rate});
        return rate;
    }

    /**
     * Takes the per-gigabyte-of-heap deflation rate, which the getter scales by heap size.
     */
    public void setDefaultBalloonDeflationRateBytesPerSec(long defaultBalloonDeflationRateBytesPerSecPerGbHeap) {
    	this.defaultBalloonDeflationRateBytesPerSecPerGbHeap = defaultBalloonDeflationRateBytesPerSecPerGbHeap;
    }

    public int getMaxBalloonSizeAsPercentageOfTenuredHeap() {
        return this.maxBalloonSizeAsPercentageOfTenuredHeap;
    }
    
    /**
     * Taken as a whole-number percentage of the tenured heap, with no check that it lies between 0
     * and 100.
     */
    public void setMaxBalloonSizeAsPercentageOfTenuredHeap(int maxBalloonSizeAsPercentageOfTenuredHeap) {
        this.maxBalloonSizeAsPercentageOfTenuredHeap = maxBalloonSizeAsPercentageOfTenuredHeap;
    }

    public int getPollTimeMillis() {
        return this.pollTimeMillis;
    }
    
    /**
     * Any value is accepted, including zero or a negative one.
     */
    public void setPollTimeMillis(int pollTimeMillis) {
        this.pollTimeMillis = pollTimeMillis;
    }

    public ByteArrayGivebackPolicy getByteArrayGivebackPolicy() {
        return this.byteArrayGivebackPolicy;
    }

    public ByteArrayReferenceStrength getDefaultByteArrayReferenceStrength() {
        return this.defaultByteArrayReferenceStrength;
    }

    public boolean getEnableJmxInterceptor() {
        return enableJmxInterceptor;
    }

    public BalloonOverflowThresholds getBalloonOverflowThresholds() {
        return this.balloonOverflowThresholds;
    }    

    public TransparentHeapSharingPolicy getInitalThsPolicy() {
        return this.transparentHeapSharingPolicy;
    }

}
