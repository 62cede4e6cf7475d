/*
 * Adapts the balloon policy to G1, where the whole heap is treated as tenured. Young-generation
 * notifications become NormalG1GcEvent and old-generation ones FullG1GcEvent, each carrying bytes
 * reclaimed computed from the usage before the event and the current usage. Used and committed
 * sizes sum the eden, survivor and old-gen pool beans under the shared JVMTIData lock, while the
 * maximum comes from the collector utilities' heap total. The policy hooks make every balloon
 * object weak under pressure, never report the old gen dirty, and flag a panic on more than one
 * old-gen event in 120 seconds.
 */
package com.velrerix.balloon.sysinfo.hotspot;

import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.SystemInfo;

import java.lang.management.MemoryUsage;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HotspotG1Collector extends HotspotCollector
  {
  private static final Logger _log = Logger.getLogger(HotspotG1Collector.class.getName());
  
  /**
   * Returned by getDirtyHeapThresholdPercent; the generational collectors use 80 instead.
   */
  private static final int DIRTY_HEAP_THRESHOLD_PERC = 50;
  
  /* G1 GC panics are tested with a broad window and some tolerance.
   */
  
  private static final int GC_PANIC_TEST_SECS = 120;
  /**
   * getIsGcPanic needs strictly more than this many old-gen events, so at least 2 within the
   * window.
   */
  private static final int GC_PANIC_CYCLE_THREHSOLD = 1;
  
  
  
  
  /**
   * Base for both G1 event kinds: the first constructor flag is true, and -1 is passed in the slot
   * where generational events pass committed bytes.
   */
  abstract class G1GcEvent extends GarbageCollectionEvent
    {
    private long _bytesReclaimed;

    public G1GcEvent(long timestamp, long duration, long bytesReclaimed)
      {
      super(true, false, timestamp, duration, -1L);
      _bytesReclaimed = bytesReclaimed;
      }
    
    public long getBytesReclaimed()
      {
      return _bytesReclaimed;
      }
    
    }
  
  class NormalG1GcEvent extends G1GcEvent
    {
    public NormalG1GcEvent(long timestamp, long duration, long bytesReclaimed)
      {
      super(timestamp, duration, bytesReclaimed);
      }

    }
  
  class FullG1GcEvent extends G1GcEvent
    {
    public FullG1GcEvent(long timestamp, long duration, long bytesReclaimed)
      {
      super(timestamp, duration, bytesReclaimed);
      }
    }
  
  /**
   * Usage before the event minus current used bytes, clamped at 0; a negative before value or null
   * current usage gives 0. E.g. 900 MB before and 600 MB now gives 300 MB, and 500 MB before with
   * 600 MB now gives 0.
   */
  private long getReclaimedBytes(long usageBeforeGcEvent, MemoryUsage currentUsage)
    {
    long reclaimedBytes = 0;
    
    if (usageBeforeGcEvent >= 0 && currentUsage != null)
      {
      reclaimedBytes = usageBeforeGcEvent - currentUsage.getUsed();
      if (reclaimedBytes < 0) 
        reclaimedBytes = 0; 
      }
    return reclaimedBytes;
    }
  
  @Override
  GarbageCollectionEvent getEventForYoungGenAlgorithm(long timestamp, long duration,  long usageBeforeGcEvent, MemoryUsage currentUsage)
    {
    return new NormalG1GcEvent(timestamp, duration, getReclaimedBytes(usageBeforeGcEvent, currentUsage));
    }

  @Override
  GarbageCollectionEvent getEventForOldGenAlgorithm(long timestamp, long duration, long usageBeforeGcEvent, MemoryUsage currentUsage)
    {
    return new FullG1GcEvent(timestamp, duration, getReclaimedBytes(usageBeforeGcEvent, currentUsage));
    }

  
  
  HotspotG1Collector(NativeSystemInterface nsi)
    {
    super(nsi);
    }

  @Override
  String[] getTenuredMXBeanNames()
    {
    // Candidate pool name for the old-gen bean; the eden and survivor lists below each carry two
    // spellings.
    return new String[] {"G1 Old Gen"};
    }

  @Override
  String[] getEdenMXBeanNames()
    {
    return new String[] { "G1 Eden", "G1 Eden Space" };
    }

  @Override
  String[] getSurvivorMXBeanNames()
    {
    return new String[] {"G1 Survivor", "G1 Survivor Space"};
    }

  /**
   * With the whole heap treated as tenured, the tenured maximum is the heap maximum.
   */
  public long getTenuredHeapMaxSizeBytes()
    {
    return getMaxHeapSizeBytes();
    }

  public long getMaxHeapSizeBytes()
    {
    long maxHeapSize = _collectorUtils.getTotalMaxHeapUsage();
    _log.log(Level.FINEST, "Max heap size = %d", maxHeapSize);
    return maxHeapSize;
    }
  
  /* sum of eden, survivor and old gen usage
   */
  public long getTenuredHeapUsedBytes()
    {
    long tenuredHeapUsed = 0;
    // All three pool beans must already be set in JVMTIData, since none is null-checked here.
    JVMTIData data = getJVMTIData();
    synchronized(data)
      {
      tenuredHeapUsed = tenuredHeapUsed + data._edenBean.getUsage().getUsed() 
                                  + data._survivorBean.getUsage().getUsed() + data._tenuredBean.getUsage().getUsed();
      }
    _log.log(Level.FINEST, "Used heap size = %d", tenuredHeapUsed);
    return tenuredHeapUsed;
    }
  
  public long getTenuredHeapCommittedBytes()
    {
    long committedHeap = 0;
    JVMTIData data = getJVMTIData();
    synchronized(data)
      {
      committedHeap = committedHeap + data._edenBean.getUsage().getCommitted() 
                                  + data._survivorBean.getUsage().getCommitted() + data._tenuredBean.getUsage().getCommitted();
      }
    _log.log(Level.FINEST, "Committed heap size = %d", committedHeap);
    return committedHeap;
    }
  
  /**
   * Always 0 for G1; the young pools are counted inside the tenured figures instead.
   */
  public long getYoungGenCommittedBytes()
    {
    return 0;
    }
  
  public SystemInfo.BalloonWeakTestResult testForMakeBalloonWeak(boolean isCritical)
    {
    // E.g. at 35% of the balloonable heap free, or whenever isCritical is true, every balloon
    // object is made weak; at 41% none are.
    if (isCritical || getBalloonableHeapPercentFree() <= 40)
      return SystemInfo.BalloonWeakTestResult.ALL;
    else
      return SystemInfo.BalloonWeakTestResult.NONE;
    }
  
  public boolean testForTenuredObject(GarbageCollectionEvent event, boolean hasMoved, long sizeBytes)
    {
      //always true for G1
      return true;
    }
  
  public boolean testForTenuredAreaCollection(GarbageCollectionEvent event)
    {
    //always true for G1
    return true;
    }
  
  /**
   * returns true if there have been > GC_PANIC_CYCLE_THREHSOLD Full collections in last GC_PANIC_TEST_SECS
   */
  public boolean getIsGcPanic()
    {
    boolean isGcPanic = false;
    
    // While a panic in the same window is already being handled, no new panic is reported.
    if (!alreadyDealingWithGcPanic(GC_PANIC_TEST_SECS))
      {
      isGcPanic = (getNumOldGenEventsSince(GC_PANIC_TEST_SECS) > GC_PANIC_CYCLE_THREHSOLD);
      _log.log(Level.FINER, "GC panic? %b", isGcPanic);
      }
    return isGcPanic;
    }
  
  public boolean testForWaitToInflateTillTenured()
    {
      return false;
    }
  
  @Override
  public long getMaxBalloonableHeapBytes()
    {
    // Half of the max heap may be ballooned, e.g. 4 GB allows 2 GB.
    return getTenuredHeapMaxSizeBytes() / 2;
    }

  public boolean freeDeflatedObjects()
    {
    //for G1 this always has to be managed by the balloon
    return true;
    }
  
  @Override
  int getDirtyHeapThresholdPercent()
    {
    return DIRTY_HEAP_THRESHOLD_PERC;
    }
  
  @Override
  protected boolean isOldGenDirty()
    {
    //never reported dirty for G1
    return false;
    }
  
  }
