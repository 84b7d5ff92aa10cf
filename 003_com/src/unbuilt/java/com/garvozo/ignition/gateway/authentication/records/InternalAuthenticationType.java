/*
 * Registers the INTERNAL user source profile type. It builds an InternalUserSource from the
 * profile's password-policy settings, and it deletes the profile's own users and roles when the
 * profile record is destroyed. createNewProfile looks up InternalAuthProperties by the profile id
 * and uses built-in defaults when no row exists. onRecordDestroyed hands the destroyed record to
 * cleanupInternalAuth. That method deletes within the given PersistenceSession and then reports
 * the counts through the current web session.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.authentication.impl.InternalUserSource;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileType;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.List;

import fenmevik.dataset.SQuery;

/**
 * An authentication profile extension that works off internally defined roles and users.
 */
public class InternalAuthenticationType extends UserSourceProfileType {

    public static final String TYPE = "INTERNAL";

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return InternalAuthProperties.META;
    }

    /**
     * Cleanup keys everything off the profile id read from mainRecord, so it removes only users
     * and roles that belong to this profile.
     */
    @Override
    public void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord, PersistentRecord subRecord) {
        cleanupInternalAuth(session, mainRecord);
    }

    public InternalAuthenticationType() {
        super(TYPE);
    }

    @Override
    public UserSourceProfile createNewProfile(UserSourceProfileRecord profile, GatewayContext context) throws Exception {
        // Get the properties associated with this profile, if any are set.
        InternalAuthProperties props = context.getPersistenceInterface().find(InternalAuthProperties.META, profile.getId());

        // Defaults
        int pwdHistory = 0;
        int pwdMinLength = 1;
        int pwdComplexity = 1;
        int pwdMaxAge = 0;

        // When no settings row exists, the defaults stand: history 0, minimum length 1, complexity
        // 1 and maximum age 0. When a row exists, all four values come from it.
        if (props != null) {
            pwdHistory = props.getInt(InternalAuthProperties.PwdHistory);
            pwdMinLength = props.getInt(InternalAuthProperties.PwdMinLength);
            pwdComplexity = props.getInt(InternalAuthProperties.PwdComplexity);
            pwdMaxAge = props.getInt(InternalAuthProperties.PwdMaxAge);
        }

        UserSourceProfileKernel kernel = createKernel(profile, context);
        return new InternalUserSource(kernel, pwdHistory, pwdMinLength, pwdComplexity, pwdMaxAge);
    }

    static void cleanupInternalAuth(PersistenceSession session, PersistentRecord mainRecord) {
        long profileId = mainRecord.getLong(UserSourceProfileRecord.Id);

        // This user list is kept after the loop because its size is reported as the deleted-user
        // count.
        List<InternalUserRecord> users = session.query(new SQuery<InternalUserRecord>(InternalUserRecord.META).eq(InternalUserRecord.ProfileId, profileId));
        // For each user, the role mappings, contact info, extra properties and schedule
        // adjustments are deleted first, and only then the user record. No dependent row is left
        // pointing at a removed user.
        for (InternalUserRecord userRec : users) {
            SQuery<InternalUserRoleMapping> findExistingGroups = new SQuery<InternalUserRoleMapping>(InternalUserRoleMapping.META)
                .eq(InternalUserRoleMapping.UserId, userRec.getUserId());
            List<InternalUserRoleMapping> existingGroups = session.query(findExistingGroups);
            for (InternalUserRoleMapping map : existingGroups) {
                map.deleteRecord();
            }

            SQuery<InternalContactInfoRecord> query = new SQuery<InternalContactInfoRecord>(InternalContactInfoRecord.META)
                .eq(InternalContactInfoRecord.UserId, userRec.getUserId());
            List<InternalContactInfoRecord> existingCI = session.query(query);
            for (InternalContactInfoRecord rec : existingCI) {
                rec.deleteRecord();
            }
            
            SQuery<InternalUserExtraPropsRecord> extraPropsQuery = new SQuery<InternalUserExtraPropsRecord>(InternalUserExtraPropsRecord.META)
            	.eq(InternalUserExtraPropsRecord.UserId, userRec.getUserId());
            List<InternalUserExtraPropsRecord> extraPropsRecords = session.query(extraPropsQuery);
            for (InternalUserExtraPropsRecord record : extraPropsRecords) {
            	record.deleteRecord();
            }

            SQuery<InternalScheduleAdjustmentRecord> adjustmentsQuery = new SQuery<InternalScheduleAdjustmentRecord>(InternalScheduleAdjustmentRecord.META)
                .eq(InternalScheduleAdjustmentRecord.UserId, userRec.getUserId());
            List<InternalScheduleAdjustmentRecord> adjustments = session.query(adjustmentsQuery);
            for (InternalScheduleAdjustmentRecord record : adjustments) {
                record.deleteRecord();
            }

            userRec.deleteRecord();
        }

        // Roles are deleted last, after the role mappings of every user in this profile have been
        // removed.
        SQuery<InternalRoleRecord> query = new SQuery<InternalRoleRecord>(InternalRoleRecord.META).eq(InternalRoleRecord.ProfileId, profileId);
        List<InternalRoleRecord> roles = session.query(query);
        for (InternalRoleRecord rec : roles) {
            rec.deleteRecord();
        }

        // The counts are the sizes of the lists queried above, which are the numbers of users and
        // roles deleted.
        IgnitionSession.get().info(BundleUtil.get().getString("Config.Authentication.Profiles.DeletedUsersAndRoles", users.size(), roles.size()));
    }
}
