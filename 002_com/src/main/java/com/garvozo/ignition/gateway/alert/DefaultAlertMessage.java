/*
 * Holds one alert as a mutable bean: identity strings (system, path, display path, state name),
 * text fields, severity, notification mode, timestamp, numeric value, and an int of status bits.
 * The constructors fill it from nothing, from another AlertMessage, or from explicit arguments,
 * and the last one folds its four flag booleans into the bit field through setAlertFlag. Each
 * is... method tests one bit of that same field, so the writers and readers must agree on bit
 * values: register 1, active 2, clear 4, acknowledged 8, then 16, 32 and 64 for deregister,
 * suppressed clear message and update.
 */
package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.sqltags.model.AlertNotificationMode;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.util.Date;

/**
 * Default implementation of the AlertMessage interface.
 */ 
public class DefaultAlertMessage implements AlertMessage {

    private static final long serialVersionUID = -4877386805862339208L;

    /**
     * Bit field of alert states, starting at 0 with no state set; a value of 10, for example,
     * means active (2) plus acknowledged (8).
     */
    private int alertFlags = 0;
    private String system;
    private String path;
    private String displayPath;
    private String stateName;

    private String message;
    private String subject;
    private String user;
    private String notes;

    private AlertSeverity stateSeverity;
    private AlertNotificationMode notificationMode;
    private Date timestamp;
    private Double value;



    /**
     * Stamps the message with the current time at construction.
     */
    public DefaultAlertMessage() {
        this(new Date());
    }



    public DefaultAlertMessage(Date timeStamp) {
        this.timestamp = timeStamp;
    }



    /**
     * Construct a copy of another alert message. Not all interface-defined properties
     * will get copied. For example, some AlertMessage implementations may allow you to
     * provide a recipient list, but if this property is not already settable in the
     * interface itself, we will not make an attempt to retrieve the property from the
     * |copy|.
     */
    public DefaultAlertMessage(AlertMessage copy) {
        // Every instance field is taken through the AlertMessage getters, including the raw flag
        // word, so bits 16, 32 and 64 carry over even though the boolean constructor has no way to
        // set them.
        this.alertFlags = copy.getAlertFlags();
        this.system = copy.getSystem();
        this.path = copy.getPath();
        this.displayPath = copy.getDisplayPath();
        this.stateName = copy.getStateName();

        this.message = copy.getMessage();
        this.subject = copy.getMessageSubject();
        this.user = copy.getUser();
        this.notes = copy.getNotes();

        this.stateSeverity = copy.getStateSeverity();
        this.notificationMode = copy.getNotificationMode();
        this.timestamp = copy.getTimestamp();
        this.value = copy.getValue();
    }



    /**
     * Convenience constructor. Pass false for all alert status flags to
     * get no flags set.
     */
    public DefaultAlertMessage(final String system, final String path, final String stateName,
                               final AlertSeverity stateSeverity, final Double value,
                               final Date timestamp, final boolean isRegister, final boolean isActive,
                               final boolean isCleared, final boolean isAcked,
                               final String user, final String message, final String displayPath,
                               final String notes, final AlertNotificationMode notificationMode)
    {
        // Chained here only for its effect of setting the timestamp to now; the timestamp argument
        // assigned below replaces it, even when that argument is null.
        this();
        
        this.system = system;
        this.path = path;
        this.stateName = stateName;
        this.stateSeverity = stateSeverity;

        this.value = value;
        this.timestamp = timestamp;

        // flag bits: register = 1, active = 2, clear = 4, acknowledged = 8
        setAlertFlag(1, isRegister);
        // Each call sets or clears a single bit on a field that starts at 0, so passing false
        // everywhere leaves 0, and passing true everywhere gives 1+2+4+8 = 15.
        setAlertFlag(2, isActive);
        setAlertFlag(4, isCleared);
        setAlertFlag(8, isAcked);
        
        this.user = user;

        this.message = message;
        this.displayPath = displayPath;

        this.notes = notes;
        this.notificationMode = notificationMode;
    }



    public int getAlertFlags() {
        return alertFlags;
    }


    /**
     * Shorthand that only sets bits and never clears them.
     */
    public void setAlertFlag(int flag) {
        setAlertFlag(flag, true); 
    }

    
    /**
     * The flag is a mask and may hold several bits. Setting ORs it in, and clearing ANDs with its
     * complement; for example, flags 3 with flag 2 cleared gives 3 & ~2 = 1.
     */
    public void setAlertFlag(int flag, boolean value) {
        if (value) {
            alertFlags |= flag;
        }
        else {
            alertFlags &= ~flag;
        }
    }


    public String getMessageSubject() {
        return subject;
    }


    public void setMessageSubject(String value) {
        this.subject = value;
    }


    public String getMessage() { 
        return this.message;
    }


    public void setMessage(String message) {
        this.message = message;
    }


    public String getNotes() {
        return notes;
    }


    public void setNotes(String notes) {
        this.notes = notes;
    }


    public String getPath() {
        return path;
    }


    public void setPath(String path) {
        this.path = path;
    }


    public String getDisplayPath() {
        return displayPath;
    }


    public void setDisplayPath(String displayPath) {
        this.displayPath = displayPath;
    }


    public String getStateName() {
        return stateName;
    }


    public void setStateName(String stateName) {
        this.stateName = stateName;
    }


    public AlertSeverity getStateSeverity() {
        return stateSeverity;
    }


    public void setStateSeverity(AlertSeverity stateSeverity) {
        this.stateSeverity = stateSeverity;
    }


    public String getSystem() {
        return system;
    }


    public void setSystem(String system) {
        this.system = system;
    }


    public Date getTimestamp() {
        return timestamp;
    }


    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }


    public String getUser() {
        return user;
    }


    public void setUser(String user) {
        this.user = user;
    }


    public Double getValue() {
        return value;
    }


    public void setValue(Double value) {
        this.value = value;
    }


    public AlertNotificationMode getNotificationMode() {
        return notificationMode;
    }


    public void setNotificationMode(AlertNotificationMode notificationMode) {
        this.notificationMode = notificationMode;
    }


    /**
     * IsAcked checks to see if the Ack flag is set.
     */
    public boolean isAcknowledged() {
        // Only the acknowledged bit is tested and other bits are ignored, so flags 15 still
        // returns true.
        return ((alertFlags & 8) == 8);
    }



    /**
     *  isActive checks to see if the Active flag is set.
     */
    public boolean isActive() {
        return ((alertFlags & 2) == 2);
    }



    /**
     *  isClear checks to see if the Clear flag is set.
     */
    public boolean isCleared() {
        return ((alertFlags & 4) == 4);
    }



    /**
     * IsRegister checks to see if the Register flag is set.
     */
    public boolean isRegister() {
        return ((alertFlags & 1) == 1);
    }



    /**
     * Bits 16, 32 and 64 are read here but no constructor argument sets them; they arrive only
     * through setAlertFlag or the copy constructor.
     */
    public boolean isDeregister() {
        return ((alertFlags & 0x10) == 16);
    }


    
    public boolean suppressClearMessage() {
        return ((alertFlags & 0x20) == 32);
    }



    public boolean isUpdate() {
        return ((alertFlags & 0x40) == 64);
    }



    /**
     * A null system, path, state name, severity, value or timestamp prints as the text null
     * through StringBuilder.append, while a null subject or message is left out entirely. The
     * flags print as the decimal bit word, for example 10 for active and acknowledged.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(system).append(".").append(path).append(".").append(stateName);
        sb.append(" - ").append(alertFlags);
        sb.append(" - ").append(stateSeverity);
        sb.append(" - ").append(value);
        sb.append(" - ").append(timestamp);
        if (subject != null) sb.append(" - ").append(subject);
        if (message != null) sb.append(" - ").append(message);
        return sb.toString();
    }



}
