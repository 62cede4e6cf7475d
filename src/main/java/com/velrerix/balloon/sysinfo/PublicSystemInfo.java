package com.velrerix.balloon.sysinfo;

import java.util.List;

/**
 * Read-only view of JVM and heap information. SystemInfo extends it with balloon, event and GC
 * tracking operations.
 */
public interface PublicSystemInfo  {
	List<String> getJvmInitArgs();
	boolean runningLargePages();
	
	/**
	 * @return	true if balloon and heap sharing are supported
	 */
	boolean getIsSupported();
	
	/**
	 * 
	 * @return		max size of the old generation of the heap
	 */
	long getTenuredHeapMaxSizeBytes();
	
	/**
	 * 
	 * @return		current number of used bytes in the old generation of the heap
	 */
	long getTenuredHeapUsedBytes();
	
	/**
	 * 
	 * @return		current number of committed bytes in the old generation of the heap
	 */
	long getTenuredHeapCommittedBytes();
	
	/**
	 * 
	 * @return	max heap size
	 */
	long getMaxHeapSizeBytes();
}
