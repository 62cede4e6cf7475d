/*
 * Models a balloon in Java memory: each array's caller-owned state record holds three ints, and
 * instance fields hold the balloon size, target, ceiling and shared total. initializeNewArray must
 * fill a record before the lock, unlock and hint calls read its counts. Methods that touch the
 * balloon fields are synchronized, so stat() pairs a size and target taken at one moment.
 */
package com.velrerix.balloon.sysinfo;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;

/**
 * NativeSystemInterface kept in Java memory, for the manual harnesses. Arrays are taken to start on
 * a page boundary, so an array's lockable size is the whole pages inside it. Locks and unlocks
 * count into the balloon size, hints into the shared memory, and arrays never move.
 */
public class TestNativeSystemInterface implements NativeSystemInterface {
    
    // Per-array record kept in the EBA state: lockable, locked and hinted bytes
    private static final int LOCKABLE_OFFSET = 0;
    private static final int LOCKED_OFFSET = 4;
    private static final int HINTED_OFFSET = 8;
    private static final int EBA_STATE_SIZE = 12;
    
    private final int _pageSize;
    private long _balloonSize = 0;
    private long _balloonTarget = 0;
    private long _maxBalloonSize = Long.MAX_VALUE;
    private long _sharedBytes = 0;
    
    private ImportantSystemEventCallback _systemEventCallback;
    
    public TestNativeSystemInterface(int pageSize) {
        _pageSize = pageSize;
    }
    
    public synchronized void setBalloonTarget(long target) {
        _balloonTarget = target;
    }
    
    public synchronized void setBalloonSize(long size) {
        _balloonSize = size;
    }
    
    public synchronized void postInit(long maxBytes) {
        _maxBalloonSize = maxBytes;
    }
    
    public synchronized BalloonStat stat() {
        return new BalloonStat(_balloonSize, _balloonTarget);
    }
    
    public int getPageSizeBytes() {
        return _pageSize;
    }
    
    public int initializeNewArray(int id, byte[] array, byte[] ebaState) {
        // Integer division drops a partial last page: with 4096-byte pages a 10000-byte array
        // gives 2 pages, so 8192 bytes.
        int lockable = array.length / _pageSize * _pageSize;
        ByteBuffer.wrap(ebaState).putInt(LOCKABLE_OFFSET, lockable).putInt(LOCKED_OFFSET, 0).putInt(HINTED_OFFSET, 0);
        return lockable;
    }
    
    public void setDebugLevel(int debugLevel) {
    }
    
    public int getNativeEbaStateSize() {
        return EBA_STATE_SIZE;
    }
    
    public synchronized int lockByteArray(byte[] array, byte[] ebaState, int sizeBytes) {
        ByteBuffer state = ByteBuffer.wrap(ebaState);
        int locked = state.getInt(LOCKED_OFFSET);
        // Room is the smaller of the array's unlocked bytes and the space under the ceiling:
        // lockable 8192, locked 4096 and 1000 bytes below the ceiling gives 1000.
        long room = Math.min(state.getInt(LOCKABLE_OFFSET) - locked, _maxBalloonSize - _balloonSize);
        // Clamped at zero because the size can pass the ceiling through setBalloonSize or a lower
        // postInit, which makes room negative.
        int bytes = (int) Math.max(0, Math.min(sizeBytes, room));
        state.putInt(LOCKED_OFFSET, locked + bytes);
        _balloonSize += bytes;
        return bytes;
    }
    
    public synchronized int unlockByteArray(byte[] array, byte[] ebaState, int sizeBytes) {
        ByteBuffer state = ByteBuffer.wrap(ebaState);
        int locked = state.getInt(LOCKED_OFFSET);
        // A request larger than the record's locked count is cut to that count.
        int bytes = Math.min(sizeBytes, locked);
        state.putInt(LOCKED_OFFSET, locked - bytes);
        _balloonSize -= bytes;
        return bytes;
    }
    
    public synchronized int pshareHintForArray(byte[] array, byte[] ebaState, int sizeLimitBytes) {
        ByteBuffer state = ByteBuffer.wrap(ebaState);
        int hinted = state.getInt(HINTED_OFFSET);
        // Hintable bytes are the unhinted whole pages, capped by the limit: an 8192-byte array
        // with 4096 hinted and a limit of 8192 hints 4096 more and returns 1, and the next call
        // returns 0.
        int bytes = Math.min(sizeLimitBytes, array.length / _pageSize * _pageSize - hinted);
        if (bytes <= 0) {
            return 0;
        }
        state.putInt(HINTED_OFFSET, hinted + bytes);
        _sharedBytes += bytes;
        return 1;
    }
    
    public int checkForByteArrayMove(byte[] array, byte[] ebaState) {
        return 0;
    }
    
    public long getGuestSessionId() {
        return 1;
    }
    
    /**
     * Granted and consumed memory both equal the machine's total physical memory.
     */
    public long getGuestGrantedMemory() {
        return getGuestTotalMemory();
    }
    
    public long getGuestConsumedMemory() {
        return getGuestGrantedMemory();
    }
    
    public synchronized long getGuestSharedMemory() {
        return _sharedBytes;
    }
    
    public long getGuestSwappedMemory() {
        return 0;
    }
    
    public long getGuestTotalMemory() {
        // The cast throws ClassCastException unless the platform bean implements the
        // com.sun.management interface.
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
    }
    
    public void registerCallback(GcEventFinishJvmtiCallback callback) {
    }
    
    public void registerCallback(IsSupportedCallback callback) {
    }
    
    public void registerCallback(ImportantSystemEventCallback importantSystemEventCallback) {
        // Only the latest callback is kept, and notifyImportantSystemEvent runs it on the caller's
        // thread.
        _systemEventCallback = importantSystemEventCallback;
    }
    
    public void notifyImportantSystemEvent() {
        if (_systemEventCallback != null) {
            _systemEventCallback.importantSystemEventOccurred();
        }
    }
    
    public boolean getOverflowBalloonBlocked() {
        return false;
    }
    
    public void cleanUp() {
    }
}
