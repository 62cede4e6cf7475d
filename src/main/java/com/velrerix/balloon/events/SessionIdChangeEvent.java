package com.velrerix.balloon.events;

/**
 * Reports whether the service is supported and, separately, whether a configuration error
 * occurred.
 */
public class SessionIdChangeEvent extends NotificationEvent {
    
    /**
     * Indicates whether service is supported
    */
    boolean _supported;
    
    /**
     * Further indicates a configuration error (as supposed to "not supported") 
    */
    Boolean _configError;
    
    /**
     * configError is a Boolean and may be null; the getter returns it as given.
     */
    public SessionIdChangeEvent(boolean supported, Boolean configError) {
        super(true, false);
        _supported = supported;        
        _configError = configError;
    }
    
    public boolean getIsSupported() {
        return _supported;
    }
    
    public Boolean getConfigError() {
        return _configError;
    }
}
