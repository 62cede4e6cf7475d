/*
 * Read-only attributes of the balloon summary, implemented by JvmBalloonState.
 */
package com.velrerix.balloon.jmx;

public interface JvmBalloonStateMBean {
	
	public long getMaxPotentialBalloonSize();

	public long getPotentialBalloonSizeTotal();
	
	public long getPotentialBalloonSizeTenured();

}
