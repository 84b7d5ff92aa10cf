/*
 * Reads a license from a hardware key on a schedule and publishes it when it changes. onStartup
 * registers check with the execution manager. check calls readLicenseFromHasp, which logs in,
 * reads the key's memory, trims it at the first zero byte and parses the rest as license XML. A
 * new license that differs from the stored one is saved in a volatile field, re-enables warnings
 * and triggers fireChange. getLicense and contributeLicenseDetails expose whatever license was
 * stored last.
 */
package com.garvozo.ignition.gateway.licensing;

import Aladdin.Hasp;
import Aladdin.HaspApiVersion;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.IMessageOnlyException;
import com.garvozo.ignition.common.licensing.IgnitionLicense;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.io.ByteArrayInputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class HaspActivationStrategy extends AbstractActivationStrategy {
    private static final String vendorCode = "YOUR_HASP_VENDOR_CODE";

    private static final LoggerEx log = new LoggerEx.Builder().build("gateway.LicenseManager");
    private final GatewayContext context;
    private volatile License license;
    /**
     * Set to false after the first logged failure, which keeps repeated failures quiet. It turns
     * true again only when a changed license is accepted.
     */
    private boolean showWarning = true;

    HaspActivationStrategy(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected void onStartup() {
        // check runs as a task on the execution manager, not on the startup thread.
        context.getExecutionManager().registerWithInitialDelay(
            "gateway",
            "license-check-hasp",
            this::check,
            60,
            TimeUnit.SECONDS,
            10
        );
    }

    private void check() {
        try {
            License license = readLicenseFromHasp();
            // A null or unchanged license leaves all state alone and fires nothing.
            if (license != null && !Objects.equals(this.license, license)) {
                showWarning = true;
                this.license = license;
                fireChange();
            }
        } catch (Exception e) {
            if (showWarning) {
                // Message-only exceptions are logged as text without a stack trace; other
                // exceptions are logged with their trace.
                if (e instanceof IMessageOnlyException) {
                    log.warn(
                        BundleUtil.i18n("ModuleManager.CouldNotReadFromHasp") + " " +
                            e.getMessage()
                    );
                } else {
                    log.warn(
                        BundleUtil.i18n("ModuleManager.CouldNotReadFromHasp"),
                        e
                    );
                }
                showWarning = false;
            }

        }
    }

    private License readLicenseFromHasp() throws Exception {
        Hasp hasp;
        try {
            // A missing native driver shows up as a linkage error. It is converted into a message
            // exception so that check logs it briefly.
            hasp = new Hasp(-65536L);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            throw new ErrorMessageException("ModuleManager.HaspDriverNotFound");
        }

        HaspApiVersion version = hasp.getVersion(vendorCode);
        // After each call, the key's last error code is checked. A nonzero code throws with the
        // call's name, so the later steps never run.
        checkHaspStatus(hasp, "getVersion()");
        log.debugf("Hasp version info: %s", version.toString());

        hasp.login(vendorCode);
        checkHaspStatus(hasp, "login()");
        int size = hasp.getSize(0xfff0);
        checkHaspStatus(hasp, "getSize()");
        byte[] buffer = new byte[size];
        hasp.read(0xfff0, 0, buffer);
        checkHaspStatus(hasp, "read()");

        // The license is stored as a zero-terminated string
        int len = 0;
        // The scan stops at the first zero byte or at the end of the buffer. For example, with the
        // bytes '<','a','>',0 the length is 3. With no zero byte, the whole buffer is used.
        while (len < buffer.length && buffer[len] != 0) {
            len++;
        }
        byte[] licenseBytes = new byte[len];
        System.arraycopy(buffer, 0, licenseBytes, 0, len);
        return IgnitionLicense.fromXml(new ByteArrayInputStream(licenseBytes));
    }

    private void checkHaspStatus(Hasp hasp, String call) throws Exception {
        int status = hasp.getLastError();
        if (status != 0) {
            throw new ErrorMessageException("ModuleManager.HaspCallFailed", call, status);
        }
    }

    @Override
    protected void onShutdown() {
        // Nothing to do here.
    }

    @Override
    public Optional<License> getLicense() {
        // Empty until the first license is read successfully.
        return Optional.ofNullable(license);
    }

    @Override
    public void contributeLicenseDetails(LicenseDetailCollection.Builder builder) {
        getLicense().ifPresent(builder::addLicense);
    }

}
