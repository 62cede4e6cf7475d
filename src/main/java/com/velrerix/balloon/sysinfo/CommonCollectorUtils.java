/*
 * Gathers the JVM's heap memory pools and a proxy for the platform Memory MBean when an instance
 * is built, and keeps a list of per-collector GcInfo wrappers that subclasses create. Subclasses
 * supply localGetGcInfo, which addGcInfo calls and stores, and getSystemInfoForCollector.
 * GcInfo.stat polls a collector's collection count and runs the subclass's localStat only when the
 * count has moved since the previous poll.
 */
package com.velrerix.balloon.sysinfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class CommonCollectorUtils  {

	private static final Logger _log =
		Logger.getLogger(CommonCollectorUtils.class.getName());
	
	/**
	 * getGcInfo hands out this live list, not a copy.
	 */
	private List<GcInfo> _gcInfo = new ArrayList<GcInfo>();

	private List<MemoryPoolMXBean> _memoryPoolBeans = new ArrayList<MemoryPoolMXBean>();
	
	private MemoryMXBean _totalHeapBean = null;

	public abstract SystemInfo getSystemInfoForCollector(NativeSystemInterface nsi);
	
	public CommonCollectorUtils() {
		// init runs inside the base constructor, before any subclass fields are initialised.
		init();
		_log.config("CommonCollectorUtils initialized");
	}

	void init() {
		
		
		// Only pools of type HEAP are kept, so non-heap pools such as the code cache are skipped.
		for (MemoryPoolMXBean memPool : ManagementFactory.getMemoryPoolMXBeans()) {
			
			if (memPool.getType() == MemoryType.HEAP) {
				_memoryPoolBeans.add(memPool);
			}
		}
		
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			Class<MemoryMXBean> memmxClz= (Class<MemoryMXBean>) Class.forName("java.lang.management.MemoryMXBean");
			// If the pattern matched several names, the loop would keep the proxy for the last
			// one.
			for (Iterator<ObjectName> i = server.queryNames(new ObjectName("java.lang:type=Memory,*"),null).iterator(); i.hasNext(); ) {
				final ObjectName on = i.next();
				_totalHeapBean = ManagementFactory.newPlatformMXBeanProxy(
						server, on.getCanonicalName(), memmxClz);
			}
			if (_totalHeapBean == null) {
				_log.severe("Could not get MX bean java.lang:type=Memory");
			} else {
				_log.log(Level.FINER, "Found MemoryMXBean successfully");
			}
		} catch (Exception ex) { 
			// Failures are logged rather than thrown, leaving _totalHeapBean null.
			// getTotalMaxHeapUsage reports that case as -1.
			_log.severe("Exception initializing GC utils: " + ex.getMessage());
		}


	}

	protected abstract GcInfo localGetGcInfo(GarbageCollectorMXBean gcMxBean);
	
	protected void addGcInfo(GarbageCollectorMXBean gcMxBean) {
		_gcInfo.add(localGetGcInfo(gcMxBean));
	}
	
	public List<GcInfo> getGcInfo() {
		return _gcInfo;
	}	
	
	public List<MemoryPoolMXBean> getMemoryPoolBeans() {
		return _memoryPoolBeans;
	}
	
	public long getTotalMaxHeapUsage() {
		// Returns -1 when no Memory MBean proxy was found. getMax also returns -1 when the JVM has
		// no defined maximum.
		if (_totalHeapBean == null) {
			return -1;
		}
		synchronized (_totalHeapBean) {
			return _totalHeapBean.getHeapMemoryUsage().getMax();
		}
	}
	
	public abstract class GcInfo {

		protected GarbageCollectorMXBean _gcMxBean;
		private Long _collectionCount;
		private String _name;
		protected GcInfo(GarbageCollectorMXBean gcMxBean) {
			try {
				_name = gcMxBean.getName();				
				_gcMxBean = gcMxBean;	
				_log.log(Level.FINER, "Created new GcInfo object to represent GC MBean %s", _name);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		protected abstract boolean localStat() throws Exception;
		public boolean stat() {
			try {
				Long count = _gcMxBean.getCollectionCount();
				// On the first poll _collectionCount is null. A count of 5 therefore differs, is
				// stored, and triggers localStat. A second poll that still reads 5 returns false
				// without calling localStat.
				if (count == null || count.equals(_collectionCount)) {
					_log.log(Level.FINEST, "%s _collectionCount=%d, count=%d", 
							new Object[] {_name, _collectionCount, count});
					return false;
				}
				_collectionCount = count;
				return localStat();
			} catch (Exception ex) {
				_log.log(Level.FINEST, "%s Exception!!", _name);
				// Any exception from the bean or from localStat reaches callers wrapped in a
				// RuntimeException.
				throw new RuntimeException(ex);
			}
		}
		public String getName() {
			return _name;
		}
		public Long getCollectionCount() {
			return _collectionCount;
		}
		
	}
	public boolean isHeapFullyCommitted() {
		// Unlike getTotalMaxHeapUsage, this does not check for a null _totalHeapBean and throws
		// NullPointerException if init found no bean. For example, committed 512 MB with max 512
		// MB gives true.
		MemoryUsage usage = _totalHeapBean.getHeapMemoryUsage();
		boolean isFull = usage.getCommitted() == usage.getMax();
		_log.log(Level.FINEST, "Is heap fully committed? = %b", isFull);
		return isFull;
	}

}
