/*
 * Keeps hardware-bound licenses as signed zip bundles in the gateway data directory: a single
 * primary bundle plus any number of secondary bundles named by key. A scheduled task and the
 * startup call both run check, which rereads every bundle, verifies its RSA signature and host
 * binding, swaps the cached licenses under a lock, and fires a change event only if the set
 * differs. The activate method writes a bundle to disk, and both unactivate methods delete one;
 * all three then call check, so the disk is the source of truth and the cache follows it. The
 * getters and contributors only read that cache.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.NonLocalizedErrorMessage;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.JsonArray;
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
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;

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
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * A hardware-backed activation strategy. Reads from local disk, and maintains a file-based registry of activated
 * licenses in the data dir.
 *
 * <p>Activation files are signed and immutable. A system can be un-activated by deleting the primary license file.
 * A secondary license can be un-activated by deleting license files.
 */
public class HardwareActivationStrategy extends AbstractActivationStrategy {

    /**
     * Fixed name of the primary bundle inside the data directory; activate overwrites it and
     * unactivate deletes it.
     */
    private static final String LICENSE_IPL = "license.ipl";

    /**
     * Filenames accepted as secondary bundles: "license", six word characters, ".ipl". For example
     * "licenseABC123.ipl" matches while "license.ipl" does not, so the primary file is never read
     * again as a secondary.
     */
    private static final Pattern secondaryLicensePattern = Pattern.compile("license(\\w{6})\\.ipl");

    /** The public key used to verify license file signatures */
    private static final String iaLicenseSigningPublicKey =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC5YDNbc0DW5LG0E375dlJBqFrvl/wpAvBzJrF7VXUtLjnAuszZxb1XABiAnYesaGhhLrkmIzChDP2Cu0LzqrR/YmNLqeeCs23PNZ0lg0WMG5ROEreGgGCZ14UvJ6CFOa59eVZpbo+aLZXQCoGnGP9lUDsHTtHMi0Cy6sMwiK/ETQIDAQAB";

    private final GatewayContext context;
    private final ConditionHelper log;

    /**
     * Guards the two cached fields below. It is separate from the instance monitor taken by
     * activate and unactivate, so getters block only during the short swap in check, not while
     * files are written or deleted.
     */
    private final Object lock = new Object();

    /**
     * Cached state that check replaces wholesale; it is null when no valid primary bundle was
     * found on the last read.
     */
    private @Nullable License primaryLicense = null;
    private @NonNull List<License> secondaryLicenses = Collections.emptyList();

    HardwareActivationStrategy(GatewayContext context, ConditionHelper log) {
        this.context = context;
        this.log = log;
    }

    @Override
    protected void onStartup() {
        // The same property value is passed both as the initial delay and as the repeat interval
        // of the scheduled check, in seconds.
        int delay = SystemProps.LICENSE_CHECK_DELAY.getValue();

        context.getExecutionManager().registerWithInitialDelay(
            "gateway", "license-check-hardware",
            this::check,
            delay, TimeUnit.SECONDS, delay);

        // Read the licenses from disk right away instead of waiting for the first scheduled check.
        check();
    }

    /** Reload the licenses from disk and fire a change event if they have changed. */
    private void check() {
        // Disk reads and signature checks run before the lock is taken, so slow I/O never holds up
        // callers of the getters.
        License primary = readPrimaryLicense().orElse(null);
        List<License> secondary = readSecondaryLicenses();

        Collection<License> oldLicenses, newLicenses;

        // The old snapshot, the swap and the new snapshot all happen in one critical section, so
        // the comparison reflects exactly this update and not a concurrent one.
        synchronized (lock) {
            oldLicenses = getLicenses();

            primaryLicense = primary;
            secondaryLicenses = Collections.unmodifiableList(secondary);

            newLicenses = getLicenses();
        }

        // Both snapshots are lists, so equality is element by element in order, using License
        // equality.
        if (!Objects.equals(oldLicenses, newLicenses)) {
            fireChange();
        }

    }

    /**
     * Any failure inside readLicenseFromDisk, such as a missing file, a bad signature or a host
     * mismatch, arrives as null and becomes an empty Optional.
     */
    private Optional<License> readPrimaryLicense() {
        return Optional.ofNullable(readLicenseFromDisk(primaryLicenseFile()));
    }

    @Override
    public synchronized Optional<License> unactivate() throws Exception {
        // The primary is read under the lock once, then used outside it while the file is deleted.
        License primaryLicense;
        synchronized (lock) {
            primaryLicense = this.primaryLicense;
        }

        if (primaryLicense != null) {
            File licenseFile = primaryLicenseFile();

            // A file that is already gone counts as unactivated; only a failed delete of an
            // existing file raises an error.
            if (licenseFile.exists() && !licenseFile.delete()) {
                throw new NonLocalizedErrorMessage("Cannot unactivate, unable to delete " + LICENSE_IPL);
            }

            log.getLogger().infof("Unactivated license. key=\"%s\"", primaryLicense.getCDKey());
            // Rereading from disk clears the cached primary and notifies listeners through check.
            check();
        }

        // Returns the license that was active before the call, or empty when there was none.
        return Optional.ofNullable(primaryLicense);
    }

    @Override
    public synchronized Optional<License> unactivate(@NonNull CDKey key) throws Exception {
        License primaryLicense;
        synchronized (lock) {
            primaryLicense = this.primaryLicense;
        }

        // The key is compared with the primary first; only when it does not match is a secondary
        // file looked up.
        if (primaryLicense != null && Objects.equals(key, primaryLicense.getCDKey())) {
            File licenseFile = primaryLicenseFile();

            if (licenseFile.exists() && !licenseFile.delete()) {
                throw new NonLocalizedErrorMessage("Cannot unactivate, unable to delete " + LICENSE_IPL);
            }

            log.getLogger().infof("Unactivated license. key=\"%s\"", key);
            audit(primaryLicense, "unactivate");
            check();

            return Optional.of(primaryLicense);
        }

        // The secondary file is read and verified before anything is deleted, so a file with that
        // name that fails verification is left in place and the method returns empty.
        File licenseFile = secondaryLicenseFile(key);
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

        // no activated license matches the given key
        return Optional.empty();
    }

    /**
     * Accept a new license and write it to disk. If it's a primary license, {@code license.ipl}
     * will be created and the currently active license replaced. If it's a secondary license,
     * a new file named {@code licenseXXXXXX.ipl} where XXXXXX is the CDKey of the license.
     *
     * @param licenseFileBytes The bytes of a license file
     * @return The parsed {@link License} instance
     */
    @Override
    public synchronized com.garvozo.ignition.common.licensing.License activate(byte[] licenseFileBytes) throws Exception {
        // extract the license.xml file from the .ipl file
        ZipMap zipMap = new ZipMap(new ByteArrayInputStream(licenseFileBytes));
        // The uploaded bundle must contain a license.xml entry; without it activation stops before
        // anything is written.
        ZipMapFile licenseXmlFile = zipMap.get("license.xml");
        if (licenseXmlFile == null) {
            throw new IllegalArgumentException("license.xml file missing from license bundle.");
        }
        byte[] licenseXml = licenseXmlFile.getBytes();

        // parse the extracted license xml
        License license = IgnitionLicense.fromXml(new ByteArrayInputStream(licenseXml));

        // check if it is an edge license for a non-edge platform
        if (!PlatformEdition.isEdge() && isEdgeLicense(license)) {
            // On a non-Edge platform, an Edge edition on the platform license is refused before
            // any file is written.
            throw new LicenseEditionMismatchException("Cannot apply Edge license to standard platform");
        }

        File licenseFile;

        // The license's own primary flag decides whether it replaces license.ipl or gets a file of
        // its own keyed by its CDKey.
        if (license.isPrimaryLicense()) {
            licenseFile = primaryLicenseFile();

            log.getLogger().infof("Activated license, key=\"%s\"", license.getCDKey());
            // The audit action is "updated" when the parsed license equals the cached primary,
            // otherwise "activated".
            audit(license, Objects.equals(primaryLicense, license) ? "updated" : "activated");
        }
        else {
            // On an Edge platform a secondary license is refused before any file is written.
            if (PlatformEdition.isEdge()) {
                throw new NonLocalizedErrorMessage("Cannot activate secondary license on an Ignition Edge Gateway.");
            }

            licenseFile = secondaryLicenseFile(license.getCDKey());

            log.getLogger().infof("Activated secondary license, key=\"%s\"", license.getCDKey());
            audit(license, secondaryLicenses.contains(license) ? "updated" : "activated");
        }

        // The full original bundle, signature included, is written as received. The check that
        // follows rereads it through readLicenseFromDisk, which decides whether it becomes active.
        FileUtils.writeByteArrayToFile(licenseFile, licenseFileBytes);

        check();

        return license;
    }

    private boolean isEdgeLicense(License license) {
        // An absent platform license or an absent edition detail both yield false.
        return Optional.ofNullable(license.getPlatformLicense())
            .flatMap(detail -> Optional.ofNullable(detail.getLicenseDetail("edition")))
            .map(edition -> PlatformEdition.from(edition) == PlatformEdition.EDGE).orElse(false);
    }

    /**
     * Send an audit entry for the operation in progress
     */
    private void audit(License newLicense, String action) {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {

            // Module ids are sorted so the audit value is stable. For a primary license with
            // modules "b" and "a", the value becomes "Platform, a, b".
            List<String> moduleNames = newLicense.getModuleLicenses()
                .stream()
                .map(LicenseDetails::getModuleId)
                .sorted()
                .collect(Collectors.toList());

            if (newLicense.isPrimaryLicense()) {
                moduleNames.add(0, "Platform");
            }

            String actionValue = String.join(", ", moduleNames);

            // When no audit context is current, the fallback supplied by AuditContext.unknown(1)
            // is used.
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.unknown(1));

            gatewayAuditProfile.audit(auditContext.toRecordBuilder()
                .setAction("license " + action)
                .setActionValue(actionValue)
                .build());
        }
    }

    /**
     * @return The primary license file, which may not exist.
     */
    private File primaryLicenseFile() {
        return new File(context.getSystemManager().getDataDir(), LICENSE_IPL);
    }

    /**
     * @param key The CDKey of the secondary license
     * @return A file for that secondary license. This file may not exist if the license is not activated.
     */
    private File secondaryLicenseFile(CDKey key) {
        // The secondary filename is built from the key's text, so activate and unactivate locate
        // the same file for the same key.
        String filename = String.format("license%s.ipl", key.getCDKey());
        return new File(context.getSystemManager().getDataDir(), filename);
    }

    /**
     * Read all secondary licenses out of the data directory.
     * Secondary licenses will be validated as if they were a primary one.
     */
    private List<License> readSecondaryLicenses() {
        File home = context.getSystemManager().getDataDir();

        // Get any files that match the secondary license pattern
        File[] files = home.listFiles((dir, name) -> secondaryLicensePattern.matcher(name).matches());


        // listFiles returns null when the directory is missing or cannot be read, which is treated
        // like an empty directory.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        else {
            List<License> list = new ArrayList<>(files.length);

            for (File licenseFile : files) {
                License license = readLicenseFromDisk(licenseFile);

                if (license != null) {
                    // A license is skipped when it carries the Edge edition, or when the platform
                    // is neither standard nor cloud.
                    if (isEdgeLicense(license) || (!PlatformEdition.isStandard() && !PlatformEdition.isCloud())) {
                        log.warnf("Cannot load Edge license %s as secondary on a standard gateway. Skipping...", licenseFile.getName());
                        continue;
                    }
                    log.getLogger().tracef("Loading secondary license %s from disk.", licenseFile.getName());
                    list.add(license);
                }
            }

            return list;
        }
    }

    private License readLicenseFromDisk(File file) {
        String licensePath = file.getPath();

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            ZipMap zipMap = new ZipMap(fis);
            // If the bundle lacks either entry, the null result throws a NullPointerException,
            // which the catch below turns into a warning and a null return.
            byte[] licenseXml = zipMap.get("license.xml").getBytes();
            byte[] licenseSignature = zipMap.get("signature").getBytes();

            // The signature entry holds Base64 text; it is decoded before verification, and a null
            // decode result is treated as no signature.
            licenseSignature = Base64.decode(licenseSignature, 0, licenseSignature.length, 0);
            if (licenseSignature == null) {
                log.warnf("Unable to verify license file \"%s\" - no signature.", licensePath);
                return null;
            }

            // The RSA public key is rebuilt on every read from the embedded X.509-encoded
            // constant.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(
                new X509EncodedKeySpec(Base64.decode(iaLicenseSigningPublicKey)));
            // The signature covers the raw license.xml bytes and is checked before parsing, so a
            // tampered file is never parsed.
            boolean verified = SecurityUtils.asymmetricVerify(key, licenseXml, 0, licenseXml.length, licenseSignature, 0, licenseSignature.length);
            if (!verified) {
                log.warnf("License file \"%s\" failed security check.", licensePath);
                return null;
            }

            try {
                License parsedLicense = IgnitionLicense.fromXml(new ByteArrayInputStream(licenseXml));

                if (parsedLicense == null) {
                    log.warnf("License file \"%s\" failed to parse.", licensePath);
                    return null;
                }

                // Version 1 licenses are bound to the host by system hash; every other version is
                // bound by system ID.
                if (parsedLicense.getVersion() == 1) {
                    SystemHash licenseSystemHash = parsedLicense.getSystemHash();
                    SystemHash actualSystemHash = SystemHashFactory.getSystemHash();

                    if (!actualSystemHash.equals(licenseSystemHash)) {
                        log.warnf("License file does not match host system. (%s != %s)", actualSystemHash, licenseSystemHash);
                        return null;
                    }
                }
                else {
                    try {
                        String licenseSystemId = parsedLicense.getSystemId();
                        String actualSystemId = SystemInfo.get().getSystemId();

                        if (!systemIdsMatch(licenseSystemId, actualSystemId)) {
                            log.warnf("License file \"%s\" does not match host system. (%s != %s)",
                                licensePath, licenseSystemId, actualSystemId);
                            return null;
                        }
                    }
                    catch (Exception e) {
                        // Any failure while reading the system ID rejects the license rather than
                        // accepting it.
                        log.warnf("Error getting system ID: %s", e);
                        return null;
                    }
                }

                // All OK. Use this
                return parsedLicense;
            }
            catch (IOException | SAXException e) {
                log.warnf("An error occurred while reading the license file at \"%s\"", licensePath, e);
                return null;
            }
        }catch (NullPointerException e) {
            // Reached when a bundle is missing an expected entry, among other causes.
            log.warnf("NPE reading license file, path=\"%s\"", licensePath, e);
            return null;
        }
        catch (FileNotFoundException e) {
            // A missing file is the normal unactivated state, so it is logged at debug level only.
            log.getLogger().debugf("No license file present at \"%s\"", licensePath);
            return null;
        }
        catch (IOException e) {
            log.warnf("Could not open license file \"%s\".", licensePath, e);
            return null;
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            log.warnf("Could not create public key.", e);
            return null;
        }
        finally {
            // Runs on every path, including the early null returns inside the try.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Determine if the system IDs match well enough
     *
     * @param licenseSystemId The system ID associated with the license
     * @param actualSystemId  The current system ID
     * @return True if they match
     */
    private boolean systemIdsMatch(String licenseSystemId, String actualSystemId) {
        // A license without a system ID never matches.
        if (licenseSystemId == null) {
            return false;
        }

        if (licenseSystemId.equals(actualSystemId)) {
            log.getLogger().debugf("License SystemId (%s) == Actual SystemId (%s)", licenseSystemId, actualSystemId);
            return true;
        }

        /* One more attempt... Compare the inode for file system instead of device + inode. */

        try {
            // On Windows only an exact match counts; the fallback below is skipped.
            if (Platform.getCurrent().getOperatingSystem() == Platform.OperatingSystem.Windows) {
                return false;
            }

            // The fallback compares only the second colon-separated field. For example "12:345"
            // and "99:345" match. An ID without a colon throws an index exception, which returns
            // false.
            String inodeLicense = licenseSystemId.split(":")[1];
            String inodeActual = actualSystemId.split(":")[1];

            if (!inodeLicense.equals(inodeActual)) {
                return false;
            }

            log.getLogger().debugf("License SystemId inode (%s) == Actual SystemId inode (%s)", inodeLicense, inodeActual);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onShutdown() { }

    @Override
    public Optional<License> getPrimaryLicense() {
        // The read happens under the same lock that check uses, so it never sees a half-finished
        // swap.
        synchronized (lock) {
            return Optional.ofNullable(primaryLicense);
        }
    }

    @Override
    public List<License> getSecondaryLicenses() {
        synchronized (lock) {
            // The list was wrapped as unmodifiable in check, so it is returned without copying.
            return secondaryLicenses;
        }
    }

    @Override
    public Collection<License> getLicenses() {
        // The primary comes first, followed by the secondaries. This order is what check compares,
        // and it is what the contributors below iterate.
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
        // Every cached license, primary and secondary, is added to the detail collection.
        getLicenses().forEach(builder::addLicense);
    }

    @Override
    public void contributeTelemetry(JsonArray licenses) {
        // Telemetry records one object per license, holding only its key.
        getLicenses().forEach(license -> licenses.add(JsonUtilities.asJsonObject("licenseKey", license.getCDKey().toString())));
    }

    @Override
    public Stream<Entity> getEntities() {
        // Each license becomes an entity named by its key, and its enablement always reports true.
        return getLicenses().stream()
            .map(license -> new EntityBuilder(license.getCDKey().toString())
                .enablement(() -> true)
                .build());
    }
}
