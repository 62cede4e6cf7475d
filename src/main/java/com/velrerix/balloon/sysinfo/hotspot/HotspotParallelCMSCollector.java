/*
 * Supplies the "CMS Old Gen", "Par Eden Space" and "Par Survivor Space" pool names; every other
 * method is inherited from HotspotCMSCollector.
 */
package com.velrerix.balloon.sysinfo.hotspot;

import com.velrerix.balloon.sysinfo.NativeSystemInterface;

public class HotspotParallelCMSCollector extends HotspotCMSCollector
  {
  
  HotspotParallelCMSCollector(NativeSystemInterface nsi)
    {
    super(nsi);
    }

  @Override
  String[] getTenuredMXBeanNames()
    {
    return new String[] {"CMS Old Gen"};
    }

  @Override
  String[] getEdenMXBeanNames()
    {
    return new String[] { "Par Eden Space" };
    }

  @Override
  String[] getSurvivorMXBeanNames()
    {
    return new String[] {"Par Survivor Space"};
    }
  
  
  
  }
