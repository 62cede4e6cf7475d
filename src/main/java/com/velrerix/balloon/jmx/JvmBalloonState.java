/*
 * Publishes the balloon summary as JMX attributes: the maximum size, the current total and the
 * tenured total. It can also install ElasticMemoryMBeanServerInterceptor so that reported heap
 * usage leaves out the balloon. registerMBean(boolean) records the choice before registering.
 * BalloonStats.registerMBean then calls postMBeanRegister, which installs the interceptor with
 * this instance as its source of the balloon total.
 */
package com.velrerix.balloon.jmx;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.NotCompliantMBeanException;

/**
 * JMX metrics to observe the state of the JVM Balloon
 */
public class JvmBalloonState extends BalloonStats implements JvmBalloonStateMBean {

	private static final Logger _log = Logger.getLogger(JvmBalloonState.class
					.getName());
	
	/**
	 * Set only by postInit, without the lock, and read without the lock. It stays 0 until postInit
	 * is called.
	 */
	private long _maxPotentialBalloonSize;
	private long _potentialBalloonSizeTotal;
	private long _potentialBalloonSizeTenured;

	private boolean _enableJmxInterceptor;

	public JvmBalloonState() throws NotCompliantMBeanException {
		
		super("com.velrerix.balloon", JvmBalloonStateMBean.class,
				"The summary statistics for the EM4J balloon in this JVM");
	}

	@Override
	protected Map<String, String> getMethodDescriptions() {
		Map<String, String> descriptions = new HashMap<String, String>();
		descriptions.put("MaxPotentialBalloonSize",
				"The maximum size the Balloon is able to grow to, for the current heap configuration");
		descriptions.put("PotentialBalloonSizeTotal",
				"The total size of all EM4J balloon objects allocated in this JVM");
		descriptions.put("PotentialBalloonSizeTenured",
				"The total size of all EM4J balloon objects in this JVM which are confirmed as tenured");
		return descriptions;
	}

	public void postInit(long maxBalloon) {
		_maxPotentialBalloonSize = maxBalloon;
	}
	
	/**
	 * Updates the total and the tenured size of the potential balloon
	 * allocated in the JVM
	 */
	public void update(long total, long tenuredSize) {
		synchronized (_lock) {
			_potentialBalloonSizeTotal = total;
			_potentialBalloonSizeTenured = tenuredSize;
		}		
	}

	public long getMaxPotentialBalloonSize() {
		return _maxPotentialBalloonSize;
	}

	public long getPotentialBalloonSizeTotal() {
		synchronized (_lock) {
			return _potentialBalloonSizeTotal;
		}
	}

	public long getPotentialBalloonSizeTenured() {
		synchronized (_lock) {
			return _potentialBalloonSizeTenured;
		}
	}

	/**
	 * The flag must be set before super.registerMBean because that method calls postMBeanRegister
	 * at its end, and postMBeanRegister reads the flag. postMBeanRegister runs even when
	 * registration itself failed and was only logged.
	 */
	public void registerMBean(boolean enableJmxInterceptor) {
		
		_enableJmxInterceptor = enableJmxInterceptor;
		
		super.registerMBean();
	}
	
	@Override
	public void postMBeanRegister() {
		boolean ok = false;
		
		if (_enableJmxInterceptor) {
			// Passing this instance means every heap read through the interceptor subtracts the
			// current value of getPotentialBalloonSizeTotal.
			ok = ElasticMemoryMBeanServerInterceptor.enable(this);
		}
		_log.log(Level.CONFIG, "ElasticMemoryMBeanServerInterceptor enabled=" + ok);
	}
	
}
