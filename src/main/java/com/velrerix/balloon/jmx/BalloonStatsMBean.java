package com.velrerix.balloon.jmx;

/**
 * Basic MBean interface for exporting the Balloon statistics on the Java side and on the native side
 */
public interface BalloonStatsMBean {

	/**
	 * Returns the current reserve capacity of the Java shared memory
	 */
	public long getJavaSharedMemoryBytes();

	/**
	 * Returns the target Java shared memory size to which the Java process will dynamically resize itself
	 * 
	 * @return the target size of the shared memory allocated to the Java process
	 */
	public long getJavaSharedMemoryTargetBytes();
}
