package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 *
 * This defines a new type of Audit Profile. Its main function is to instantiate
 * new AuditProfiles when an end user defines a new Audit Profile record
 * within Ignition. Each plug-in wishing to provide an Audit Profile
 * implementation must sub-class this class.
 *
 *
 * @see com.garvozo.ignition.gateway.audit.AuditProfile
 *
 */
public abstract class AuditProfileType extends BaseExtensionPointType {

    /**
     * Takes the name and description exactly as given, with no resource-key lookup.
     */
    public AuditProfileType(String id, String name, String description) {
        super(id, name, description);
    }

    public AuditProfileType(String id) {
        // Builds resource keys for the display text instead of literal text. For id "DB" the keys
        // are "AuditProfileTypes.DB.Display" and "AuditProfileTypes.DB.Description".
        super(id, "AuditProfileTypes." + id + ".Display", "AuditProfileTypes." + id + ".Description");
    }

    /**
     * Used by the platform to signal to an Audit Plugin Implementation
     * that we want to create a new instance of an Access Control profile
     * which handles Designer Auditing.
     *
     * @param profile The definition record that describes an Audit profile.
     * @param context The GatewayContext that allows access to the platform.
     * @return The AuditProfile is the instantiation of the Audit profile
     * definition record, and handles the business of auditing.
     *
     * @throws Exception Thrown when issues occur
     *   within the context and runtime, and an audit profile can't
     *   be instantiated.
     */
    public abstract AuditProfile createNewProfile(AuditProfileRecord profile, GatewayContext context) throws Exception;
}
