package com.velrerix.balloon;

import com.velrerix.balloon.jmx.TransparentHeapSharingMBean;

import java.util.Date;

/**
 * Specifies the policy for a balloon
 */
public interface BalloonPolicy {

    /** 
     * @return the maximum number of bytes in a single inflation request.
     */
    public int getMaxSingleBalloonInflationRequestSizeBytes();

    /**
     * @return the maximum number of bytes in a single deflation request.
     */
    public int getMaxSingleBalloonDeflationRequestSizeBytes();

    /**
     * @return the default balloon inflation rate
     */
    public long getDefaultBalloonInflationRateBytesPerSec();

    /**
    * @return the allocation inflation rate for a heap of the given size
    */
    public long getAllocateInflationRateBytesPerSec(long heapSizeMb);

    /**
     * @return the balloon deflation rate for a heap of the given size
     */
    public long getDefaultBalloonDeflationRateBytesPerSec(long heapSizeMb);

    /**
     * Determines the maximum percentage of the tenured heap that the balloon can grow to in size.
     * @return the maximum percentage of the tenured heap that can be allocated to the balloon
     */
    public int getMaxBalloonSizeAsPercentageOfTenuredHeap();

    /**
     * The number of millis between wakeups of the balloon manager
     * @return The poll periodicity in milliseconds
     */
    public int getPollTimeMillis();

    /**
     * Defines how byte arrays are returned to the tenant as the balloon deflates
     * @return the reliquishing strategy enum.
     */
    public ByteArrayGivebackPolicy getByteArrayGivebackPolicy();

    /**
     * Defines the default reference strength of byte arrays held by the balloon
     * @return the strength enum.
     */
    public ByteArrayReferenceStrength getDefaultByteArrayReferenceStrength();

    /**
     * Defines whether the jmx interceptor class is enabled
     * @return boolean value of interceptor enablement state
     */
    public boolean getEnableJmxInterceptor();
    
    /**
     * Thresholds for balloon based memory overflow
     * @return BalloonPolicy.BalloonOverflowThresholds
     */
    public BalloonOverflowThresholds getBalloonOverflowThresholds();

    /**
     * Defines initial values for THS properties.
     * @return BalloonPolicy.TransparentHeapSharingPolicy
     */    
    public TransparentHeapSharingPolicy getInitalThsPolicy();

    /**
     * NONE keeps no reference. WEAK and SOFT let the garbage collector reclaim the array under the
     * usual java.lang.ref rules. HARD keeps it reachable.
     */
    public enum ByteArrayReferenceStrength {
        NONE, // balloon holds no reference
        WEAK, // balloon holds a weak reference
        SOFT, // balloon holds a soft reference
        HARD  // balloon holds a hard reference
    }

    /**
     * @see #getByteArrayGivebackPolicy
     */
    public enum ByteArrayGivebackPolicy {
        /** byte arrays are given back in last-in-first-out order */
        LIFO, 
        /** byte arrays are given back in first-in-first-out order */
        FIFO
    }

    /**
     * Plain mutable holder. The fields are public and the constructor checks nothing, so zero
     * rates or percentages above 100 pass through as given.
     */
    public class BalloonOverflowThresholds {
        /**
         * chunkSizeBytes and the two rates are ints, so each is limited to Integer.MAX_VALUE bytes
         * or bytes per second.
         */
        public int chunkSizeBytes;
        public int chunkAllocRateBytesPerSec;
        public int chunkFreeRateBytesPerSec;
        public int targetDeltaTriggerThresholdBytes;
        public int unresponsiveTriggerThresholdMillis;
        /**
         * A percentage, not a byte count.
         */
        public int maxOverflowBalloonSizePerc;

        public BalloonOverflowThresholds(
            int chunkSizeBytes,
            int chunkAllocRateBytesPerSec,
            int chunkFreeRateBytesPerSec,
            int targetDeltaTriggerThresholdBytes,
            int unresponsiveTriggerThresholdMillis,
            int maxOverflowBalloonSizePerc
        ) {
            this.chunkSizeBytes = chunkSizeBytes;
            this.chunkAllocRateBytesPerSec = chunkAllocRateBytesPerSec;
            this.chunkFreeRateBytesPerSec = chunkFreeRateBytesPerSec;
            this.targetDeltaTriggerThresholdBytes = targetDeltaTriggerThresholdBytes;
            this.unresponsiveTriggerThresholdMillis = unresponsiveTriggerThresholdMillis;
            this.maxOverflowBalloonSizePerc = maxOverflowBalloonSizePerc;
        }

        
    }
    
    /**
     * Mutable holder for the initial transparent heap sharing settings. The constructor stores the
     * given Date reference, so later changes to that Date object show up here.
     */
    public class TransparentHeapSharingPolicy {
        public TransparentHeapSharingMBean.THSTriggerType triggerType;
        /**
         * Unit is minutes, unlike the seconds-per-gigabyte field below.
         */
        public int autoIdleHeapMinsBeforeTrigger;
        public int youngGenIdleGcFreqSecsPerGb;
        public Date scheduledDailyTriggerTime;

        public TransparentHeapSharingPolicy(            
            TransparentHeapSharingMBean.THSTriggerType triggerType,
            int autoIdleHeapMinsBeforeTrigger,
            int youngGenIdleGcFreqSecsPerGb,
            Date scheduledDailyTriggerTime
        ) {
            this.triggerType = triggerType;
            this.autoIdleHeapMinsBeforeTrigger = autoIdleHeapMinsBeforeTrigger;
            this.youngGenIdleGcFreqSecsPerGb = youngGenIdleGcFreqSecsPerGb;
            this.scheduledDailyTriggerTime = scheduledDailyTriggerTime;
        }      
    
    }
    
    
}
