/*
 * Gives the throughput-collector policy the "PS Old Gen", "PS Eden Space" and "PS Survivor Space"
 * pool names; every policy method is inherited from HotspotThroughputCollector.
 */
package com.velrerix.balloon.sysinfo.hotspot;

import com.velrerix.balloon.sysinfo.NativeSystemInterface;

public class HotspotParallelThroughputCollector extends HotspotThroughputCollector
  {

  HotspotParallelThroughputCollector(NativeSystemInterface nsi)
    {
    super(nsi);
    }

  @Override
  String[] getTenuredMXBeanNames()
    {
    return new String[] {"PS Old Gen"};
    }

  @Override
  String[] getEdenMXBeanNames()
    {
    return new String[] { "PS Eden Space" };
    }

  @Override
  String[] getSurvivorMXBeanNames()
    {
    return new String[] {"PS Survivor Space"};
    }
  

  }
