/*
 * Holds the detailed balloon figures and publishes them over JMX as read-only attributes. An
 * outside caller pushes all five values at once through update, and JMX clients read them back
 * through the getters. Every read and write goes through the lock inherited from BalloonStats. The
 * attribute descriptions given by getMethodDescriptions are used by BalloonStats when it builds
 * the MBean info.
 */
package com.velrerix.balloon.jmx;

import java.util.HashMap;
import java.util.Map;

import javax.management.NotCompliantMBeanException;

public class BalloonInternals extends BalloonStats implements BalloonInternalsMBean {

	private long _potentialBalloonSizeHard;
	private long _potentialBalloonSizeSoft;
	private long _potentialBalloonSizeWeak;
	private long _lockedBalloonBytes;
	private long _tenuredRateBps;

	public BalloonInternals() throws NotCompliantMBeanException {
		super("com.velrerix.balloon", BalloonInternalsMBean.class,
				"Detailed internal statistics for the EM4J balloon in this JVM");
	}

	/**
	 * The keys must equal the attribute names that StandardMBean derives from the getters, not the
	 * field names. For example, getTenuredBalloonBytesPerSec gives the key
	 * "TenuredBalloonBytesPerSec" even though the field is _tenuredRateBps. The BalloonStats
	 * constructor calls this method before this class's fields are set, so it must not read
	 * instance state.
	 */
	@Override
	protected Map<String, String> getMethodDescriptions() {
		Map<String, String> descriptions = new HashMap<String, String>();
		descriptions.put("PotentialBalloonSizeHard",
				"The amount of EM4J balloon objects currently in the heap with hard references");
		descriptions.put("PotentialBalloonSizeSoft",
				"The amount of EM4J balloon objects currently in the heap with soft references");
		descriptions.put("PotentialBalloonSizeWeak",
				"The amount of EM4J balloon objects currently in the heap with weak references");
		descriptions.put("LockedBalloonBytes",
				"The number of bytes this JVM has currently contributed to the VM balloon");
		descriptions.put("TenuredBalloonBytesPerSec",
				"The rate at which new balloon objects are being tenured");
		return descriptions;
	}

	/**
	 * Updates the runtime statistics for the Balloon.
	 */
	public void update(long hard, long soft, long weak, long lockedBytes, long tenuredRateBps) {
		// The single lock writes all five values as one step. Each getter takes the lock on its
		// own, so a client reading several attributes one after another can get values from two
		// different updates.
		synchronized (_lock) {
			_potentialBalloonSizeHard = hard;
			_potentialBalloonSizeSoft = soft;
			_potentialBalloonSizeWeak = weak;
			_lockedBalloonBytes = lockedBytes;
			_tenuredRateBps = tenuredRateBps;
		}		
	}

	public long getPotentialBalloonSizeHard() {
		synchronized (_lock) {
			return _potentialBalloonSizeHard;
		}
	}

	public long getPotentialBalloonSizeSoft() {
		synchronized (_lock) {
			return _potentialBalloonSizeSoft;
		}
	}

	public long getPotentialBalloonSizeWeak() {
		synchronized (_lock) {
			return _potentialBalloonSizeWeak;
		}
	}

	public long getLockedBalloonBytes() {
		synchronized (_lock) {
			return _lockedBalloonBytes;
		}
	}

	public long getTenuredBalloonBytesPerSec() {
		synchronized (_lock) {
			return _tenuredRateBps;
		}
	}
}
