/*
 * Static helpers the gateway uses to read module archives (zip files holding module.xml,
 * certificates.p7b, a license entry and signature entries), decide whether a module's license and
 * signing certificate are accepted, verify per-entry signatures, and manage jar-cache and
 * redundant-state temp files. Acceptance checks first consult comma-separated module id lists read
 * once from environment variables when the class loads, then compare a CRC32 license hash and a
 * certificate thumbprint against the stored ModuleConfiguration. Signature verification tries the
 * module-signatures format first and falls back to signatures.properties checked against the key
 * in certificates.p7b. Temporary certificate and license JSON files in the data folder's
 * redundant_state directory count only when the timestamp in their file name is under an hour old.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleInfoParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holder for static methods only; the class keeps no per-call state beyond the logger, the shared
 * Gson instance and the environment lists fixed at class load.
 */
public final class ModuleUtil {

    private static final LoggerEx log = LoggerEx.newBuilder().build(ModuleUtil.class.getSimpleName());

    /* Constants for redundant state temp files */
    private static final String REDUNDANT_STATE_FOLDER = "redundant_state";
    /**
     * Prefix of the temporary certificate JSON files; names are expected to look like
     * module_certificates_<epoch millis>.json, because getCreationTimestamp reads the number
     * between the last underscore and the first dot.
     */
    private static final String TEMP_MODULE_CERT = "module_certificates_";
    /**
     * Prefix of the temporary license JSON files, named with the same <prefix><epoch millis>.<ext>
     * pattern as the certificate files.
     */
    private static final String TEMP_MODULE_LICENSE = "module_licenses_";
    /**
     * Shared Gson instance with pretty printing, used only by moduleVersionToJson and
     * jsonToModuleVersion.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /* Constant for licenses */
    private static final EnvironmentVariable ACCEPT_MODULE_LICENSES_ENV = EnvironmentVariable.newEnvVar("ACCEPT_MODULE_LICENSES")
        .defaultValue("")
        .transform(ModuleUtil::translateLegacyDockerModlIdentifiers)
        .build();
    /**
     * Module ids whose license is auto-accepted, filled in the static block from the environment
     * value after translateLegacyDockerModlIdentifiers has normalised it; matching is exact string
     * equality.
     */
    private static List<String> ACCEPT_MODULE_LICENSES;

    /**
     * Same shape as the license variable, but its list lets certificateAccepted skip all
     * fingerprint checks for the listed module ids.
     */
    private static final EnvironmentVariable ACCEPT_MODULE_CERTS_ENV = EnvironmentVariable.newEnvVar("ACCEPT_MODULE_CERTS")
        .defaultValue("")
        .transform(ModuleUtil::translateLegacyDockerModlIdentifiers)
        .build();
    private static List<String> ACCEPT_MODULE_CERTS ;

    /**
     * Hex fingerprint strings compared by plain string equality in isWhitelistedFingerprint, so a
     * candidate must match character for character, including letter case.
     */
    private static final List<String> WHITELISTED_CERT_FINGERPRINTS = List.of(
        "88338069eb9c3f2d46a4baf701e4fa71bf073293",
        "02aea9f7ee266e615bdf135460d78e930b14e583");

    static {
        // An empty environment value splits into a one-element list holding the empty string,
        // which can match only an empty module id; Arrays.asList yields a fixed-size list.
        if (ACCEPT_MODULE_LICENSES_ENV.getValue() != null){
            ACCEPT_MODULE_LICENSES = Arrays.asList(ACCEPT_MODULE_LICENSES_ENV.getValue().split(","));
        } else {
            ACCEPT_MODULE_LICENSES = List.of();
        }

        if (ACCEPT_MODULE_CERTS_ENV.getValue() != null){
            ACCEPT_MODULE_CERTS = Arrays.asList(ACCEPT_MODULE_CERTS_ENV.getValue().split(","));
        } else {
            ACCEPT_MODULE_CERTS = List.of();
        }
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ModuleUtil() {
        // not intended to be instantiable
    }

    /**
     * True only for ids in the ModuleConstants.IA_MODULES set; the id must match exactly.
     */
    public static boolean isIAModule(@NonNull String moduleId) {
        return ModuleConstants.IA_MODULES.contains(moduleId);
    }

    public static boolean isSepasoftModule(@NonNull String moduleId) {
        return ModuleConstants.SEPASOFT_MODULES.contains(moduleId);
    }

    /**
     * Despite the parameter name this receives a module id; StringUtils.startsWith returns false
     * for null instead of throwing.
     */
    public static boolean isCirrusLinkModule(@NonNull String moduleInfo) {
        return StringUtils.startsWith(moduleInfo, "com.cirruslink");
    }

    /**
     * A module passes when any one of the three id tests succeeds; the certificate is not
     * consulted.
     */
    public static boolean isEdgeWhitelist(ModuleInfo moduleInfo) {
        return isIAModule(moduleInfo.getId())
            || isSepasoftModule(moduleInfo.getId())
            || isCirrusLinkModule(moduleInfo.getId());
    }

    /**
     * Opens the archive at the module's install path on every call, so the install path must
     * already be set, as readModuleInfo does.
     */
    public static boolean isDesignServicesFingerprint(ModuleInfo info) {
        return Arrays.equals(getCertFingerprint(new File(info.getInstallPath())), ModuleConstants.DESIGN_SERVICES_FINGERPRINT);
    }

    public static boolean isDesignServicesFingerprint(byte[] certFingerprint) {
        return Arrays.equals(certFingerprint, ModuleConstants.DESIGN_SERVICES_FINGERPRINT);
    }

    public static boolean isWhitelistedFingerprint(String fingerprint) {
        return WHITELISTED_CERT_FINGERPRINTS.contains(fingerprint);
    }

    /**
     * Order matters: the environment list wins first, then a module without a readable license
     * hash is accepted, and only then is the CRC looked up among the hashes already stored in the
     * configuration.
     */
    public static boolean licenseAccepted(ModuleInfo moduleInfo, ModuleConfiguration configuration) {
        String moduleId = moduleInfo.getId();

        if (ACCEPT_MODULE_LICENSES.contains(moduleId)) {
            log.debugf("module %s auto-accepted via ACCEPT_MODULE_CERTS env variable", moduleId);
            return true;
        }

        File modlFile = new File(moduleInfo.getInstallPath());
        // Null when module.xml names no license file, when the archive is missing, or when reading
        // it raises an IOException; each of these leads to acceptance below.
        Long modlLicenseHash = readModuleLicenseHash(modlFile, moduleInfo);
        if (modlLicenseHash == null) {
            // no license file
            return true;
        }
        // Objects.equals on boxed Longs compares values, so any stored hash equal to this CRC (for
        // example 305419896 in both) counts as accepted.
        Optional<Long> existingLicenseHash = configuration.licenseHashes().stream()
            .filter(it -> Objects.equals(it, modlLicenseHash)).findFirst();

        return existingLicenseHash.isPresent();
    }

    /**
     * A module passes if it is listed in the environment, its thumbprint is already stored, it is
     * an allowed unsigned module, it moves between two whitelisted signers, or it carries the
     * design-services fingerprint.
     */
    public static boolean certificateAccepted(ModuleInfo moduleInfo, ModuleConfiguration configuration, boolean allowUnsigned) {
        String moduleId = moduleInfo.getId();

        if (ACCEPT_MODULE_CERTS.contains(moduleId)) {
            log.debugf("module %s auto-accepted via ACCEPT_MODULE_CERTS env variable", moduleId);
            return true;
        }

        File modlFile = new File(moduleInfo.getInstallPath());
        // Returns an empty array for a missing, unsigned or unreadable module; the
        // acceptedUnsigned test below treats a hex value equal to the empty string as unsigned.
        byte[] fingerprint = getCertFingerprint(modlFile);
        String hex = HexUtils.convert(fingerprint);
        // Empty stored entries are filtered out so a blank configuration value cannot satisfy this
        // match; unsigned modules are handled only through acceptedUnsigned.
        Optional<String> existingFingerprint = configuration.certificateFingerprints().stream()
            .filter(it -> !Objects.equals(it, "") && Objects.equals(it, hex)).findFirst();

        // If we are upgrading from a known-signed module to a known-signed module, we should allow it.
        boolean whitelistedUpgrade = Optional.ofNullable(configuration.getModuleConfigEntry(moduleId))
            .map(ModuleConfiguration.Entry::certFingerprint)
            .map(it -> isWhitelistedFingerprint(it) && isWhitelistedFingerprint(hex))
            .orElse(false);

        // Allow unsigned files if the unsigned flag is set
        boolean acceptedUnsigned = Optional.ofNullable(configuration.getModuleConfigEntry(moduleId))
            .map(it -> allowUnsigned && Objects.equals(it.certFingerprint(), "") && Objects.equals(hex, ""))
            .orElse(false);

        // A module without an existing configuration entry can pass only through the
        // stored-fingerprint list or the design-services fingerprint, since both Optional-based
        // checks fall back to false.
        return existingFingerprint.isPresent() || acceptedUnsigned || whitelistedUpgrade || isDesignServicesFingerprint(fingerprint);
    }

    /**
     * Only the last name component of filename is kept before resolving against the module root,
     * so "sub/x.modl" deletes <root>/x.modl and cannot reach another folder.
     */
    public static void maybeDeleteModule(String filename, GatewayContext context) throws Exception {
        Path path = getModuleRoot(context).toPath().resolve(new File(filename).getName());
        boolean success = Files.deleteIfExists(path);
        if (!success) {
            log.debugf("Module file '%s' was not deleted because it could not be found", path);
        }
    }

    /**
     * The external-modules system property takes priority when set to a non-empty value; otherwise
     * modules live in a "modules" folder under the user lib directory, and both cases return an
     * absolute path.
     */
    public static File getModuleRoot(GatewayContext context) {
        String externalFolder = SystemProps.EXTERNAL_MODULES_FOLDER.getValueOrNull();
        if (externalFolder != null && !externalFolder.isEmpty()) {
            return new File(externalFolder).getAbsoluteFile();
        } else {
            return new File(context.getSystemManager().getUserLibDir(), "modules").getAbsoluteFile();
        }
    }

    /**
     * Returns null when the entry's content is empty or when reading or parsing raises IOException
     * or CertificateException; those errors are logged at debug level and not rethrown.
     */
    static @Nullable List<X509Certificate> getCertsFromFile(@NonNull ZipFile modlZip, String certFileName) {
        List<X509Certificate> certChain = null;
        try {
            byte[] certBytes = GatewayUtils.unzipFile(modlZip, certFileName);
            if (certBytes.length > 0) {
                certChain = SecurityUtils.parseX509Certificates(certBytes);
            }
        } catch (IOException | CertificateException e) {
            log.debug(String.format("certificates.p7b not found in module %s", modlZip.getName()), e);
        }
        return certChain;
    }

    /**
     * Cached jar files are named "__<crc>__<name>"; this deletes every "__"-prefixed file whose
     * prefix differs from the new CRC. With newCrc 42, "__7__a.jar" is removed, "__42__a.jar"
     * stays, and the trailing "__" keeps "__421__a.jar" from passing as current. Delete failures
     * are ignored.
     */
    static void purgeJarCache(File jarDir, long newCrc) {
        String preamble = "__" + newCrc + "__";
        File[] files = jarDir.listFiles((file, fileName) -> fileName.startsWith("__")
            && !fileName.startsWith(preamble));
        if (files != null) {
            for (File oldFile : files) {
                //noinspection ResultOfMethodCallIgnored
                oldFile.delete();
            }
        }
    }

    /**
     * A jar-cache subfolder is removed only when it contains an entry named to_be_deleted; folders
     * are collected first and deleted afterwards, quietly, so one failure does not stop the
     * others.
     */
    static void purgeJarCacheAll(File dataDir) {
        File jarCache = GatewayUtils.getSubDir(dataDir, "jar-cache");
        File[] cachedFolders = jarCache.listFiles();
        if (cachedFolders != null) {
            List<File> foldersToDelete = new ArrayList<>();
            for (File cachedFolder : cachedFolders) {
                File[] deleteFiles = cachedFolder.listFiles((file, fileName) -> "to_be_deleted".equals(
                    fileName));
                if (deleteFiles != null && deleteFiles.length > 0) {
                    foldersToDelete.add(cachedFolder);
                }
            }
            for (File oldFolder : foldersToDelete) {
                FileUtils.deleteQuietly(oldFolder);
            }
        }
    }

    /**
     * Both slash kinds are stripped to get the bare file name before adding the CRC prefix:
     * "lib/sub\\a.jar" with crc 5 becomes "__5__a.jar", matching the pattern purgeJarCache keeps
     * or removes.
     */
    static String zipEntryNameToFileName(String name, long crc) {
        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        if (name.contains("\\")) {
            name = name.substring(name.lastIndexOf('\\') + 1);
        }
        return getCachedFileName(name, crc);
    }

    static String getCachedFileName(String fileName, long crc) {
        return "__" + crc + "__" + fileName;
    }

    /**
     * Reads the module.xml entry from an open archive; the caller owns and closes the ZipFile.
     */
    public static ModuleInfo extractModuleInfo(ZipFile moduleZip) throws Exception {
        return parseModuleInfo(GatewayUtils.unzipFile(moduleZip, "module.xml"));
    }

    /**
     * Same as the ZipFile variant but for an archive already held in memory.
     */
    public static ModuleInfo extractModuleInfo(byte[] moduleBytes) throws Exception {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(moduleBytes)) {
            return parseModuleInfo(GatewayUtils.unzipFile(bais, "module.xml"));
        }
    }

    /**
     * Any parser failure is rethrown as a checked Exception whose message names module.xml, with
     * the original kept as its cause.
     */
    public static ModuleInfo parseModuleInfo(byte[] moduleXml) throws Exception {
        try {
            return ModuleInfoParser.fromXML(new ByteArrayInputStream(moduleXml));
        } catch (Exception e) {
            throw new Exception("Exception parsing \"module.xml\"", e);
        }
    }

    /**
     * A null, empty or whitespace-only license attribute means the module declares no license.
     */
    public static boolean containsLicenseFile(ModuleInfo info) {
        return StringUtils.isNotBlank(info.getLicenseFile());
    }

    /**
     * Any failure, including a non-zip file or a bad module.xml, yields null; the absolute install
     * path is recorded so later helpers that reopen the archive from ModuleInfo can find it.
     */
    public static @Nullable ModuleInfo readModuleInfo(File modlFile) {
        try (ZipFile zipFile = new ZipFile(modlFile)) {
            ModuleInfo info = extractModuleInfo(zipFile);
            info.setInstallPath(modlFile.getAbsolutePath());
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Throws IOException when the file is missing or unreadable, returns the first certificate
     * listed in certificates.p7b, and returns null when the module carries no certificates.
     */
    public static X509Certificate readModuleCertificate(File moduleFile) throws IOException {
        if (!moduleFile.exists() || !moduleFile.canRead()) {
            throw new IOException("Unable to read module file " + moduleFile);
        }
        try (ZipFile file = new ZipFile(moduleFile)) {
            List<X509Certificate> cert = getCertsFromFile(file, "certificates.p7b");
            if (cert != null) {
                return cert.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the value of the first CN attribute the loop meets in the subject name, "Unknown
     * Author" when there is none or the name cannot be parsed, and null for an unsigned module.
     */
    static @Nullable String readModuleCertCommonName(File moduleFile) throws IOException {
        X509Certificate cert = readModuleCertificate(moduleFile);
        if (cert == null) {
            return null;
        }
        X500Principal principal = cert.getSubjectX500Principal();
        try {
            LdapName ldapName = new LdapName(principal.getName());
            for (Rdn rdn : ldapName.getRdns()) {
                if (rdn.getType().equals("CN")) {
                    return (String) rdn.getValue();
                }
            }
            return "Unknown Author";
        } catch (InvalidNameException ignored) {
            return "Unknown Author";
        }
    }

    /**
     * An unsigned module is reported as not self-signed; the file check here is repeated inside
     * readModuleCertificate.
     */
    static boolean isSelfSigned(File moduleFile) throws Exception {
        if (!moduleFile.exists() || !moduleFile.canRead()) {
            throw new IOException("Unable to read module file " + moduleFile);
        }
        X509Certificate cert = readModuleCertificate(moduleFile);
        if (cert == null) {
            return false;
        }
        return SecurityUtils.certificateIsSelfSigned(cert);
    }

    /**
     * Converts the empty-array result of getCertFingerprint into null, so callers can test for an
     * unsigned or unreadable module with a null check.
     */
    public static @Nullable String readCertificateFingerprint(File moduleFile) {
        byte[] bytes = getCertFingerprint(moduleFile);
        if (bytes.length == 0) {
            return null;
        } else {
            return HexUtils.convert(bytes);
        }
    }

    /**
     * Never returns null: a missing file, no certificates, or an IOException or
     * CertificateEncodingException (logged as a warning) all give an empty array; otherwise the
     * thumbprint of the first certificate in the chain.
     */
    public static byte[] getCertFingerprint(File moduleFile) {
        if (!moduleFile.exists()) {
            return new byte[0];
        }

        try (ZipFile moduleZip = new ZipFile(moduleFile)) {
            List<X509Certificate> certChain = getCertsFromFile(moduleZip, "certificates.p7b");
            if (certChain != null && !certChain.isEmpty()) {
                return SecurityUtils.getCertificateThumbprintBytes(certChain.get(0));
            }
        } catch (IOException e) {
            log.warnf("Error reading module %s", moduleFile.getName(), e);
        } catch (CertificateEncodingException e) {
            log.warnf("Error reading certificate from module %s", moduleFile.getName(), e);
        }

        return new byte[0];
    }

    /**
     * The CRC is computed only when module.xml names a license file and the archive exists; an
     * IOException is logged and gives null, the same result as having no license.
     */
    public static @Nullable Long readModuleLicenseHash(File moduleFile, ModuleInfo info) {
        if (containsLicenseFile(info) && moduleFile.exists()) {
            try (ZipFile moduleZip = new ZipFile(moduleFile)) {
                return calculateLicenseCrc(moduleZip, info).getValue();
            } catch (IOException e) {
                log.warnf("Error reading license file from module %s", moduleFile.getName(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the entry named by the module's license attribute, so that attribute must name a path
     * inside the archive.
     */
    public static CRC32 calculateLicenseCrc(ZipFile moduleZip, ModuleInfo info) throws IOException {
        byte[] licenseBytes = GatewayUtils.unzipFile(moduleZip, info.getLicenseFile());
        return calculateLicenseCrc(licenseBytes);
    }

    /**
     * A fresh CRC32 per call; getValue gives an unsigned 32-bit value held in a long, from 0 to
     * 4294967295, which is the form stored in the configuration and the temp license files.
     */
    public static CRC32 calculateLicenseCrc(byte[] licenseBytes) {
        CRC32 licenseCrc = new CRC32();
        licenseCrc.update(licenseBytes);
        return licenseCrc;
    }

    /**
     * The signing certificate must be the first element of the chain. It must carry the
     * digitalSignature key-usage bit (index 0) and the code-signing extended key usage OID, and
     * must chain to a JVM default trust anchor; success is signalled only by returning without an
     * exception.
     */
    public static void validateSigningCertificates(List<X509Certificate> chain) throws Exception {
        X509Certificate certificate = chain.get(0);

        boolean[] keyUsage = certificate.getKeyUsage();
        if (keyUsage == null || !keyUsage[0]) {
            throw new Exception("Certificate does not indicate digital signing key usage.");
        }

        List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
        if (extendedKeyUsage == null || !extendedKeyUsage.contains("1.3.6.1.5.5.7.3.3")) {
            throw new Exception("Certificate does not indicate code signing extended key usage.");
        }

        // trust anchors come from the default trust managers
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default trust store, so
        // trust anchors come from the JVM installation and not from the module.
        trustManagerFactory.init((KeyStore) null);
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager x509TrustManager) {
                X509Certificate[] anchors = x509TrustManager.getAcceptedIssuers();
                for (X509Certificate anchor : anchors) {
                    log.debug(anchor.getIssuerX500Principal().toString());
                    // A null second argument means the anchor carries no name constraints.
                    trustAnchors.add(new TrustAnchor(anchor, null));
                }
            }
        }

        // the supplied chain provides the intermediate certificates for path building
        X509CertSelector selector = new X509CertSelector();
        // The selector pins the target certificate, so the builder must produce a path ending at
        // this exact leaf.
        selector.setCertificate(chain.get(0));
        // The whole supplied chain, leaf included, goes into the store; the builder picks
        // whichever intermediates it needs to reach an anchor.
        CertStore intermediateCerts = CertStore.getInstance("Collection", new CollectionCertStoreParameters(chain));

        PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
        params.addCertStore(intermediateCerts);
        // Revocation checking is turned off, so no CRL or OCSP lookup happens during path
        // building.
        params.setRevocationEnabled(false);

        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
        // Throws a CertPathBuilderException when no path to a trust anchor exists; the cast holds
        // because a PKIX builder returns PKIX results.
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);

        log.debug("Validated certificate chain: ");
        for (Certificate c : result.getCertPath().getCertificates()) {
            X509Certificate x509Certificate = (X509Certificate) c;
            log.debug(x509Certificate.getSubjectX500Principal().toString());
        }
    }


    /**
     * Verifies signatures for a module.
     *
     * The legacy "module-signatures" verification is tried first; if it fails, the "signatures.properties"
     * verification is used instead.
     *
     * @param moduleZip The module file
     * @return true if the signatures could be verified, false if the signatures.properties verification rejects the module
     * @throws ModuleVerificationException If the signatures.properties verification fails with an error
     */
    static boolean verifyModuleSignatures(ZipFile moduleZip) throws ModuleVerificationException {
        try {
            verifyLegacyModuleSignatures(moduleZip);
            return true;
        } catch (ModuleVerificationException e) {
            // Any legacy failure, including an archive without a module-signatures entry, falls
            // through to the properties check, whose own exceptions reach the caller.
            return verifySignaturePropertiesFile(moduleZip);
        }
    }

    /**
     * The module-signatures entry holds one "name:base64signature" line per archive entry; every
     * other entry must have a line and a signature that verifies against the fixed RSA public key
     * embedded below.
     */
    static void verifyLegacyModuleSignatures(ZipFile moduleFile) throws ModuleVerificationException {
        Map<String, String> signatures = new HashMap<>();
        ZipEntry signaturesFile = moduleFile.getEntry("module-signatures");
        if (signaturesFile == null) {
            throw new ModuleVerificationException("Module signature not present.");
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(moduleFile.getInputStream(signaturesFile)))) {
            String line;
            while ((line = br.readLine()) != null) {
                // A line without a colon makes s[1] fail and the whole signature file counts as
                // corrupted; a duplicate name keeps the last line read.
                String[] s = line.split(":");
                signatures.put(s[0], s[1]);
            }
        } catch (Exception e) {
            throw new ModuleVerificationException("Corrupted module signature file.", e);
        }

        // Unlike the properties format, directory entries are not skipped here, so every directory
        // entry also needs its own signature line.
        Enumeration<? extends ZipEntry> ze = moduleFile.entries();
        while (ze.hasMoreElements()) {
            ZipEntry entry = ze.nextElement();
            if ("module-signatures".equalsIgnoreCase(entry.getName())) {
                continue;
            }
            byte[] fileBytes;
            try {
                fileBytes = IOUtils.toByteArray(moduleFile.getInputStream(entry));
            } catch (Exception e) {
                throw new ModuleVerificationException(String.format("Error reading \"%s\".", entry.getName()), e);
            }
            byte[] signatureBytes;
            try {
                signatureBytes = Base64.decode(signatures.get(entry.getName()));
            } catch (Exception e) {
                throw new ModuleVerificationException(String.format("Error reading signature for \"%s\".",
                    entry.getName()), e);
            }
            // A null decoded signature means the entry had no usable line in module-signatures.
            if (signatureBytes == null) {
                throw new ModuleVerificationException(
                    "Module signature missing for " + entry.getName());
            }

            try {
                // The key is decoded from an X.509 SubjectPublicKeyInfo encoding and rebuilt for
                // every entry; it does not come from the module's own certificates.
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey key = (RSAPublicKey) keyFactory
                    .generatePublic(new X509EncodedKeySpec(Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCi7qwqtBGL2veUNI01+hMhgzBcFWtpHgkEXXQQSsz5z641vYQN65dZ/LHjwOQ9NPmfRbHx0UlduaXl8rkEr+RJVfbvTriCjTHMCfnAaoE74zdgiHZ/sXe4IjUn16+R8WQ2Pva9hnxwZh6L/QkVphMAy8xvqVQKv/TEDe4RVANjjQIDAQAB")));
                boolean verified = SecurityUtils
                    .asymmetricVerify(key, fileBytes, 0, fileBytes.length, signatureBytes, 0,
                        signatureBytes.length);
                if (!verified) {
                    throw new ModuleVerificationException(
                        String.format("Signature invalid for \"%s\"", entry.getName()));
                }
            } catch (Exception e) {
                // Every failure in this block, including the invalid-signature exception thrown
                // just above, ends up reported with this message and without a cause.
                throw new ModuleVerificationException(
                    String.format("Error verifying signature for \"%s\"", entry.getName()));
            }
        }
    }

    /**
     * Returns false when signatures.properties or certificates.p7b is absent or any file entry
     * lacks a signature; throws when a signature fails or the files cannot be read or parsed. Keys
     * are entry names with a leading slash: "lib/a.jar" is looked up as "/lib/a.jar".
     */
    static boolean verifySignaturePropertiesFile(ZipFile moduleZip) throws ModuleVerificationException {
        Properties signatures = new Properties();
        InputStream sis = null;
        InputStream cis = null;
        try {
            ZipEntry sigProps = moduleZip.getEntry("signatures.properties");
            if (sigProps == null) {
                return false;
            }
            sis = moduleZip.getInputStream(sigProps);
            // Properties.load reads the stream as ISO 8859-1 key=value pairs, so each property
            // value is the base64 text of one SHA256withRSA signature.
            signatures.load(sis);

            ZipEntry cert = moduleZip.getEntry("certificates.p7b");
            if (cert == null) {
                return false;
            }

            cis = moduleZip.getInputStream(cert);
            List<X509Certificate> certificates = SecurityUtils.parseX509Certificates(cis);
            Signature signature = Signature.getInstance("SHA256withRSA");
            // Every entry is checked against the public key of the first certificate in
            // certificates.p7b; the chain is not validated here.
            PublicKey publicKey = certificates.get(0).getPublicKey();

            Enumeration<? extends ZipEntry> ze = moduleZip.entries();
            while (ze.hasMoreElements()) {
                ZipEntry e = ze.nextElement();
                // Directories and the two signature-bearing files themselves carry no signature,
                // so they are skipped.
                if (e.isDirectory() || e.getName().equals("signatures.properties") || e.getName()
                    .equals("certificates.p7b")) {
                    continue;
                }

                String fileName = "/" + e.getName();
                log.debug("--- verifying ---");
                log.debug("filename: " + fileName);

                String b64 = signatures.getProperty(fileName);
                if (b64 == null || b64.isEmpty()) {
                    return false;
                }
                byte[] fbs = IOUtils.toByteArray(moduleZip.getInputStream(e));
                // A malformed base64 value throws IllegalArgumentException, which the outer catch
                // turns into a ModuleVerificationException.
                byte[] sig = java.util.Base64.getDecoder().decode(b64);
                log.debug("signature_b64: " + b64);
                log.debug("signature: " + Arrays.toString(sig));

                boolean verified;
                try {
                    // Re-initialising for each entry resets the Signature, so the one instance can
                    // be reused for every file.
                    signature.initVerify(publicKey);
                    signature.update(fbs);
                    verified = signature.verify(sig);
                    if (!verified) {
                        // A mismatch becomes an IOException so the outer catch wraps it; a bad
                        // signature therefore throws instead of returning false.
                        throw new IOException("signature verification failed");
                    }
                } catch (SignatureException | InvalidKeyException ex) {
                    throw new IOException("signature verification failed", ex);
                }
            }
            return true;
        } catch (Exception e) {
            throw new ModuleVerificationException("module verification failed", e);
        } finally {
            // Both streams may still be null if an early return happened; closeQuietly tolerates
            // that.
            IOUtils.closeQuietly(sis);
            IOUtils.closeQuietly(cis);
        }
    }

    /**
     * This method will read the most recent temporary redundancy file that contains the certificate
     * thumbprint(s) and check if one of them matches the certificate of this module.
     *
     * @param moduleZip the module file to check.
     * @return `true` if the temporary certificate jsonObject has the same certificate that's used to sign this module.
     */
    public static boolean checkTempCertFile(ZipFile moduleZip) throws IOException, CertificateEncodingException {

        // Returns false when the redundant_state folder is missing, no certificate temp file is
        // under an hour old, the file is blank, or the module is unsigned.
        boolean accepted = false;

        // The data folder is taken from the running gateway singleton, so this works only after
        // the gateway is initialised.
        Path redundantStateFolder = Path.of(IgnitionGateway.get().getSystemManager().getDataDir().getPath(), REDUNDANT_STATE_FOLDER);
        if (!Files.exists(redundantStateFolder)) {
            return false;
        }

        Path mostRecentFile = getMostRecentFile(redundantStateFolder, TEMP_MODULE_CERT);
        if (mostRecentFile == null) {
            log.debug("No temporary redundant_state/module_certificates files were found less than an hour old");
            return false;
        }

        String jsonStr = Files.readString(mostRecentFile);

        // A set of arrays holds them by identity, so equal thumbprints are not merged and matching
        // is done below with Arrays.equals.
        Set<byte[]> tempThumbprints = new HashSet<>();

        // Validate the content of the jsonStr
        if (StringUtils.isBlank(jsonStr)) {
            log.debug("File '%s' was empty, temporary module certificates cannot be checked".formatted(mostRecentFile));
        } else {
            // The file must hold a JSON array of objects, each with a base64 "Thumbprint" string,
            // such as [{"Thumbprint":"..."}].
            JsonArray jsonArray = JsonParser.parseString(jsonStr).getAsJsonArray();
            jsonArray.forEach(element -> tempThumbprints.add(Base64.decode(element.getAsJsonObject().get("Thumbprint").getAsString())));
        }


        // The module's thumbprint comes from the first certificate in certificates.p7b, the same
        // source getCertFingerprint uses.
        List<X509Certificate> certChain = getCertsFromFile(moduleZip, "certificates.p7b");
        if (certChain != null && !certChain.isEmpty()) {
            byte[] thumbprint = SecurityUtils.getCertificateThumbprintBytes(certChain.get(0));
            for (byte[] tempThumbprint : tempThumbprints) {
                if (Arrays.equals(tempThumbprint, thumbprint)) {
                    accepted = true;
                    break;
                }
            }
        }

        return accepted;
    }

    /**
     * This method will read the most recent temporary redundancy file that contains the license CRC(s)
     * and check if the entry for this module matches the license file of this module.
     *
     * @param moduleInfo the {@link ModuleInfo} that contains the license file.
     * @param moduleZip the module file to check.
     * @return `true` if the module has no license file or the temporary license jsonObject has the same license CRC as this module.
     */
    public static boolean checkTempLicenseFile(ModuleInfo moduleInfo, ZipFile moduleZip) throws IOException {
        // A module with no license file is accepted before any temp file is read; otherwise a
        // blank or missing temp file, or no matching entry, yields false.
        boolean accepted = false;

        if(!containsLicenseFile(moduleInfo)) {
            return true;
        }

        Path redundantStateFolder = Path.of(IgnitionGateway.get().getSystemManager().getDataDir().getPath(), REDUNDANT_STATE_FOLDER);
        if (!Files.exists(redundantStateFolder)) {
            return false;
        }

        Path mostRecentFile = getMostRecentFile(redundantStateFolder, TEMP_MODULE_LICENSE);
        if (mostRecentFile == null) {
            log.debug("No temporary redundant_state/module_licenses files were found less than an hour old");
            return false;
        }

        String jsonStr = Files.readString(mostRecentFile);

        Map<String, Long> tempLicense = new HashMap<>();

        // Validate the content of the jsonStr
        if (StringUtils.isBlank(jsonStr)) {
            log.debug("File '%s' was empty, temporary module Licenses cannot be checked".formatted(mostRecentFile));
        } else {
            JsonArray jsonArray = JsonParser.parseString(jsonStr).getAsJsonArray();
            jsonArray.forEach(element -> {
                JsonObject json = element.getAsJsonObject();
                // Each object supplies "ModuleID" and a numeric "CRC"; a ModuleID appearing twice
                // keeps the later CRC.
                tempLicense.put(json.get("ModuleID").getAsString(), json.get("CRC").getAsLong());
            });

            CRC32 licenseCrc = calculateLicenseCrc(moduleZip, moduleInfo);
            // Both sides are Long values compared with Objects.equals, so a stored CRC of 12345
            // matches a computed value of 12345 only under this module's own id.
            accepted = tempLicense.containsKey(moduleInfo.getId()) && Objects.equals(licenseCrc.getValue(), tempLicense.get(moduleInfo.getId()));
        }

        return accepted;
    }

    /**
     * This method will get the most recent redundancy temp file for the provided file prefix.
     * @param parentFolder the folder that will be searched.
     * @param filePrefix the prefix to filter by.
     * @return the most recent file by created time for the provided filePrefix, created within the last hour.
     * @throws IOException if the folder cannot be listed
     */
    private static @Nullable Path getMostRecentFile(Path parentFolder, String filePrefix) throws IOException {
        // Chooses the matching file whose name timestamp is newest and strictly later than one
        // hour ago. With now at 10,000,000 ms the cutoff is 6,400,000, so "_6000000" is skipped
        // and "_9000000" wins over "_7000000"; unparsable names score 0 and are always skipped.
        Path mostRecentFile = null;
        long mostRecentTimestamp = 0;
        long oneHourAgo = Instant.now().minus(1, ChronoUnit.HOURS).toEpochMilli();

        try (Stream<Path> paths = Files.list(parentFolder)) {
            List<Path> filteredPaths = paths.filter(path -> path.getFileName().toString().startsWith(filePrefix)).toList();
            for (Path filteredPath : filteredPaths) {
                long createTimestamp = getCreationTimestamp(filteredPath.getFileName().toString());
                //if the createTimestamp is more recent than the most current then update to the latest, but skip it if
                //it isn't within the last hour
                if (createTimestamp > oneHourAgo) {
                    // The strict comparison means that on equal timestamps the first file listed
                    // is kept.
                    if(createTimestamp > mostRecentTimestamp) {
                        mostRecentFile = filteredPath;
                        mostRecentTimestamp = createTimestamp;
                    }
                }
            }
        }
        return mostRecentFile;
    }

    /**
     * This method will get the created time from the file name. The date time value of the file name
     * is the epoch time.
     * @param fileName The name of the file to get the creation timestamp from
     * @return the epoch timestamp of the file or 0 if the timestamp could not be obtained
     */
    private static long getCreationTimestamp(String fileName) {
        // Takes the text between the last underscore and the first dot:
        // "module_licenses_12345.json" gives "12345"; non-numeric text falls back to 0.
        String ts = fileName.substring(fileName.lastIndexOf('_') + 1, fileName.indexOf('.'));

        try {
            return Long.parseLong(ts);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * This method will delete all the temporary redundancy certificate and license files.
     */
    public static void deleteTempModuleCertsLicenseFile() {
        // Removes every certificate and license temp file regardless of age; a missing folder
        // means nothing to delete.
        Path redundantStateFolder = Path.of(IgnitionGateway.get().getSystemManager().getDataDir().getPath(), REDUNDANT_STATE_FOLDER);
        if (!Files.exists(redundantStateFolder)) {
            // Nothing to do if this folder isn't here already
            return;
        }

        // Get the lists of files with TEMP_MODULE_CERT or TEMP_MODULE_LICENSE in file name in the redundant_state folder
        try (Stream<Path> paths = Files.list(redundantStateFolder)){
            List<Path> filteredPaths = paths.filter(path -> path.getFileName().toString().startsWith(TEMP_MODULE_CERT) || path.getFileName().toString().startsWith(TEMP_MODULE_LICENSE)).toList();
            for (Path filteredPath : filteredPaths) {
                // Each deletion failure is logged and skipped so the remaining files are still
                // attempted; the count logged afterwards is of matched files, not confirmed
                // deletions.
                deleteTempRedundancyFile(filteredPath);
            }
            log.debug("Deleted %d file(s) from '%s' folder".formatted(filteredPaths.size(), redundantStateFolder));
        } catch (IOException e) {
            log.debug("Could not list files in folder '%s'".formatted(redundantStateFolder), e);
        }
    }

    /**
     * This method will delete the provided temp redundant state file.
     *
     * @param filePath the temporary file to delete.
     */
    private static void deleteTempRedundancyFile(Path filePath) {
        try {
            Files.delete(filePath);
        } catch (IOException ioe) {
            log.debug("Could not delete file '%s'".formatted(filePath), ioe);
        }
    }

    /**
     * Serialises a Version with the shared pretty-printing Gson; jsonToModuleVersion reverses it.
     */
    public static String moduleVersionToJson(@NonNull Version version) {
        return GSON.toJson(version, Version.class);
    }

    public static Version jsonToModuleVersion(@NonNull String versionJson) {
        return GSON.fromJson(versionJson, Version.class);
    }

    /**
     * Normalises a comma-separated module list: all single and double quotes are removed, tokens
     * trimmed, the literal token tag-historian expanded into the two ids shown, other tokens
     * mapped through LEGACY_DOCKER_MODL_IDENTIFIERS by lower-cased key or kept as written,
     * duplicates dropped in first-seen order and empties removed. For "a, 'b',,a", with neither a
     * map key, the result is "a,b".
     */
    @SuppressWarnings("ConstantValue")
    public static String translateLegacyDockerModlIdentifiers(String commaDelimitedModules) {
        // Null or empty input gives an empty string, so the static block always receives a
        // non-null value from this transform.
        if (commaDelimitedModules==null || commaDelimitedModules.isEmpty())
            return "";

        return Arrays.stream(commaDelimitedModules
                             .replaceAll("[\"']", "").split(","))
                     .map(String::trim)
                     .flatMap(i -> {
                         if ("tag-historian".equalsIgnoreCase(i)) {
                            return Arrays.stream(new String[]{"com.garvozo.historian", "com.garvozo.historian.sql"});
                         } else {
                             return Arrays.stream(new String[]{ModuleConstants.LEGACY_DOCKER_MODL_IDENTIFIERS.getOrDefault(i.toLowerCase(
                                 Locale.ROOT), i)});
                         }
                     })
                     .distinct()
                     .filter(i -> !i.isEmpty())
                     .collect(Collectors.joining(","));
    }


}
