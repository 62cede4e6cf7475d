/*
 * Tracks one transparent heap sharing run as a four-phase cycle and mirrors each phase into the
 * TransparentHeapSharing JMX bean. An accepted bootstrap suggestion, followed by a sharing object
 * that the listener reports as created, moves READY to TRIGGER_GC1. After that, each GC that
 * testForTenuredAreaCollection accepts moves the run on: TRIGGER_GC1 to TRIGGER_GC2, then to
 * FINISHED, then back to READY. While in either trigger phase, a cancel event or a GC that finds
 * the heap no longer idle aborts the run instead. init must run first, since the phase stays null
 * until it sets READY, and every phase change goes through shiftTHSPhase, which also keeps the
 * start time.
 */
package com.velrerix.balloon;

import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.events.NotificationEvent;
import com.velrerix.balloon.events.THSSuggestionEvent;
import com.velrerix.balloon.jmx.TransparentHeapSharing;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.THSState;
import com.velrerix.balloon.jmx.TransparentHeapSharingMBean.THSTriggerType;
import com.velrerix.balloon.sysinfo.SystemInfo;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransparentHeapSharingManager {
        
    private enum THSPhase {
        READY, TRIGGER_GC1, TRIGGER_GC2, FINISHED
    };
    
    /**
     * Wall-clock milliseconds recorded when the phase last left READY, or 0 once a run ends or is
     * reset; isHeapStillIdle measures against it.
     */
    private long _timeThsStarted = 0;
    private THSPhase _currentThsPhase;
    private ElasticByteArrayManager _ebaManager;
    private SystemInfo _sysInfo;
    
    private static final Logger _log = Logger.getLogger(TransparentHeapSharingManager.class.getName());

    /**
     * A bootstrap is refused when potential tenured balloon bytes exceed this many percent of the
     * tenured max size.
     */
    private static final int MAX_TENURED_REACTIVE_BALLOON_PERCENT = 30;
    
    public TransparentHeapSharingManager(ElasticByteArrayManager ebaManager,
                                         SystemInfo sysInfo) {
        _ebaManager = ebaManager;
        _sysInfo = sysInfo;
    }
    
    protected boolean init() {        
        shiftTHSPhase("init", THSPhase.READY);
        return true;
    }        
    
    protected void shutdown() {
    }
    
    /**
     * In a trigger phase the idle check chooses between cancelling and advancing, so a GC event
     * that cancels the run does not also advance it. Outside a trigger phase the event only
     * advances, which has an effect only in FINISHED.
     */
    protected void dealWithGcEvent(GarbageCollectionEvent gcEvent) {
        if (isHeapSharingInProgress()) {
            if (!_sysInfo.isHeapStillIdle(_timeThsStarted, isHeapSharingInSecondPhase())) {
                cancelHeapSharing();            
            } else {
                advanceInternalTHSState(gcEvent);                
            }
        }
        else {
            advanceInternalTHSState(gcEvent);
        }        
    }
    
    protected void dealWithTHSEvents(NotificationEvent notificationEvent,
                                     BalloonListener listener, 
                                     BalloonPolicy policyMgr) {
        if (NotificationEvent.isTHSSuggestionEvent(notificationEvent) &&        
            canWeIncreaseHeapSharing((THSSuggestionEvent) notificationEvent)) {
            // The phase moves to TRIGGER_GC1 only if the listener reports creation and the phase
            // is READY, so inflation requests accepted during a run leave the phase alone.
            if (listener.suggestCreateHeapSharingObject(policyMgr.getMaxSingleBalloonInflationRequestSizeBytes()))
                notifyHeapSharingObjectCreated();
        }
        else if (NotificationEvent.isTHSCancelEvent(notificationEvent)) {                        
            cancelHeapSharing();            
        }        
    }
    
    /**
     * A run cancelled before its first tenured collection returns straight to READY. Later phases
     * go to FINISHED, so one more tenured collection is needed before READY. From FINISHED it
     * re-enters FINISHED, which only refreshes the JMX state.
     */
    protected void cancelHeapSharing() {
        if (_currentThsPhase == THSPhase.TRIGGER_GC1) {
            shiftTHSPhase("cancelHeapSharing", THSPhase.READY);            
        }
        else if (_currentThsPhase != THSPhase.READY) {
            shiftTHSPhase("cancelHeapSharing", THSPhase.FINISHED);            
        }
    }
    
    
    private void updateExternalTHSState(THSPhase newState) {
        THSState thsState = null;
        TransparentHeapSharing thsJmxBean = (TransparentHeapSharing)
            _sysInfo.getBalloonJmxBean(TransparentHeapSharing.class);

        if (newState == THSPhase.READY) {

            // Trigger type is compared as a string against the enum's toString, and any value
            // other than AUTO or SCHEDULED is shown as manual waiting.
            if (thsJmxBean.getTHSTriggerType().equals(THSTriggerType.AUTO.toString())) {
                thsState = THSState.AUTO_WAITING;                
            }
            else if (thsJmxBean.getTHSTriggerType().equals(THSTriggerType.SCHEDULED.toString())) {
                thsState = THSState.SCHEDULED_WAITING;
            }
            else {
                thsState = THSState.MANUAL_WAITING;
            }            
        }
        else if (newState == THSPhase.FINISHED) {
            thsState = THSState.FINISHED;
        }       
        else {
            // Both TRIGGER_GC1 and TRIGGER_GC2 show as RUNNING.
            thsState = THSState.RUNNING;
        }
        
        thsJmxBean.updateRuntimeState(thsState);
    }
    
    private void shiftTHSPhase(String parentFuncName, THSPhase newState) {
        
        // The bean is updated before the field changes, so if that call throws, the internal phase
        // stays as it was.
        updateExternalTHSState(newState);
        
        THSPhase prevThsState = _currentThsPhase;
        _currentThsPhase = newState;

        // Leaving READY stamps the start time. For example, READY to TRIGGER_GC1 sets it,
        // TRIGGER_GC1 to TRIGGER_GC2 keeps it, and TRIGGER_GC2 to FINISHED clears it to 0.
        if (prevThsState == THSPhase.READY) {
            _timeThsStarted = System.currentTimeMillis();                        
        }
        else if (newState == THSPhase.FINISHED || newState == THSPhase.READY) {
            _timeThsStarted = 0;                        
        }
                                        
        _log.log(Level.FINE,
                 "Shifted internal THS phase in %s from %s to %s",
                 new Object[] {parentFuncName, prevThsState, newState});                
    }
    
    private void notifyHeapSharingObjectCreated() {
        if (_currentThsPhase == THSPhase.READY)
            shiftTHSPhase("notifyHeapSharingObjectCreated", THSPhase.TRIGGER_GC1);
    }
    
    private void advanceInternalTHSState(GarbageCollectionEvent gcEvent) {
        // Only collections that reach the tenured area count; other collections leave the phase as
        // it is, and READY never advances here.
        if (_currentThsPhase != THSPhase.READY && 
            _sysInfo.testForTenuredAreaCollection(gcEvent)) {
            // Keep track of the rough state of the THS operation
            switch(_currentThsPhase) {
            case TRIGGER_GC1:
                shiftTHSPhase("advanceInternalTHSState", THSPhase.TRIGGER_GC2);
                
                break;
            case TRIGGER_GC2:
                shiftTHSPhase("advanceInternalTHSState", THSPhase.FINISHED);

                break;
            case FINISHED:
                shiftTHSPhase("advanceInternalTHSState", THSPhase.READY);
                               
                break;
            }
        }        
    }
    
    private boolean isHeapSharingInProgress() {
        return isHeapSharingInFirstPhase() || isHeapSharingInSecondPhase();
    }
    
    private boolean isHeapSharingInFirstPhase() {
        return _currentThsPhase == THSPhase.TRIGGER_GC1;
    }
    
    private boolean isHeapSharingInSecondPhase() {
        return _currentThsPhase == THSPhase.TRIGGER_GC2;
    }
           
    /** 
     * Note that this function updates the THS last start time as a side effect
     * when a bootstrap request is honored.
     */
    private boolean canWeIncreaseHeapSharing(THSSuggestionEvent thsEvt) {
                     
        boolean isThsBootstrapEvent = thsEvt instanceof THSSuggestionEvent.THSBootstrapEvent;                
        // This is an integer percent with truncation. 400 MB of a 1000 MB tenured max gives 40,
        // which is significant. 309 MB gives 30, which is not above 30 and so still allows a
        // bootstrap.
        boolean areTenuredHeapBalloonObjectsSignificant = 
            _ebaManager.getLatestPotentialTenuredBalloonSize() * 100L / _sysInfo.getTenuredHeapMaxSizeBytes() 
                > MAX_TENURED_REACTIVE_BALLOON_PERCENT;
        boolean thsBootstrapRequestCanBeHonored = 
            isThsBootstrapEvent && !areTenuredHeapBalloonObjectsSignificant && _currentThsPhase == THSPhase.READY;
        // Non-bootstrap suggestions are accepted only while a run is in TRIGGER_GC1 or
        // TRIGGER_GC2.
        boolean thsRequestCanBeHonored = !isThsBootstrapEvent && isHeapSharingInProgress();
        boolean result = thsBootstrapRequestCanBeHonored || thsRequestCanBeHonored;
        
        _log.log(Level.FINER, 
                 "Trace: isBootstrapEvent = %b, heapAlreadyContainsSignificantBalloonObjects = %b, isValidBootstrapRequest = %b, isValidNonBootstrapRequest = %b, result = %b",
                 new Object[] {isThsBootstrapEvent, areTenuredHeapBalloonObjectsSignificant, thsBootstrapRequestCanBeHonored, thsRequestCanBeHonored, result});                           
        
        if (result && thsBootstrapRequestCanBeHonored) {                                    
            TransparentHeapSharing thsJmxBean = (TransparentHeapSharing)
            _sysInfo.getBalloonJmxBean(TransparentHeapSharing.class);
        
           thsJmxBean.updateLastStartTime(new Date());        
        }
        
        return result;
    }    
}
