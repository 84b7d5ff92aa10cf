/*
 * Supplies the "INTERNAL" user source type, which builds an InternalUserSource straight from the
 * profile record and has no settings record of its own. When a profile record is destroyed,
 * cleanupInternalAuth deletes everything the type owns for that profile. For each user it first
 * removes role mappings, contact info, schedule adjustments and extra properties, then the user
 * itself. After that it removes the profile's roles and reports the counts to the current web
 * session.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.authentication.impl.InternalUserSource;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileType;
import com.garvozo.ignition.gateway.web.SRSession;

import java.util.List;

import fenmevik.dataset.SQuery;

public class InternalAuthenticationType extends UserSourceProfileType {

    /**
     * The key passed to the base type, used to match profiles to this type.
     */
    public static final String TYPE = "INTERNAL";

    public InternalAuthenticationType() {
        super(TYPE);
    }

    @Override
    public UserSourceProfile createNewProfile(UserSourceProfileRecord profile, GatewayContext context) throws Exception {
        // Uses only the profile's id, name and cache timeout, because this type has no settings
        // record.
        return new InternalUserSource(context, profile.getId(), profile.getName(), profile.getCacheValidationTimeout());
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        // Returns null because there is no settings record type.
        return null;
    }

    @Override
    public void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord, PersistentRecord subRecord) {
        cleanupInternalAuth(session, mainRecord);
    }

    /**
     * This will remove all Internal user and role records associated with the profile whose record is provided.
     * 
     * @param session a Persistence session from which to find the records
     * @param mainRecord the record of the profile to destroy.
     */
    public static void cleanupInternalAuth(PersistenceSession session, PersistentRecord mainRecord) {
        // Reads UserSourceProfileRecord.Id, so mainRecord must be a profile record.
        long profileId = mainRecord.getLong(UserSourceProfileRecord.Id);
        // User records
        List<InternalUserRecord> users = session.query(new SQuery<InternalUserRecord>(InternalUserRecord.META).eq(
            InternalUserRecord.ProfileId, profileId));

        // Role mappings, contact info, schedule adjustments and extra props are deleted before the
        // user that owns them.
        for (InternalUserRecord userRec : users) {
            // Find existing groups for this user
            SQuery<InternalUserRoleMapping> findExistingGroups = new SQuery<InternalUserRoleMapping>(InternalUserRoleMapping.META)
                    .eq(InternalUserRoleMapping.UserId, userRec.getUserId());
            // Dependent rows are matched on the user's own id, not the profile id.
            List<InternalUserRoleMapping> existingGroups = session.query(findExistingGroups);
            for (InternalUserRoleMapping map : existingGroups) {
                map.deleteRecord();
            }

            // Find existing ContactInfo for this user
            SQuery<InternalContactInfoRecord> query = new SQuery<InternalContactInfoRecord>(InternalContactInfoRecord.META)
                    .eq(InternalContactInfoRecord.UserId, userRec.getUserId());
            List<InternalContactInfoRecord> existingCI = session.query(query);
            for (InternalContactInfoRecord rec : existingCI) {
                rec.deleteRecord();
            }

            SQuery<InternalScheduleAdjustmentRecord> adjustmentsQuery = new SQuery<InternalScheduleAdjustmentRecord>(InternalScheduleAdjustmentRecord.META)
                    .eq(InternalScheduleAdjustmentRecord.UserId, userRec.getUserId());
            List<InternalScheduleAdjustmentRecord> adjustments = session.query(adjustmentsQuery);
            for (InternalScheduleAdjustmentRecord rec : adjustments) {
                rec.deleteRecord();
            }

            SQuery<InternalUserExtraPropsRecord> extraPropsQuery = new SQuery<InternalUserExtraPropsRecord>(InternalUserExtraPropsRecord.META)
                    .eq(InternalUserExtraPropsRecord.UserId, userRec.getUserId());
            List<InternalUserExtraPropsRecord> extraProps = session.query(extraPropsQuery);
            for (InternalUserExtraPropsRecord rec : extraProps) {
                rec.deleteRecord();
            }

            // The user row is deleted only after all four kinds of row that point at it.
            userRec.deleteRecord();
        }

        // Role records
        SQuery<InternalRoleRecord> query = new SQuery<InternalRoleRecord>(InternalRoleRecord.META).eq(
            InternalRoleRecord.ProfileId, profileId);
        // Roles are deleted after the users. By then the per-user loop has already removed each
        // user's role mappings.
        List<InternalRoleRecord> roles = session.query(query);
        for (InternalRoleRecord rec : roles) {
            rec.deleteRecord();
        }

        // Both counts are sizes of lists taken before deletion, so they give the number of users
        // and roles removed. Example: 3 users and 2 roles report 3 and 2.
        SRSession.get().info(
            BundleUtil.get().getString("Config.Authentication.Profiles.DeletedUsersAndRoles", users.size(),
                roles.size()));
    }

}
