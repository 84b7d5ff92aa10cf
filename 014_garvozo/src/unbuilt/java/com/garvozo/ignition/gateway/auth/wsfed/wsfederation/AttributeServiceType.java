package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeServiceType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AttributeServiceType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://docs.oasis-open.org/wsfed/federation/200706}WebServiceDescriptorType">
 *       &lt;sequence>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}AttributeServiceEndpoint" maxOccurs="unbounded"/>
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
@XmlType(name = "AttributeServiceType", propOrder = {
    "attributeServiceEndpoint",
    "singleSignOutNotificationEndpoint"
})
public class AttributeServiceType
    extends WebServiceDescriptorType
{

    // At least one endpoint is expected by the schema; that is not checked when marshalling.
    @XmlElement(name = "AttributeServiceEndpoint", required = true)
    protected List<EndpointType> attributeServiceEndpoint;
    // Optional list; its order after attributeServiceEndpoint follows propOrder.
    @XmlElement(name = "SingleSignOutNotificationEndpoint")
    protected List<EndpointType> singleSignOutNotificationEndpoint;

    /**
     * Gets the value of the attributeServiceEndpoint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attributeServiceEndpoint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttributeServiceEndpoint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointType }
     * 
     * 
     */
    public List<EndpointType> getAttributeServiceEndpoint() {
        // Created on demand so the getter never returns null.
        if (attributeServiceEndpoint == null) {
            attributeServiceEndpoint = new ArrayList<EndpointType>();
        }
        // Changes made through the returned list change this object directly.
        return this.attributeServiceEndpoint;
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
        // Lazy creation as above; an empty list produces no elements.
        if (singleSignOutNotificationEndpoint == null) {
            singleSignOutNotificationEndpoint = new ArrayList<EndpointType>();
        }
        return this.singleSignOutNotificationEndpoint;
    }

}
