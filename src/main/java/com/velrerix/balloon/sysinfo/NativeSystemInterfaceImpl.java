package com.velrerix.balloon.sysinfo;

import com.velrerix.balloon.BalloonPolicy;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class delegates everything to the native balloon library via JNI
 * 
 *
 */
public class NativeSystemInterfaceImpl implements NativeSystemInterface {

	/**
	 * Holds the first version-checked instance; null until that check passes.
	 */
	private static final Logger _log = Logger.getLogger(NativeSystemInterfaceImpl.class.getName());

	/**
	 * Zero means not yet queried. If the native call returns zero, the value stays zero and the
	 * next call queries again.
	 */
	private int _cachedPageSize = 0;		// set and cached on first call to getPageSizeBytes()
	private NativeSystemInterface.GcEventFinishJvmtiCallback _gcCallback;
	private NativeSystemInterface.IsSupportedCallback _supportedCallback;
	private NativeSystemInterface.ImportantSystemEventCallback _systemEventCallback;
	private int _initResult;
	/**
	 * Session ID seen on the last call to getGuestSessionId. It starts at zero, so the first
	 * non-zero ID triggers a re-query of the supported state.
	 */
	private long _prevSessionId = 0;

	/**
	 * True only when overflow thresholds were passed to the constructor; it cannot change for the
	 * life of the instance.
	 */
	private final boolean _enableOverflow;
	
	// Array index 0 of the native stat result is the size, index 1 is the target
	private static final int STAT_RESULT_SIZE_INDEX = 0;
	private static final int STAT_RESULT_TARGET_INDEX = 1;
	
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 3;
	public static final int DOT_VERSION = 0;

	//==========================================================================
	// native init result values
	//==========================================================================
	private static final int INIT_RESULT_CONFIG_ERROR = -2;
	private static final int INIT_RESULT_ERROR = -1;
	private static final int INIT_RESULT_SUPPORTED = 0;
	private static final int INIT_RESULT_NOT_SUPPORTED = 1;
	
	private static final int INIT_RESULT_NOT_INITIALIZED = 2;       // init has not yet been called

	//==========================================================================
	// Currently only two jvmti GC event types defined
	//==========================================================================
	private static final int GC_OCCURRED_TYPE_MINOR = 1;
	private static final int GC_OCCURRED_TYPE_MAJOR = 2;
	
	// Make singleton to be able to trigger flag for guest tools availability
	private static NativeSystemInterface _singleton = null;
	/**
	 * Three states: null until an init or session change reports supported or config error, then
	 * true or false.
	 */
	private static Boolean _configError = null;
	private static boolean _supported = false;
	private static boolean _toolsInstalled = false;		// false means guest tools can't be reached
	
	/**
	 * Performs a number of steps to ensure the balloon library is properly loaded:
	 * <ol>
	 * <li>Checks the major and minor version number of our native library to confirm they're what
	 * 		we expected</li>
	 * <li>Checks the native init result: supported or not supported keeps the instance, a config
	 * 		error is recorded</li>
	 * <li>Tests for guest tool installation</li>
	 * </ol>
	 * If any of these conditions aren't met, we fail by setting this native interface's singleton
	 * instance to null.  
	 * @return	a valid singleton instance of this class if everything went okay, otherwise null
	 */
	static public NativeSystemInterface getNativeSystemInterface (
			final int debugLevel, final BalloonPolicy.BalloonOverflowThresholds bott) {
		// Only the first call creates and checks an instance. Later calls return the cached result
		// and ignore debugLevel and bott.
		if (_singleton == null) {
			NativeSystemInterfaceImpl nsii = new NativeSystemInterfaceImpl (debugLevel, bott);
			// nativeInit has already run in the constructor by this point, so the version check
			// only decides whether the instance is kept.
			int major = nsii.nativeGetLibraryVersion(true);
			int minor = nsii.nativeGetLibraryVersion(false);
			if (nativeLibIsCompatible(major, minor)) {
				int initResult = nsii.getInitResult();
				// Every init result other than NOT_SUPPORTED sets this to true, including the
				// config error and error results.
				_supported = initResult != INIT_RESULT_NOT_SUPPORTED;
				// Only the supported and not supported results keep the instance. For a config
				// error or error result the singleton stays null.
				if (initResult == INIT_RESULT_SUPPORTED || initResult == INIT_RESULT_NOT_SUPPORTED) {
					_singleton = nsii;
					if (_supported) {
						// There may be config error if _supported, otherwise balloon is *not* configured
						_configError = false;
					}
				}
				else if (initResult == INIT_RESULT_CONFIG_ERROR) {
					// _configError stays null for the ERROR and NOT_SUPPORTED results.
					_configError = true;
				}
				// Runs on every compatible-library path, after the singleton has been chosen.
				testForGuestTools();
				if (!_toolsInstalled) {
					_singleton = null;
				}
			}
			else {
				_log.severe("Native balloon library is incompatible version. Expected " + 
					MAJOR_VERSION + "." + MINOR_VERSION + ", got " + major + "." + minor);
			}
		}
		// Null if the library was incompatible, or if init returned something other than supported
		// or not supported.
		return _singleton;
	}
	
	/**
	 * Major and minor must match exactly, and DOT_VERSION is not compared. For example 1.3.x
	 * passes, while 1.4 or 2.3 fail.
	 */
	private static boolean nativeLibIsCompatible(int major, int minor) {
		return major == MAJOR_VERSION && minor == MINOR_VERSION;
	}
	
	/**
	 * Marks guest tools as reachable. If they were not, getNativeSystemInterface
	 * drops the singleton instance of this class.
	 */
	static public void testForGuestTools() {
		_toolsInstalled = true;
	}

	/**
	 * 
	 * @return _configError value
	 */
	static public Boolean getConfigError() {
		return _configError;
	}
	
	/**
	 * @return	true if balloon and heap sharing are supported
	 */
	static public boolean getIsSupported() {
		return _supported;
	}
	
	/**
	 * 
	 * @return	true if we've verified that guest tools are installed
	 */
	static public boolean getGuestToolsInstalled() {
		return _toolsInstalled;
	}
	
	/**
	 * Creates an instance of this class and initializes the native balloon library,
	 * with overflow enabled only if thresholds are given.
	 */
	private NativeSystemInterfaceImpl(final int debugLevel, final BalloonPolicy.BalloonOverflowThresholds bott) {

		// A null bott turns overflow off for this instance.
		_enableOverflow = (bott != null);

		//--------------------------------------------------------------
		// Init native library with starting field values
		//--------------------------------------------------------------
		if (_enableOverflow) {
			_initResult = nativeInit(debugLevel, _enableOverflow, bott.maxOverflowBalloonSizePerc,
					bott.chunkSizeBytes, bott.chunkAllocRateBytesPerSec, bott.chunkFreeRateBytesPerSec,
					bott.targetDeltaTriggerThresholdBytes, bott.unresponsiveTriggerThresholdMillis);
		} else {
			// With overflow off, the native library gets zero sizes and rates and -1 for both
			// trigger thresholds.
			_initResult = nativeInit(debugLevel, _enableOverflow, 0, 0, 0, 0, -1, -1);
		}
		
		_log.log(Level.CONFIG, "NativeSystemInterfaceImpl initialized - " +
				"initResult=%d, " +
				"enableOverflow=%b",
				new Object[] {_initResult, _enableOverflow});
	}
	
	private int getInitResult() {
		return _initResult;
	}
	
	/**
	 * Changes the inner _supported value and notifies observer if registered
	 * @param supported
	 */
	private void changeSupported(Boolean supported, Boolean configError) {
		// Writes the static flag, so getIsSupported sees the change for all callers.
		_supported = supported;
		if (_supportedCallback != null) {
			_supportedCallback.setSupported(supported, configError);
		}
	}
	
	native private int nativeInit(final int debugLevel, final boolean enableOverflow,
			final int maxOverflowBalloonSizePerc, final int chunkSizeBytes,
			final int chunkAllocRateBytesPerSec, final int chunkFreeRateBytesPerSec,
			final int targetDeltaTriggerThresholdBytes, final int unresponsiveTriggerThresholdMillis);
	
	/**
	 * Gets and returns a copy of {@link BalloonStat} from the native Balloon library,
	 * or null if the native call fails
	 */
	public BalloonStat stat() {
		// On success the native call fills index 0 with the size and index 1 with the target. A
		// non-zero return discards the array.
		long[] statResult = new long[2];
		if (nativeStat(statResult) == 0) {				// returns 0 on success
			long size = statResult[STAT_RESULT_SIZE_INDEX];
			long target = statResult[STAT_RESULT_TARGET_INDEX];
			BalloonStat stat = new BalloonStat(size, target);
			_log.log(Level.FINER, "stat result: size=%d, target=%d", new Object[] {size, target});
			return stat;
		}
		return null;
	}
	
	native private int nativeStat(long[] statResult);
		
	/**
	 * Queries the page size from the native library. The value is cached once it is non-zero.
	 */
	public int getPageSizeBytes() {
		// Get page size if not already cached
		if (_cachedPageSize == 0) {
			_cachedPageSize = nativeGetPageSize();
		}
		return _cachedPageSize;
	}
	
	native private int nativeGetPageSize();
			
	/**
	 * Sets the native balloon library debug logging level
	 * 
	 * @param debugLevel
	 */
	public void setDebugLevel(final int debugLevel) {
		nativeSetDebugLevel(debugLevel);
	}
	
	native private void nativeSetDebugLevel(final int debugLevel);

	
	/**
	 * Passes a new managed byte array, its corresponding EbaState and its id to the native balloon library.
	 * 
	 * @param id 			The id of the array
	 * @param newArray		The actual byte array
	 * @param ebaState		The EbaState corresponding to the array.
	 * 
	 * @return	the native library's result
	 */
	public int initializeNewArray(final int id, final byte[] newArray, final byte[] ebaState) {
		return nativeInitializeNewArray(id, newArray, ebaState);
	}
	
	native private int nativeInitializeNewArray(final int id, final byte[] newArray, final byte[] ebaState);
	
	/**
	 * Gets native "inner class" EbaState array size so it can be allocated on the java side.
	 * 
	 * @return size in bytes
	 */
	public int getNativeEbaStateSize() {
		return nativeGetEbaStateSize();
	}
	
	native private int nativeGetEbaStateSize();
		
	/**
	 * Locks this byte array in the native library.
	 * 
	 * @param array			byte[] referring to a byte array on the heap
	 * @param ebaState		managed primitive byte array representing the native EbaState "inner class"
	 * @param sizeBytes		the number of bytes to lock
	 * @return				the native library's result
	 */
	public int lockByteArray(final byte[] array, final byte[] ebaState, final int sizeBytes) {
		return nativeLockByteArray(array, ebaState, sizeBytes);
	}
	
	native private int nativeLockByteArray(final byte[] array, final byte[] ebaState, final int sizeBytes);
	
	/**
	 * Unlocks this byte array in the native library.
	 * 
	 * @param array			byte[] referring to a byte array on the heap
	 * @param ebaState		managed primitive byte array representing the native EbaState "inner class"
	 * 
	 * @return the native library's result
	 */
	public int unlockByteArray(final byte[] array, final byte[] ebaState, final int sizeBytes) {
		return nativeUnlockByteArray(array, ebaState, sizeBytes);
	}
	
	native private int nativeUnlockByteArray(final byte[] array, final byte[] ebaState, final int sizeBytes);
	
	/**
	 * Asks the native library whether this byte array has moved on the heap.
	 * 
	 * @param array			byte[] referring to a byte array on the heap (with a possible move event due)
	 * @param ebaState		managed primitive byte array representing the native EbaState "inner class"
	 * 
	 * @return the native library's result
	 */
	public int checkForByteArrayMove(final byte[] array, final byte[] ebaState) {
		return nativeCheckForByteArrayMove(array, ebaState);
	}
	
	native private int nativeCheckForByteArrayMove(final byte[] array, final byte[] ebaState);
	
	public int pshareHintForArray(final byte[] array, final byte[] ebaState, final int sizeLimitBytes) {
		return nativePshareHintForArray(array, ebaState, sizeLimitBytes);
	}
	
	native private int nativePshareHintForArray(final byte[] array, final byte[] ebaState, final int sizeLimitBytes);
		
	/**
	 * Returns the guest session ID from the native library. When it differs from the previous call,
	 * the supported state and config error are queried again and the callback is notified.
	 * 
	 * @return	the guest session ID
	 */
	public long getGuestSessionId() {
		long sessionId = nativeGetGuestSessionId();
		if (_prevSessionId != sessionId) {			// Session changed: re-query support state
			// The switch leaves _configError unchanged for NOT_SUPPORTED and for any unlisted
			// value, so the last known config error is passed on.
			int isSupported = nativeGetIsSupported();
			switch(isSupported) {
			case INIT_RESULT_SUPPORTED:
				_configError = false;
				break;
			case INIT_RESULT_NOT_SUPPORTED:
				// Do nothing
				break;
			case INIT_RESULT_CONFIG_ERROR:
				_configError = true;
				break;
			}
			// The callback runs before _prevSessionId is updated. If it throws, the next call sees
			// the session as changed and re-queries.
			changeSupported((isSupported != INIT_RESULT_NOT_SUPPORTED), _configError);
			_prevSessionId = sessionId;
		}
		_log.log(Level.FINEST, "getGuestSessionId returning %d", sessionId);
		return sessionId;
	}
	
	native private long nativeGetGuestSessionId();
	native private int nativeGetIsSupported();
		
	/**
	 * Registers a callback to be notified when a GC event finishes (fired from the JVMTI thread).
	 * 
	 * @param callback	the callback to notify
	 */
	public void registerCallback(GcEventFinishJvmtiCallback callback) {
		// Each callback type holds one listener; a later registration replaces the earlier one.
		_gcCallback = callback;
	}
	
	public void registerCallback(IsSupportedCallback callback) {
		_supportedCallback = callback;
	}
	
	/**
	 * Notifies the registered system event callback of an important system event.
	 */
	public void notifyImportantSystemEvent() {
		// A callback must be registered first; with none set this throws NullPointerException.
		_systemEventCallback.importantSystemEventOccurred();
	}
	
	/**
	 * Registers callback for important system events.
	 * @param callback
	 */
	public void registerCallback(ImportantSystemEventCallback callback) {
		_systemEventCallback = callback;
	}
	
	public void cleanUp() {
		nativeCleanUp();
		_log.config("NativeSystemInterfaceImpl cleaned up");
	}
	
	native private void nativeCleanUp(); 
	
	/**
	 * Forwards a finished GC event from the JVMTI thread to the registered callback
	 */
	void notifyGcFinishedFromJvmtiThread() {
		// Can run on the JVMTI thread before any callback is registered, hence the null check.
		if (_gcCallback != null) {
			_gcCallback.gcEventFinished();
		}
	}
	
	/**
	 * Obtains the size of physical memory granted to the VM
	 * 
	 * @return size in bytes
	 */
	public long getGuestGrantedMemory () {
		return nativeGetGuestGrantedMemory ();
	}
	
	native private long nativeGetGuestGrantedMemory();

	/**
	 * Obtains the size of physical memory consumed by the VM
	 * 
	 * @return size in bytes
	 */	
	public long getGuestConsumedMemory() {
		return nativeGetGuestConsumedMemory ();
	}
	
	native private long nativeGetGuestConsumedMemory();

	/**
	 * Obtains the total size of physical memory configured for the VM
	 * 
	 * @return size in bytes
	 */
	public long getGuestTotalMemory () {
		return nativeGetGuestTotalMemory ();
	}
	
	native private long nativeGetGuestTotalMemory();
	
	/**
	 * Obtains the size of shared memory of the VM
	 * 
	 * @return size in bytes
	 */
	public long getGuestSharedMemory () {
		return nativeGetGuestSharedMemory();
	}
	
	native private long nativeGetGuestSharedMemory();
	
	/**
	 * Obtains the size of swapped memory of the VM
	 * 
	 * @return size in bytes
	 */	
	public long getGuestSwappedMemory () {
		return nativeGetGuestSwappedMemory();
	}
	
	native private long nativeGetGuestSwappedMemory();
	
	/**
	 * Passes the maximum balloon size to the native library once the instance exists.
	 */
	public void postInit (long maxBalloonSize) {
		nativeRegisterMaxBalloonSize (maxBalloonSize);
	}
	
	native private void nativeRegisterMaxBalloonSize (long maxBalloonSize); 
	
	/**
	 * Queries the native balloon library about whether it has blocked overflow balloon deflation.
	 * 
	 * @return	true if overflow balloon deflation has been blocked, or if overflow is not enabled
	 */
	public boolean getOverflowBalloonBlocked() {
		// Without overflow the native library is not asked, and deflation is always reported as
		// blocked.
		if (_enableOverflow) {
			return nativeGetOverflowBalloonBlocked();
		} else {
			return true;
		}
	}
	
	native private boolean nativeGetOverflowBalloonBlocked();
	
	/**
	 * Return the library version number currently in use.
	 * @param getMajorVersionAndNotMinor	If true, will return major version (M) of MAJOR_VERSION.MINOR_VERSION.DOT_VERSION
	 * 										otherwise will return minor (m) from MAJOR_VERSION.MINOR_VERSION.DOT_VERSION
	 * 
	 * @return	either the major (M as in M.m.d), or the minor version (m as in M.m.d)
	 */
	native private int nativeGetLibraryVersion(boolean getMajorVersionAndNotMinor);
}
