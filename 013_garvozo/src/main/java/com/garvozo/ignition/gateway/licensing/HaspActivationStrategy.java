/*
 * Reads a license from a HASP hardware key on a gateway schedule and keeps the most recent one for
 * the rest of the licensing code. onStartup registers check with the execution manager. check
 * calls readLicenseFromHasp, which goes through getVersion, login, getSize and read in order,
 * checking the key's last error after each call. The memory read is cut at its first zero byte and
 * parsed as license XML. A new, different license is stored in the shared field and fireChange is
 * called, and every getter and contributor reads that same field.
 */
package com.garvozo.ignition.gateway.licensing;

import Aladdin.Hasp;
import Aladdin.HaspApiVersion;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.IMessageOnlyException;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.licensing.IgnitionLicense;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.io.ByteArrayInputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Reads the license from a HASP key.
 */
public class HaspActivationStrategy extends AbstractActivationStrategy {

    /**
     * Passed to both getVersion and login.
     */
    private static final String vendorCode =
        "N6SoNWmHKjBsSzMWEhGAG55RKxVfzSv0aDkkhW9txm2HSLQ2sMGzDevqWQ86vwGOD4CnfqFFt3xl4PAFT7vK" +
        "SlowAzGjvBCfTla4nIk9xJReN6sIOQPRhkWkZ71qe946tGwTvAuL2yL7IUYg0s8y/buj1jOmhfl2r4Vpcf/4" +
        "S0st0cv8nzSW9qJkwVjqUAymUa/upqh3QapYjaNgN8neCCKyeoMYaWmpMzp1Z7whOBKMSax5fHgpyFznhbzs" +
        "gqLUVLk/k2nyjYJLouGY9Pa3GhxT/iKtY1fJgFS2I6sErp9OD5MoJtbm6/lyKOoqmw5KhzbDHSHb/DKb2WHC" +
        "wfwqY5uFzYII6ibWGEb4xGk8qQlJ51zH0aJeyI3gPBsWEY0vReicVQ9Gk3y5Y005RSWmtgm23RNafcyASK3c" +
        "91EAPWUksvRE2FV6QqorFhJfgJmRXgihgfb9Z/OOBN51tJoYBFOa7NjcCj1cbXRiDj5fwOmAcTZveXeMRCUD" +
        "giFsIaAqwD2Cvw02Qm2nHsOeIGEBdjajFmgDh0k53GN9lx70AX10W6pnG1O03xx6FlouDojUJaG/SFpV7wh8" +
        "150RL/WznZu8D9J9jfViEGg0iteE4fOUV+1nLvH8dkZf8omJOErUz4bH6qkvjcoSF1a4OHlEq6qiCwWHips4" +
        "EVkg1zm268FfzrT5j0uvZdBwIKJAvfmE1aTYKv2mqzEZl4JLN4pc1tiEooMJyyAejjaRhlS5RQvZyYdwlsnr" +
        "0abrBiHi42CHEhJFfey8c1HZGNpFFlH7+f/bavUWHwmx72IFmwSADVBmdV8ppwmFJVZwyPUFxmznz3+1APGZ" +
        "JamXcmX7dbfI8CyGtNYlCORU1ttkS8I+0KeqUn6YpmXo/FnGhyrSjYA9+I4afrke6gOY8UzZ5mOE6pK0mEbE" +
        "tK6hFSYS4Bqa7AA=";

    private static final LoggerEx log = new LoggerEx.Builder().build("gateway.LicenseManager");

    private final GatewayContext context;

    /**
     * Volatile so that callers on other threads see the license that check stores.
     */
    private volatile License license;
    /**
     * Lets only one warning through per run of failures; it is set back to true only when a
     * different license is stored, so reading the same license again does not re-arm it.
     */
    private boolean showWarning = true;

    HaspActivationStrategy(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected void onStartup() {
        context.getExecutionManager().registerWithInitialDelay(
            "gateway", "license-check-hasp", this::check, 60, TimeUnit.SECONDS, 10
        );
    }

    private void check() {
        try {
            License license = readLicenseFromHasp();
            // A null result or an equal license leaves the state alone, so repeated polls of an
            // unchanged key do not fire change events.
            if (license != null && !Objects.equals(this.license, license)) {
                showWarning = true;
                this.license = license;
                fireChange();
            }
        } catch (Exception e) {
            if (showWarning) {
                // Message-only exceptions are logged as text without a stack trace; any other
                // exception is logged with its trace.
                if (e instanceof IMessageOnlyException) {
                    log.warn(BundleUtil.i18n("ModuleManager.CouldNotReadFromHasp") + " " + e.getMessage());
                } else {
                    log.warn(BundleUtil.i18n("ModuleManager.CouldNotReadFromHasp"), e);
                }
                showWarning = false;
            }
        }
    }

    private License readLicenseFromHasp() throws Exception {
        Hasp hasp;
        try {
            hasp = new Hasp(-65536L);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            throw new ErrorMessageException("ModuleManager.HaspDriverNotFound");
        }

        HaspApiVersion version = hasp.getVersion(vendorCode);
        checkHaspStatus(hasp, "getVersion()");
        log.debugf("Hasp version info: %s", version.toString());

        hasp.login(vendorCode);
        checkHaspStatus(hasp, "login()");

        // The reported size sets the buffer length, so the following read fetches the whole area
        // in one call.
        int size = hasp.getSize(65520);
        checkHaspStatus(hasp, "getSize()");

        byte[] buffer = new byte[size];
        hasp.read(65520, 0, buffer);
        checkHaspStatus(hasp, "read()");

        // the license data ends at the first zero byte
        int len = 0;
        // For a buffer of {60, 108, 0, 0}, len stops at 2; if the buffer has no zero byte, len
        // equals buffer.length and the whole buffer is used.
        while (len < buffer.length && buffer[len] != 0) {
            len++;
        }

        byte[] licenseBytes = new byte[len];
        System.arraycopy(buffer, 0, licenseBytes, 0, len);

        return IgnitionLicense.fromXml(new ByteArrayInputStream(licenseBytes));
    }

    /**
     * Any nonzero last error throws with the call name and status, which ends the current read;
     * check then catches it and logs it.
     */
    private void checkHaspStatus(Hasp hasp, String call) throws Exception {
        int status = hasp.getLastError();
        if (status != 0) {
            throw new ErrorMessageException("ModuleManager.HaspCallFailed", call, status);
        }
    }

    @Override
    protected void onShutdown() {}

    @Override
    public Optional<License> getLicense() {
        return Optional.ofNullable(license);
    }

    @Override
    public void contributeLicenseDetails(LicenseDetailCollection.Builder builder) {
        getLicense().ifPresent(builder::addLicense);
    }

    @Override
    public void contributeTelemetry(JsonArray licenses) {
        // Adds one object whose haspKey is the license's CD key as text, and nothing when no
        // license is held.
        getLicense().ifPresent(license ->
            licenses.add(JsonUtilities.asJsonObject("haspKey", license.getCDKey().toString()))
        );
    }

    @Override
    public Stream<Entity> getEntities() {
        // Produces one "HASP Key" entity that is always enabled while a license is held, and an
        // empty stream before the first successful read.
        return getLicense().stream()
            .map(license ->
                new EntityBuilder("HASP Key")
                    .enablement(() -> true)
                    .build()
            );
    }

}
