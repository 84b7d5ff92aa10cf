/*
 * Validates a text field that holds a named query resource path, adding one rule to the inherited
 * path check: the query it names must be an update query. An empty message means the value is
 * valid, and the type check runs only after the parent check has passed.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Optional;

import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class UpdateNamedQueryTypeValidated extends ProjectResourcePathValidatedTextField {

    private final transient DesignerContext context;
    private final String updateOnlyKey;

    public UpdateNamedQueryTypeValidated(
        DesignerContext context,
        JTextField jTextField,
        ResourceType resourceType,
        String notFoundKey,
        String updateOnlyKey
    ) {
        super(context, jTextField, resourceType, notFoundKey);
        this.context = context;
        this.updateOnlyKey = updateOnlyKey;
    }

    @Override
    protected String validate(String textValue) {
        String ret = super.validate(textValue);

        if (StringUtils.isEmpty(ret)) {
            NamedQuery namedQuery = getNamedQuery(textValue);

            // A path that names no resource, or whose resource fails to deserialize, yields null
            // and adds no message, so only a loaded query of another type is rejected.
            if (namedQuery != null && !NamedQuery.Type.UpdateQuery.equals(namedQuery.getType())) {
                ret = BundleUtil.i18n(updateOnlyKey);
            }
        }

        return ret;
    }

    private NamedQuery getNamedQuery(String namedQueryPath) {
        return Optional.ofNullable(namedQueryPath)
            .filter(StringUtils::isNotEmpty)
            .flatMap(path -> context.getProject().getResource(NamedQuery.RESOURCE_TYPE.subPath(path)))
            .map(resource -> {
                try {
                    // Any deserialization failure is swallowed and mapped to null, which
                    // Optional.map turns into an empty result.
                    return NamedQuery.fromResource(resource, context.createDeserializer());
                } catch (Exception ignored) { }
                return null;
            }).orElse(null);
    }

}
