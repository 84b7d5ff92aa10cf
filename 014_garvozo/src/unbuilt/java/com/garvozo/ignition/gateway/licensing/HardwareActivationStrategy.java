/*
 * Keeps the gateway's licenses in step with signed license bundles in the data directory: one
 * primary file, license.ipl, and any number of secondary files named after their CD key. check()
 * rereads every file through readLicenseFromDisk, which accepts a bundle only if its RSA signature
 * over license.xml verifies and its system hash or system ID matches this host. It then swaps the
 * in-memory licenses under lock and fires a change event when the combined list differs.
 * activate() and unactivate() write or delete files and then call check(). check() itself runs
 * once at startup and again on a fixed schedule.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.NonLocalizedErrorMessage;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.IgnitionLicense;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.common.licensing.hash.SystemHash;
import com.garvozo.ignition.common.licensing.hash.SystemHashFactory;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.util.ZipMapFile;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class HardwareActivationStrategy extends AbstractActivationStrategy {

    private static final String LICENSE_IPL = "license.ipl";
    /**
     * Matches a whole file name with exactly six word characters between "license" and ".ipl". For
     * example, "licenseABC123.ipl" matches, while "license.ipl" does not, so the primary file is
     * never picked up as a secondary.
     */
    private static final Pattern secondaryLicensePattern = Pattern.compile("license(\\w{6})\\.ipl");
    /**
     * Base64 X.509 RSA public key that readLicenseFromDisk uses to verify each bundle's signature
     * entry.
     */
    private static final String iaLicenseSigningPublicKey = "MIGfMA0GCStPBHw4GGZUKZZZK7OTAPKGfIWWbCK1FQBbf6TR0GN9S796vyNZqPuuu/fiQtLgAmE1CBTuXpjTahfAhj5BIIzMjEahfAydTolrTnUbAG7Tt6HgcqJ/EhFYvfbHk97RER5sw7SYR6KAUtvOgXRL09WfV3QDPi50cQKosi+aTLYLRnPlPJ0uJZtQVxJFm9Lu7tLilQ/KJPEXUDUM";
    private final GatewayContext context;
    private final ConditionHelper log;

    /**
     * Guards primaryLicense and secondaryLicenses. It is separate from the instance monitor that
     * serializes activate/unactivate, so readers never wait behind file I/O done under that
     * monitor.
     */
    private final Object lock = new Object();
    @Nullable
    private License primaryLicense = null;
    @Nonnull
    private List<License> secondaryLicenses = Collections.emptyList();

    HardwareActivationStrategy(GatewayContext context, ConditionHelper log) {
        this.context = context;
        this.log = log;
    }

    @Override
    protected void onStartup() {
        // Read from a system property with a default of 60 seconds, and used both as the initial
        // delay and as the repeat period. For example, a value of 30 gives a first scheduled run
        // after 30 s and then one every 30 s.
        int delay = Integer.getInteger("ignition.license-check-delay", 60);
        context.getExecutionManager().registerWithInitialDelay(
            "gateway",
            "license-check-hardware",
            this::check,
            delay,
            TimeUnit.SECONDS,
            delay
        );

        // Runs once right away so licenses are loaded at startup instead of only after the first
        // scheduled delay.
        check();
    }

    /**
     * Disk reads and signature checks happen before taking the lock, so slow I/O never blocks
     * readers. The old snapshot, the swap and the new snapshot happen together under the lock, so
     * no reader sees a half-updated pair.
     */
    private void check() {
        License primary = readPrimaryLicense().orElse(null);
        List<License> secondary = readSecondaryLicenses();

        final Collection<License> oldLicenses;
        final Collection<License> newLicenses;

        synchronized (lock) {
            oldLicenses = getLicenses();
            primaryLicense = primary;
            secondaryLicenses = Collections.unmodifiableList(secondary);
            newLicenses = getLicenses();
        }

        // getLicenses returns list views, so this compares element by element in order using
        // License.equals. fireChange is called outside the lock.
        if (!Objects.equals(oldLicenses, newLicenses)) {
            fireChange();
        }
    }

    private Optional<License> readPrimaryLicense() {
        return Optional.ofNullable(readLicenseFromDisk(primaryLicenseFile()));
    }

    /**
     * Removes the primary license, if one is loaded, by deleting license.ipl. It returns the
     * license that was removed, or empty when there was none.
     */
    public synchronized Optional<License> unactivate() throws Exception {
        License primaryLicense;
        synchronized (lock) {
            primaryLicense = this.primaryLicense;
        }
        if (primaryLicense != null) {
            File licenseFile = primaryLicenseFile();

            // The exists() test lets a file that is already gone count as removed. Only a failed
            // delete of an existing file aborts.
            if (licenseFile.exists() && !licenseFile.delete()) {
                throw new NonLocalizedErrorMessage("Cannot unactivate, unable to delete license.ipl");
            }
            log.getLogger().infof("Unactivated license. key=\"%s\"", primaryLicense.getCDKey());

            // Rereading from disk clears primaryLicense and fires the change event.
            check();
        }

        return Optional.ofNullable(primaryLicense);
    }

    /**
     * If the key equals the loaded primary's key, the primary is removed. Otherwise the key is
     * resolved to its secondary file name and that file is handled instead.
     */
    public synchronized Optional<License> unactivate(CDKey key) throws Exception {
        License primaryLicense;
        synchronized (lock) {
            primaryLicense = this.primaryLicense;
        }

        if (primaryLicense != null && Objects.equals(key, primaryLicense.getCDKey())) {
            File licenseFile = primaryLicenseFile();

            if (licenseFile.exists() && !licenseFile.delete()) {
                throw new NonLocalizedErrorMessage("Cannot unactivate, unable to delete license.ipl");
            }

            log.getLogger().infof("Unactivated license. key=\"%s\"", key);
            audit(primaryLicense, "unactivate");
            check();

            return Optional.of(primaryLicense);
        }
        else {
            File licenseFile = secondaryLicenseFile(key);
            // readLicenseFromDisk returns null for a missing or unverifiable file. Such a file is
            // left in place, and the method returns empty.
            License secondaryLicense = readLicenseFromDisk(licenseFile);
            if (licenseFile.exists() && secondaryLicense != null) {
                if (!licenseFile.delete()) {
                    throw new NonLocalizedErrorMessage("Cannot unactivate, unable to delete " + licenseFile.getName());
                }
                log.getLogger().infof("Unactivated secondary license. key=\"%s\"", key);
                audit(secondaryLicense, "unactivate");
                check();
                return Optional.of(secondaryLicense);
            }
            else {
                return Optional.empty();
            }
        }
    }

    @Override
    public synchronized License activate(byte[] licenseFileBytes) throws Exception {
        // Only license.xml is parsed here, to decide the edition and the target file name. check()
        // at the end rereads the written file through readLicenseFromDisk, which applies the
        // signature and host checks before the license is held in memory.
        ZipMap zipMap = new ZipMap(new ByteArrayInputStream(licenseFileBytes));

        ZipMapFile licenseXmlFile = zipMap.get("license.xml");

        if (licenseXmlFile == null) {
            throw new IllegalArgumentException("license.xml file missing from license bundle.");
        }

        byte[] licenseXml = licenseXmlFile.getBytes();

        License license = IgnitionLicense.fromXml(new ByteArrayInputStream(licenseXml));

        // Only an Edge license on a non-Edge platform is rejected at this point.
        if (!PlatformEdition.isEdge() && isEdgeLicense(license)) {
            throw new LicenseEditionMismatchException("Cannot apply Edge license to standard platform");
        }

        final File licenseFile;

        if (license.isPrimaryLicense()) {
            licenseFile = primaryLicenseFile();
            log.getLogger().infof("Activated license, key=\"%s\"", license.getCDKey());

            // The audit action is "updated" when an equal license is already the primary, and
            // "activated" otherwise.
            audit(license, Objects.equals(primaryLicense, license) ? "updated" : "activated");
        }
        else {
            // An Edge gateway accepts only a primary license.
            if (PlatformEdition.isEdge()) {
                throw new NonLocalizedErrorMessage("Cannot activate secondary license on an Ignition Edge Gateway.");
            }

            licenseFile = secondaryLicenseFile(license.getCDKey());
            log.getLogger().infof("Activated secondary license, key=\"%s\"", license.getCDKey());

            audit(license, secondaryLicenses.contains(license) ? "updated" : "activated");
        }

        // The whole bundle is stored, not just the XML, so the signature entry is still there for
        // later verification. Any existing file with the same name is overwritten.
        FileUtils.writeByteArrayToFile(licenseFile, licenseFileBytes);

        check();

        return license;
    }

    /**
     * Returns false when there is no platform license or no "edition" detail. It returns true only
     * when that edition maps to EDGE.
     */
    private boolean isEdgeLicense(License license) {
        return Optional.ofNullable(license.getPlatformLicense())
            .flatMap(details -> Optional.ofNullable(details.getLicenseDetail("edition")))
            .map(edition -> PlatformEdition.from(edition) == PlatformEdition.EDGE)
            .orElse(false);
    }

    /**
     * Writes a record only when a gateway audit profile exists. The action value is the sorted
     * module IDs, with "Platform" put first for a primary license. For example, modules "b" and
     * "a" on a primary license give "Platform, a, b", recorded with action "license activated".
     */
    private void audit(License newLicense, String action) {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            List<String> moduleNames = newLicense.getModuleLicenses().stream()
                .map(LicenseDetails::getModuleId)
                .sorted()
                .collect(Collectors.toList());
            if (newLicense.isPrimaryLicense()) {
                moduleNames.add(0, "Platform");
            }
            String actionValue = String.join(", ", moduleNames);

            // Falls back to the UNKNOWN context when the audit manager has none to give.
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);

            gatewayAuditProfile.audit(
                auditContext.toRecordBuilder()
                    .setAction("license " + action)
                    .setActionValue(actionValue)
                    .build()
            );
        }
    }

    private File primaryLicenseFile() {
        return new File(context.getSystemManager().getDataDir(), LICENSE_IPL);
    }

    private File secondaryLicenseFile(CDKey key) {
        // For example, a key whose getCDKey() is "ABC123" gives "licenseABC123.ipl" in the data
        // directory.
        String filename = String.format("license%s.ipl", key.getCDKey());
        return new File(context.getSystemManager().getDataDir(), filename);
    }

    private List<License> readSecondaryLicenses() {
        final File home = context.getSystemManager().getDataDir();

        // listFiles returns null when the directory is missing or cannot be read, and that case is
        // handled just below as an empty result.
        final File[] files = home.listFiles((dir, name) -> secondaryLicensePattern.matcher(name).matches());

        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        List<License> list = new ArrayList<>(files.length);

        for (File licenseFile : files) {
            License license = readLicenseFromDisk(licenseFile);
            if (license != null) {
                // A secondary license is kept only on a standard platform and only if it is not an
                // Edge license. Every other case is skipped with a warning.
                if (!isEdgeLicense(license) && PlatformEdition.isStandard()) {
                    log.getLogger().tracef("Loading secondary license %s from disk.", licenseFile.getName());
                    list.add(license);
                }
                else {
                    log.warnf("Cannot load Edge license %s as secondary on a standard gateway. Skipping...", licenseFile.getName());
                }
            }
        }

        return list;
    }

    /**
     * Returns a verified license or null, never throwing. The steps are: unzip the bundle,
     * Base64-decode the signature, build the RSA key, verify the signature over the raw XML bytes,
     * then parse the XML and match it against the host.
     */
    private License readLicenseFromDisk(File file) {
        String licensePath = file.getPath();

        FileInputStream fis = null;

        // Stays null, so every catch path below falls through to return null.
        License license = null;
        try {
            fis = new FileInputStream(file);

            ZipMap zipMap = new ZipMap(fis);
            // A null result anywhere in this chain, such as an absent zip entry (activate shows
            // that get can return null), is caught below as a NullPointerException and yields
            // null.
            byte[] licenseXml = zipMap.get("license.xml").getBytes();

            byte[] licenseSignature = zipMap.get("signature").getBytes();
            licenseSignature = Base64.decode(licenseSignature, 0, licenseSignature.length, 0);
            if (licenseSignature == null) {
                log.warnf("Unable to verify license file \"%s\" - no signature.", licensePath);
                return null;
            }

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(
                Base64.decode(iaLicenseSigningPublicKey)));

            // Verification runs on the exact bytes that are then parsed, so only signed content
            // ever reaches the XML parser.
            boolean verified = SecurityUtils.asymmetricVerify(
                key,
                licenseXml, 0,
                licenseXml.length,
                licenseSignature, 0,
                licenseSignature.length
            );

            if (!verified) {
                log.warnf("License file \"%s\" failed security check.", licensePath);
                return null;
            }

            try {
                final License xmlLicense = IgnitionLicense.fromXml(new ByteArrayInputStream(licenseXml));

                if (xmlLicense == null) {
                    log.warnf("License file \"%s\" failed to parse.", licensePath);
                    return null;
                }

                // Version 1 licenses are bound to a SystemHash compared with equals. Every other
                // version is bound to a system ID string compared through systemIdsMatch.
                if (xmlLicense.getVersion() == 1) {
                    SystemHash licenseSystemHash = xmlLicense.getSystemHash();
                    SystemHash actualSystemHash = SystemHashFactory.getSystemHash();

                    if (actualSystemHash.equals(licenseSystemHash)) {
                        return xmlLicense;
                    }

                    log.warnf("License file does not match host system. (%s != %s)", actualSystemHash, licenseSystemHash);
                    return null;
                }
                else {
                    try {
                        String licenseSystemId = xmlLicense.getSystemId();
                        String actualSystemId = SystemInfo.get().getSystemId();
                        if (systemIdsMatch(licenseSystemId, actualSystemId)) {
                            return xmlLicense;
                        }
                        else {
                            log.warnf("License file \"%s\" does not match host system. (%s != %s)", licensePath, licenseSystemId, actualSystemId);
                            return null;
                        }
                    }
                    catch (Exception e) {
                        log.warnf("Error getting system ID: %s", e);
                        return null;
                    }
                }
            }
            catch (IOException | SAXException e) {
                log.warnf("An error occurred while reading the license file at \"%s\"", licensePath, e);
                return null;
            }
        }
        catch (NullPointerException e) {
            log.warnf("NPE reading license file, path=\"%s\"", licensePath, e);
        }
        catch (FileNotFoundException e) {
            log.getLogger().debugf("No license file present at \"%s\"", licensePath);
        }
        catch (IOException e) {
            log.warnf("Could not open license file \"%s\".", licensePath, e);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            log.warnf("Could not create public key.", e);
        }
        finally {
            // closeQuietly tolerates a null stream, which covers the case where opening the file
            // failed.
            IOUtils.closeQuietly(fis);
        }
        return license;
    }

    /**
     * Compares the system ID stored in a license with the actual system ID.
     *
     * @param licenseSystemId the system ID from the license
     * @param actualSystemId  the system ID of this host
     * @return true if the IDs match exactly, or, on non-Windows systems, if the parts after the first
     * {@code ":"} (the inode) are equal
     */
    private boolean systemIdsMatch(String licenseSystemId, String actualSystemId) {
        // A license without a system ID never matches.
        if (licenseSystemId == null) return false;

        if (licenseSystemId.equals(actualSystemId)) {
            log.getLogger().debugf("License SystemId (%s) == Actual SystemId (%s)", licenseSystemId, actualSystemId);
            return true;
        }

        try {
            // On Windows only an exact match counts.
            if (Platform.getCurrent().getOperatingSystem() == Platform.OperatingSystem.Windows) return false;

            // Takes the segment between the first and second colons. For example, "a:123:x" and
            // "b:123:y" both give "123" and so match. An ID without a colon throws
            // ArrayIndexOutOfBoundsException, and a null actual ID throws NullPointerException.
            // Both are caught and return false.
            String inodeLicense = licenseSystemId.split(":")[1];
            String inodeActual = actualSystemId.split(":")[1];

            if (!inodeLicense.equals(inodeActual)) return false;

            log.getLogger().debugf("License SystemId inode (%s) == Actual SystemId inode (%s)", inodeLicense, inodeActual);
        }
        catch (Exception ignored) {
            return false;
        }

        return true;
    }

    @Override
    protected void onShutdown() {
        // no-op
    }

    @Override
    public Optional<License> getPrimaryLicense() {
        // Reading under the lock means this sees the value that the latest check() stored.
        synchronized (lock) {
            return Optional.ofNullable(primaryLicense);
        }
    }

    @Override
    public List<License> getSecondaryLicenses() {
        synchronized (lock) {
            return secondaryLicenses;
        }
    }

    @Override
    public Collection<License> getLicenses() {
        // Builds a fresh list, primary first and then the secondaries, so a snapshot taken in
        // check() does not change when a later check() swaps the fields.
        List<License> licenses = new ArrayList<>();

        synchronized (lock) {
            if (primaryLicense != null) {
                licenses.add(primaryLicense);
            }
            licenses.addAll(secondaryLicenses);
        }

        return Collections.unmodifiableList(licenses);
    }

    @Override
    public void contributeLicenseDetails(LicenseDetailCollection.Builder builder) {
        // Adds the primary and every secondary license, in getLicenses order.
        getLicenses().forEach(builder::addLicense);
    }
}
