/*
 * Stand-in for the licence client library (see README, "Stand-ins"): only the member that
 * LicensingAccessor calls.
 */
package com.velrerix.vfabric.licensing.client;

public interface LicenseManager {

    void setComponentState(String state) throws LicenseException;
}
