package com.garvozo.ignition.gateway.gan.security.config;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A class used to display a secured entity in the config page. This record
 * is different from the annotated classes in the "gan.security" package and has
 * different data that is much more helpful in display and storage. 
 *
 */
public class SecuredEntityPolicyModel implements Serializable {

    private String entityId;
    private LocalizedString entityName;
    private LocalizedString entityDesc;
    private List<DescriptiveProperty<?>> availableProps;
    private PropertySet policy;

    public SecuredEntityPolicyModel(String entityId, String entityName,
                                    String entityDesc,
                                    List<DescriptiveProperty<?>> availableProps,
                                    PropertySet policy){
        this.entityId = entityId;
        // A blank or null display name falls back to the raw entity id, so the config page always
        // has a label.
        this.entityName = StringUtils.isBlank(entityName) ? LocalizedString.createRaw(entityId) :
                new LocalizedString(entityName);
        // A null description stays null, while an empty one is still wrapped.
        this.entityDesc = (entityDesc == null) ? null : new LocalizedString(entityDesc);
        this.availableProps = availableProps;
        // The policy is copied into a new BasicPropertySet, so later edits to the caller's set do
        // not change this model.
        this.policy = new BasicPropertySet(policy);
    }

    public String getEntityId() { return entityId; }
    public LocalizedString getEntityName() { return entityName; }
    public LocalizedString getEntityDesc() { return entityDesc; }
    public List<DescriptiveProperty<?>> getAvailableProps() { return availableProps; }
    public PropertySet getPolicy() { return policy; }

}
