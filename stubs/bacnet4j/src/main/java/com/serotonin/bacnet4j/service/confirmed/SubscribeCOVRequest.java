// Stand-in for com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.Objects;

/** Subscribes to (or, with no notification flag and lifetime, cancels) the change-of-value notifications of an object. */
public class SubscribeCOVRequest extends ConfirmedRequestService {
    private final UnsignedInteger subscriberProcessIdentifier;
    private final ObjectIdentifier monitoredObjectIdentifier;
    private final com.serotonin.bacnet4j.type.primitive.Boolean issueConfirmedNotifications;
    private final UnsignedInteger lifetime;

    public SubscribeCOVRequest(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier monitoredObjectIdentifier, com.serotonin.bacnet4j.type.primitive.Boolean issueConfirmedNotifications, UnsignedInteger lifetime) {
        this.subscriberProcessIdentifier = subscriberProcessIdentifier;
        this.monitoredObjectIdentifier = monitoredObjectIdentifier;
        this.issueConfirmedNotifications = issueConfirmedNotifications;
        this.lifetime = lifetime;
    }

    public UnsignedInteger getSubscriberProcessIdentifier() {
        return subscriberProcessIdentifier;
    }

    public ObjectIdentifier getMonitoredObjectIdentifier() {
        return monitoredObjectIdentifier;
    }

    public com.serotonin.bacnet4j.type.primitive.Boolean getIssueConfirmedNotifications() {
        return issueConfirmedNotifications;
    }

    public UnsignedInteger getLifetime() {
        return lifetime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubscribeCOVRequest x && Objects.equals(x.subscriberProcessIdentifier, subscriberProcessIdentifier) && Objects.equals(x.monitoredObjectIdentifier, monitoredObjectIdentifier) && Objects.equals(x.issueConfirmedNotifications, issueConfirmedNotifications) && Objects.equals(x.lifetime, lifetime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subscriberProcessIdentifier, monitoredObjectIdentifier, issueConfirmedNotifications, lifetime);
    }

    @Override
    public String toString() {
        return "SubscribeCOVRequest [" + "subscriberProcessIdentifier=" + subscriberProcessIdentifier + ", " + "monitoredObjectIdentifier=" + monitoredObjectIdentifier + ", " + "issueConfirmedNotifications=" + issueConfirmedNotifications + ", " + "lifetime=" + lifetime + "]";
    }
}
