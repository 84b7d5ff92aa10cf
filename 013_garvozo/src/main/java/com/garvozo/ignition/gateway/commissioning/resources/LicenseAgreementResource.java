package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.servlets.CommissioningServlet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A license agreement that has to be accepted during commissioning. The hash of the text that was
 * accepted is kept, so a changed text has to be accepted again.
 */
public abstract class LicenseAgreementResource extends BaseCommissioningResource {

    /**
     * Marks text that could not be read.
     */
    protected static final String NOT_FOUND = "NOT_FOUND";

    /**
     * The license text, as HTML or as text for a JSON reply.
     */
    public abstract String getLicense(CommissioningServlet.ReturnFormat format);

    public abstract String getTitle();

    public abstract void setAccepted(boolean accepted);

    @Override
    public CommissioningContext.StepType getStepType() {
        return CommissioningContext.StepType.license;
    }

    /**
     * The file's text read as UTF-8, or {@value #NOT_FOUND} when it cannot be read.
     */
    protected String getFileContents(File file) {
        try {
            // Any IOException, a missing file included, ends in NOT_FOUND rather than an
            // exception. The cause is logged at debug level only.
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.debugf("Unable to read license file %s", file, e);
            return NOT_FOUND;
        }
    }

    /**
     * The SHA-256 hash of the text's UTF-8 bytes, in hex.
     */
    protected String hashString(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // 64 lowercase hex characters for the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }
}
