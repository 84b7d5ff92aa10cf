package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ApplicationServiceType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ApplicationServiceType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://docs.oasis-open.org/wsfed/federation/200706}WebServiceDescriptorType">
 *       &lt;sequence>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}ApplicationServiceEndpoint" maxOccurs="unbounded"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}SingleSignOutNotificationEndpoint" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}PassiveRequestorEndpoint" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationServiceType", propOrder = {
    "applicationServiceEndpoint",
    "singleSignOutNotificationEndpoint",
    "passiveRequestorEndpoint"
})
public class ApplicationServiceType
    extends WebServiceDescriptorType
{

    // Required with no minOccurs, so the schema expects at least one entry, but an empty list is
    // still marshalled without complaint.
    @XmlElement(name = "ApplicationServiceEndpoint", required = true)
    protected List<EndpointType> applicationServiceEndpoint;
    // Optional, and the same element name is used by the sibling service types; an empty list
    // writes no elements.
    @XmlElement(name = "SingleSignOutNotificationEndpoint")
    protected List<EndpointType> singleSignOutNotificationEndpoint;
    // Optional; it shares the EndpointType item type with the two lists above.
    @XmlElement(name = "PassiveRequestorEndpoint")
    protected List<EndpointType> passiveRequestorEndpoint;

    /**
     * Gets the value of the applicationServiceEndpoint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the applicationServiceEndpoint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getApplicationServiceEndpoint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     * 
     * 
     */
    public List<EndpointType> getApplicationServiceEndpoint() {
        // The list is created on first access, so callers never see null; a list left empty writes
        // nothing.
        if (applicationServiceEndpoint == null) {
            applicationServiceEndpoint = new ArrayList<EndpointType>();
        }
        // The live list is returned, so callers that add or remove entries change what is
        // marshalled.
        return this.applicationServiceEndpoint;
    }

    /**
     * Gets the value of the singleSignOutNotificationEndpoint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the singleSignOutNotificationEndpoint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSingleSignOutNotificationEndpoint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     * 
     * 
     */
    public List<EndpointType> getSingleSignOutNotificationEndpoint() {
        // Lazy creation as above; calling the getter alone does not add any element to the output.
        if (singleSignOutNotificationEndpoint == null) {
            singleSignOutNotificationEndpoint = new ArrayList<EndpointType>();
        }
        return this.singleSignOutNotificationEndpoint;
    }

    /**
     * Gets the value of the passiveRequestorEndpoint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the passiveRequestorEndpoint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPassiveRequestorEndpoint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     * 
     * 
     */
    public List<EndpointType> getPassiveRequestorEndpoint() {
        // Lazy creation as above, so callers may add to the result without checking for null.
        if (passiveRequestorEndpoint == null) {
            passiveRequestorEndpoint = new ArrayList<EndpointType>();
        }
        return this.passiveRequestorEndpoint;
    }

}
