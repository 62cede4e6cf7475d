/*
 * Manual check of the three ways LicensingAccessor finds its license folder: an explicit path, the
 * system property, and neither. Each case builds an accessor, calls noteStarting then
 * noteStopping, and prints a line, so results are judged from the output and any logged warnings.
 */
package com.velrerix.em4j;

/*
 * Run by hand.
 */
public class LicensingAccessorTest {

    public static void main(String[] args) {
	new LicensingAccessorTest().testAll();
    }
    
    private void testAll() {
	testWithTmpFolder();
	testWithSystemProperty();
	testWithNoFolder();
    }
    
    private void testWithNoFolder() {
	LicensingAccessor accessor = new LicensingAccessor();
	noteStartingAndStopping( accessor );
	System.out.println("TestWithNoFolder Done");
    }
    
    private void testWithTmpFolder() {
	LicensingAccessor accessor = new LicensingAccessor( "/tmp/" );
	noteStartingAndStopping( accessor );
	System.out.println("TestWithTmpFolder Done");
    }
    
    private void testWithSystemProperty() {
	clearLocationProperty();
	System.setProperty( LicensingAccessor.LOCATION_PROPERTY_NAME, "/tmp");
	LicensingAccessor accessor = new LicensingAccessor();
	noteStartingAndStopping( accessor );
	// Clearing afterwards matters because testWithNoFolder runs next and must see no property, or
	// it would pick up /tmp.
	clearLocationProperty();
	System.out.println("TestWithSystemProperty Done");
    }
    
    private void clearLocationProperty() {		
	String sysPropValue= System.getProperty( LicensingAccessor.LOCATION_PROPERTY_NAME );
	if ( sysPropValue != null ) {
	    System.clearProperty( LicensingAccessor.LOCATION_PROPERTY_NAME );
	}  
    }
    
    private void noteStartingAndStopping( LicensingAccessor accessor) {
	accessor.noteStarting();
	accessor.noteStopping();
    }
}
