package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import com.garvozo.ignition.gateway.auth.wsfed.authz.ClaimType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for ClaimTypesOfferedType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClaimTypesOfferedType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/authorization/200706}ClaimType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;anyAttribute processContents='lax' namespace='##other'/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClaimTypesOfferedType", propOrder = {
    "claimType"
})
public class ClaimTypesOfferedType {

    // The item type comes from the authz package, so the namespace must stay explicit to match
    // that element.
    @XmlElement(name = "ClaimType", namespace = "http://docs.oasis-open.org/wsfed/authorization/200706", required = true)
    protected List<ClaimType> claimType;
    // Keeps unknown attributes from other namespaces so they survive a read and write round trip.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the claimType property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the claimType property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getClaimType().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ClaimType }
     * 
     * 
     */
    public List<ClaimType> getClaimType() {
        // Lazy creation; the schema expects one or more entries, which is not enforced.
        if (claimType == null) {
            claimType = new ArrayList<ClaimType>();
        }
        // Callers change this object directly through the returned list.
        return this.claimType;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     * 
     * <p>
     * the map is keyed by the name of the attribute and 
     * the value is the string value of the attribute.
     * 
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     * 
     * 
     * @return
     *     always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        // The live map is returned, never null.
        return otherAttributes;
    }

}
