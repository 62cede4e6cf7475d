package com.velrerix.balloon.jmx;

/**
 * JMX derives attribute names from these getters; for example, getLockedBalloonBytes becomes
 * LockedBalloonBytes. BalloonInternals uses those exact names as description keys, so a renamed
 * getter falls back to the default description.
 */
public interface BalloonInternalsMBean {

	/**
	 * Returns the amount of balloon objects currently in the heap which are hard-referenced
	 * 
	 * @return the size of balloon objects which are hard-referenced
	 */
	public long getPotentialBalloonSizeHard();

	/**
	 * Returns the amount of balloon objects currently in the heap which are soft-referenced
	 * 
	 * @return the size of balloon objects which are soft-referenced
	 */
	public long getPotentialBalloonSizeSoft();

	/**
	 * Returns the amount of balloon objects currently in the heap which are weakly-referenced
	 * 
	 * @return the size of balloon objects which are weakly-referenced
	 */
	public long getPotentialBalloonSizeWeak();

	/**
	 * Returns the total number of bytes contributed to the balloon by this JVM at this point in time
	 * 
	 * @return number of bytes contributed to the balloon by this JVM
	 */
	public long getLockedBalloonBytes();

	/**
	 * Returns the rate at which objects are being tenured
	 * 
	 * @return the rate of tenuring in bytes / s
	 */
	public long getTenuredBalloonBytesPerSec();
	
}
