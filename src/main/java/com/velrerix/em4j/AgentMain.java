/*
 * Starts a memory-ballooning agent inside the JVM and runs it on its own daemon thread. premain
 * parses the agent argument string, checks that the VM is HotSpot at an accepted version, copies
 * every option into static fields, and only then starts the thread, because run(),
 * getBalloonPolicy() and the nested listener all read those fields. run() obtains the native
 * system interface and publishes the status MBean. It then either logs why initialization failed,
 * or builds the balloon manager and runs it until it returns. The listener works through the
 * shared static _manager, _nativeSystemInterface and _startupPhase, sizing and handing over the
 * byte arrays the manager asks for.
 */
package com.velrerix.em4j;

import com.velrerix.balloon.BalloonListener;
import com.velrerix.balloon.BalloonManager;
import com.velrerix.balloon.BalloonManagerImpl;
import com.velrerix.balloon.BalloonPolicy;
import com.velrerix.balloon.BalloonPolicyBean;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean;
import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.NativeSystemInterfaceImpl;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.NotCompliantMBeanException;

public class AgentMain implements Runnable {
    
    /**
     * Assigned in the static block only after the log formatter has been configured.
     */
    private final static Logger _log;
    /**
     * Null until run() builds the manager; the event callback and the listener both reach the
     * manager through this field.
     */
    private static BalloonManager _manager;
    private static NativeSystemInterface _nativeSystemInterface;
    /**
     * The agent thread; the event callback passes it to the manager's interrupt().
     */
    private static Thread _mainThread;
    /**
     * The value returned by the log formatter's configuration, handed on to the native interface.
     */
    private static int _nativeDebugLevel;
    
    /**
     * Phase 1, 2 or 3; the listener pre-allocates phase 2 arrays below 3 and phase 1 arrays only
     * at 1, and run() may raise the value before the manager starts.
     */
    private static int _startupPhase;
    /**
     * Read without a default; phase-three sizing uses it only when it is positive and larger than
     * the minimum object size.
     */
    private static int _defBalloonObjectSize;
    private static int _minBalloonObjectSize;
    /**
     * Percentages of maxTotalPossible used to size the pre-allocated phase one and phase two
     * arrays.
     */
    private static int _phaseOneObjectSizePerc;
    private static int _phaseTwoObjectSizePerc;
    
    /**
     * Overflow thresholds; they reach the policy only when _enableOverflow is true.
     */
    private static int _boChunkSizeBytes;
    private static int _boChunkAllocRateBytesPerSec;
    private static int _boChunkFreeRateBytesPerSec;
    private static int _boTargetDeltaTriggerThresholdBytes;
    private static int _boUnresponsiveTriggerThresholdMillis;
    private static int _boMaxOverflowBalloonSizePerc;
    
    private static boolean _enableOverflow;
    private static boolean _enableJmxInterceptor;
    
    private static OptionParser.THSModeOptionValue _thsMode;
    private static int _thsAutoIdleHeapMinsBeforeTrigger;
    private static int _thsYoungGenIdleGcFreqSecsPerGB;
    private static Date _thsScheduledDailyTriggerTime;
    
    /**
     * Zero, so the start-up sleep in run() returns at once.
     */
    private static final int DELAY_START_SECS = 0;
    
    private static final BalloonPolicy.ByteArrayGivebackPolicy BYTE_ARRAY_GIVEBACK_POLICY =
        BalloonPolicy.ByteArrayGivebackPolicy.LIFO;
    private static final BalloonPolicy.ByteArrayReferenceStrength DEFAULT_BARS =
        BalloonPolicy.ByteArrayReferenceStrength.SOFT;
    
    private static final int DEFAULT_MIN_BALLOON_OBJECT_SIZE = 4 * 1024 * 1024; // 4M ($$EM4J) 
    
    private static final int DEFAULT_PERCENT_HEAP_FREE_THRESHOLD = 30;
    private static final int DEFAULT_CONVERT_PERC_OF_TENURED_SIZE = 5;
    private static final int DEFAULT_PHASE_ONE_OBJECT_SIZE_PERC = 35;
    private static final int DEFAULT_PHASE_TWO_OBJECT_SIZE_PERC = 20;
    
    private static final boolean DEFAULT_ENABLE_OVERFLOW = false;
    private static final boolean DEFAULT_JMX_INTERCEPTOR_ENABLE = true;
    
    private static final OptionParser.THSModeOptionValue DEFAULT_THS_MODE = OptionParser.THSModeOptionValue.auto;
    private static final int DEFAULT_THS_AUTO_IDLE_HEAP_MINS_BEFORE_TRIGGER = 30;
    private static final int DEFAULT_THS_YOUNG_GEN_IDLE_GC_FREQ_SECS_PER_GB = 300;
    private static final Date DEFAULT_THS_SCHEDULED_DAILY_TRIGGER_TIME = null;
    
    private static final int DEFAULT_OVERFLOW_CHUNK_SIZE_BYTES = 4 * 1024 * 1024; // 4M ($$EM4J)
    private static final int DEFAULT_OVERFLOW_CHUNK_ALLOC_RATE_BYTES_PER_SEC = 4 * 1024 * 1024; // 4M ($$EM4J)
    private static final int DEFAULT_OVERFLOW_CHUNK_FREE_RATE_BYTES_PER_SEC = 1024 * 1024; // 1M ($$EM4J)
    private static final int DEFAULT_OVERFLOW_TARGET_DELTA_TRIGGER_THRESHOLD_BYTES = 2 * 1024 * 1024; // 2M ($$EM4J)
    private static final int DEFAULT_OVERFLOW_UNRESPONSIVE_TRIGGER_THRESHOLD_MILLIS = 10000; // 10 seconds
    
    private static final int DEFAULT_MAX_OVERFLOW_BALLOON_SIZE_PERC = 100;
    
    /**
     * With phase 3, no arrays are pre-allocated and all balloon arrays are created on demand.
     */
    private static final int DEFAULT_STARTUP_PHASE = 3;
    
    /**
     * The heap check compares against 490M, while the log message reports the 512M figure.
     */
    private static final long MIN_TOTAL_HEAP_SIZE_BYTES = 490 * 1024 * 1024; // 490M
    private static final long MIN_TOTAL_HEAP_SIZE_BYTES_REQUESTED = 512 * 1024 * 1024; // advertise 512M requested min

    /**
     * Matched with startsWith against java.runtime.version, so a version beginning "1.7" passes
     * and one beginning "1.8" fails.
     */
    private static final String[] VALID_JAVA_VERSION_PREFIXES = { "1.6", "1.7" };
    
    static {
        // Logging is configured before the logger is created; the returned level is kept for the
        // native interface.
        _nativeDebugLevel = BalloonLogFormatter.configure();
        _log = Logger.getLogger(AgentMain.class.getName());
    }
    
    /**
     * Created in premain, and it must exist before initOptions runs.
     */
    private static OptionParser _optionParser = null;
    
    /**
     * Copies each option into its static field, falling back to the listed default, and must run
     * before the agent thread starts.
     */
    private static void initOptions() {
        
        _startupPhase = _optionParser.getKnownIntegerOptionValue("startupPhase", DEFAULT_STARTUP_PHASE);
        
        _defBalloonObjectSize = _optionParser.getKnownIntegerOptionValue("defBalloonObjectSize");
        _minBalloonObjectSize = _optionParser.getKnownIntegerOptionValue("minBalloonObjectSize", DEFAULT_MIN_BALLOON_OBJECT_SIZE);
        _phaseOneObjectSizePerc = _optionParser.getKnownIntegerOptionValue("phaseOneObjectSizePerc", DEFAULT_PHASE_ONE_OBJECT_SIZE_PERC);
        _phaseTwoObjectSizePerc = _optionParser.getKnownIntegerOptionValue("phaseTwoObjectSizePerc", DEFAULT_PHASE_TWO_OBJECT_SIZE_PERC);
        
        _enableOverflow = _optionParser.getKnownBooleanOptionValue("enableOverflow", DEFAULT_ENABLE_OVERFLOW);
        
        _enableJmxInterceptor = _optionParser.getKnownBooleanOptionValue("enableJmxInterceptor",
                DEFAULT_JMX_INTERCEPTOR_ENABLE);
        // The parser returns an Object, so the value is cast to the mode type.
        _thsMode = (OptionParser.THSModeOptionValue)_optionParser.getKnownObjectOptionValue("thsMode", DEFAULT_THS_MODE);
        _thsAutoIdleHeapMinsBeforeTrigger = _optionParser.getKnownIntegerOptionValue("thsAutoIdleHeapMinsBeforeTrigger",
                DEFAULT_THS_AUTO_IDLE_HEAP_MINS_BEFORE_TRIGGER);
        _thsYoungGenIdleGcFreqSecsPerGB = _optionParser.getKnownIntegerOptionValue("thsYoungGenIdleGcFreqSecsPerGB",
                DEFAULT_THS_YOUNG_GEN_IDLE_GC_FREQ_SECS_PER_GB);
        _thsScheduledDailyTriggerTime = _optionParser.getKnownDateOptionValue("thsScheduledDailyTriggerTime",
                DEFAULT_THS_SCHEDULED_DAILY_TRIGGER_TIME);
        
        _boChunkSizeBytes = _optionParser.getKnownIntegerOptionValue("boChunkSizeBytes",
                DEFAULT_OVERFLOW_CHUNK_SIZE_BYTES);
        _boChunkAllocRateBytesPerSec = _optionParser.getKnownIntegerOptionValue("boChunkAllocRateBytesPerSec",
                DEFAULT_OVERFLOW_CHUNK_ALLOC_RATE_BYTES_PER_SEC);
        _boChunkFreeRateBytesPerSec = _optionParser.getKnownIntegerOptionValue("boChunkFreeRateBytesPerSec",
                DEFAULT_OVERFLOW_CHUNK_FREE_RATE_BYTES_PER_SEC);
        _boTargetDeltaTriggerThresholdBytes = _optionParser.getKnownIntegerOptionValue("boTargetDeltaTriggerThresholdBytes",
                DEFAULT_OVERFLOW_TARGET_DELTA_TRIGGER_THRESHOLD_BYTES);
        _boUnresponsiveTriggerThresholdMillis = _optionParser.getKnownIntegerOptionValue("boUnresponsiveTriggerThresholdMillis",
                DEFAULT_OVERFLOW_UNRESPONSIVE_TRIGGER_THRESHOLD_MILLIS);
        _boMaxOverflowBalloonSizePerc = _optionParser.getKnownIntegerOptionValue("boMaxOverflowBalloonSizePerc",
                DEFAULT_MAX_OVERFLOW_BALLOON_SIZE_PERC);
    }
    
    /**
     * Called by the JVM before the application's main method, with the text after the agent jar in
     * -javaagent.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        
        _optionParser = new OptionParser(agentArgs);
        
        // Verbose mode configures the log formatter a second time.
        if (_optionParser.getVerbose()) {
            BalloonLogFormatter.configure();
        }
        
        // On an incompatible VM, the options are never read and no thread is started.
        if (checkJavaCompatibility()) {
            initOptions();
            
            // agent must not hold up JVM startup
            _mainThread = new Thread(new AgentMain(), "em4j-mainAgentThread");
            // A daemon thread does not keep the JVM alive when the application exits.
            _mainThread.setDaemon(true);
            _mainThread.start();
        }
    }
    
    /**
     * Returns false after a severe log when the VM name lacks "HotSpot" or the runtime version has
     * none of the accepted prefixes.
     */
    private static boolean checkJavaCompatibility() {
        // check Java VM implementation and version
        final String vmName = System.getProperty("java.vm.name");
        final String javaVersion = System.getProperty("java.runtime.version");
        
        boolean versionPrefixOK = false;
        
        if (!vmName.contains("HotSpot")) {
            _log.severe("Incompatible Java VM: HotSpot expected. EM4J not enabled");
            return false;
        }
        
        for (String prefix : VALID_JAVA_VERSION_PREFIXES) {
            if (javaVersion.startsWith(prefix)) {
                versionPrefixOK = true;
                break;
            }
        }
        
        if (!versionPrefixOK) {
            _log.severe("Incompatible Java version: " + Arrays.toString(VALID_JAVA_VERSION_PREFIXES) +
                    " expected. EM4J not enabled");
            return false;
        }
        
        return true;
    }
    
    /**
     * Maps the three known option values onto trigger types; any other value gives null, which
     * goes into the THS policy unchanged.
     */
    private TransparentHeapSharingMBean.THSTriggerType convertModeToTrigger(OptionParser.THSModeOptionValue mode) {
        if (mode.equals(OptionParser.THSModeOptionValue.auto)) {
            return TransparentHeapSharingMBean.THSTriggerType.AUTO;
        } else if (mode.equals(OptionParser.THSModeOptionValue.scheduled)) {
            return TransparentHeapSharingMBean.THSTriggerType.SCHEDULED;
        } else if (mode.equals(OptionParser.THSModeOptionValue.manual)) {
            return TransparentHeapSharingMBean.THSTriggerType.MANUAL;
        } else {
            return null;
        }
    }

    /**
     * Builds a new policy from the static option fields on every call. run() calls it twice, and
     * both policies have the same content because the fields do not change in between.
     */
    private BalloonPolicy getBalloonPolicy() {
        final BalloonPolicy.BalloonOverflowThresholds overFlowThresholds =
            new BalloonPolicy.BalloonOverflowThresholds(_boChunkSizeBytes, _boChunkAllocRateBytesPerSec,
                    _boChunkFreeRateBytesPerSec, _boTargetDeltaTriggerThresholdBytes,
                    _boUnresponsiveTriggerThresholdMillis, _boMaxOverflowBalloonSizePerc);
        
        final BalloonPolicy.TransparentHeapSharingPolicy thsPolicy =
            new BalloonPolicy.TransparentHeapSharingPolicy(convertModeToTrigger(_thsMode),
                    _thsAutoIdleHeapMinsBeforeTrigger, _thsYoungGenIdleGcFreqSecsPerGB,
                    _thsScheduledDailyTriggerTime);
        
        // Overflow thresholds are replaced by null when overflow is disabled, so the native
        // interface also receives null thresholds in that case.
        return new BalloonPolicyBean(BYTE_ARRAY_GIVEBACK_POLICY, DEFAULT_BARS,
                _enableOverflow ? overFlowThresholds : null, thsPolicy,
                _enableJmxInterceptor);
    }
    
    /**
     * Native callback for changes in host support; it records the new flags in the status MBean
     * first, so JMX readers see them, and then logs.
     */
    class SetSupportedCallback implements NativeSystemInterface.IsSupportedCallback {
        public void setSupported(Boolean supported, Boolean configError) {
            _balloonConfigStats.update(supported, configError);
            // Unboxes the Boolean arguments, so each must be non-null here.
            if (supported) {
                _log.info("EM4J is now running on a supported version of ESX");
                if (configError) {
                    _log.severe("EM4J cannot run until sched.mem.pshare.guestHintsSyncEnable VMX " +
                            "option is present in this VM and set to true");
                }
            } else {
                _log.warning("EM4J is now on an unsupported version of ESX and is therefore " +
                        "no longer functioning");
            }
        }
    }

    /**
     * Asks the manager to interrupt the agent thread. The null check is needed because the
     * callback is registered before _manager is assigned.
     */
    class ImportantSystemEventCallbackImpl implements NativeSystemInterface.ImportantSystemEventCallback {
        public void importantSystemEventOccurred() {
            if (_manager != null)
                _manager.interrupt(_mainThread);
        }
    }
    
    /**
     * Probes for the licensing client class first; if the class is missing, or creating or
     * starting the client throws, the exception is logged and null is returned, and the agent
     * still runs.
     */
    private LicensingAccessor connectToLicenseServer() {
        LicensingAccessor licensingClient = null;
        try {
            Class.forName("com.velrerix.vfabric.licensing.client.LicenseException");
            licensingClient = new LicensingAccessor();
            if (licensingClient != null) {
                licensingClient.noteStarting();
            }
        } catch (Exception e) { // Includes ClassNotFoundException
            _log.warning("Exception loading or starting the vFabric license client: " + e);
        }
        return licensingClient;
    }
    
    /**
     * Accepts null, so the result of connectToLicenseServer can be passed straight in.
     */
    private void disconnectFromLicenseServer(LicensingAccessor licensingClient) {
        try {
            if (licensingClient != null) {
                licensingClient.noteStopping();
            }
        }  catch (Exception e)  {
            _log.warning("Exception shutting down the vFabric licensing client " + e);
        }
    }
    
    /**
     * Created in run(), then updated by the support callback and the heap-size check.
     */
    BalloonConfig _balloonConfigStats;

    @Override
    public void run() {
        
        try {
            _log.info("EM4J agent starting...");
            
            // delay EM4J start by DELAY_START_SECS
            try {
                Thread.sleep(DELAY_START_SECS * 1000L);
            } catch (InterruptedException e) {
                // ignore
            }
            
            // returns null if the native interface could not be initialized
            _nativeSystemInterface =
                NativeSystemInterfaceImpl.getNativeSystemInterface(
                        _nativeDebugLevel, getBalloonPolicy().getBalloonOverflowThresholds());
            
            // Seeds the MBean with the support, configuration-error and guest-tools flags the
            // native layer reports at this moment.
            try {
                _balloonConfigStats = new BalloonConfig(NativeSystemInterfaceImpl.getIsSupported(),
                        NativeSystemInterfaceImpl.getConfigError(), NativeSystemInterfaceImpl.getGuestToolsInstalled());
            } catch (NotCompliantMBeanException e) {
                _log.warning(e.getMessage());
            }
            
            // Registered before the native interface check, so the flags stay readable over JMX
            // even when initialization fails.
            _balloonConfigStats.registerMBean();
            BalloonLogFormatter.setMessageMbean(_balloonConfigStats);
            
            // exit if native interface fails to initialise
            if (_nativeSystemInterface == null) {
                // The failure reason is chosen in order: no config-error value means the interface
                // never initialized, true means the required option is missing, then missing guest
                // tools, and otherwise a general message.
                final Boolean configError = NativeSystemInterfaceImpl.getConfigError();
                if (configError == null) {
                    _log.severe("Could not initialize EM4J - NativeSystemInterface did not initialize");
                } else if (configError) {
                    _log.severe("Could not initialize EM4J - please ensure that "
                            + "sched.mem.pshare.guestHintsSyncEnable VMX option is present "
                            + "in this VM and set to true");
                } else if (!NativeSystemInterfaceImpl.getGuestToolsInstalled()) {
                    _log.severe("Could not initialize EM4J - VMware guest tools is not installed");
                } else {
                    _log.severe("Could not initialize EM4J - please check the logs");
                }
            } else {
                final String version = "1.3.0";
                
                // The native side learns about the interface before any callbacks are registered
                // on it.
                registerNativeInterface(_nativeSystemInterface);
                
                // register any callbacks we want
                _nativeSystemInterface.registerCallback(new SetSupportedCallback());
                _nativeSystemInterface.registerCallback(new ImportantSystemEventCallbackImpl());
                
                // The manager gets the allocation listener and a second policy built from the same
                // options.
                _manager =
                    new BalloonManagerImpl(new BalloonInflationListener(), getBalloonPolicy(),
                            _nativeSystemInterface);
                
                if (_manager.init()) {
                    // if not supported, go straight to phase 3
                    if (!NativeSystemInterfaceImpl.getIsSupported()) {
                        _startupPhase = 3;
                    } else if (_manager.getSystemInfo().runningLargePages()) {
                        // phase 1 is not used when running with large pages
                        if (_startupPhase < 2) {
                            _startupPhase = 2;
                        }
                    }
                    
                    // A 512M maximum heap passes the 490M threshold, while a 256M heap fails and
                    // the manager is never run.
                    final boolean suitableHeapSize =
                        _manager.getSystemInfo().getMaxHeapSizeBytes() >= MIN_TOTAL_HEAP_SIZE_BYTES;
                    _balloonConfigStats.setSuitableHeapSize(suitableHeapSize);
                    // refuse to run on a heap that is too small
                    if (!suitableHeapSize) {
                        _log.severe("Java heap size is too small for EM4J. Current min size = " +
                        		MIN_TOTAL_HEAP_SIZE_BYTES_REQUESTED / (1024 * 1024 ) + "MB");
                    } else {
                        final LicensingAccessor licensingClient = connectToLicenseServer();
                        _log.info("EM4J " + version + " agent initialized");
                        // Blocks until the manager's loop returns, and only then is the license
                        // client stopped.
                        _manager.run();
                        
                        disconnectFromLicenseServer(licensingClient);
                    }
                    
                    _log.info("EM4J " + version + " agent exiting");
                } else {
                    _log.severe("Could not initialize EM4J - BalloonManager failed to initialize");
                }
                
                // Reached after a failed init or an unsuitable heap as well, so the manager is
                // always shut down once it has been created.
                _manager.shutdown();
            }
        } catch (AssertionError assertionError) {
            assertionError.printStackTrace();
            System.exit(1);
        }
    }
    
    private native void registerNativeInterface(NativeSystemInterface nativeInterface);
    
    /**
     * Creates the byte arrays the manager asks for and hands them back through
     * giveByteArrayToBalloon or giveTHSByteArrayToBalloon.
     */
    static class BalloonInflationListener implements BalloonListener {
        
        private final static Logger _innerLog = Logger.getLogger(BalloonInflationListener.class.getName());
        
        // Some VMs reserve header words in an array, so this is the largest size that all allocate
        private final static int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
        
        /**
         * Pre-fills the balloon when the phase is below 3. Example: maxTotalPossible 1000MB with
         * 200MB of ungranted memory leaves 800MB. In phase 1 at 20% and 35%, one hard 200MB array
         * is created; then 600MB remain, so one 350MB array fits, provided budget is at least
         * 550MB.
         */
        @Override
        public void init(long budget, long maxTotalPossible) {
            final long guestTotalMemory = _nativeSystemInterface.getGuestTotalMemory();
            final long guestGrantedMemory = _nativeSystemInterface.getGuestGrantedMemory();
            // Both memory figures must be positive; otherwise nothing is pre-allocated.
            if ((guestTotalMemory <= 0) || (guestGrantedMemory <= 0))   // if either is not positive, play it safe
                return; // No information, so don't do anything
            // guest memory not granted by the host, never negative
            long unTouchedMemory = guestTotalMemory - guestGrantedMemory;
            if (unTouchedMemory < 0) {
                unTouchedMemory = 0;
            }
            // do we actually have any free bytes at all?
            if (maxTotalPossible - unTouchedMemory > 0) {
                int bytesNeeded = 0;

                _innerLog.log(Level.FINE, "Pre-allocating balloon objects in heap: maxTotalPossible=%d, unTouchedMemory=%d",
                        new Object[] { maxTotalPossible, unTouchedMemory });
                
                // below phase 3, pre-allocate one hard-referenced phase 2 array
                if (_startupPhase < 3) {
                    bytesNeeded = getPhaseTwoBalloonObjectArraySize(maxTotalPossible);
                    // The phase two array is clamped to the memory actually available.
                    if (bytesNeeded > (maxTotalPossible - unTouchedMemory)) {
                        bytesNeeded = (int) (maxTotalPossible - unTouchedMemory);
                    }
                    _innerLog.log(Level.FINE, "Pre-allocating phase 2 array of size %d", bytesNeeded);
                    _manager.giveByteArrayToBalloon(new byte[bytesNeeded], BalloonPolicy.ByteArrayReferenceStrength.HARD);
                }
                
                // in phase 1, fill the remaining bytes with phase 1 arrays
                if (_startupPhase == 1) {
                    int phaseOneObjectSize = getPhaseOneBalloonObjectArraySize(maxTotalPossible);
                    
                    long remainingBytes = maxTotalPossible - bytesNeeded - unTouchedMemory;
                    // only if the budget allows at least one phase 1 array
                    if (remainingBytes > 0 && phaseOneObjectSize > 0
                            && budget - (bytesNeeded + phaseOneObjectSize) >= 0) {
                        // Gives whole phase 1 arrays until less than one array's size remains; the
                        // leftover is never allocated.
                        for (; remainingBytes >= phaseOneObjectSize; remainingBytes -= phaseOneObjectSize) {
                            _innerLog.log(Level.FINE, "Pre-allocating phase 1 array of size %d", phaseOneObjectSize);
                            _manager.giveByteArrayToBalloon(new byte[phaseOneObjectSize]);
                        }
                    }
                }
            }
        }
        
        private int getPhaseOneBalloonObjectArraySize(long maxTotalPossible) {
            // The multiply happens in long before the divide, so 1000MB at 35% gives 350MB rather
            // than 0. Sizes past the largest array the VM can allocate are clamped to it.
            return (int) Math.min(maxTotalPossible * _phaseOneObjectSizePerc/100, MAX_ARRAY_SIZE);
        }
        
        /**
         * Same long arithmetic and clamping as phase one, with the phase two percentage.
         */
        private int getPhaseTwoBalloonObjectArraySize(long maxTotalPossible) {
            return (int) Math.min(maxTotalPossible * _phaseTwoObjectSizePerc/100, MAX_ARRAY_SIZE);
        }
        
        /**
         * Example with a 4MB minimum: with no override, 1MB becomes 4MB and 10MB stays 10MB. With
         * an 8MB override, 10MB becomes 8MB, while 6MB stays 6MB because it is below the override.
         */
        private int getPhaseThreeBalloonObjectArraySize(long requestedBytes) {
            long objectBytes;
            if ((requestedBytes >= _defBalloonObjectSize) && /* $$EM4J user override */
                    (_defBalloonObjectSize > 0) &&
                    (_defBalloonObjectSize > _minBalloonObjectSize)) {
                objectBytes = _defBalloonObjectSize;
            } else if (requestedBytes < _minBalloonObjectSize) {
                objectBytes = _minBalloonObjectSize;
            } else {
                objectBytes = requestedBytes; // requestedBytes >= minBalloonObjectSize
            }
            // Clamped to Integer.MAX_VALUE because a Java array length is an int.
            if (objectBytes <= Integer.MAX_VALUE) {
                return (int)objectBytes;
            } else {
                return Integer.MAX_VALUE;
            }
        }

        /**
         * Allocates one array per pass until the request is covered. Each array is at least the
         * minimum size, so a 10MB request with an 8MB override gives 8MB and then 4MB, 12MB in
         * all.
         */
        @Override
        public void byteArraysRequiredForBalloonInflation(long bytesRequired, long maxBalloonUsageHint) {
            // If need more, allocate, in dynamic chunks
            long remainingBytesToAllocate = bytesRequired;
            _innerLog.log(Level.FINE, "EM4J agent listener received request for memory of %d bytes", bytesRequired);
            while (remainingBytesToAllocate > 0) {
                int phaseThreeObjectSize = getPhaseThreeBalloonObjectArraySize(remainingBytesToAllocate);
                _manager.giveByteArrayToBalloon(new byte[phaseThreeObjectSize]);
                remainingBytesToAllocate -= phaseThreeObjectSize;
                _innerLog.log(Level.FINE, "Agent created new byte array of %d bytes", phaseThreeObjectSize);
            }
        }

        /**
         * Allocates the requested size in one array, hands it to the manager as a THS array, and
         * always reports true.
         */
        @Override
        public boolean suggestCreateHeapSharingObject(int heapSharingObjectSize) {
            _innerLog.log(Level.FINE, "EM4J agent listener received request for heap sharing object");
            byte[] heapSharingByteArray = new byte[heapSharingObjectSize];
            _manager.giveTHSByteArrayToBalloon(heapSharingByteArray);
            _innerLog.log(Level.FINE, "Agent created new THS byte array of %d bytes", heapSharingObjectSize);
            return true;
        }
    }
}
