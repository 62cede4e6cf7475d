package com.velrerix.balloon.sysinfo;

/**
 * Represents the native interface through which the guest
 * communicates with the hypervisor: balloon size and target,
 * array locking and hinting, guest memory figures and
 * notification of important system events.
 */
public interface NativeSystemInterface
{
    /**
     * The current balloon size and target in bytes.
     */
    public class BalloonStat {

        /**
         * Set only in the constructor. Values are in bytes. CommonSystemInfo polls target minus
         * size: a positive result means under target, a negative one over target.
         */
        private long _size;
        private long _target;

        /**
         * @param balloonSize the balloon size
         * @param balloonTarget the balloon target
         */
        public BalloonStat (final long balloonSize, final long balloonTarget) {
             _size = balloonSize;
             _target = balloonTarget;
        }

        /**
         * @return the current balloon size
         */
        public long getSize() {
           return _size;
        }

        /**
         * @return the balloon target size
         */
        public long getTarget() {
           // May be below the current size. CommonSystemInfo then reports the balloon as over
           // target.
           return _target;
        }
    }

    /**
     * Completes initialization of the native layer.
     *
     * @param maxBytes - The maximum balloon size that is allowed.
     */
    void postInit(final long maxBytes);


    /**
     * Gathers and returns the current size of the
     * balloon and its target.
     *
     * @return balloon data or null if this is not supported
     */
    BalloonStat stat();


    /**
     * Returns the page size that the VM operates with.
     *
     * @return the page size in bytes.
     */
    int getPageSizeBytes();

    /**
     * Initializes the native state for a new array.
     *
     * @param id the id of the array
     * @param array array of bytes to send over JNI
     * @param ebaState native state for the array, only interpreted
     * at the JNI level.
     *
     * @return error code
     */
    int initializeNewArray(final int id, byte[] array, byte[] ebaState);

    /**
     * Sets the debug level of the native layer.
     *
     * @param debugLevel the debug level
     */
    void setDebugLevel(final int debugLevel);

    /**
     * Returns the number of bytes needed to hold the native
     * state (locks and hints) of an array.
     *
     * @return the state size in bytes
     */
    int getNativeEbaStateSize();

    /**
     * Request a lock be placed on a byte array.
     *
     * @param array   A byte array of data
     * @param ebaState native state for the array
     * @param sizeBytes the number of bytes to lock
     *
     * @return error code
     */
    int lockByteArray(
        final byte[] array,
        final byte[] ebaState,
        final int sizeBytes);

     /**
      * Request an unlock of a byte array.
      *
      * @param array   A byte array of data
      * @param ebaState native state for the array
      * @param sizeBytes the number of bytes to unlock
      *
      * @return error code of operation
      */
    int unlockByteArray(
         final byte[] array,
         final byte[] ebaState,
         final int sizeBytes);

     /**
      * Adds a page sharing hint for all pages associated with an array.
      *
      * @param array    see initializeNewArray
      * @param ebaState see initializeNewArray
      * @param sizeLimitBytes the most bytes to hint in this call
      *
      * @return error code
      */
    int pshareHintForArray(
         final byte[] array,
         final byte[] ebaState,
         final int sizeLimitBytes);

    /**
      * Check to see if the address of the array differs
      * from the last known one.
      *
      * @param array       A byte array of a balloon.
      * @param ebaState    native state for the array
      *
      * @return error or move code from the native layer
      */
    int checkForByteArrayMove (final byte[] array, final byte[] ebaState);


    /**
     * The guest session ID provided by the hypervisor, which may change
     * for example on suspend and resume.
     *
     * @return the guest Session ID
     */
    long getGuestSessionId();

    /**
     * @return the guest granted memory in bytes
     */
    long getGuestGrantedMemory();

    /**
     * @return the guest consumed memory in bytes
     */
    long getGuestConsumedMemory();

    /**
     * @return the guest shared memory in bytes
     */
    long getGuestSharedMemory();

    /**
     * @return the guest swapped memory in bytes
     */
    long getGuestSwappedMemory();

    /**
     * @return the guest total memory in bytes
     */
    long getGuestTotalMemory();

    /**
     * When the JVM has finished a GC cycle it sends a message over
     * the callback, typically implemented over JVMTI.
     */
    interface GcEventFinishJvmtiCallback
    {
        /**
         * Called when a GC Event has finished.
         */
        void gcEventFinished();
    }

    /**
     * Interface to be told whether the hypervisor supports the
     * balloon with the given guest's configuration.
     */
    interface IsSupportedCallback
    {
        /**
         * Indicates if the host platform is supported, and whether
         * there is a configuration error.
         *
         * @param isSupported whether the platform is supported, may be null if unknown.
         * @param configError whether there is a configuration error, may be null if unknown.
         */
        void setSupported(Boolean isSupported, Boolean configError);
    }

    /**
     * Register a callback for when gc events occur
     * @param callback callback to register
     */
    void registerCallback(GcEventFinishJvmtiCallback callback);

    /**
     * Register a callback for when isSupported is called
     * @param callback callback to register
     */
    void registerCallback(IsSupportedCallback callback);

    /**
     * Registers a callback to get notified when important system
     * events occur.
     * @param importantSystemEventCallback the callback to call
     */
    void registerCallback(ImportantSystemEventCallback importantSystemEventCallback);

    /**
     * Callback notified when an important system event occurred.
     */
    public interface ImportantSystemEventCallback
    {
        /**
         * Reached via notifyImportantSystemEvent. CommonSystemInfo calls that after queuing an
         * event that can clear the queue.
         */
        void importantSystemEventOccurred();
    }

    /**
     * Notifies the registered callback that an important system event occurred.
     */
    void notifyImportantSystemEvent();

    /**
     * @return true if the overflow balloon is currently blocked
     * by the hypervisor, false otherwise.
     */
    boolean getOverflowBalloonBlocked();

    /**
     * Releases native resources on shutdown.
     */
    void cleanUp();
}
