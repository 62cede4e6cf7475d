package com.velrerix.balloon.jmx;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Base class for basic Balloon statistics MBeans
 */
public abstract class BalloonStats extends StandardMBean {

	// Name under which this MBean is registered: "<package name>:type=<MBean name>"
	private final String OBJECT_NAME;

	private static final Logger _log = Logger.getLogger(BalloonStats.class
			.getName());

	/**
	 * Subclasses guard their statistics fields with this lock so that values updated together are
	 * read back together.
	 */
	protected Object _lock = new Object();
	
	private String _packageName;

	public String getMBeanName() {
		return this.getClass().getName();
	}

	public String getPackageName() {
		// Falls back to the runtime class's package when the constructor was given no name.
		if (_packageName == null) {
			return this.getClass().getPackage().getName();
		}
		return _packageName;
	}

	public void postMBeanRegister() {
	}

	public void postMBeanUnregister() {
	}

	/**
	 * Custom MBean descriptions by attribute or operation name, supplied by
	 * getMethodDescriptions()
	 */
	private final Map<String, String> _methodDescriptions;

	/**
	 * The overall description of this MBean
	 */
	private final String _description;

	/**
	 * getMethodDescriptions() runs here, before subclass fields are initialized. The object name
	 * is built last because it depends on _packageName, for example
	 * com.velrerix.balloon:type=com.velrerix.balloon.jmx.JvmBalloonState.
	 */
	public BalloonStats(String packageName, Class<?> mbeanInterface,
			String description) throws NotCompliantMBeanException {

		super(mbeanInterface);
		
		_packageName = packageName;
		_methodDescriptions = getMethodDescriptions();
		_description = description;
		
		// Init the object name for this instance
		OBJECT_NAME = getPackageName() + ":type=" + getMBeanName();
	}

	/**
	 * Registers this MBean with the platform MBean server
	 */
	public void registerMBean() {
		MBeanServer platformMBeanServer = ManagementFactory
				.getPlatformMBeanServer();

		ObjectName objectName;
		// A failed registration is only logged. postMBeanRegister() still runs, so subclass hooks
		// cannot assume the MBean is registered.
		try {
			objectName = new ObjectName(OBJECT_NAME);
			platformMBeanServer.registerMBean(this, objectName);
			_log.log(Level.CONFIG, "registerMBean({0}) - ok", objectName);

		} catch (Exception e) {
			_log.log(Level.WARNING, "Failed to register " + OBJECT_NAME + ": "
					+ e.getMessage(), e);

		}
		postMBeanRegister();

	}

	/**
	 * MBean unregisters itself
	 */
	public void unregisterMBean() {
		MBeanServer platformMBeanServer = ManagementFactory
				.getPlatformMBeanServer();

		try {
			ObjectName objectName = new ObjectName(OBJECT_NAME);

			// Unregistering twice, or before registering, is not an error; it only logs at FINE.
			if (platformMBeanServer.isRegistered(objectName)) {
				platformMBeanServer.unregisterMBean(objectName);
				_log.config("unregisterMBean(" + objectName + ") - ok");

			} else {
				_log.log(Level.FINE, objectName + " is not registered");
			}

		} catch (Exception e) {
			_log.log(Level.WARNING, "Failed to unregister " + OBJECT_NAME
					+ ": " + e.getMessage(), e);

		}
		postMBeanUnregister();

	}

	private String getCustomDescriptionForName(String name,
			String defaultDescription) {

		String r = null;

		// StandardMBean calls this while it builds MBeanInfo. Names missing from the map keep the
		// default description.
		String s = _methodDescriptions.get(name);
		r = (s != null) ? s : defaultDescription;

		_log.log(Level.FINE, "Returning custom description for method {0} = {1}",
				new Object[] { name, r });

		return r;
	}

	/**
	 * Returns the overall description of this MBean
	 */
	@Override
	protected String getDescription(MBeanInfo info) {
		return _description;
	}

	/**
	 * Returns the custom description of the attribute, or its default one
	 */
	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		return getCustomDescriptionForName(info.getName(), info
				.getDescription());
	}

	/**
	 * Returns the custom description of the operation, or its default one
	 */
	@Override
	protected String getDescription(MBeanOperationInfo info) {
		return getCustomDescriptionForName(info.getName(), info
				.getDescription());
	}

	/**
	 * Returns the custom descriptions by attribute or operation name
	 */
	protected abstract Map<String, String> getMethodDescriptions();

}
