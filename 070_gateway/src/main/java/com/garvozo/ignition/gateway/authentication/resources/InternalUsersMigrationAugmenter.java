/*
 * Turns legacy internal user-source rows into one users.json resource during config migration. For
 * a profile of type INTERNAL or ADHYBRID, augment loads the profile's unmigrated users and, for
 * each, their extra properties, contact infos, role mappings and schedule adjustments, and passes
 * them to getUserResource to build a user resource. It then loads the profile's unmigrated roles.
 * Every record it reads has its Migrated flag set on the record object, and its queries skip rows
 * already flagged. getMetaMigrationPairs reports the same six record types and flags.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.authentication.impl.InternalUserStore;
import com.garvozo.ignition.gateway.authentication.records.InternalContactInfoRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalScheduleAdjustmentRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserExtraPropsRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SFieldBoolean;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

public class InternalUsersMigrationAugmenter implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {

    /**
     * True only when the user's referenced profile row has type INTERNAL, so users under an
     * ADHYBRID profile return false and get a null UUID.
     */
    private static boolean isPureInternalUser(InternalUserRecord userRecord) {
        SRecordInstance reference = userRecord.findReference(InternalUserRecord.Profile);
        return StringUtils.equals("INTERNAL", reference.getString(UserSourceProfileRecord.Type));
    }

    /**
     * Returns the role's stored MigratedUuid, or on a blank value (null, empty or whitespace)
     * makes a random UUID and writes it back to the record. Because of that write-back, a later
     * call on a record that now holds the value returns it instead of generating another.
     */
    private static String generateUuid(InternalRoleRecord roleRecord) {
        String uuid = roleRecord.getString(InternalRoleRecord.MigratedUuid);
        if (StringUtils.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            roleRecord.setString(InternalRoleRecord.MigratedUuid, uuid);
        }
        return uuid;
    }

    /**
     * Acts only on INTERNAL and ADHYBRID profiles; for any other type nothing is put into
     * resourceBuilder.
     */
    @Override
    public void augment(
        MigrationContext context,
        PersistentRecord profileRecord,
        @Nullable PersistentRecord settingsRecord,
        ResourceBuilder resourceBuilder
    ) {

        // One timestamp serves as both the created and the last-modified date for every user and
        // role built in this call.
        Date now = new Date();
        String profileType = profileRecord.getString(UserSourceProfileRecord.Type);

        if (StringUtils.equals(profileType, "INTERNAL") || StringUtils.equals(profileType, "ADHYBRID")) {
            // Selects this profile's users whose Migrated flag is false, so rows flagged by an
            // earlier pass are left out.
            List<InternalUserRecord> userRecords = context.getPersistenceSession().query(new SQuery<>(InternalUserRecord.META, SSelectMode.SALL)
                .eq(InternalUserRecord.ProfileId, profileRecord.getLong(UserSourceProfileRecord.Id))
                .eq(InternalUserRecord.Migrated, false));

            List<InternalUserResource> userResources = new ArrayList<>();
            for (InternalUserRecord userRecord : userRecords) {
                long userId = userRecord.getLong(InternalUserRecord.UserId);
                // Each child query matches on this user's id and an unset Migrated flag; an empty
                // result gives an empty list in the user resource.
                List<InternalUserExtraPropsRecord> extraPropsRecords = context.getPersistenceSession().query(new SQuery<>(InternalUserExtraPropsRecord.META, SSelectMode.SALL)
                    .eq(InternalUserExtraPropsRecord.UserId, userId)
                    .eq(InternalUserExtraPropsRecord.Migrated, false));

                List<InternalContactInfoRecord> contactInfoRecords = context.getPersistenceSession().query(new SQuery<>(InternalContactInfoRecord.META, SSelectMode.SALL)
                    .eq(InternalContactInfoRecord.UserId, userId)
                    .eq(InternalContactInfoRecord.Migrated, false));

                List<InternalUserRoleMapping> roleMappingRecords = context.getPersistenceSession().query(new SQuery<>(InternalUserRoleMapping.META, SSelectMode.SALL)
                    .eq(InternalUserRoleMapping.UserId, userId)
                    .eq(InternalUserRoleMapping.Migrated, false));

                List<InternalScheduleAdjustmentRecord> scheduleAdjustmentRecords = context.getPersistenceSession()
                    .query(new SQuery<>(InternalScheduleAdjustmentRecord.META, SSelectMode.SALL)
                        .eq(InternalScheduleAdjustmentRecord.UserId, userId)
                        .eq(InternalScheduleAdjustmentRecord.Migrated, false));

                // Besides building the resource, getUserResource flags the user and all four child
                // lists as migrated.
                userResources.add(getUserResource(userRecord, extraPropsRecords, contactInfoRecords, roleMappingRecords, scheduleAdjustmentRecords, now));
            }

            // Roles are read after users, so role mappings resolved in the user loop may already
            // have stored a MigratedUuid through generateUuid.
            List<InternalRoleRecord> roleRecords = context.getPersistenceSession().query(new SQuery<>(InternalRoleRecord.META, SSelectMode.SALL)
                .eq(InternalRoleRecord.ProfileId, profileRecord.getLong(UserSourceProfileRecord.Id))
                .eq(InternalRoleRecord.Migrated, false));

            List<InternalRoleResource> roleResources = new ArrayList<>();
            for (InternalRoleRecord roleRecord : roleRecords) {
                roleResources.add(new InternalRoleResource(
                    generateUuid(roleRecord),
                    roleRecord.getString(InternalRoleRecord.Rolename),
                    roleRecord.getString(InternalRoleRecord.Description),
                    now,
                    now)
                );
                // The flag is set only after the role's UUID has been taken.
                roleRecord.setBoolean(InternalRoleRecord.Migrated, true);
            }

            // The key equals UsersJsonResource.USERS_JSON. Building UsersJsonResource runs its
            // checks first, so a duplicate name or UUID, or a user role UUID missing from roles,
            // throws UsersJsonResourceException and nothing is put. With no users and no roles, a
            // file with two empty lists is still written.
            resourceBuilder.putData("users.json", InternalUserStore.GSON.toJson(new UsersJsonResource(userResources, roleResources)));
        }
    }

    /**
     * Maps one user and its child records to a resource, then marks all of them migrated.
     */
    private InternalUserResource getUserResource(
        InternalUserRecord userRecord,
        List<InternalUserExtraPropsRecord> extraPropsRecords,
        List<InternalContactInfoRecord> contactInfoRecords,
        List<InternalUserRoleMapping> roleMappingRecords,
        List<InternalScheduleAdjustmentRecord> scheduleAdjustmentRecords,
        Date now
    ) {

        // A user under an INTERNAL profile takes its numeric id as UUID, so id 42 becomes "42".
        // The password history is a comma-separated string: null becomes "", which splits to an
        // empty list, and StringUtils.split drops empty tokens, so "a,,b" gives [a, b]. The
        // password date is read as epoch milliseconds.
        InternalUserResource resource = new InternalUserResource.InternalUserBuilder()
            .setUuid(isPureInternalUser(userRecord)
                ? String.valueOf(userRecord.getLong(InternalUserRecord.UserId))
                : null)
            .setUsername(userRecord.getString(InternalUserRecord.Username))
            .setFirstName(userRecord.getString(InternalUserRecord.FirstName))
            .setLastName(userRecord.getString(InternalUserRecord.LastName))
            .setSchedule(userRecord.getString(InternalUserRecord.Schedule))
            .setLanguage(userRecord.getString(InternalUserRecord.Language))
            .setDescription(userRecord.getString(InternalUserRecord.Description))
            .setPassword(userRecord.getString(InternalUserRecord.Password),
                new Date(userRecord.getLong(InternalUserRecord.PasswordDate)),
                new LinkedList<>(Arrays.asList(StringUtils.split(StringUtils.defaultString(userRecord.getString(InternalUserRecord.PasswordHistory), ""), ','))))
            .setBadge(userRecord.getString(InternalUserRecord.Badge))
            .setRoles(roleMappingRecords.stream().map(roleMappingRecord -> {
                // Each mapping resolves to its role record, and that role's UUID, generated and
                // stored if it is blank, becomes the user's role reference.
                InternalRoleRecord reference = roleMappingRecord.findReference(InternalUserRoleMapping.Role);
                return generateUuid(reference);
            }).toList())
            .setExtraProps(extraPropsRecords.stream().map(extraPropsRecord ->
                new InternalUserExtraPropsResource(
                    extraPropsRecord.getString(InternalUserExtraPropsRecord.PropertyKey),
                    extraPropsRecord.getString(InternalUserExtraPropsRecord.PropertyValue))
            ).toList())
            .setScheduleAdjustments(scheduleAdjustmentRecords.stream().map(scheduleAdjustmentRecord ->
                new InternalScheduleAdjustmentResource(
                    scheduleAdjustmentRecord.getTimestamp(InternalScheduleAdjustmentRecord.StartDate),
                    scheduleAdjustmentRecord.getTimestamp(InternalScheduleAdjustmentRecord.EndDate),
                    scheduleAdjustmentRecord.getBoolean(InternalScheduleAdjustmentRecord.Available),
                    scheduleAdjustmentRecord.getString(InternalScheduleAdjustmentRecord.Note))
            ).toList())
            .setContactInfos(contactInfoRecords.stream().map(contactInfoRecord ->
                new InternalContactInfoResource(
                    contactInfoRecord.getString(InternalContactInfoRecord.ContactType),
                    contactInfoRecord.getString(InternalContactInfoRecord.Value),
                    contactInfoRecord.getInt(InternalContactInfoRecord.Order)
                )).toList())
            .setCreatedDate(now)
            .setLastModifiedDate(now)
            .build();

        // Flags are set only after build returns, so if building throws, none of this user's
        // records are marked.
        userRecord.setBoolean(InternalUserRecord.Migrated, true);
        extraPropsRecords.forEach(r -> r.setBoolean(InternalUserExtraPropsRecord.Migrated, true));
        contactInfoRecords.forEach(r -> r.setBoolean(InternalContactInfoRecord.Migrated, true));
        roleMappingRecords.forEach(r -> r.setBoolean(InternalUserRoleMapping.Migrated, true));
        scheduleAdjustmentRecords.forEach(r -> r.setBoolean(InternalScheduleAdjustmentRecord.Migrated, true));

        return resource;
    }

    /**
     * Pairs each of the six record types that augment reads with the Migrated field it sets on
     * them.
     */
    @Override
    public List<Pair<SRecordMeta<? extends SRecordInstance>, SFieldBoolean>> getMetaMigrationPairs() {
        return List.of(
            Pair.of(InternalUserRecord.META, InternalUserRecord.Migrated),
            Pair.of(InternalUserExtraPropsRecord.META, InternalUserExtraPropsRecord.Migrated),
            Pair.of(InternalContactInfoRecord.META, InternalContactInfoRecord.Migrated),
            Pair.of(InternalUserRoleMapping.META, InternalUserRoleMapping.Migrated),
            Pair.of(InternalScheduleAdjustmentRecord.META, InternalScheduleAdjustmentRecord.Migrated),
            Pair.of(InternalRoleRecord.META, InternalRoleRecord.Migrated)
        );
    }
}
