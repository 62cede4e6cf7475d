/*
 * Finds the HotSpot garbage-collector MXBeans, wraps each in a HotspotGcInfo that reads its latest
 * collection by reflection, and picks the matching HotspotCollector from the young- and
 * old-generation collector names. The constructor queries the platform MBean server, proxies every
 * collector bean as com.sun.management.GarbageCollectorMXBean and registers it through addGcInfo;
 * localGetGcInfo is the hook that wraps a bean in a HotspotGcInfo. getSystemInfoForCollector then
 * walks getGcInfo() to choose the collector. HotspotGcInfo.localStat refreshes the before/after
 * usage maps, duration and wall-clock start time that its getters expose.
 */
package com.velrerix.balloon.sysinfo.hotspot;

import com.velrerix.balloon.sysinfo.CommonCollectorUtils;
import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.SystemInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class HotspotCollectorUtils extends CommonCollectorUtils
    {
  private static final Logger _log = Logger.getLogger(HotspotCollectorUtils.class.getName());

  /**
   * Set only after every collector bean was proxied and registered without an exception; a failure
   * part way leaves it false, so getSystemInfoForCollector returns null even if some beans were
   * already added.
   */
  boolean _initialized = false;
  /**
   * Captured once per instance; localStat adds it to GcInfo start times, which count from JVM
   * start, to turn them into epoch milliseconds.
   */
  private final long _jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();

  public HotspotCollectorUtils()
    {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    try {
      // bind to the GarbageCollectorMXBean from Sun 
      // (must do this reflectively to remain portable across JVMs)
      Class gcMxBeanClass = Class.forName("com.sun.management.GarbageCollectorMXBean");
      // The wildcard pattern matches one bean per active collector, and the null query filter
      // keeps all of them.
      Set beanNames = mbs.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null); 
      
      for (Iterator iterator = beanNames.iterator(); iterator.hasNext(); ) 
        {
            ObjectName objName = (ObjectName)iterator.next();
            // The proxy is built against the com.sun interface so HotspotGcInfo can reach
            // getLastGcInfo on it; the cast to the java.lang interface holds because the com.sun
            // interface extends it.
            GarbageCollectorMXBean gcBean = (GarbageCollectorMXBean)ManagementFactory.newPlatformMXBeanProxy(
                      mbs, objName.getCanonicalName(), 
                      gcMxBeanClass);
            addGcInfo(gcBean);
        }
        
      _initialized = true;
      } 
    catch (Exception ex)
      {
      // Any failure, such as Class.forName not finding the com.sun class, is logged and leaves the
      // object uninitialized instead of failing construction.
      _log.severe("Exception initializing Hotspot GC utils: " + ex.getMessage());
      }
    }

  @Override
  public SystemInfo getSystemInfoForCollector(NativeSystemInterface nsi)
    {
    if (!_initialized)
      return null;
    
    HotspotCollector collectorObj = null;
    String youngGen = null;
    String oldGen = null;
    
    _log.finest("cycling through Gc algorithms");    
    // Each known name sets youngGen or oldGen; unknown names are ignored and, if several names
    // match one slot, the last in getGcInfo order wins. For example, "G1 Young Generation" and "G1
    // Old Generation" give the G1 pair.
    for (GcInfo gcb: getGcInfo())
      {
      String name = gcb.getName();

      _log.log(Level.FINEST, "> found algorithm %s", name);

      if (name.equals("Copy" /*SerialCopy*/ ) ||
          name.equals( "PS Scavenge" /*ParallelThroughput*/ ) ||
          name.equals("ParNew" /*ParallelCMS*/ ) ||
          name.equals( "G1 Young Generation" /*G1*/ ))
        youngGen = name;
      
      if (name.equals("MarkSweepCompact" /*SerialCopy*/ ) ||
          name.equals("PS MarkSweep" /*ParallelThroughput*/ ) ||
          name.equals("ConcurrentMarkSweep" /*ParallelCMS*/ ) ||
          name.equals("G1 Old Generation" /*G1*/ ))
        oldGen = name;
      }
    
    // Either name may still be null when no known collector matched; a null result is logged and
    // returned as is.
    if ((collectorObj = HotspotCollector.getGcTypeForNames(nsi, youngGen, oldGen)) == null)
      _log.severe("no appropriate collector algorithm found for EM4J");
    
    return collectorObj;
    }
  
  /**
   * Holds one collector's last collection as read by localStat; before the first successful
   * refresh every getter returns null.
   */
  public final class HotspotGcInfo extends GcInfo {
    private Map<String, MemoryUsage> _usageBeforeGc;
    private Map<String, MemoryUsage> _usageAfterGc;
    private Long _duration;
    private Long _startTime;

    private HotspotGcInfo(GarbageCollectorMXBean gcMXBean) {
      super(gcMXBean);
      try {
        // Resolved on the proxy's runtime class once per instance; any lookup failure is rethrown
        // unchecked.
        _getGcInfo = gcMXBean.getClass().getDeclaredMethod("getLastGcInfo");
        
        } catch (Exception ex)
        {
        throw new RuntimeException(ex);
        }
    }
    
    /**
     * Calls a no-argument method by name; getDeclaredMethod finds only methods declared directly
     * on the runtime class of thisObj.
     */
    private Object invoke(Object thisObj, String methodName) throws Exception
      {
      Method getMethod = thisObj.getClass().getDeclaredMethod(methodName);
      return getMethod.invoke(thisObj);
      }
    
    /**
     * Empty maps and a duration of -1 mark that no usable data was read; _startTime keeps its
     * previous value.
     */
    private void resetUsage()
      {
      _usageBeforeGc = new HashMap<String, MemoryUsage>();
      _usageAfterGc = new HashMap<String, MemoryUsage>();
      _duration = -1L;
      }

    @Override
    protected boolean localStat() throws Exception {
      Object lastGcInfo = null;

      try {
        lastGcInfo = _getGcInfo.invoke(_gcMxBean);
        } 
      catch (InvocationTargetException ex) 
        {
        // Only an IllegalArgumentException raised inside getLastGcInfo is tolerated, by resetting
        // the usage and reporting true; any other cause is rethrown.
        if (ex.getCause() instanceof IllegalArgumentException)
          {
          /* G1 can intermittently throw this exception, which
           * we can ignore and reset the usage data 
           */
          _log.log(Level.FINEST, "Expected G1 intermittent IllegalArguementException caught");
          resetUsage();
          return true;
          }
        else {
          throw ex;
          }
          
        }
      // A null result means the collector has not run yet; it reports false and leaves the
      // previous values in place.
      if (lastGcInfo == null)
        {
        _log.log(Level.FINEST, "%s lastGcInfo == null", getName());
        return false;
        }

      // The unchecked casts rely on the GcInfo getters returning Map<String, MemoryUsage> and
      // long, which invoke boxes to Long.
      _usageBeforeGc = ((Map<String, MemoryUsage>)invoke(lastGcInfo, "getMemoryUsageBeforeGc"));
      _usageAfterGc = (Map<String, MemoryUsage>)invoke(lastGcInfo, "getMemoryUsageAfterGc");
      _duration = (Long)invoke(lastGcInfo, "getDuration");
      // GcInfo start times count milliseconds from JVM start. Adding _jvmStartTime makes them
      // wall-clock times.
      _startTime = ((Long)invoke(lastGcInfo, "getStartTime")) + _jvmStartTime;

      // a diagnostics dump
      _log.log(Level.FINEST, "%s _usageBeforeGc hashcode=%d, usageAfterGc hashcode=%d, startTime=%s, duration=%d", 
              new Object[] {getName(), _usageBeforeGc.hashCode(), _usageAfterGc.hashCode(), new SimpleDateFormat("HH:mm:ss,SSS").format(_startTime), _duration});

      return true;
    }

    /**
     * Method handle for getLastGcInfo, resolved in the constructor and invoked on each localStat
     * call.
     */
    private Method _getGcInfo;
    
    public Long getDuration() {
      return _duration;
    }

    public Map<String, MemoryUsage> getMemoryUsageAfterGc() {
      return _usageAfterGc;
    }

    public Map<String, MemoryUsage> getMemoryUsageBeforeGc() {
      return _usageBeforeGc;
    }

    public Long getStartTime() {
      return _startTime;
    }

  }

  /**
   * Hook through which the base class wraps each collector bean in this HotSpot-specific info
   * type.
   */
  @Override
  protected GcInfo localGetGcInfo(GarbageCollectorMXBean gcMXBean)
    {
    return new HotspotGcInfo(gcMXBean);
    }

  }
