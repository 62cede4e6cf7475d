package com.velrerix.balloon;

import com.velrerix.balloon.BalloonPolicy.ByteArrayReferenceStrength;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to track and manipulate byte arrays. This should not be subclassed in client code.
 */
public class ElasticByteArrayImpl implements ElasticByteArray, ClockShiftListener {
    

    private final static Logger _log = Logger.getLogger(ElasticByteArrayImpl.class.getName());
    
    /**
     * Length of timeout we wait till the byte[] is marked as tenured before inflating is allowed anyway.
     */
    private final static int NO_INFLATE_TILL_TENURED_TIMEOUT_SECS=20;
    
    
    private EbaStateChangeListener _stateChangeListener;
    

    BalloonObjectState _state = BalloonObjectState.AVAILABLE;
    

    
    
    /**
     * The state the array presents to native space for lookup purpose.
     */
    private final byte[] _nativeEbaState;
    
    private final int _id;
    
    /**
     * The total size of the EBA. This does not necessarily have to all be lockable. See _lockableSizeBytes
     */
    private final int _totalSizeBytes;
    
    /** Initial desired reference strength */
    private final ByteArrayReferenceStrength _initRefStrength;
    
    /** True if the reference strength setting is default, and may changed automatically otherwise false */
    private final boolean _strengthIsDefault;
    
    /**
     * Number of bytes of the array that can be locked by the JVM natively. This can be up to _totalSizeBytes, but may be less.
     */
    private int _lockableSizeBytes;
    
    /** The number of bytes locked by the JVM natively */
    private int _lockedBytes;
    
    /**
     * True if the array has been written to since the last time it was zeroed. If this is false then the array
     * has not been written to since it was last zeroed.
     */
    private boolean _arrayWrittenToSinceLastZero;
    
    /**
     * The desired reference strength this object currently has in Java's eyes.
     */
    private ByteArrayReferenceStrength _currentRefStrength;
    
    /** The number of times the byte array has moved in the heap */
    private int _movedTimes=0;
    
    /** If true, this array can be implicitly rehinted as Available by the inflator */
    private boolean _hintable=false;
    
    /** True if the array is tenured in the heap false otherwise */
    private boolean _tenured=false;
    
    /** Don't inflate or otherwise use the array until it's been tenured */
    private boolean _noInflateTillTenured=false;
    
    /** Weaken referemce on tenure */
    private boolean _weakenOnTenure=false;
    
    /** Soft or weak reference to the byte array. Null when the strength is HARD or NONE */
    private Reference<byte[]> _balloonObjectRef;
    
    /** Byte array strong reference. Will be null unless the reference strength is HARD */
    private byte[] _strongRef=null;
    
    /**
     * The time, in milliseconds from epoch, when the ElasticByteArray was created. This is used for the lifespan.
     * */
    private long _timeCreated=-1;
    
    /**
     * The time, in milliseconds from epoch, when the ElasticByteArray became garbage. This is used for the lifespan.
     * This will remain on -1 until the array has become garbage */
    private long _timeGarbage=-1;
    
    /** Time at which waiting for tenured array is no longer valid */
    private long _noInflateTillTenuredTimeout=0;
    
    
    
    
    
    /**
     * A timestamped record of a state change, kept for logging
     */
    private class StateChangeTrace {
        public StateChangeTrace (String message) {
            _msg=message;
        }
        long _time=System.currentTimeMillis();
        String _msg;
    }
    
    private List<StateChangeTrace> _stateChangeTrace;
    private Level _stateChangeLogLevel=Level.FINEST;
    private void stateChangeTrace(String message) {
        if (_stateChangeTrace!=null) {
            _stateChangeTrace.add(new StateChangeTrace(message));
        }
    }
    
    private String getStateChanges() {
        if(_stateChangeTrace!=null) {
            StringBuilder changeList=new StringBuilder("State changes for id=").append(_id).append(": ");
            long firstTime=-1;
            for (StateChangeTrace trace: _stateChangeTrace) {
                if (firstTime==-1) {
                    firstTime=trace._time;
                }
                // Times are whole seconds since the first trace, truncated. Example: 2500 ms after
                // the first entry prints 2.
                changeList.append("[").append((trace._time-firstTime)/1000).append(" > ").append(trace._msg).append("] ");
            }
            return changeList.toString();
        } else {
            // Null when tracing was never enabled or after the array became garbage.
            return null;
        }
    }
    
    /** PACKAGE API ONLY */
    /*package*/ ElasticByteArrayImpl(int id,int lockableSizeBytes,byte[] nativeEbaState,EbaStateChangeListener stateChangeListener,ByteArrayReferenceStrength initRefStrength,boolean referenceStrengthIsDefault,boolean noInflateTillTenured,boolean weakenOnTenure,byte[] initialBytes) {
        
        
        // Tracing is decided once, at construction; raising the log level later does not enable it
        // for this array.
        if (_log.isLoggable(_stateChangeLogLevel)) {
            _log.log(_stateChangeLogLevel, "Enabling state change trace for id=" + id);
            _stateChangeTrace=new ArrayList<StateChangeTrace>();
            
        } else {
            _log.log(Level.CONFIG, "State change trace not enabled for id=" + id + " as log level is not " + _stateChangeLogLevel + " or higher");
        }
        _nativeEbaState=nativeEbaState;
        _stateChangeListener=stateChangeListener;
        // initialBytes must be non-null; its length fixes the total size for the life of the
        // object.
        _totalSizeBytes=initialBytes.length;
        _lockableSizeBytes=lockableSizeBytes;
        _initRefStrength=initRefStrength;
        _strengthIsDefault=referenceStrengthIsDefault;
        _noInflateTillTenured=noInflateTillTenured;
        _weakenOnTenure=weakenOnTenure;
        _id=id;
        // init runs last because setReference logs _id and may call notifyStateChange, which uses
        // the listener and _state. Those must be assigned first.
        init(initialBytes);
        _log.log(Level.FINE, "ElasticByteArray id=%d initialized - totalSizeBytes=%d, lockableSizeBytes=%d, _noInflateTillTenured=%b", new Object[]{_id, _totalSizeBytes, _lockableSizeBytes, _noInflateTillTenured});
        
    }
    
    /**
     * Do object inititalisation work: set the initial reference, the zeroed and hintable flags and the timeouts.
     * @param initialBytes
     */
    private void init(byte[] initialBytes) {
        _lockedBytes=0;
        setReference(_initRefStrength, initialBytes);
        boolean isZeroed=isArrayZeroed(initialBytes);
        _arrayWrittenToSinceLastZero=!isZeroed;
        // A zeroed initial array is hintable straight away, without waiting for tenure.
        _hintable=isZeroed;
        _timeCreated=System.currentTimeMillis();
        // Example: created at T ms, so inflation is held back until T + 20000 ms unless the array
        // is tenured sooner.
        _noInflateTillTenuredTimeout=_timeCreated+1000*NO_INFLATE_TILL_TENURED_TIMEOUT_SECS;
        
    }
    
    /**
     * Determine if the array is zeroed by comparing it against a zero block, 4096 bytes at a time.
     * A trailing partial block is not checked.
     * @param array
     * @return true if array looks zeroed
     */
    private boolean isArrayZeroed(byte[] array) {
        byte[] zeroArray=new byte[4096];
        byte[] checkArray=new byte[4096];
        // Only whole 4096-byte blocks are compared. Example: length 10000 checks 2 blocks (8192
        // bytes) and leaves 1808 unchecked; any length under 4096 returns true without checking.
        for(int cnt=0;cnt<array.length/4096;cnt++) {
            System.arraycopy(array, cnt*4096, checkArray, 0, 4096);
            if (!Arrays.equals(zeroArray, checkArray)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Set a reference type and strength. This will update the java object graph to have a matchin reference to the given byte array
     * @param strength strength of reference to set
     * @param array    the byte array to reference
     * @return true if the strength was changed, false if it was already set
     */
    private boolean setReference(ByteArrayReferenceStrength strength,byte[] array) {
        boolean success=false;
        
        // _currentRefStrength is null only on the first call from init, so the initial strength is
        // always applied; after that, asking for the current strength again changes nothing and
        // returns false.
        if (_currentRefStrength==null || !strength.equals(_currentRefStrength)) {
            success=true;
            _log.log(Level.FINEST, "Setting reference strength for id=%d to %s", new Object[]{_id, strength});
            stateChangeTrace(strength.toString());
            // The strong reference is dropped before any other strength is applied, so SOFT, WEAK
            // or NONE leave no hard path to the array. Only the soft or weak reference then keeps
            // it reachable.
            _strongRef=null;
            _currentRefStrength=strength;
            if (strength.equals(ByteArrayReferenceStrength.HARD)) {
                _strongRef=array;
                _balloonObjectRef=null;
            } else if (strength.equals(ByteArrayReferenceStrength.SOFT)) {
                _balloonObjectRef=new SoftReference<byte[]>(array);
            } else if (strength.equals(ByteArrayReferenceStrength.WEAK)) {
                _balloonObjectRef=new WeakReference<byte[]>(array);
            } else if (strength.equals(ByteArrayReferenceStrength.NONE)) {
                _balloonObjectRef=null;
                // NONE means the array is gone from Java's view, so the object moves straight to
                // GARBAGE, which also clears all tracking fields.
                notifyStateChange(BalloonObjectState.GARBAGE);
            }
        }
        return success;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.velrerix.balloon.ElasticByteArray#getId()
     */
    public int getId() {
        return _id;
    }
    
    /* (non-Javadoc)
     * @see com.velrerix.balloon.ElasticByteArray#getBalloonObjectState()
     */
    public synchronized BalloonObjectState getBalloonObjectState() {
        return _state;
    }
    
    /* (non-Javadoc)
     * @see com.velrerix.balloon.ElasticByteArray#getSize()
     */
    public int getSize() {
        // Garbage arrays report 0 so they add nothing to size totals.
        if (isGarbage()) {
            return 0;
        }
        return _totalSizeBytes;
    }
    
    /* (non-Javadoc)
     * @see com.velrerix.balloon.ElasticByteArray#setRegion(int, int, byte[])
     */
    public synchronized BalloonObjectState setRegion(int offset,int length,byte[] bytes) {
        // Writes are only recorded while AVAILABLE; in other states the flag is left as it was.
        if (_state.equals(BalloonObjectState.AVAILABLE)) {
            
            // Only marks the array as written to; no bytes are copied
            _arrayWrittenToSinceLastZero=true;
            
        }
        return _state;
    }
    
    /* (non-Javadoc)
     * @see com.velrerix.balloon.ElasticByteArray#getRegion(int, int, byte[])
     */
    public synchronized BalloonObjectState getRegion(int offset,int length,byte[] bytes) {
        if (_state.equals(BalloonObjectState.AVAILABLE)) {
            
        }
        
        return _state;
    }
    
    
    /**
     * Set the post-garbage state. This checks that no references to the array are held and resets the
     * tracking fields.
     */
    private void setStatePostGarbage() {
        // A soft or weak reference object may still exist after the collector has cleared it, so a
        // null get() counts as released.
        boolean objRefNull=_balloonObjectRef==null || _balloonObjectRef.get()==null;
        boolean strRefNull=_strongRef==null;
        _log.log(Level.FINEST, "Resetting state post garbage in id=%d, strNull=%b, wrNull=%b", new Object[]{_id, strRefNull, objRefNull});
        // Runs only when assertions are enabled; otherwise the fields are reset regardless.
        assert strRefNull && objRefNull: "Memory leak in ElasticByteArray!";
        _balloonObjectRef=null;
        _hintable=false;
        _tenured=false;
        _movedTimes=0;
        _lockedBytes=0;
        _lockableSizeBytes=0;
        _currentRefStrength=ByteArrayReferenceStrength.NONE;
        
        // The collected trace is logged once here, before tracing is switched off for good.
        if (_stateChangeTrace!=null) {
            _log.log(_stateChangeLogLevel,getStateChanges());
        }
        // Set tracing to null so that no more state changes are logged
        _stateChangeTrace=null;
        _timeGarbage=System.currentTimeMillis();
    }
    
    /**
     * Notify the listener that the array changed state
     * @param state
     */
    /*package*/synchronized void notifyStateChange(BalloonObjectState state) {
        // GARBAGE is final: once reached, every later notification is ignored, including repeated
        // GARBAGE.
        if (!isGarbage()) {
            BalloonObjectState oldState=_state;
            // Ballooning always clears the hintable flag, even when the state is already
            // BALLOONED.
            if (state.equals(BalloonObjectState.BALLOONED)) {
                _hintable=false;
            }
            if (oldState!=state) {
                _log.log(Level.FINEST, "Changing state in id=%d from %s to %s", new Object[]{_id, oldState, state});
                stateChangeTrace(state.toString());
                if (_stateChangeListener!=null) {
                    // The listener is called while this object's lock is held and before _state
                    // changes, so during the callback _state still holds the old state.
                    _stateChangeListener.aboutToChangeState(this, oldState, state);
                }
                _state=state;
            }
            if (state.equals(BalloonObjectState.GARBAGE)) {
                setStatePostGarbage();
            }
        }
    }
    
    /*package*/ int getLockableSizeBytes() {
        return _lockableSizeBytes;
    }
    
    /*package*/ int getLockedBytes() {
        return _lockedBytes;
    }
    
    /**
     * This has a side effect: once the timeout passes, _noInflateTillTenured is cleared, so later
     * calls skip the clock check and a later clock shift has no effect.
     */
    private boolean getCanInflate() {
        if (_noInflateTillTenured) {
            if (_tenured) {
                // If we're tenured we're ready to rolls
                return true;
            } else if (System.currentTimeMillis()>_noInflateTillTenuredTimeout) {
                // Waited long enough for tenure, so inflating is allowed
                _log.log(Level.FINEST, "id=%d: hit timeout",_id);
                // Let's not keep polling
                _noInflateTillTenured=false;
                return true;
            } else {
                // We're not tenured yet and we shouldn't yet inflate till tenure
                return false;
            }
        } else {
            // We're not forced to not inflate till tenured, so we can be inflated
            return true;
        }
    }
    int getLockableBytes() {
        if(getCanInflate()) {
            _log.log(Level.FINEST, "id=%d: lockableSizeBytes=%d, lockedBytes=%d", new Object[]{_id, _lockableSizeBytes, _lockedBytes});
            // Example: lockable 8192 and locked 4096 gives 4096 bytes still free to lock.
            return _lockableSizeBytes-_lockedBytes;
        } else {
            // Not allowed to inflate yet so report nothing lockable
            _log.log(Level.FINEST, "id=%d: getCanInflate returned false. Returning 0",_id);
            return 0;
        }
    }
    
    /**
     * Tell the array that it has moved
     * @param newLockableSize new size in bytes of the lockable portion of the byte array
     */
    void notifyHasMoved(int newLockableSize) {
        // After a move, earlier native locks no longer apply, so the locked count restarts at 0
        // and the lockable size may differ.
        _lockableSizeBytes=newLockableSize;
        _lockedBytes=0;
        _movedTimes++;
        _log.log(Level.FINER, "id=%d has moved - new lockableSizeBytes=%d, new movedTimes=%d", new Object[]{_id, newLockableSize, _movedTimes});
        // An already tenured array that moves is being compacted; an untenured one may have just
        // been promoted.
        stateChangeTrace(_tenured?"COMPACTED":"MOVED/TENURED?");
        // A move can make the array hintable even before tenure is confirmed, since locked bytes
        // are now 0.
        testAndSetHintable();
    }
    
    void notifyLockIncrease(int lockAmount) {
        _lockedBytes+=lockAmount;
        // These checks run only with assertions enabled; without them a negative count is kept as
        // is.
        assert _lockedBytes>=0 : "_lockedBytes post-increase is negative!";
        _log.log(Level.FINEST, "id=%d locked bytes=%d", new Object[]{_id, _lockedBytes});
        stateChangeTrace("INFLATE");
    }
    
    void notifyLockDecrease(int lockAmount) {
        _lockedBytes-=lockAmount;
        assert _lockedBytes>=0 : "_lockedBytes post-decrease is negative!";
        _log.log(Level.FINEST, "id=%d locked bytes=%d", new Object[]{_id, _lockedBytes});
        stateChangeTrace("DEFLATE");
    }
    
    /**
     * Get the native state of the array. This is an opaque
     * representation in byte format for native code.
     * 
     * @return the byte array holding the native state for this array
     */
    byte[] getNativeEbaState() {
        return _nativeEbaState;
    }
    
    int getTimesMoved() {
        return _movedTimes;
    }
    
    
    /**
     * Reset the reference strength to the default if the default is set but do not
     * reset iif the default is not set.
     */
    synchronized void setDefaultReferenceStrength() {
        if (_strengthIsDefault) {
            // Passing false is enough here because _strengthIsDefault is already true.
            changeReferenceStrength(_initRefStrength, false);
        }
    }
    
    /**
     * Set the reference strength of this array.
     * 
     * @param refStrength new desired reference strength to set
     * @param overrideDefaultStrength true if the strength may be changed even though it is not the default
     * @return true if successful, otherwise false
     */
    synchronized boolean changeReferenceStrength(ByteArrayReferenceStrength refStrength,boolean overrideDefaultStrength) {
        boolean refStrengthChanged=false;
        if (_strengthIsDefault || overrideDefaultStrength) {
            byte[] array=getArray();
            // A cleared soft or weak reference yields null, and the strength is then left
            // unchanged.
            if (array!=null) {
                refStrengthChanged=setReference(refStrength,array);
                _log.log(Level.FINER, "id=%d attempting reference strength change to %s - result=%b", new Object[]{_id, refStrength, refStrengthChanged});
            }
        }
        return refStrengthChanged;
    }
    
    
    /**
     * Get the referenced byte[] via the internal reference
     * @return the referenced array, or null if garbage
     */
    synchronized byte[] getArray() {
        if (!isGarbage()) {
            if (_strongRef!=null) {
                return _strongRef;
            } else {
                // When not garbage and not HARD, the strength is SOFT or WEAK, so the reference is
                // non-null, but get() may return null once the collector has cleared it.
                return _balloonObjectRef.get();
            }
        } else {
            return null;
        }
    }
    
    /**
     * Zero the array iif it has been written to since it was last zeroed.
     * This avoids the cost of zeroing in case there is nothing to zero
     */
    synchronized void zero() {
        byte[] array=getArray();
        if (array!=null) {
            // Arrays untouched since the last zeroing are skipped, which avoids a full fill.
            if (_arrayWrittenToSinceLastZero) {
                _log.log(Level.FINEST, "id=%d zeroeing array", _id);
                stateChangeTrace("ZERO");
                Arrays.fill(array, (byte) 0);
                _arrayWrittenToSinceLastZero=false;
            }
        }
    }
    
    /**
     * True if this array is hintable for Availability.
     * @return true if hintable
     */
    /*package*/boolean isHintable() {
        return _hintable;
    }
    
    /**
     * Set the array to not hintable.
     */
    /*package*/void setNotHintable() {
        _log.log(Level.FINE, "Setting id=%d to not hintable", _id);
        _hintable=false;
        stateChangeTrace("NOT_HINTABLE");
    }
    
    
    /**
     * Suggest to the array that it is possibly hintable. If the array is tenured, has no locked bytes and
     * hasn't been written to since it was last zeroed, it is made hintable.
     */
    /*package*/void suggestReHint() {
        _log.log(Level.FINE, "Suggesting rehint for id=%d", _id);
        // Untenured arrays are not rehinted here; they can only become hintable through init or a
        // move.
        if (_tenured) {
            testAndSetHintable();
        }
    }
    
    private void testAndSetHintable() {
        // Hintable needs no locked bytes and no writes since the last zeroing; the !_hintable
        // check avoids repeat logging and tracing.
        if (_lockedBytes==0 && !_hintable && !_arrayWrittenToSinceLastZero) {
            _log.log(Level.FINE, "Setting id=%d to hintable", _id);
            _hintable=true;
            stateChangeTrace("HINTABLE");
        }
    }
    
    /**
     * Get current reference strength
     * @return the current reference strength
     */
    ByteArrayReferenceStrength getCurrentReferenceStrength() {
        return _currentRefStrength;
    }
    
    /**
     * True if the array has been tenured in the heap
     */
    boolean isTenured() {
        return _tenured;
    }
    
    /**
     * Set array to tenured in the heap, weakening the reference if configured to
     */
    void setTenured() {
        // Tenure is applied at most once and never to garbage.
        if (!isGarbage() && !_tenured) {
            _log.log(Level.FINER, "id=%d has been tenured", _id);
            stateChangeTrace("TENURE_CONFIRMED");
            _tenured=true;
            if (_weakenOnTenure) {
                _log.log(Level.FINE, "Weakening on tenure for id=%d", _id);
                // Passing true weakens the reference even when the strength was not the default.
                changeReferenceStrength(ByteArrayReferenceStrength.WEAK,true);
            }
        }
    }
    
    
    /**
     * True if this object has been marked as garbage, false otherwise
     * @return true if garbage
     */
    boolean isGarbage() {
        return _state.equals(BalloonObjectState.GARBAGE);
    }
    
    /**
     * Testing method: return the seconds between creation and becoming garbage, or -1 if not garbage
     * @return lifespan in seconds
     */
    int getLifespanSecs() {
        if (isGarbage()) {
            // Whole seconds, truncated. Example: 59999 ms gives 59.
            return (int) ((_timeGarbage-_timeCreated)/1000);
        } else {
            return -1;
        }
    }
    
    
    
    /*
     *  ClockShiftListener: 
     *  If the clock has shifted the no-inflate-till-tenured timeout can't be trusted, so it is
     *  expired immediately.
     *  
     * (non-Javadoc)
     * @see com.velrerix.balloon.ClockShiftListener#clockHasShifted()
     */
    public void clockHasShifted() {
        // Zero is below any current time, so the next getCanInflate call treats the wait as
        // expired and allows inflation.
        _noInflateTillTenuredTimeout=0;
    }
    
    
    
    
    
}
