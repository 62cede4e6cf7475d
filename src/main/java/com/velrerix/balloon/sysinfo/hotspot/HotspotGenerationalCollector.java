/*
 * Shared logic for HotSpot collectors with separate eden, survivor and tenured pools.
 * Young-generation notifications become CopyCollectorGcEvent, recording how much the tenured pool
 * grew since the last GC, and old-generation ones become TenuredCollectorGcEvent, recording bytes
 * reclaimed plus current usage. Size queries read the pool beans kept in the shared JVMTIData
 * under its lock and return 0 while a needed bean is missing. testForTenuredObject decides from
 * the event kind, movement and size whether a balloon array is now tenured, and isOldGenDirty
 * reads the balloon statistics of the first consumed old-gen event. Subclasses supply the pool
 * names and the remaining policy methods.
 */
package com.velrerix.balloon.sysinfo.hotspot;

import com.velrerix.balloon.BalloonObjectGcStats;
import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.sysinfo.NativeSystemInterface;

import java.lang.management.MemoryUsage;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HotspotGenerationalCollector extends HotspotCollector
  {
  
  /**
   * Returned by getDirtyHeapThresholdPercent; G1 uses 50.
   */
  private static final int DIRTY_HEAP_THRESHOLD_PERC = 80;
  
  private static final Logger _log = Logger.getLogger(HotspotGenerationalCollector.class.getName());

  protected HotspotGenerationalCollector(NativeSystemInterface nsi)
    {
    super(nsi);
    }

  /**
   * Young-collection event: the last super argument is young-gen committed bytes, and
   * _bytesTenured is the tenured growth or -1 when unknown.
   */
  class CopyCollectorGcEvent extends GarbageCollectionEvent
    {
    private long _bytesTenured;

    public CopyCollectorGcEvent(long timestamp, long duration, long youngGenCommittedBytes, long bytesTenured)
      {
      super(false, false, timestamp, duration, youngGenCommittedBytes);
      _bytesTenured = bytesTenured;
      }
    
    long getBytesTenured()
      {
      return _bytesTenured;
      }
    
    }
  
  /**
   * Old-collection event; reclaimed, used and max are all -1 when the usage before the event was
   * unavailable.
   */
  class TenuredCollectorGcEvent extends GarbageCollectionEvent
    {
    private long _tenuredBytesReclaimed;
    private long _memoryUsed;
    private long _memoryMax;

    public TenuredCollectorGcEvent(long timestamp, long duration, long tenuredCommittedBytes, long tenuredBytesReclaimed, long memoryUsed, long memoryMax)
      {
      super(true, false, timestamp, duration, tenuredCommittedBytes);
      _tenuredBytesReclaimed = tenuredBytesReclaimed;
      _memoryUsed = memoryUsed;
      _memoryMax = memoryMax;
      }
    
    long getTenuredBytesReclaimed()
      {
      return _tenuredBytesReclaimed;
      }
    
    long getMemoryUsed()
      {
      return _memoryUsed;
      }
    
    long getMemoryMax()
      {
      return _memoryMax;
      }
    }
  
  /**
   * Only old-gen events count as tenured-area collections here.
   */
  public boolean testForTenuredAreaCollection(GarbageCollectionEvent event)
    {
    return (event instanceof TenuredCollectorGcEvent);
    }
  
  @Override
  int getDirtyHeapThresholdPercent()
    {
    return DIRTY_HEAP_THRESHOLD_PERC;
    }

  /**
   * For a young event: true when the array has not moved, and when it has only if sizeBytes
   * exceeds the survivor max. For a tenured event: true only when the array has moved.
   */
  public boolean testForTenuredObject(GarbageCollectionEvent event, boolean hasMoved, long sizeBytes)
    {
    // For a young event, survivorSpace is the survivor pool's max. E.g. with a 10 MB max, an
    // unmoved array is tenured, a moved 12 MB array is tenured, and a moved 4 MB array is not.
    if (!(event instanceof TenuredCollectorGcEvent))
      {
      long survivorSpace = 0;
      
      JVMTIData data = getJVMTIData();
      synchronized(data)
        {
        survivorSpace = data._survivorBean.getUsage().getMax();
        }
        
      /* There are 2 ways (non-compaction phase) that an object will be tenured: survived enough scavenges, later allocated range > survivorSpace */
      if (!hasMoved || sizeBytes > survivorSpace)
        return true;
      }
    else if (hasMoved) 
      {
      return true;
      }
    
    // Reached for a young event with a moved array that fits in survivor space, or for an old
    // event whose array did not move.
    return false;
    }
  
  @Override
  GarbageCollectionEvent getEventForYoungGenAlgorithm(long timestamp, long duration, long usageBeforeGcEvent, MemoryUsage currentUsage)
    {
    _log.log(Level.FINER, "Entry trace: timestamp=%d, duration=%d, memoryUsedAtLastGc=%d, currentUsageHash=%d", 
        new Object[] {timestamp, duration, usageBeforeGcEvent, currentUsage == null ? 0 : currentUsage.hashCode()});
    JVMTIData data = getJVMTIData();
    long tenuredHeapUsedBytes = -1;
    long youngGenCommittedBytes = -1;
    // Both size getters and the _tenuredBytesAtLastGc baseline are read while this lock is held.
    synchronized(data)
      {
      tenuredHeapUsedBytes = getTenuredHeapUsedBytes();
      youngGenCommittedBytes = getYoungGenCommittedBytes();
      // Bytes tenured is the tenured used now minus _tenuredBytesAtLastGc, e.g. 700 MB now and 650
      // MB at the last GC gives 50 MB; a zero current reading or a negative baseline gives -1.
      // This difference is not clamped.
      if (tenuredHeapUsedBytes > 0 && data._tenuredBytesAtLastGc >= 0)
        {
        _log.log(Level.FINER, "Exit trace 1: youngGenCommittedBytes=%d, tenuredHeapUsedBytes=%d, tenuredBytesAtLastGc=%d", 
            new Object[] {youngGenCommittedBytes, tenuredHeapUsedBytes, data._tenuredBytesAtLastGc});
        return new CopyCollectorGcEvent(timestamp, duration, youngGenCommittedBytes, tenuredHeapUsedBytes - data._tenuredBytesAtLastGc);
        }
      else
        {
        _log.log(Level.FINER, "Exit trace 2: youngGenCommittedBytes=%d, tenuredHeapUsedBytes=%d", 
            new Object[] {youngGenCommittedBytes, tenuredHeapUsedBytes});
        return new CopyCollectorGcEvent(timestamp, duration, youngGenCommittedBytes, -1L);
        }
      }
    }

  @Override
  GarbageCollectionEvent getEventForOldGenAlgorithm(long timestamp, long duration, long usageBeforeGcEvent, MemoryUsage currentUsage)
    {
    _log.log(Level.FINER, "Entry trace: timestamp=%d, duration=%d, usageBeforeGcEvent=%d, currentUsageHash=%d", 
        new Object[] {timestamp, duration, usageBeforeGcEvent, currentUsage == null ? 0 : currentUsage.hashCode()});
    long tenuredCommittedBytes = getTenuredHeapCommittedBytes();
    long reclaimedBytes = 0;
    // Reclaimed is usage before minus used now, clamped at 0, e.g. 1.5 GB before and 1 GB now
    // gives 512 MB.
    if (usageBeforeGcEvent >= 0 && currentUsage != null)
      {
      reclaimedBytes = usageBeforeGcEvent - currentUsage.getUsed();
      if (reclaimedBytes < 0) 
        reclaimedBytes = 0;  
      _log.log(Level.FINER, "Exit trace 1: tenuredCommittedBytes=%d, reclaimedBytes=%d, currentUsage.getUsed=%d, currentUsage.getMax=%d", 
          new Object[] {tenuredCommittedBytes, reclaimedBytes, currentUsage.getUsed(), currentUsage.getMax()});
      return new TenuredCollectorGcEvent(timestamp, duration, tenuredCommittedBytes, reclaimedBytes, currentUsage.getUsed(), currentUsage.getMax());
      }
    else
      {
      _log.log(Level.FINER, "Exit trace 2: tenuredCommittedBytes=%d", 
          new Object[] {tenuredCommittedBytes});
      return new TenuredCollectorGcEvent(timestamp, duration, tenuredCommittedBytes, -1L, -1L,
                                                       -1L);
      }
    }

  @Override
  protected boolean isOldGenDirty()
    {
    boolean dirtyHeapDetectionEnabled = getDirtyHeapDetectionEnabled();
    boolean result = false;
    
    // Dirty only when detection is on and the first consumed old-gen event has stats whose tenured
    // balloon bytes that became garbage plus bytes moved sum to 0, e.g. 0 + 0 gives true; an empty
    // list or null stats give false.
    if (dirtyHeapDetectionEnabled)
      {
      JVMTIData data = getJVMTIData();
      synchronized(data)
        {
        if (data._consumedOldGenGcEvents.size() > 0)
          {
          BalloonObjectGcStats gcStats = data._consumedOldGenGcEvents.getFirst().getBalloonGcStats();
          
          if (gcStats != null)
            {
            result = (gcStats.getTotalTenuredEbaBytesBecameGarbage() + gcStats.getTotalTenuredEbaBytesMoved()) == 0;
            }
          }
        }
      }
    _log.log(Level.FINE, "Is OldGen Dirty? dirtyHeapDetectionEnabled=%b, result = %b", 
        new Object[] {dirtyHeapDetectionEnabled, result});
    return result;
    }
  
  /**
   * Sum of the three pool maxima, or 0 unless all three beans are set.
   */
  public long getMaxHeapSizeBytes()
    {
    long maxHeapSize = 0L;
    JVMTIData data = getJVMTIData();
    synchronized(data)
      {
      if (data._tenuredBean != null && data._survivorBean != null && data._edenBean != null)
        maxHeapSize = data._tenuredBean.getUsage().getMax() + data._survivorBean.getUsage().getMax() 
                          + data._edenBean.getUsage().getMax();
      }
    _log.log(Level.FINEST, "Max heap size = %d", maxHeapSize);
    return maxHeapSize;
    }
  
  /**
   * Like the tenured and young getters below, it reads a single pool and returns 0 while that bean
   * is not set.
   */
  public long getTenuredHeapMaxSizeBytes()
    {
    JVMTIData data = getJVMTIData();
    synchronized(data)
      {
      if (data._tenuredBean != null)
        return data._tenuredBean.getUsage().getMax();
      return 0;
      }
    }
  
  public long getTenuredHeapUsedBytes()
    {
    JVMTIData data = getJVMTIData();
    synchronized(data)
      {
      if (data._tenuredBean != null)
        return data._tenuredBean.getUsage().getUsed();
      return 0;
      }
    }
  
  public long getTenuredHeapCommittedBytes()
    {
    JVMTIData data = getJVMTIData();
    synchronized(data)
      {
      if (data._tenuredBean != null)
        return data._tenuredBean.getUsage().getCommitted();
      return 0;
      }
    }
  
  public long getYoungGenCommittedBytes()
    {
    JVMTIData data = getJVMTIData();
    synchronized(data)
      {
      if (data._edenBean != null)
        return data._edenBean.getUsage().getCommitted();
      return 0;
      }
    }
  
  /**
   * Returns false for these collectors, whereas G1 returns true.
   */
  public boolean freeDeflatedObjects()
    {
    return false;
    }
  
  }
