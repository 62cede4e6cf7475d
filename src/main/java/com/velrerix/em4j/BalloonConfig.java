/*
 * JMX MBean that reports the status flags that must be true for the agent to start, plus a queue
 * of agent messages. The flags are read and written under the inherited _lock, except the
 * guest-tools getter, and the messages under the message buffer. publishMessage appends to the
 * unread list. getMessages moves unread messages to the read list and returns the whole read list,
 * so a message is returned by every poll until clearMessages empties that list.
 */
package com.velrerix.em4j;

import com.velrerix.balloon.jmx.BalloonStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.NotCompliantMBeanException;

public class BalloonConfig extends BalloonStats implements BalloonConfigMBean {
    
    private static final Logger _log = Logger.getLogger(BalloonConfig.class.getName());
    private static final Level MESSAGE_PUBLISH_LOG_LEVEL = Level.FINEST;
    
    /**
     * A null value means the flag is not known; _suitableHeapSize stays null until the heap check
     * sets it.
     */
    private Boolean _esxVersionCompatible;
    private Boolean _configErrorDetected;
    private Boolean _guestToolsInstalled;
    private Boolean _suitableHeapSize;
    
    /**
     * Holds message triples of type, code and text, in the order they were added.
     */
    private class MessageBuffer {
        private List<String[]> _messageList = new ArrayList<String[]>();
        private List<String[]> _unreadMessages = new ArrayList<String[]>();
    }
    
    private MessageBuffer _messageBuffer = new MessageBuffer();
    
    /**
     * Passes the MBean interface class and a description to the stats base class.
     */
    public BalloonConfig(Boolean esxVersionCompatible, Boolean configErrorDetected, Boolean guestToolsInstalled)
            throws NotCompliantMBeanException {
        super(null, BalloonConfigMBean.class, "Attributes which must be True for EM4J to initialize");
        _esxVersionCompatible = esxVersionCompatible;
        _configErrorDetected = configErrorDetected;
        _guestToolsInstalled = guestToolsInstalled;
    }
    
    @Override
    protected Map<String, String> getMethodDescriptions() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("EsxVersionCompatible", "True if the version of ESX this VM is running on is compatible with EM4J ballooning");
        map.put("VmxOptionSet", "True if the correct VMX option is present to enable EM4J ballooning");
        map.put("GuestToolsInstalled", "True if VMware guest tools are installed in this VM");
        map.put("SuitableHeapSize", "True if the JVM heap is an appropriate size for ballooning");
        map.put("Messages", "Important messages issued by the agent are queued and polled by CGC");
        map.put("clearMessages", "CGC clears the messages after polling for them");
        return map;
    }
    
    /**
     * Called by the native support callback; the guest-tools flag is set only by the constructor.
     */
    public void update(Boolean esxVersionCompatible, Boolean configErrorDetected) {
        synchronized (_lock) {
            _esxVersionCompatible = esxVersionCompatible;
            _configErrorDetected = configErrorDetected;
        }
    }
    
    @Override
    public Boolean getEsxVersionCompatible() {
        synchronized (_lock) {
            return _esxVersionCompatible;
        }
    }
    
    @Override
    public Boolean getVmxOptionSet() {
        synchronized (_lock) {
            if (_configErrorDetected != null) {
                return !_configErrorDetected;
            } else {
                return null;
            }
        }
    }
    
    @Override
    public Boolean getGuestToolsInstalled() {
        return _guestToolsInstalled;
    }
    
    /**
     * Called from this package to queue a message; it becomes visible only on the next getMessages
     * call.
     */
    void publishMessage(String type, String code, String message) {
        synchronized (_messageBuffer) {
            _log.log(MESSAGE_PUBLISH_LOG_LEVEL, "publishing message: %s %s %s", new Object[] { type, code, message });
            _messageBuffer._unreadMessages.add(new String[] { type, code, message });
        }
    }
    
    protected void setSuitableHeapSize(Boolean suitableHeapSize) {
        synchronized (_lock) {
            _suitableHeapSize = suitableHeapSize;
        }
    }
    
    @Override
    public Boolean getSuitableHeapSize() {
        synchronized (_lock) {
            return _suitableHeapSize;
        }
    }
    
    @Override
    public String[][] getMessages() {
        // Unread messages are moved to the read list, which is returned until clearMessages() is called.
        synchronized (_messageBuffer) {
            List<String[]> unreadMessages = _messageBuffer._unreadMessages;
            if (!unreadMessages.isEmpty()) {
                if (_log.isLoggable(MESSAGE_PUBLISH_LOG_LEVEL)) {
                    for (String[] message : unreadMessages) {
                        assert message.length == 3 : "Badly formed unread message!";
                        _log.log(MESSAGE_PUBLISH_LOG_LEVEL, "moving unread message: %s %s %s",
                                new Object[] { message[0], message[1], message[2] });
                    }
                }
                // Move the unread messages to the read messages.
                _messageBuffer._messageList.addAll(unreadMessages);
                // Clear the unread messages.
                unreadMessages.clear();
            }
            if (_log.isLoggable(MESSAGE_PUBLISH_LOG_LEVEL)) {
                for (String[] message : _messageBuffer._messageList) {
                    assert message.length == 3 : "Badly formed read message!";
                    _log.log(MESSAGE_PUBLISH_LOG_LEVEL, "returning message: %s %s %s",
                            new Object[] { message[0], message[1], message[2] });
                }
            }
            // The returned outer array is new on each call, but it holds the same String[] triples
            // as the list.
            return _messageBuffer._messageList.toArray(new String[0][]);
        }
    }
    
    @Override
    public void clearMessages() {
        synchronized (_messageBuffer) {
            _log.log(MESSAGE_PUBLISH_LOG_LEVEL, "Clearing %d read messages", _messageBuffer._messageList.size());
            _messageBuffer._messageList.clear();
        }
    }
}
