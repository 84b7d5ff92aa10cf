package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly rather than the getters, so the lazy list creation in the getters
 * never runs during unmarshalling. propOrder fixes the order of the child elements when
 * marshalling and must list every bound element field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "SecurityTokenServiceType", propOrder = {
        "securityTokenServiceEndpoint",
        "singleSignOutSubscriptionEndpoint",
        "singleSignOutNotificationEndpoint",
        "passiveRequestorEndpoint"
})
public class SecurityTokenServiceType
        extends WebServiceDescriptorType
{

    // Marked required, but an empty list still marshals to no elements at all. The required flag
    // is not enforced unless schema validation is turned on.
    @XmlElement(name = "SecurityTokenServiceEndpoint", required = true)
    protected List<EndpointType> securityTokenServiceEndpoint;
    // Repeated elements bind to one list in document order. A field left null means the element
    // was absent.
    @XmlElement(name = "SingleSignOutSubscriptionEndpoint")
    protected List<EndpointType> singleSignOutSubscriptionEndpoint;
    @XmlElement(name = "SingleSignOutNotificationEndpoint")
    protected List<EndpointType> singleSignOutNotificationEndpoint;
    @XmlElement(name = "PassiveRequestorEndpoint")
    protected List<EndpointType> passiveRequestorEndpoint;

    /**
     * Gets the value of the securityTokenServiceEndpoint property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the securityTokenServiceEndpoint property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSecurityTokenServiceEndpoint().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     */
    public List<EndpointType> getSecurityTokenServiceEndpoint() {
        // Lazy creation means callers never see null. Once any getter has been called, though, an
        // absent element and an empty list look the same.
        if (securityTokenServiceEndpoint == null) {
            securityTokenServiceEndpoint = new ArrayList<EndpointType>();
        }
        // The live list is returned, so callers add items to it directly.
        return this.securityTokenServiceEndpoint;
    }

    /**
     * Gets the value of the singleSignOutSubscriptionEndpoint property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the singleSignOutSubscriptionEndpoint property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSingleSignOutSubscriptionEndpoint().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     */
    public List<EndpointType> getSingleSignOutSubscriptionEndpoint() {
        // Same lazy pattern. The field stays null until first read, and marshalling a null list
        // writes nothing.
        if (singleSignOutSubscriptionEndpoint == null) {
            singleSignOutSubscriptionEndpoint = new ArrayList<EndpointType>();
        }
        return this.singleSignOutSubscriptionEndpoint;
    }

    /**
     * Gets the value of the singleSignOutNotificationEndpoint property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the singleSignOutNotificationEndpoint property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSingleSignOutNotificationEndpoint().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     */
    public List<EndpointType> getSingleSignOutNotificationEndpoint() {
        // Creating the list on read lets callers append without a null check.
        if (singleSignOutNotificationEndpoint == null) {
            singleSignOutNotificationEndpoint = new ArrayList<EndpointType>();
        }
        return this.singleSignOutNotificationEndpoint;
    }

    /**
     * Gets the value of the passiveRequestorEndpoint property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the passiveRequestorEndpoint property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPassiveRequestorEndpoint().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     */
    public List<EndpointType> getPassiveRequestorEndpoint() {
        // Same lazy pattern. Any list created here holds only EndpointType items.
        if (passiveRequestorEndpoint == null) {
            passiveRequestorEndpoint = new ArrayList<EndpointType>();
        }
        return this.passiveRequestorEndpoint;
    }

}
