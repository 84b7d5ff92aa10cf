/*
 * Validator for a named-query path field. It first applies the parent's resource-path checks, and
 * if those pass, it rejects a query whose type is not UpdateQuery, using the message found under
 * updateOnlyKey. A path whose resource cannot be loaded or deserialized yields no named query, so
 * it passes the type check.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Optional;

import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the {@link ProjectResourcePathValidatedTextField} to also check and make sure the passed in named query is a type {@link
 * com.garvozo.ignition.common.db.namedquery.NamedQuery.Type#UpdateQuery}.
 */
public class UpdateNamedQueryTypeValidated extends ProjectResourcePathValidatedTextField {

    private final transient DesignerContext context;
    private final String updateOnlyKey;

    public UpdateNamedQueryTypeValidated(DesignerContext context, JTextField field, ResourceType resourceType, String notFoundKey,
            String updateOnlyKey) {
        super(context, field, resourceType, notFoundKey);
        this.context = context;
        this.updateOnlyKey = updateOnlyKey;
    }

    protected String validate(String textValue) {
        String ret = super.validate(textValue);
        // An empty parent result means the path is valid; the type check runs only then, so a
        // parent error takes precedence.
        if (StringUtils.isEmpty(ret)) {
            NamedQuery namedQuery = getNamedQuery(textValue);
            if (namedQuery != null && !NamedQuery.Type.UpdateQuery.equals(namedQuery.getType())) {
                ret = BundleUtil.i18n(updateOnlyKey);
            }
        }
                
        return ret;
    }
    
    /**
     * A null or empty path, a missing resource, or any exception from deserialization all produce
     * null.
     */
    private NamedQuery getNamedQuery(String namedQueryPath) {
        return Optional.ofNullable(namedQueryPath)
            .filter(StringUtils::isNotEmpty)
            .flatMap(path -> context.getProject().getResource(NamedQuery.RESOURCE_TYPE.subPath(path)))
            .map(resource -> {
                try {
                    return NamedQuery.fromResource(resource, context.createDeserializer());
                } catch (Exception ignored) {
                    return null;
                }
            })
            .orElse(null);
    }
}
