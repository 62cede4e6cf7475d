/*
 * Reports the component's running state to a licensing manager obtained once, at construction,
 * with a license home folder taken from the constructor argument, else from the
 * com.velrerix.em4j.licenseStateLocation system property, else null. noteStarting and noteStopping
 * set the component state to "on" and "off", and their failures are logged as warnings rather than
 * thrown.
 */
package com.velrerix.em4j;

import com.velrerix.vfabric.licensing.client.LicenseException;
import com.velrerix.vfabric.licensing.client.LicenseManager;
import com.velrerix.vfabric.licensing.client.LicenseManagerFactory;

import java.io.File;
import java.util.logging.Logger;

/*
 * This class encapsulates the way EM4j reports its license component state 
 */
public class LicensingAccessor {
    
    public static final String LOCATION_PROPERTY_NAME = 
	"com.velrerix.em4j.licenseStateLocation"; 
    /**
     * Stays null when the factory throws a LicenseException, and both note methods then do
     * nothing.
     */
    private LicenseManager mgr;
    
    private Logger logger;
    
    public LicensingAccessor() {
	this(null);
    }
    
    public LicensingAccessor( String licenseStateLocation ) {
	logger = Logger.getLogger( getClass().getName() );
	try {
		mgr = LicenseManagerFactory.getLicenseManager ( 
				"vf.emj", 
				"1.3.0", 
				(String[])null, 
				constructLicenseHomeFolder(licenseStateLocation) 
				);
	} catch ( LicenseException licEx ) {
	    logger.warning( licEx.getMessage() );
	}
    }

    
    public void noteStarting() {
	if ( mgr != null ) {
	try {
		    mgr.setComponentState( "on" );
	} catch (Exception lEx) {
	    logger.warning( lEx.getMessage() );
	}
	}

    }
    
    public void noteStopping() {
	if ( mgr != null ) {
	try {
		mgr.setComponentState( "off" );
	} catch (Exception lEx) {
	    logger.warning( lEx.getMessage() );
	}
	}

    }
    
    
    private File constructLicenseHomeFolder( String stateLocation) {
	File licenseHome = null;
	
	// An explicit argument takes precedence over the system property, even when the property is
	// also set.
	if ( stateLocation != null ) {
	    // Use the value passed in to the constructor
	    licenseHome = new File( stateLocation );
	} else {
	    // try the sys prop for the licensing 
	    // state
	    stateLocation = System.getProperty( LOCATION_PROPERTY_NAME );
	    if ( stateLocation != null ) {
		licenseHome = new File( stateLocation );
	    }
	}
	return licenseHome;
    }
    

}
