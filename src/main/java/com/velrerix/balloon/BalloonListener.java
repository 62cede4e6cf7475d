package com.velrerix.balloon;

/**
 * A BalloonListener is an object which is notified by the memory balloon for various balloon-related events.
 */
public interface BalloonListener {
    
    /**
     * Initialize the listener with the initial capacity of the guest.
     *
     * @param budget the committed size of the tenured/old gen portion of the guest heap memory.
     * @param maxTotalPossible the heap space still available to the balloon.
     */
	public void init(long budget, long maxTotalPossible);
	
	/**
	 * Called whenever the balloon size needs to be increased. The listener is expected to supply byte arrays
	 * to the balloon.
	 * 
	 * @param bytesRequired the number of bytes the balloon would like to receive.
	 * @param maxBalloonUsageHint a non-binding hint on the maximum balloon usage.
	 */
	public void byteArraysRequiredForBalloonInflation(long bytesRequired,
            long maxBalloonUsageHint);
	
	
	/**
	 * Returns whether a heap sharing object of the given size in bytes was created and given to
	 * the balloon. An implementation may always return false to decline.
	 */
	public boolean suggestCreateHeapSharingObject(int heapSharingObjectSize);
}
