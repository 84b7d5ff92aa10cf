package com.garvozo.ignition.gateway.sqltags.contexts;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.gateway.opc.SubscribableNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects nodes to unsubscribe and alerts to deregister, plus the quality to give the tags on
 * shutdown.
 */
public class TagUninitializeContext extends TagContext {
    private final List<SubscribableNode> unsubscribeList = new ArrayList<SubscribableNode>();
    private final List<AlertMessage> deRegAlerts = new ArrayList<AlertMessage>();
    private DataQuality shutdownQuality = DataQuality.CONFIG_ERROR;
    
    public TagUninitializeContext() {
    }

    /**
     * Creates a context with the quality to apply to the provider's tags on shutdown.
     * @param quality The desired quality for this provider's tags. The default is
     *                {@link DataQuality#CONFIG_ERROR}.
     */
    public TagUninitializeContext(DataQuality quality) {
        this.shutdownQuality = quality;
    }

    /**
     * Defaults to CONFIG_ERROR unless set by the constructor or setter.
     */
    public DataQuality getShutdownQuality() {
        return shutdownQuality;
    }

    public void setShutdownQuality(DataQuality quality) {
        shutdownQuality = quality;
    }

    public List<SubscribableNode> getUnsubscribeList() {
        return Collections.unmodifiableList(unsubscribeList);
    }

    /**
     * Returns the live list, so callers can change it; the unsubscribe list is read-only.
     */
    public List<AlertMessage> getAlertDeregistrationMessages() {
        return deRegAlerts;
    }

    /**
     * Add an OPC Node to unsubscribe when this context is completed.
     * @param node The OPC Node to unsubscribe when context is completed.
     */
    public void unsubscribe(SubscribableNode node) {
        unsubscribeList.add(node);
    }
    
    public void deregisterAlert(AlertMessage msg) {
        deRegAlerts.add(msg);
    }

    @Override
    public void reset() {
        // The shutdown quality is kept across reset.
        super.reset();
        unsubscribeList.clear();
        deRegAlerts.clear();
    }
}
