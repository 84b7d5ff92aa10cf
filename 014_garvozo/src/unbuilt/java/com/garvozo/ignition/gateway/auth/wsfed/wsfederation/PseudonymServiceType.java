package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PseudonymServiceType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PseudonymServiceType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://docs.oasis-open.org/wsfed/federation/200706}WebServiceDescriptorType">
 *       &lt;sequence>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}PseudonymServiceEndpoint" maxOccurs="unbounded"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}SingleSignOutNotificationEndpoint" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PseudonymServiceType", propOrder = {
    "pseudonymServiceEndpoint",
    "singleSignOutNotificationEndpoint"
})
public class PseudonymServiceType
    extends WebServiceDescriptorType
{

    // At least one endpoint is expected by the schema; this is not enforced.
    @XmlElement(name = "PseudonymServiceEndpoint", required = true)
    protected List<EndpointType> pseudonymServiceEndpoint;
    // An optional list; its output order follows propOrder.
    @XmlElement(name = "SingleSignOutNotificationEndpoint")
    protected List<EndpointType> singleSignOutNotificationEndpoint;

    /**
     * Gets the value of the pseudonymServiceEndpoint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pseudonymServiceEndpoint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPseudonymServiceEndpoint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     * 
     * 
     */
    public List<EndpointType> getPseudonymServiceEndpoint() {
        // Created on first access so callers never see null.
        if (pseudonymServiceEndpoint == null) {
            pseudonymServiceEndpoint = new ArrayList<EndpointType>();
        }
        // Live list, so callers change this object directly.
        return this.pseudonymServiceEndpoint;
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
        // Lazy creation; an empty list writes nothing.
        if (singleSignOutNotificationEndpoint == null) {
            singleSignOutNotificationEndpoint = new ArrayList<EndpointType>();
        }
        return this.singleSignOutNotificationEndpoint;
    }

}
