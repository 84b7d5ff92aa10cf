/*
 * Holds a complete internal user, with profile fields, password hash and history, audit dates and
 * child lists, and checks passwords against stored hashes. The compact constructor enforces the
 * required fields, turns each null list into an empty one and copies the rest into unmodifiable
 * lists, dropping case-insensitive role duplicates. The nested builder gathers values through
 * setters or by copying a User or an existing record; its password setters either store a given
 * hash or hash plain text and roll the history, and build hands everything to the constructor,
 * where the checks run.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Represents a complete entity for internal user model resource and data transmission object.
 */
public record InternalUserResource(
        String uuid,
        String username,
        String firstName,
        String lastName,
        String schedule, // No validation is carried out for field: schedule
        String language,
        String description,

        String password,
        Date passwordDate,
        List<String> passwordHistory,
        String badge, // No validation is carried out for field: badge

        Date createdDate,
        Date lastModifiedDate,

        List<String> roles,
        List<InternalUserExtraPropsResource> extraProps,
        List<InternalScheduleAdjustmentResource> scheduleAdjustments,
        List<InternalContactInfoResource> contactInfos) {

    /**
     * uuid is not required here, so a builder that never calls setUuid still builds. Checks run in
     * this order and only the first missing field is reported.
     */
    public InternalUserResource {
        if (username == null) {
            throw new IllegalArgumentException("Username is mandatory.");
        } else if (createdDate == null) {
            throw new IllegalArgumentException("Created date is mandatory.");
        } else if (lastModifiedDate == null) {
            throw new IllegalArgumentException("Last modified date is mandatory.");
        }

        // List.copyOf returns an unmodifiable list and throws NullPointerException on a null
        // element, so later changes to the caller's list do not reach the record.
        if (passwordHistory != null) {
            passwordHistory = List.copyOf(passwordHistory);
        } else {
            passwordHistory = Collections.emptyList();
        }

        /* Remove case-insensitive duplicates while maintaining the insertion order */
        if (roles != null) {
            // The first spelling wins: ["Admin", "admin", "Ops"] becomes ["Admin", "Ops"]. A null
            // role name throws from toLowerCase.
            Set<String> seen = new HashSet<>();
            roles = List.copyOf(roles.stream()
                    .filter(r -> seen.add(r.toLowerCase()))
                    .toList());
        } else {
            roles = Collections.emptyList();
        }

        if (extraProps != null) {
            extraProps = List.copyOf(extraProps);
        } else {
            extraProps = Collections.emptyList();
        }

        if (scheduleAdjustments != null) {
            scheduleAdjustments = List.copyOf(scheduleAdjustments);
        } else {
            scheduleAdjustments = Collections.emptyList();
        }

        if (contactInfos != null) {
            contactInfos = List.copyOf(contactInfos);
        } else {
            contactInfos = Collections.emptyList();
        }
    }

    /**
     * The stored format decides the check: a hash starting with "[" is verified by SecurityUtils
     * as salted SHA-256, anything else is compared with the MD5 of the given password. A null
     * stored hash never matches.
     */
    public static boolean checkPassword(String password, String hashedPass) {
        if (hashedPass == null) return false;
        if (hashedPass.startsWith("[")) {
            return SecurityUtils.sha256PasswordSaltVerify(password, hashedPass);
        } else {
            // If md5 returns null the check fails; otherwise both strings are compared as UTF-8
            // bytes with MessageDigest.isEqual, so they must match exactly, including case.
            String md5 = GatewayUtils.md5(password);
            return md5 != null && MessageDigest.isEqual(
                hashedPass.getBytes(StandardCharsets.UTF_8),
                md5.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Checks against this record's own stored hash; a user with no password never matches.
     */
    public boolean checkPassword(String password) {
        return checkPassword(password, password());
    }

    /**
     * Compares each role name with role.getId() exactly and case-sensitively, even though
     * duplicates were removed ignoring case.
     */
    public boolean hasRole(Role role) {
        return roles != null && roles.stream().anyMatch(r -> StringUtils.equals(r, role.getId()));
    }

    /**
     * Each setter stores its value as given and returns this for chaining; nothing is checked
     * until build, so a missing username or date surfaces there as IllegalArgumentException.
     */
    public static class InternalUserBuilder {

        private String uuid;
        private String username;
        private String firstName;
        private String lastName;
        private String schedule;
        private String language;
        private String description;
        private String password;
        private Date passwordDate;
        private List<String> passwordHistory;
        private String badge;
        private Date createdDate;
        private Date lastModifiedDate;
        private List<String> roles;
        private List<InternalUserExtraPropsResource> extraProps;
        private List<InternalScheduleAdjustmentResource> scheduleAdjustments;
        private List<InternalContactInfoResource> contactInfos;

        public InternalUserResource build() {
            return new InternalUserResource(uuid, username, firstName, lastName,
                            schedule, language, description,
                            password, passwordDate, passwordHistory, badge,
                            createdDate, lastModifiedDate,
                            roles, extraProps, scheduleAdjustments, contactInfos);
        }

        public InternalUserBuilder setBadge(@Nullable String badge) {
            this.badge = badge;
            return this;
        }

        public InternalUserBuilder setContactInfos(@Nullable List<InternalContactInfoResource> contactInfos) {
            this.contactInfos = contactInfos;
            return this;
        }

        public InternalUserBuilder setDescription(@Nullable String description) {
            this.description = description;
            return this;
        }

        public InternalUserBuilder setExtraProps(@Nullable List<InternalUserExtraPropsResource> extraProps) {
            this.extraProps = extraProps;
            return this;
        }

        public InternalUserBuilder setFirstName(@Nullable String firstName) {
            this.firstName = firstName;
            return this;
        }

        public InternalUserBuilder setLanguage(@Nullable String language) {
            this.language = language;
            return this;
        }

        public InternalUserBuilder setLastName(@Nullable String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * With preHashed the string is stored as the hash with the current date and the given
         * history is kept untouched, ignoring maxHistory; otherwise the text is hashed and the
         * history rolled.
         */
        public InternalUserBuilder setPassword(String password, boolean preHashed, int maxHistory, @Nullable List<String> passwordHistory) {
            if (preHashed) {
                setPassword(password, new Date(), passwordHistory);
            } else {
                hashPassword(password, maxHistory, passwordHistory);
            }
            return this;
        }

        /**
         * Stores all three values as given without hashing, so the password must already be a
         * hash; used to carry over an existing user's password.
         */
        public InternalUserBuilder setPassword(String hashedPassword, Date passwordDate, @Nullable List<String> passwordHistory) {
            this.password = hashedPassword;
            this.passwordDate = passwordDate;
            this.passwordHistory = passwordHistory;
            return this;
        }

        public InternalUserBuilder setRoles(@Nullable List<String> roles) {
            this.roles = roles;
            return this;
        }

        public InternalUserBuilder setSchedule(@Nullable String schedule) {
            this.schedule = schedule;
            return this;
        }

        public InternalUserBuilder setScheduleAdjustments(@Nullable List<InternalScheduleAdjustmentResource> scheduleAdjustments) {
            this.scheduleAdjustments = scheduleAdjustments;
            return this;
        }

        public InternalUserBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public InternalUserBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public InternalUserBuilder setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public InternalUserBuilder setLastModifiedDate(Date lastModifiedDate) {
            this.lastModifiedDate = lastModifiedDate;
            return this;
        }

        /**
         * Fills the builder from a User, using existingUser to keep what the User does not carry.
         * Roles, extra props, schedule adjustments and contact infos are not touched and keep
         * whatever the builder already held.
         */
        public InternalUserBuilder copy(User user, int maxHistory, @Nullable InternalUserResource existingUser) {
            String localSchedule = user.get(User.Schedule);
            // Only a brand-new user with no schedule gets "Always"; an existing user with no
            // schedule keeps null.
            if (existingUser == null && localSchedule == null) {
                localSchedule = "Always";
            }

            setUuid(user.getId());
            setUsername(user.get(User.Username));
            setFirstName(user.get(User.FirstName));
            setLastName(user.get(User.LastName));
            setSchedule(localSchedule);
            setLanguage(user.get(User.Language));
            setDescription(user.get(User.Notes));
            setBadge(user.get(User.Badge));

            // A password on the User is treated as plain text and hashed, rolling the existing
            // history; without one, an existing user's hash, date and history carry over, and for
            // a new user the builder's password fields stay as they were.
            if (user.contains(User.Password)) {
                setPassword(user.get(User.Password), false, maxHistory, existingUser != null ? existingUser.passwordHistory() : null);
            } else if (existingUser != null) {
                setPassword(existingUser.password(), existingUser.passwordDate(), existingUser.passwordHistory());
            }

            // A new user gets one shared timestamp for both dates; an existing user keeps its
            // creation date and only the modification date moves to now.
            if (existingUser == null) {
                Date now = new Date();
                setCreatedDate(now);
                setLastModifiedDate(now);
            } else {
                setCreatedDate(existingUser.createdDate());
                setLastModifiedDate(new Date());
            }
            return this;
        }

        /**
         * Copies every field one to one, including the stored hash, so build returns an equal
         * record; setters called afterwards derive a changed copy.
         */
        public InternalUserBuilder copy(InternalUserResource user) {
            setBadge(user.badge());
            setContactInfos(user.contactInfos());
            setDescription(user.description());
            setExtraProps(user.extraProps());
            setFirstName(user.firstName());
            setLanguage(user.language());
            setLastName(user.lastName());
            setPassword(user.password(), user.passwordDate(), user.passwordHistory());
            setRoles(user.roles());
            setSchedule(user.schedule());
            setScheduleAdjustments(user.scheduleAdjustments());
            setUsername(user.username());
            setUuid(user.uuid());
            setCreatedDate(user.createdDate());
            setLastModifiedDate(user.lastModifiedDate());
            return this;
        }

        /**
         * A null password is hashed as an empty string rather than failing.
         */
        private void hashPassword(String password, int maxHistory, List<String> passwordHistory) {
            // Hash and salt.
            this.password = SecurityUtils.sha256PasswordSalt(StringUtils.defaultString(password));
            this.passwordDate = new Date();

            // Store password history list in an ordered stack.
            // The stack layout is top <-- [0,1,2,...] --> bottom
            LinkedList<String> history = null;
            // With maxHistory of 0 or less the history becomes null, which the record constructor
            // turns into an empty list, dropping earlier entries.
            if (maxHistory > 0) {
                history = new LinkedList<>();
                if (passwordHistory != null) history.addAll(passwordHistory);
                // Trimming to maxHistory - 1 before the push caps the stack at maxHistory with the
                // newest hash on top. Example: maxHistory 3 and history [a, b, c, d] lose d and c,
                // then the push gives [new, a, b].
                while (history.size() >= maxHistory) {
                    history.removeLast();
                }
                // Push current pwd into history stack.
                history.push(this.password);
            }
            this.passwordHistory = history;
        }
    }
}
