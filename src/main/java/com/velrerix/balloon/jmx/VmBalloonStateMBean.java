package com.velrerix.balloon.jmx;

/**
 * JMX interface for the total state of the EM4J balloon in this entire guest VM
 * 
 */
public interface VmBalloonStateMBean {

	/**
	 * Values are those last passed to VmBalloonState.update.
	 */
	long getBalloonSize();

	long getBalloonTarget();

}
