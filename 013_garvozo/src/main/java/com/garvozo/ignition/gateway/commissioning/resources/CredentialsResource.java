package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;

import java.util.Objects;
import java.util.Properties;

/**
 * The administrator's user name and password: asked for on a first commissioning, and again after
 * the password was reset from the control utility (commissioning.json then says
 * NEEDS_COMMISSIONING). They are saved to commissioning.json with the password hashed, and the
 * state set to COMMISSIONING; the gateway then creates the user (or resets its password) from them
 * at startup and removes them.
 */
public class CredentialsResource extends BaseCommissioningResource {

    public static final String NAME = "authSetup";
    public static final String USERNAME = "authSetup.username";
    public static final String PASSWORD = "authSetup.password";

    private final boolean commissioningJsonExists;
    private final boolean restoreFileStaged;

    public CredentialsResource(boolean commissioningJsonExists, boolean restoreFileStaged) {
        this.commissioningJsonExists = commissioningJsonExists;
        this.restoreFileStaged = restoreFileStaged;
    }

    /**
     * The credentials are only taken from the commissioning web app.
     */
    @Override
    void seedEnvironmentVariables() {
    }

    @Override
    public boolean needsCommissioning(Properties commissioningProperties) {
        String state = commissioningProperties.getProperty(CommissioningContext.COMMISSIONED_PROP);
        // A password reset forces this step even when commissioning.json exists or a restore file
        // is staged.
        if (CommissioningContext.CommissioningState.NEEDS_COMMISSIONING.toString().equals(state)) {
            return true;
        }
        // Otherwise the credentials are asked for only on a first commissioning without a restore.
        return !commissioningJsonExists && !restoreFileStaged;
    }

    /**
     * Posting the user name or password marks the step as changed in this session.
     */
    @Override
    public void setValue(String name, Object value) {
        super.setValue(name, value);
        if (USERNAME.equals(name) || PASSWORD.equals(name)) {
            // The state is kept among the step's values so that saveProperties writes it together
            // with the credentials.
            super.setValue(CommissioningContext.COMMISSIONED_PROP,
                CommissioningContext.CommissioningState.COMMISSIONING.toString());
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void saveProperties(Properties commissioningProperties) {
        Object username = getValues().get(USERNAME);
        Object password = getValues().get(PASSWORD);
        // Both are needed. A user name posted without a password is not saved.
        if (username != null && password != null) {
            commissioningProperties.setProperty(USERNAME, username.toString());
            // The salted SHA-256 hash is written in place of the posted password.
            commissioningProperties.setProperty(PASSWORD, SecurityUtils.sha256PasswordSalt(password.toString()));
            commissioningProperties.setProperty(CommissioningContext.COMMISSIONED_PROP,
                Objects.toString(getValues().get(CommissioningContext.COMMISSIONED_PROP)));
            // hashed once: a second save must not hash the hash
            getValues().remove(PASSWORD);
        }
    }

    @Override
    public CommissioningContext.StepType getStepType() {
        return CommissioningContext.StepType.authentication;
    }
}
