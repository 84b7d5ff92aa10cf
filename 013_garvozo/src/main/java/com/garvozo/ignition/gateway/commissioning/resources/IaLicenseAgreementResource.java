package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.gateway.servlets.CommissioningServlet;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import java.io.File;
import java.util.Properties;

/**
 * The platform's own license agreement (License.html in the install folder). It needs commissioning
 * until the hash of its current text is the one recorded in commissioning.json as accepted.
 */
public class IaLicenseAgreementResource extends LicenseAgreementResource {

    public static final String NAME = "eula";
    /**
     * The commissioning.json key of the hash of the accepted text.
     */
    public static final String EULA_PROP = "eulaSetup.eula";
    private static final String LICENSE_FILE_NAME = "License.html";

    private final File licenseFile;
    private String licenseText;
    private String licenseHash;

    /**
     * The agreement in the install folder.
     */
    public IaLicenseAgreementResource() {
        // SystemManagerImpl.get() must already be set up when this constructor runs.
        this(new File(SystemManagerImpl.get().getBaseDir(), LICENSE_FILE_NAME));
    }

    /**
     * The agreement in the given file, such as the one of an upgrade.
     */
    public IaLicenseAgreementResource(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * No environment variable accepts this agreement.
     */
    @Override
    void seedEnvironmentVariables() {
    }

    /**
     * Synchronized, so a caller never sees licenseText set while licenseHash is still null.
     */
    private synchronized void load() {
        // The file is read and hashed once per object. A file changed afterwards keeps its first
        // text and hash here.
        if (licenseText == null) {
            licenseText = getFileContents(licenseFile);
            licenseHash = hashString(licenseText);
        }
    }

    @Override
    public boolean needsCommissioning(Properties commissioningProperties) {
        load();
        // An unreadable file still gets a hash, that of NOT_FOUND, so the step stays needed unless
        // that same hash was recorded. With no hash recorded at all, the step is needed.
        return !licenseHash.equals(commissioningProperties.getProperty(EULA_PROP));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getLicense(CommissioningServlet.ReturnFormat format) {
        // The format is ignored; the file's text is returned as read.
        load();
        return licenseText;
    }

    @Override
    public String getTitle() {
        return "License Agreement";
    }

    /**
     * Accepting records the hash of the text that was shown; rejecting records nothing.
     */
    @Override
    public void setAccepted(boolean accepted) {
        if (accepted) {
            load();
            // This is the hash of the text this object loaded, the same text that getLicense
            // returns.
            setValue(EULA_PROP, licenseHash);
        } else {
            // saveProperties then writes no hash, leaving the key as it stands in the given
            // properties.
            getValues().remove(EULA_PROP);
        }
    }

    @Override
    public void saveProperties(Properties commissioningProperties) {
        Object hash = getValues().get(EULA_PROP);
        // Nothing is written unless the agreement was accepted in this session.
        if (hash != null) {
            commissioningProperties.setProperty(EULA_PROP, hash.toString());
        }
    }
}
