/*
 * Management interface: four read-only status attributes plus message polling and clearing
 * operations.
 */
package com.velrerix.em4j;

public interface BalloonConfigMBean {

    public Boolean getEsxVersionCompatible();
    public Boolean getVmxOptionSet();
    public Boolean getGuestToolsInstalled();
    public Boolean getSuitableHeapSize();
    
    public String[][] getMessages();
    public void clearMessages();

}
