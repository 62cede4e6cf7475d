/*
 * Holds the byte counts gathered for elastic byte arrays after one garbage collection, split into
 * tenured and non-tenured arrays that moved or became garbage, plus bytes tenured. The counters
 * are package-private so code in the same package fills them in, and the getters and toString only
 * read them. The timestamp is fixed when the object is built.
 */
package com.velrerix.balloon;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Statistics about balloon byte arrays gathered after a garbage collection.
 */
public class BalloonObjectGcStats {
	/**
	 * The -1 is always replaced, because the constructor overwrites it.
	 */
	private long _timestamp = -1;
	long _totalTenuredEbaBytesMoved = 0;
	long _totalNonTenuredEbaBytesMoved = 0;
	long _totalTenuredEbaBytesBecameGarbage = 0;
	long _totalNonTenuredEbaBytesBecameGarbage = 0;
	long _totalBytesTenured = 0;
	Integer[] _objectLifespans;
	
	public BalloonObjectGcStats() {
		_timestamp = System.currentTimeMillis();
	}
	
	public String toString() {
		// The timestamp is shown as time of day with milliseconds, and the hash code tells apart
		// instances taken at the same moment.
		return "GcCleanup stats: timestamp = " + new SimpleDateFormat("HH:mm:ss,SSS").format(new Date(_timestamp)) + 
			"; youngMoved = " + _totalNonTenuredEbaBytesMoved + 
			"; youngCollected = " + _totalNonTenuredEbaBytesBecameGarbage +
			"; oldMoved = " + _totalTenuredEbaBytesMoved + 
			"; oldCollected = " + _totalTenuredEbaBytesBecameGarbage + 
			"; bytesTenured = " + _totalBytesTenured +
			"; hashcode = " + hashCode();
	}

        /**
         * Determines whether or not the stats are useful
         * @return true if the sum of the statistics is greater than zero
         */
	public boolean containsUsefulData() {
            // Lifespans are not part of the sum. With every counter at zero this is false; with
            // only 4096 bytes tenured it is true.
            return _totalBytesTenured +
            _totalNonTenuredEbaBytesBecameGarbage +
            _totalTenuredEbaBytesBecameGarbage +
            _totalNonTenuredEbaBytesMoved +
            _totalTenuredEbaBytesMoved > 0;
        }
	
        
	public long getTimestamp() {
		return _timestamp;
	}

	public long getTotalTenuredEbaBytesMoved() {
		return _totalTenuredEbaBytesMoved;
	}

	public long getTotalNonTenuredEbaBytesMoved() {
		return _totalNonTenuredEbaBytesMoved;
	}

	public long getTotalTenuredEbaBytesBecameGarbage() {
		return _totalTenuredEbaBytesBecameGarbage;
	}

	public long getTotalNonTenuredEbaBytesBecameGarbage() {
		return _totalNonTenuredEbaBytesBecameGarbage;
	}

	public long getTotalBytesTenured() {
		return _totalBytesTenured;
	}

	/**
	 * Returns the stored array itself, which is null if it was never assigned.
	 */
	public Integer[] getObjectLifespans() {
		return _objectLifespans;
	}

}
