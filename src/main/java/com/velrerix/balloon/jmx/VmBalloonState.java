/*
 * Holds the latest balloon size and balloon target for the guest VM and publishes them as JMX
 * attributes. Whatever owns this object pushes both values through update, and the getters read
 * them under the _lock inherited from BalloonStats.
 */
package com.velrerix.balloon.jmx;

import java.util.HashMap;
import java.util.Map;

import javax.management.NotCompliantMBeanException;

/**
 * Implementation of the interface for the total state of the EM4J balloon in this entire guest VM
 * 
 */
public class VmBalloonState extends BalloonStats implements VmBalloonStateMBean {
	
	/**
	 * Both values are 0 until the first call to update.
	 */
	private long _balloonSize;
	private long _balloonTarget;
	
	public VmBalloonState() throws NotCompliantMBeanException {
		super("com.velrerix.balloon", VmBalloonStateMBean.class, "The summary statistics for the EM4J balloon in this entire guest VM");

	}

	@Override
	protected Map<String, String> getMethodDescriptions() {
		
		Map<String, String> methodDescriptionMap = new HashMap<String, String>();
		
		methodDescriptionMap.put("BalloonSize", "The current size of the balloon for this VM");
		methodDescriptionMap.put("BalloonTarget", "The required target size of the balloon for this VM");

		return methodDescriptionMap;
		
	}

	/**
	 * Both fields are written in a single locked block, so a reader never pairs the size from one
	 * update with the target from another.
	 */
	public void update(long balloonSize, long balloonTarget) {
		
		synchronized(_lock) {
			this._balloonSize = balloonSize;
			this._balloonTarget = balloonTarget;
		}
		
	}
	
	@Override
	public long getBalloonSize() {
		
		synchronized (_lock) {
			return _balloonSize;
		}
	}
	
	@Override
	public long getBalloonTarget() {
		
		synchronized (_lock) {
			return _balloonTarget;
		}
		
	}


}
