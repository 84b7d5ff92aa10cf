package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the username and password, in plain or encrypted form, of an attempt at
 * logging in.
 *
 * @deprecated Use {@link SimpleAuthChallenge} instead.
 */
@Deprecated(since = "8.3.0")
public class BasicAuthChallenge extends BasicPropertySet {

    private static final long serialVersionUID = 1L;

    /**
     * The username in an encrypted form.
     */
    public static final Property<String> UsernameEnc = new BasicProperty<String>("username-enc", String.class);

    /**
     * The password in an encrypted form.
     */
    public static final Property<String> PasswordEnc = new BasicProperty<String>("password-enc", String.class);

    /**
     * Constructor that specifies username and password.
     * @param name username for login
     * @param pass password for login
     */
    public BasicAuthChallenge(String name, String pass) {
        set(User.Username, StringUtils.defaultIfBlank(name, ""));
        set(User.Password, StringUtils.defaultIfBlank(pass, ""));
    }

    /**
     * Defines a meaningful way of obtaining a username from the inputs that are
     * included with this particular challenge.
     *
     * @return a username that was specified in this AuthChallenge.
     */
    public String getActor() {
        // The encrypted username wins over the plain one when present; if decryption fails it
        // falls back to the plain value.
        if (contains(UsernameEnc)) {
            String enc = get(UsernameEnc);
            try {
                return GatewaySec.decrypt(enc);
            }
            catch (Exception x) {
                // ignore, nothing we can do about that
            }
        }

        // "??" is returned when neither form of username is available.
        return getOrElse(User.Username, "??");
    }

    /**
     * Checks for the presence of required properties of a basic login challenge.
     *
     * @return true if this instance contains a username and password.
     */
    public boolean containsUsernameAndPassword() {
        return contains(User.Username) && contains(User.Password);
    }

    @Override
    public String toString() {
        // The password is never printed; only the username appears when both are present.
        return (containsUsernameAndPassword() && get(User.Password) != null)
               ? "{username=" + get(User.Username) + '}'
               : super.toString();
    }


    /**
     * Translate this deprecated class into a more modern version. Useful with any
     * deprecated methods accepting this class.
     *
     * @return the {@code equivalent} modern type.
     */
    public SimpleAuthChallenge toSimpleAuthChallenge() {
        // Despite the names, these hold the decrypted values, or "" when the property is absent or
        // decryption fails.
        String encodedUser, encodedPass;
        try {
            encodedUser = GatewaySec.decrypt(get(UsernameEnc));
        }
        catch (Exception e) {
            encodedUser = "";
        }
        // A plain username, when not blank, takes precedence over the decrypted one.
        String username = StringUtils.defaultIfBlank(getOrElse(User.Username, ""), encodedUser);
        try {
            encodedPass = GatewaySec.decrypt(get(PasswordEnc));
        }
        catch (Exception e) {
            encodedPass = "";
        }
        // A plain password likewise takes precedence over the decrypted one.
        String password = StringUtils.defaultIfBlank(getOrElse(User.Password, ""), encodedPass);
        return new SimpleAuthChallenge(username, password);
    }

}
