package com.velrerix.balloon;

import com.velrerix.balloon.sysinfo.PublicSystemInfo;

/**
 * A BalloonManager controls the byte arrays held by the memory balloon.
 */
public interface BalloonManager {
    
    /**
     * Binary units, so KILOBYTE is 1024 and MEGABYTE is 1048576 bytes.
     */
    public static final long KILOBYTE = 1024;
    public static final long MEGABYTE = 1024 * 1024;
    /**
     * The product is computed in int and then widened to long. 1024 * 1024 * 1024 = 1073741824
     * fits, but a larger multiple such as 4 GB written this way would overflow before widening.
     */
    public static final long GIGABYTE = 1024 * 1024 * 1024;
    
    /**
     * Time units in milliseconds, so MINUTE_MILLIS is 60 * 1000 = 60000.
     */
    public static final long SECOND_MILLIS = 1000;
    public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
   
    /**
     * <p>Allows the application to give a manually allocated byte array to the balloon.</p>
     * 
     * <p>This method uses the default reference strength for the ElasticByteArray wrapper.</p>
     * 
     * @param byteArray the byte array to give to the balloon
     * @return a ElasticByteArray wrapper of the byte array.
     */
    public ElasticByteArray giveByteArrayToBalloon(final byte[] byteArray);
    
    /**
     * Allows the application to give a manually allocated byte array to the balloon.
     * 
     * @param byteArray the byte array to give to the balloon
     * @param refStrength the reference strength to instantiate the ElasticByteArray wrapper with.
     * @return a ElasticByteArray wrapper of the byte array.
     */
    public ElasticByteArray giveByteArrayToBalloon(final byte[] byteArray, BalloonPolicy.ByteArrayReferenceStrength refStrength);
    
    /**
     * Allows the application to give a 'transparent heap sharing' byte[] to the balloon.
     * 
     * @param byteArray the byte array to give to the balloon
     * @return a ElasticByteArray wrapper of the byte array.
     */
	public ElasticByteArray giveTHSByteArrayToBalloon(final byte[] byteArray);    
    
    
    /**
     * @return true if the native side interface was successfully instantiated
     */
    public boolean init();

    /**
     * The balloon manager runs a loop until signalled to stop.
     */
    public void run();
    
    /**
     * Signals the balloon manager to finish up.
     */
    public void shutdown();

    /**
     * @param t the thread to interrupt
     */
    public void interrupt(Thread t);

    /**
     * Query system state.
     * @return a struct containing info about the system status
     */
    public PublicSystemInfo getSystemInfo();
    
}
