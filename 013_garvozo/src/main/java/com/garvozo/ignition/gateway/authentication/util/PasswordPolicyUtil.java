/*
 * Resolves the password policy for a user source and checks a candidate password against a user's
 * stored password history. getPasswordPolicy starts from InternalAuthPropertiesResource.DEFAULT
 * and replaces every field when the user profile handler holds an INTERNAL resource with the
 * profile's name and settings. validatePasswordHistory gets that policy from the running gateway,
 * unwraps a UserSourceWrapper, looks the user up in an InternalUserSource and rejects the password
 * if it matches any of the first pwdHistory stored hashes.
 */
package com.garvozo.ignition.gateway.authentication.util;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.authentication.UserSourceWrapper;
import com.garvozo.ignition.gateway.authentication.impl.InternalUserSource;
import com.garvozo.ignition.gateway.authentication.resources.InternalAuthPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalUserResource;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class PasswordPolicyUtil {
    private static final LoggerEx log = LoggerEx.newBuilder().build(PasswordPolicyUtil.class.getName());

    /**
     * The class has only static members; this constructor throws if it is ever invoked, for
     * example through reflection.
     */
    private PasswordPolicyUtil() {
        throw new IllegalStateException("Cannot instantiate utility class");
    }

    public static PasswordPolicyRecord getPasswordPolicy(
        UserSourceProfile profile, GatewayContext context) {

        // Start from the built-in defaults so every field has a value even when no stored settings
        // match.
        var defaultPolicy = InternalAuthPropertiesResource.DEFAULT;
        int pwdHistory = defaultPolicy.passwordHistory();
        int pwdMinLength = defaultPolicy.passwordMinLength();
        int pwdComplexity = defaultPolicy.passwordComplexity();
        boolean pwdContainsPassword = defaultPolicy.passwordContainsPassword();
        boolean pwdContainsUserName = defaultPolicy.passwordContainsUserName();
        int pwdMaxAge = defaultPolicy.passwordMaxAge();
        int pwdMaxRepeatedChars = defaultPolicy.passwordMaxRepeatedChars();

        // A resource matches only if its name equals the profile name and its config type is
        // exactly "INTERNAL"; StringUtils.equals treats a null as unequal here rather than
        // throwing. Only the first match is used, and no match yields null.
        DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> resource = context.getUserSourceManager()
            .getUserProfileHandler().getResources().stream()
            .filter(r -> StringUtils.equals(r.name(),profile.getName()) && StringUtils.equals(r.config().type(),"INTERNAL"))
            .findFirst()
            .orElse(null);

        // The override is all or nothing: either all seven fields come from the stored settings,
        // or all keep their default values.
        if (resource != null && resource.config().settings().isPresent()) {
            // The cast relies on an INTERNAL resource's settings being an
            // InternalAuthPropertiesResource; any other settings type would throw
            // ClassCastException.
            var props = (InternalAuthPropertiesResource) resource.config().settings().get();
            pwdHistory = props.passwordHistory();
            pwdMinLength = props.passwordMinLength();
            pwdComplexity = props.passwordComplexity();
            pwdContainsPassword = props.passwordContainsPassword();
            pwdContainsUserName = props.passwordContainsUserName();
            pwdMaxAge = props.passwordMaxAge();
            pwdMaxRepeatedChars = props.passwordMaxRepeatedChars();
        } else {
            log.debugf("Policy not found for UserSource '%s', returning default policy.", profile.getName());
        }

        return new PasswordPolicyRecord(pwdHistory, pwdMinLength, pwdComplexity, pwdContainsPassword, pwdContainsUserName,
            pwdMaxAge, pwdMaxRepeatedChars);
    }

    public static boolean validatePasswordHistory(String username,
                                                  String password,
                                                  UserSourceProfile profile,
                                                  HttpServletResponse res) {

        // Retrieve the password policy for the UserSource
        var policy = getPasswordPolicy(profile, IgnitionGateway.get());
        // A history length of zero or less turns the check off, so any password passes without the
        // user being looked up.
        if (policy.pwdHistory() <= 0) {
            return true;
        }

        Optional<InternalUserResource> userResource = Optional.empty();
        // Unwrapping first lets a wrapped internal source still reach the InternalUserSource
        // branch; any other kind of source leaves userResource empty and fails below.
        if (profile instanceof UserSourceWrapper wrapper) {
            profile = wrapper.getProfile();
        }
        if (profile instanceof InternalUserSource internalProfile) {
            userResource = internalProfile.findInternalUser(username);
        }
        if (userResource.isEmpty()) {
            // If the user resource is not found in the internal user source something has gone wrong...
            String missingUserRecord = "Unable to validate password history for user '%s: missing user record for user "
                + "source '%s'";
            log.debugf(missingUserRecord, username, profile);
            // Failure to validate password history is a fail.
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

        // Grab the user's password history list according to the existing max history length
        List<String> list = userResource.get().passwordHistory();
        // Only the first pwdHistory entries are compared; for example, with pwdHistory 3 and five
        // stored hashes, entries 0 to 2 are checked, so the list order decides which hashes count.
        if (list.size() > policy.pwdHistory()) {
            list = list.subList(0, policy.pwdHistory());
        }

        // Returns true only when no kept hash matches the candidate; an empty history list always
        // passes.
        return list.stream().noneMatch(hashedPass -> InternalUserResource.checkPassword(password, hashedPass));
    }

    /**
     * Immutable snapshot of the policy values; the component order matches the constructor call in
     * getPasswordPolicy.
     */
    public record PasswordPolicyRecord(int pwdHistory,
                                       int pwdMinLength,
                                       int pwdComplexity,
                                       boolean pwdContainsPassword,
                                       boolean pwdContainsUsername,
                                       int pwdMaxAge,
                                       int pwdMaxRepeatChars) {}
}
