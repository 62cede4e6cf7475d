/*
 * Builds a BalloonManagerImpl on a test native interface with a 128-byte page size, the test
 * policy and a listener that meets each inflation request by allocating an array of the requested
 * size and handing it straight back to the manager. The run method starts the manager loop on a
 * daemon thread, then sets the balloon size to 1000 bytes without touching the target and sleeps
 * ten seconds so the loop can react. inflateDeflateTest instead walks a list of targets and prints
 * the native stats after each wait.
 */
package com.velrerix.balloon;

import com.velrerix.balloon.sysinfo.NativeSystemInterface;
import com.velrerix.balloon.sysinfo.TestNativeSystemInterface;

public class BalloonManagerImplTest {
    
    class TestBalloonListener implements BalloonListener {

        public void byteArraysRequiredForBalloonInflation(long bytesRequired, long maxBalloonUsageHint) {
            // The long request is cast to int for the array length, so each request has to fit in
            // an int.
            _balloonManagerImpl.giveByteArrayToBalloon(new byte[(int) bytesRequired]);
        }

        public void init(long budget, long maxTotalPossible) {
            
        }

        public boolean suggestCreateHeapSharingObject(int heapSharingObjectSize) {
            // Always declines, so this test never creates heap sharing objects.
            return false;
        }
    }
    
    public static final int TEST_PAGE_SIZE = 128;
    
    BalloonManagerImpl _balloonManagerImpl;
    TestNativeSystemInterface _nativeSystemInterface;
    BalloonListener _balloonListener;
    BalloonPolicy _balloonPolicy = new TestBalloonPolicy();
    
    /**
     * The listener is built before the manager, which takes it as an argument; it reads
     * _balloonManagerImpl only when called back, after construction has finished.
     */
    public BalloonManagerImplTest() {
        _nativeSystemInterface = new TestNativeSystemInterface(TEST_PAGE_SIZE);
        _balloonListener = new TestBalloonListener();
        _balloonManagerImpl = new BalloonManagerImpl(_balloonListener, _balloonPolicy, _nativeSystemInterface);
    }
    
    public static void main(String[] args) {
        try {
            BalloonManagerImplTest b = new BalloonManagerImplTest();
            b.run();
        } catch (Exception e) {
            // Any failure is only printed, and main then returns.
            e.printStackTrace();
        }
    }
    
    private void stat(String loc) {
        NativeSystemInterface.BalloonStat stats = _nativeSystemInterface.stat();
        System.out.println(loc + " with target=" + stats.getTarget() + " and size=" + stats.getSize());
    }
    
    /**
     * Each target is set, then the loop waits sleepMillis before printing. For targets {100, 50},
     * 0 < 100 prints AFTER INFLATE and 100 < 50 is false, so AFTER DEFLATE is printed; an equal
     * target is also labelled deflate.
     */
    private void inflateDeflateTest(int sleepMillis, Integer[] inflateDeflateTargets) throws InterruptedException {
        
        stat("BEFORE INFLATE/DEFLATE");
        
        int lastTarget = 0;
        
        for ( Integer newTarget : inflateDeflateTargets ) {

            _nativeSystemInterface.setBalloonTarget(newTarget);
            
            Thread.sleep(sleepMillis);
            
            stat((lastTarget < newTarget) ? "AFTER INFLATE" : "AFTER DEFLATE");
            
            lastTarget = newTarget;
        }
      
    }
    
    private void checkForPostitiveSizeZeroTarget() throws InterruptedException {
        // Only the size changes here; the target keeps whatever the test interface already holds.
        _nativeSystemInterface.setBalloonSize(1000L);
        Thread.sleep(10000L);    
    }
    
    
    public void run() throws InterruptedException {
        
        Thread t = new Thread(new Runnable() {
            public void run() {
                _balloonManagerImpl.run();   
            }
        });
        // Daemon, so the JVM can exit once run returns after its sleep, even though shutdown is
        // never called.
        t.setDaemon(true);
        t.start();
        
        checkForPostitiveSizeZeroTarget();
    }
    
}
