/*
 * Changes the heap usage that the platform MBean server reports. enable uses reflection to replace
 * the server's private interceptor field with a wrapper around the interceptor already there. The
 * wrapper's getAttribute and getAttributes then subtract the balloon total, taken from
 * JvmBalloonStateMBean on each read, from the "used" value of java.lang:type=Memory
 * HeapMemoryUsage. Every other call goes through the base class unchanged.
 */
package com.velrerix.balloon.jmx;

import com.sun.jmx.interceptor.MBeanServerInterceptor;
import com.sun.jmx.mbeanserver.SunJmxMBeanServer;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenDataException;

/**
 * Bridge to the Elastic Memory JMX, basically, to hook into the JMX calls to intercept only the java.lang:type=Memory fields
 * and perform the relevant arithmetic operations on them.
 */
final class ElasticMemoryMBeanServerInterceptor extends DelegatingMBeanServerInterceptor {

	private static final Logger _log = Logger.getLogger(ElasticMemoryMBeanServerInterceptor.class
					.getName());

	/**
	 * createObjectName turns the checked exception into a RuntimeException, so a bad name would
	 * make loading this class fail.
	 */
	private static final ObjectName OBJECT_NAME_MEMORY_MXBEAN =
			createObjectName(ManagementFactory.MEMORY_MXBEAN_NAME);
	
	private static final String ATTRIBUTE_HEAP_MEMORY_USAGE = "HeapMemoryUsage";
	private static final String KEY_COMMITTED = "committed";
	private static final String KEY_INIT = "init";
	private static final String KEY_MAX = "max";
	private static final String KEY_USED = "used";

	private static final String FIELD_NAME_MBS_INTERCEPTOR = "mbsInterceptor";

	private JvmBalloonStateMBean _balloonStats;
	
	/**
	 * The cast to SunJmxMBeanServer happens outside the try, so a different platform server type
	 * throws instead of returning false. Inside the try, any reflection failure is printed and the
	 * method returns false. Each call wraps whatever interceptor is installed, so a second call
	 * would stack another wrapper and subtract the balloon twice.
	 */
	static boolean enable(JvmBalloonStateMBean balloonStats) {
		SunJmxMBeanServer mbs = (SunJmxMBeanServer) ManagementFactory.getPlatformMBeanServer();

		try {
			Field field = mbs.getClass().getDeclaredField(FIELD_NAME_MBS_INTERCEPTOR);
			field.setAccessible(true);
			MBeanServerInterceptor mbsInterceptor = (MBeanServerInterceptor) field.get(mbs);
			
			field.set(mbs, new ElasticMemoryMBeanServerInterceptor(mbsInterceptor, balloonStats));
			
			return true;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public ElasticMemoryMBeanServerInterceptor(MBeanServerInterceptor interceptor, JvmBalloonStateMBean balloonStats) {
		super (interceptor);
		_balloonStats = balloonStats;
		_log.config("ElasticMemoryMBeanServerInterceptor initialized");
	}


	@Override
	public Object getAttribute(ObjectName obn, String attribute)
			throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException {
		
		// The delegate is called first, and its exceptions propagate. The result is rewritten only
		// for the exact Memory name and attribute when the value is CompositeData.
		Object value = delegate.getAttribute(obn, attribute);
		
		if (obn.equals(OBJECT_NAME_MEMORY_MXBEAN) 
				&& attribute.equals(ATTRIBUTE_HEAP_MEMORY_USAGE)
				&& value instanceof CompositeData) {
			
			value = adjustHeapMemory((CompositeData) value, "getAttribute");
		}

		return value;
	}
	

	@Override
	public AttributeList getAttributes(ObjectName obn, String[] attributes)
			throws InstanceNotFoundException, ReflectionException {
		
		AttributeList list = delegate.getAttributes(obn, attributes);
	
		// If a Memory composite attribute was requested
		if (obn.equals(OBJECT_NAME_MEMORY_MXBEAN)) {
		
			int offset = 0;
			// offset advances for every returned attribute. The list leaves out any requested name
			// that could not be read, so names are matched in the list itself.
			for (Object attrib : list) {
				
				Attribute attribute = (Attribute) attrib;
				if (ATTRIBUTE_HEAP_MEMORY_USAGE.equals(attribute.getName())) {
		
					try {
						// Setting a value at the same index keeps the list size, so the for-each
						// loop continues. If the value is not CompositeData, the cast throws, the
						// trace is printed, and the original attribute stays in the list.
						list.set(offset, 
								new Attribute(ATTRIBUTE_HEAP_MEMORY_USAGE, adjustHeapMemory((CompositeData) attribute.getValue(), "getAttributes")));
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				++offset;
			}
		}
		
		return list;
	}

	/**
	 * Builds a new composite of the same type. It copies committed, init and max and replaces only
	 * used. For example, used 800,000,000 with a balloon total of 300,000,000 becomes 500,000,000.
	 * No lower bound is applied to the result. If CompositeDataSupport rejects the values, a
	 * warning is logged and the original composite is returned.
	 */
	private CompositeData adjustHeapMemory(CompositeData composite, String method) {
		
		CompositeData r = composite;

		// Construct list of CompositeData items
		String[] compositeNames = new String[] { KEY_COMMITTED, KEY_INIT, KEY_MAX, KEY_USED };

		Long lvalue = (Long) composite.get(KEY_USED);
		Long lreplace = new Long(lvalue.longValue() - _balloonStats.getPotentialBalloonSizeTotal());

		Object[] compositeValues = new Object[] { 
				composite.get(KEY_COMMITTED), 
				composite.get(KEY_INIT), 
				composite.get(KEY_MAX), 
				lreplace
				
		};
		
		try {
			r = new CompositeDataSupport(
					composite.getCompositeType(), compositeNames, compositeValues);
			
			_log.log(Level.FINER, method + " adjusting " + OBJECT_NAME_MEMORY_MXBEAN + "."
					+ ATTRIBUTE_HEAP_MEMORY_USAGE + " from " + lvalue + " to " + lreplace);
			
		} catch (OpenDataException e) {
			_log.log(Level.WARNING, "Failed to adjust heap memory usage: " + e.getMessage(), e);
		}
		
		return r;
	}
	
	private static ObjectName createObjectName(String name) {
		try {
			return ObjectName.getInstance(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
