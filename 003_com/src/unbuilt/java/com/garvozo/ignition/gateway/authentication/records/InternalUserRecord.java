/*
 * Defines the stored row for one user of an internal user source, holding identity, names,
 * schedule, language, badge and password data. Passwords are stored as salted SHA-256 strings.
 * setPasswordSha256 writes the hash, stamps the time and, when asked, keeps a comma-joined,
 * newest-first history of hashes. checkPassword accepts either the salted form, marked by a
 * leading "[", or a plain MD5 digest.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

/**
 * The main class for a user in the "Internal Users" authenticator.
 */
public class InternalUserRecord extends PersistentRecord {
    public static final RecordMeta<InternalUserRecord> META = new RecordMeta<InternalUserRecord>(InternalUserRecord.class, "InternalUserTable");

    public static final IdentityField UserId =  new IdentityField(META, "UserId");
    /**
     * Not a key here, so many user rows can share one profile.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId");
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<UserSourceProfileRecord>(META, UserSourceProfileRecord.META, "Profile", ProfileId);
    public static final StringField Username = new StringField(META, "Username", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final StringField FirstName = new StringField(META, "FirstName", SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final StringField LastName = new StringField(META, "LastName", SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final StringField Schedule = new StringField(META, "Schedule").setDefault("Always");
    public static final StringField Language = new StringField(META, "Language");
    /**
     * Mandatory, and its format decides which branch checkPassword takes.
     */
    public static final StringField Password = new StringField(META, "Password", SFieldFlags.SMANDATORY);
    /**
     * Epoch milliseconds of the last password set, written only by setPasswordSha256.
     */
    public static final LongField PasswordDate = new LongField(META, "PasswordDate");
    /**
     * Comma-separated salted hashes, newest first, at most maxHistory entries after each set.
     */
    public static final StringField PasswordHistory = new StringField(META, "PasswordHistory");
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("").setMultiLine();
    public static final StringField Badge = new StringField(META, "Badge").setDefault("").setMultiLine();

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getUserId() {
        return getLong(UserId);
    }

    public String getUsername() {
        return getString(Username);
    }

    public void setPasswordSha256(String password, int maxHistory) {
    	// A null password is hashed as the empty string.
    	String saltedHash = SecurityUtils.sha256PasswordSalt(StringUtils.defaultString(password));
        setString(Password, saltedHash);
        setLong(PasswordDate, System.currentTimeMillis());
        // With maxHistory zero or negative the stored history is left as it was.
        if (maxHistory > 0) {
            // Example with maxHistory 3 and history [a,b,c]: c is dropped, then the new hash h is
            // pushed, giving [h,a,b].
            LinkedList<String> history = getPasswordHistory();
                while (history.size() >= maxHistory) history.removeLast();
                history.push(saltedHash);
            setString(PasswordHistory, StringUtils.join(history, ','));
        }
    }

    public LinkedList<String> getPasswordHistory() {
        // A null column becomes empty, and splitting drops empty tokens, so no history yields an
        // empty list.
        String historyStr = StringUtils.defaultString(getString(PasswordHistory), "");
        String[] historyArr = StringUtils.split(historyStr, ',');
        // Copied into a LinkedList because Arrays.asList is fixed-size, and setPasswordSha256
        // removes and pushes entries.
        return new LinkedList<String>(Arrays.asList(historyArr));
    }

    public boolean checkPassword(String password) {
        // Verifies against the hash currently stored in this record.
        return checkPassword(password, getString(Password));
    }
    
    public static boolean checkPassword(String password, String hashedPass) {

        // With no stored hash, every password is rejected.
        if (hashedPass == null) return false;
    	// key-salted sha256
    	if (hashedPass.startsWith("[")) {
    		return SecurityUtils.sha256PasswordSaltVerify(password, hashedPass);
    	} else {
    		// old md5 versions
            String md5 = GatewayUtils.md5(password);
            // Fails if the MD5 helper returns null; otherwise compares the UTF-8 bytes of the
            // stored string and the digest with MessageDigest.isEqual.
            return md5 != null && MessageDigest.isEqual(
                hashedPass.getBytes(StandardCharsets.UTF_8),
                md5.getBytes(StandardCharsets.UTF_8));
    	}
    }

}
