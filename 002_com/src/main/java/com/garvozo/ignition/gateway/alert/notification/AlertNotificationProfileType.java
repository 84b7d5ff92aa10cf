/*
 * Base for notification profile types. Each concrete type supplies a factory that turns a stored
 * record and the gateway context into a live profile.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class AlertNotificationProfileType extends BaseExtensionPointType {

    public AlertNotificationProfileType(String typeId, String name, String description) {
        super(typeId, name, description);
    }

    /**
     * Resolves the display name and description from resource bundle keys built from typeId; for
     * example, typeId email looks up AlertNotificationProfileTypes.email.Display and
     * AlertNotificationProfileTypes.email.Description.
     */
    public AlertNotificationProfileType(String typeId, GatewayContext context) {
        super(typeId,
            BundleUtil.get().getString("AlertNotificationProfileTypes." + typeId + ".Display"),
            BundleUtil.get().getString("AlertNotificationProfileTypes." + typeId + ".Description"));
    }

    public abstract AlertNotificationProfile createNewProfile(
        AlertNotificationProfileRecord record, GatewayContext context)
        throws Exception;
}
