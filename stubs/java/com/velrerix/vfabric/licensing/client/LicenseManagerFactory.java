/*
 * Stand-in for the licence client library (see README, "Stand-ins"). It stands in for a licence
 * server and always refuses: no licence manager is ever handed out.
 */
package com.velrerix.vfabric.licensing.client;

import java.io.File;

public class LicenseManagerFactory {

    public static LicenseManager getLicenseManager(String component, String version,
            String[] features, File licenseHome) throws LicenseException {
        throw new LicenseException("Licence server refused " + component + " " + version
                + ": no licence server is available (stand-in)");
    }
}
