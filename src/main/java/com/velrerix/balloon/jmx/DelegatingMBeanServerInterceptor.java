/*
 * Passes every JMX server interceptor call, unchanged, to the interceptor given at construction.
 * Each method uses the same arguments, returns the delegate's result, and lets the delegate's
 * exceptions propagate. Subclasses override only the calls whose results they need to change and
 * reach the delegate directly for the rest. ElasticMemoryMBeanServerInterceptor does this for
 * attribute reads.
 */
package com.velrerix.balloon.jmx;

import com.sun.jmx.interceptor.MBeanServerInterceptor;

import java.util.Set;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * Base implementation of the MBeanServerInterceptor
 */
public abstract class DelegatingMBeanServerInterceptor implements
		MBeanServerInterceptor {
	
	private static final Logger _log = Logger
			.getLogger(DelegatingMBeanServerInterceptor.class.getName());

	/**
	 * The interceptor that actually serves the calls. It is protected so that overriding methods
	 * can call through to it and then change what comes back.
	 */
	protected final MBeanServerInterceptor delegate;
	
	/**
	 * Forwards every call to the given interceptor
	 */
	public DelegatingMBeanServerInterceptor(MBeanServerInterceptor interceptor) {
		
		// The interceptor is stored without a check, so a null argument makes each forwarded call
		// fail with a NullPointerException.
		this.delegate = interceptor;
		
		_log.config("DelegatingMBeanServerInterceptor initialized");
	}

	/**
	 * Listener registration is forwarded unchanged, so the delegate keeps the listener. The
	 * matching removeNotificationListener overloads must also reach the same delegate.
	 */
	public void addNotificationListener(ObjectName name,
			NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException {
		delegate.addNotificationListener(name, listener, filter, handback);
	}

	public void addNotificationListener(ObjectName name,
			ObjectName listenerName, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException {
		delegate.addNotificationListener(name, listenerName, filter, handback);
	}

	/**
	 * All four createMBean overloads forward directly. The wrapper keeps no registry or state
	 * besides the delegate, so MBeans created through it are held only by the delegate.
	 */
	public ObjectInstance createMBean(String className, ObjectName name,
			Object[] params, String[] signature) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException {
		return delegate.createMBean(className, name, params, signature);
	}

	public ObjectInstance createMBean(String className, ObjectName name,
			ObjectName loaderName, Object[] params, String[] signature)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, InstanceNotFoundException {
		return delegate
				.createMBean(className, name, loaderName, params, signature);
	}

	public ObjectInstance createMBean(String className, ObjectName name,
			ObjectName loaderName) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException,
			InstanceNotFoundException {
		return delegate.createMBean(className, name, loaderName);
	}

	public ObjectInstance createMBean(String className, ObjectName name)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException {
		return delegate.createMBean(className, name);
	}

	/**
	 * This is one of the two read paths that ElasticMemoryMBeanServerInterceptor overrides to
	 * rewrite heap usage. In this base class, values come back exactly as the delegate returns
	 * them.
	 */
	public Object getAttribute(ObjectName name, String attribute)
			throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException {
		return delegate.getAttribute(name, attribute);
	}

	/**
	 * Like getAttribute, this returns the delegate's list as is, and the subclass override edits
	 * that list in place.
	 */
	public AttributeList getAttributes(ObjectName name, String[] attributes)
			throws InstanceNotFoundException, ReflectionException {
		return delegate.getAttributes(name, attributes);
	}

	public ClassLoader getClassLoader(ObjectName loaderName)
			throws InstanceNotFoundException {
		return delegate.getClassLoader(loaderName);
	}

	public ClassLoader getClassLoaderFor(ObjectName mbeanName)
			throws InstanceNotFoundException {
		return delegate.getClassLoaderFor(mbeanName);
	}

	/**
	 * The class-loader, domain and count queries take no attribute values, so no subclass here
	 * changes them.
	 */
	public ClassLoaderRepository getClassLoaderRepository() {
		return delegate.getClassLoaderRepository();
	}

	public String getDefaultDomain() {
		return delegate.getDefaultDomain();
	}

	public String[] getDomains() {
		return delegate.getDomains();
	}

	public Integer getMBeanCount() {
		return delegate.getMBeanCount();
	}

	public MBeanInfo getMBeanInfo(ObjectName name)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {
		return delegate.getMBeanInfo(name);
	}

	public ObjectInstance getObjectInstance(ObjectName name)
			throws InstanceNotFoundException {
		return delegate.getObjectInstance(name);
	}

	/**
	 * Operations are passed through unchanged. ElasticMemoryMBeanServerInterceptor does not
	 * override this method, so operation results are never adjusted for the balloon.
	 */
	public Object invoke(ObjectName name, String operationName,
			Object[] params, String[] signature)
			throws InstanceNotFoundException, MBeanException,
			ReflectionException {
		return delegate.invoke(name, operationName, params, signature);
	}

	/**
	 * The instantiate overloads only create objects through the delegate and do not register them.
	 */
	public Object instantiate(String className) throws ReflectionException,
			MBeanException {
		return delegate.instantiate(className);
	}

	public Object instantiate(String className, ObjectName loaderName)
			throws ReflectionException, MBeanException,
			InstanceNotFoundException {
		return delegate.instantiate(className, loaderName);
	}

	public Object instantiate(String className, Object[] params,
			String[] signature) throws ReflectionException, MBeanException {
		return delegate.instantiate(className, params, signature);
	}

	public Object instantiate(String className, ObjectName loaderName,
			Object[] params, String[] signature) throws ReflectionException,
			MBeanException, InstanceNotFoundException {
		return delegate.instantiate(className, loaderName, params, signature);
	}

	public boolean isInstanceOf(ObjectName name, String className)
			throws InstanceNotFoundException {
		return delegate.isInstanceOf(name, className);
	}

	public boolean isRegistered(ObjectName name) {
		return delegate.isRegistered(name);
	}

	/**
	 * Query results are the delegate's sets, returned without filtering.
	 */
	public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
		return delegate.queryMBeans(name, query);
	}

	public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
		return delegate.queryNames(name, query);
	}

	/**
	 * Once ElasticMemoryMBeanServerInterceptor has been installed, registrations made on the
	 * platform server arrive here, for example BalloonStats.registerMBean, and are forwarded
	 * unchanged.
	 */
	public ObjectInstance registerMBean(Object object, ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		return delegate.registerMBean(object, name);
	}

	public void removeNotificationListener(ObjectName name,
			NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException,
			ListenerNotFoundException {
		delegate.removeNotificationListener(name, listener, filter, handback);
	}

	public void removeNotificationListener(ObjectName name,
			NotificationListener listener) throws InstanceNotFoundException,
			ListenerNotFoundException {
		delegate.removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name,
			ObjectName listenerName, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, ListenerNotFoundException {
		delegate.removeNotificationListener(name, listenerName, filter,
				handback);
	}

	public void removeNotificationListener(ObjectName name,
			ObjectName listenerName) throws InstanceNotFoundException,
			ListenerNotFoundException {
		delegate.removeNotificationListener(name, listenerName);
	}

	/**
	 * Writes are forwarded unchanged. Only reads are adjusted in the subclass.
	 */
	public void setAttribute(ObjectName name, Attribute attribute)
			throws InstanceNotFoundException, AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException, ReflectionException {
		delegate.setAttribute(name, attribute);
	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes)
			throws InstanceNotFoundException, ReflectionException {
		return delegate.setAttributes(name, attributes);
	}

	/**
	 * Forwarded unchanged. BalloonStats.unregisterMBean checks isRegistered first, and that call
	 * also goes through this wrapper.
	 */
	public void unregisterMBean(ObjectName name)
			throws InstanceNotFoundException, MBeanRegistrationException {
		delegate.unregisterMBean(name);
	}

}
