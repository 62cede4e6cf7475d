/*
 * Generational collector policy using the serial pool names, which subclasses override. Balloon
 * objects are partly weakened when critical or when at most 20% of the balloonable heap is free,
 * and inflation waits after more than 5 young-gen events in 30 seconds. Panic checks run only
 * while the heap is fully committed, after an initial delay as long as the test window. Leaving
 * full commitment or a clock shift restarts that delay.
 */
package com.velrerix.balloon.sysinfo.hotspot;

import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.SystemInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

 public class HotspotThroughputCollector extends HotspotGenerationalCollector
  {
  private static final Logger _log = Logger.getLogger(HotspotThroughputCollector.class.getName());
  
  /* GC panics are only tested once the heap is fully committed; the test window
   * is proportional to the tenured area size.
   */
  private static final int GC_PANIC_TEST_SECS_PER_GBOLDGENHEAP = 60;
  
  private static final int GC_PANIC_CYCLE_THREHSOLD = 5;
  
  private static final int GC_WAIT_TO_INFLATE_TEST_SECS = 30;
  private static final int GC_WAIT_TO_INFLATE_CYCLE_THREHSOLD = 5;
  
  
  
  /**
   * 0 means the delay has not started; otherwise it is the epoch millisecond after which panic
   * checks begin.
   */
  private long _timeToStartTestingForPanic = 0;
  
  
  HotspotThroughputCollector(NativeSystemInterface nsi)
    {
    super(nsi);
    }

  @Override
  String[] getTenuredMXBeanNames()
    {
    return new String[] {"Tenured Gen"};
    }

  @Override
  String[] getEdenMXBeanNames()
    {
    return new String[] {"Eden Space"};
    }

  @Override
  String[] getSurvivorMXBeanNames()
    {
    return new String[] {"Survivor Space"};
    }
  
  public SystemInfo.BalloonWeakTestResult testForMakeBalloonWeak(boolean isCritical)
    {
    if (isCritical || getBalloonableHeapPercentFree() <= 20)
      return SystemInfo.BalloonWeakTestResult.SOME;
    else
      return SystemInfo.BalloonWeakTestResult.NONE;
    }
  
  /**
   * once the heap is fully committed and the initial test window has passed, returns true
   * if num full GCs in the test window > GC_PANIC_CYCLE_THREHSOLD
   */  
  public boolean getIsGcPanic()
    {
    boolean isGcPanic = false;
    
    if (_collectorUtils.isHeapFullyCommitted())
      {
      // The window is 60 seconds per GB of max tenured heap, e.g. 3 GB gives 60 * 3072 / 1024 =
      // 180 seconds and 512 MB gives 30 seconds.
      int testSecs = (int)(GC_PANIC_TEST_SECS_PER_GBOLDGENHEAP * (int)(getTenuredHeapMaxSizeBytes() / (1024 * 1024)) / 1024);
      
      // The first call after the heap becomes fully committed only arms the delay and reports no
      // panic.
      if (_timeToStartTestingForPanic == 0)
       _timeToStartTestingForPanic = System.currentTimeMillis() + testSecs * 1000L;
      else if (_timeToStartTestingForPanic < System.currentTimeMillis())
        {
        if (!alreadyDealingWithGcPanic(testSecs))
          {
          isGcPanic = (getNumOldGenEventsSince(testSecs) > GC_PANIC_CYCLE_THREHSOLD);

          _log.log(Level.FINEST, "Checking for GC panic: Have there been > %d full GCs in the last %d secs? Result=%b", 
              new Object[] {GC_PANIC_CYCLE_THREHSOLD, testSecs, isGcPanic});
          }
        }
      }
    else
      _timeToStartTestingForPanic = 0;
    return isGcPanic;
    } 
  
  
  public boolean testForWaitToInflateTillTenured()
    {
    return getNumYoungGenEventsSince(GC_WAIT_TO_INFLATE_TEST_SECS) > GC_WAIT_TO_INFLATE_CYCLE_THREHSOLD;
    }
  
  @Override
  public void clockHasShifted()
    {
    super.clockHasShifted();
    // Restarting the delay keeps a jump in the clock from ending it early or stretching it.
    _timeToStartTestingForPanic = 0;
    }
  
  }
