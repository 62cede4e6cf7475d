/*
 * Stand-in for the licence client library (see README, "Stand-ins"): no licence server can be
 * had here, so this client always refuses.
 */
package com.velrerix.vfabric.licensing.client;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
