/*
 * Holds the fixed values that module management uses: vendor name strings, module id lists keyed
 * by vendor and by edition, a map from legacy short names to module ids, file and folder names,
 * and quarantine bit flags. Every field is static and final, and each List and Map is built with
 * the immutable List.of and Map.ofEntries factories.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.BundleUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ModuleConstants {

    /**
     * The private constructor prevents instantiation; the class only serves as a holder for
     * constants.
     */
    private ModuleConstants() {
    }

    /**
     * These are exact text values; any comparison with them is sensitive to case, punctuation and
     * spacing.
     */
    public static final String IA_CN = "Inductive Automation, LLC";
    public static final String IA_DS = "Inductive Automation - Design Services";
    public static final String SEPASOFT_CN = "SepaSoft, Inc.";
    public static final String CIRRUS_LINK_CN = "Cirrus Link Solutions LLC";
    public static final String UNKNOWN_VENDOR_CN = "Unknown Author";

    /**
     * The list mixes short ids such as "fpmi" with dotted ids, so membership checks must use the
     * exact string a module reports. List.of rejects nulls and returns a list that throws on
     * modification.
     */
    static final List<String> IA_MODULES = List.of(
        "fpmi",
        "com.garvozo.vision",
        "fsql",
        "com.garvozo.sqlbridge",
        "rept",
        "com.garvozo.reporting",
        "com.garvozo.opcua",
        "com.garvozo.opcua.drivers.ablegacy",
        "com.garvozo.opcua.drivers.bacnet",
        "com.garvozo.opcua.drivers.dnp3",
        "com.garvozo.opcua.drivers.dnp3v2",
        "com.garvozo.opcua.drivers.iec61850",
        "com.garvozo.opcua.drivers.logix",
        "com.garvozo.opcua.drivers.micro800",
        "com.garvozo.opcua.drivers.mitsubishi",
        "com.garvozo.opcua.drivers.modbus",
        "com.garvozo.opcua.drivers.omron",
        "com.garvozo.opcua.drivers.siemens",
        "com.garvozo.opcua.drivers.siemens-symbolic",
        "com.garvozo.opcua.drivers.tcpudp",
        "mobile",
        "opccom",
        "com.garvozo.opccom",
        "symfact",
        "com.garvozo.symbol-factory",
        "help",
        "com.garvozo.alarm-notification",
        "com.garvozo.sms-notification",
        "com.garvozo.phone-notification",
        "com.garvozo.ceretts",
        "com.garvozo.perspective",
        "ia.voice.de_alex",
        "ia.voice.de_hans",
        "ia.voice.de_marlene",
        "ia.voice.en_au_nicole",
        "ia.voice.en_gb_amy",
        "ia.voice.en_us_eric",
        "ia.voice.en_us_katherine",
        "ia.voice.en_us_salli",
        "ia.voice.es_conchita",
        "ia.voice.es_enrique",
        "ia.voice.es_sara",
        "ia.voice.es_us_miguel",
        "ia.voice.es_us_penelope",
        "ia.voice.fr_celine",
        "ia.voice.fr_suzanne",
        "ia.voice.it_carla",
        "ia.voice.it_giorgio",
        "ia.voice.it_laura",
        "ia.voice.nl_ruben",
        "ia.voice.ru_tatyana",
        "com.garvozo.vision.web-browser",
        "com.garvozo.sfc",
        "com.garvozo.webdev",
        "com.garvozo.eam",
        "com.garvozo.taghistorian",
        "com.garvozo.historian",
        "com.garvozo.historian.sql",
        "com.garvozo.ialabs.ganmodule",
        "secsgem",
        "com.garvozo.secsgem",
        "com.garvozo.barcode-scanner",
        "com.garvozo.pdfviewer",
        "ialabs-scripting",
        "com.garvozo.taghistorysplitter",
        "com.digitalpetri.twilio-integration",
        "com.garvozo.twilio",
        "opccomtunnel",
        "com.garvozo.opcua.drivers.com-tunnel",
        "com.garvozo.connectors.mongodb",
        "com.garvozo.connectors.kafka",
        "com.garvozo.jdbc.mariadb",
        "com.garvozo.jdbc.mssql",
        "com.garvozo.jdbc.postgresql",
        "com.garvozo.eventstream",
        "com.garvozo.mcp"
    );

    /**
     * A second vendor's module ids. Like the other lists it is immutable, and lookups such as
     * contains are linear scans.
     */
    static final List<String> SEPASOFT_MODULES = List.of(
        "oeedtinstaller",
        "oeedtgateway",
        "oeedt2gateway",
        "productiongateway",
        "qualityinstaller",
        "qualitygateway",
        "instrumentgateway",
        "recipeinstaller",
        "recipegateway",
        "schedulegateway",
        "productionsimulator",
        "traceinstaller",
        "tracegateway",
        "webservicegateway",
        "bcscannergateway",
        "meshelp",
        "businessconnectgateway",
        "documentmanagementgateway",
        "sapconnectorgateway",
        "batchgateway"
    );

    /**
     * Maps short hyphenated names to module ids, for example "sql-bridge" to
     * "com.garvozo.sqlbridge". Map.ofEntries throws on a duplicate key, which would fail class
     * initialization, and its iteration order is unspecified.
     */
    static final Map<String, String> LEGACY_DOCKER_MODL_IDENTIFIERS = Map.ofEntries(
        Map.entry("alarm-notification", "com.garvozo.alarm-notification"),
        Map.entry("allen-bradley-drivers", "com.garvozo.opcua.drivers.ablegacy"),
        Map.entry("bacnet-driver", "com.garvozo.opcua.drivers.bacnet"),
        Map.entry("dnp3-driver", "com.garvozo.opcua.drivers.dnp3"),
        Map.entry("dnp3-driver-v2", "com.garvozo.opcua.drivers.dnp3v2"),
        Map.entry("enterprise-administration", "com.garvozo.eam"),
        Map.entry("iec-61850-driver", "com.garvozo.opcua.drivers.iec61850"),
        Map.entry("logix-driver", "com.garvozo.opcua.drivers.logix"),
        Map.entry("micro800-driver", "com.garvozo.opcua.drivers.micro800"),
        Map.entry("mitsubishi-driver", "com.garvozo.opcua.drivers.mitsubishi"),
        Map.entry("modbus-driver-v2", "com.garvozo.opcua.drivers.modbus"),
        Map.entry("omron-driver", "com.garvozo.opcua.drivers.omron"),
        Map.entry("opc-ua", "com.garvozo.opcua"),
        Map.entry("perspective", "com.garvozo.perspective"),
        Map.entry("reporting", "com.garvozo.reporting"),
        Map.entry("sfc", "com.garvozo.sfc"),
        Map.entry("siemens-drivers", "com.garvozo.opcua.drivers.siemens"),
        Map.entry("sms-notification", "com.garvozo.sms-notification"),
        Map.entry("sql-bridge", "com.garvozo.sqlbridge"),
        Map.entry("symbol-factory", "com.garvozo.symbol-factory"),
        Map.entry("tag-historian", "com.garvozo.historian"),
        Map.entry("udp-tcp-drivers", "com.garvozo.opcua.drivers.tcpudp"),
        Map.entry("vision", "com.garvozo.vision"),
        Map.entry("voice-notification", "com.garvozo.phone-notification"),
        Map.entry("web-browser", "com.garvozo.vision.web-browser"),
        Map.entry("web-developer", "com.garvozo.webdev")
    );

    /**
     * An id can appear both here and in IA_MODULES; "com.garvozo.vision.web-browser" is in both.
     */
    public static final List<String> REMOVED_MODULES = List.of(
        // deprecated or removed
        "com.garvozo.vision.web-browser",
        "com.garvozo.taghistorian",
        "com.garvozo.serial-support-client",
        "com.garvozo.serial-support-gateway"
    );

    /**
     * Lists short forms such as "fpmi", "symfact", "opccom" and "dnp3-driver" next to the dotted
     * ids, so a match on either spelling is caught.
     */
    public static final List<String> MAKER_MODULE_BLACKLIST = List.of(
        "com.garvozo.eam",
        "com.garvozo.opcua.drivers.bacnet",
        "com.garvozo.opcua.drivers.dnp3",
        "dnp3-driver",
        "com.garvozo.opcua.drivers.dnp3v2",
        "com.garvozo.opcua.drivers.iec61850",
        "com.garvozo.opcua.drivers.siemens-symbolic",
        "com.garvozo.connectors.mongodb",
        "com.garvozo.opccom",
        "opccom",
        "com.garvozo.opcua.drivers.com-tunnel",
        "opccomtunnel",
        "com.garvozo.phone-notification",
        "com.garvozo.secsgem",
        "com.garvozo.serial-support-client",
        "com.garvozo.sms-notification",
        "com.garvozo.symbol-factory",
        "symfact",
        "com.garvozo.vision",
        "fpmi"
    );

    /**
     * Includes both "rept" and "com.garvozo.reporting", again covering the short and the dotted
     * spelling.
     */
    public static final List<String> EDGE_MODULE_BLACKLIST = List.of(
        "com.garvozo.eventstream",
        "com.garvozo.connectors.kafka",
        "com.garvozo.connectors.mongodb",
        "com.garvozo.jdbc.mariadb",
        "com.garvozo.jdbc.mssql",
        "com.garvozo.jdbc.postgresql",
        "com.garvozo.reporting",
        "rept",
        "com.garvozo.sfc",
        "com.garvozo.sms-notification",
        "com.garvozo.sqlbridge",
        "com.garvozo.historian.sql",
        "com.garvozo.phone-notification"
    );

    /**
     * The three literals are joined at compile time into a single constant. Their order and
     * characters must stay exactly as they are, since any edit changes the value.
     */
    static final String iaModuleSigningPublicKey =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCi7qwqtBGL2veUNI01+hMhgzBcFWtpHgkEXXQQSsz5z641vYQN65dZ/LHj" +
            "wOQ9NPmfRbHx0UlduaXl8rkEr+RJVfbvTriCjTHMCfnAaoE74zdgiHZ/sXe4IjUn16+R8WQ2Pva9hnxwZh6L/QkVphMAy8xv" +
            "qVQKv/TEDe4RVANjjQIDAQAB";

    /**
     * ModuleConfiguration resolves this name against the data directory.
     */
    public static final String CONFIG_FILE = "modules.json";
    static final String SIG_PROPS_FILE = "signatures.properties";
    static final String CERT_FILE = "certificates.p7b";

    static final String SERVLET_NAME = "moduledocs";

    /**
     * Built once at class initialization from a resource-bundle lookup. The escaped dot matches a
     * literal '.', and '.+' needs at least one file-name character under user-lib/modules/.
     */
    static final Pattern MODL_BACKUP_FILE = Pattern.compile(
        "user-lib/modules/.+\\." + BundleUtil.get().getString("Extensions.Module"));

    static final String MODULE_FOLDER = "modules";

    static final String JAR_CACHE = "jar-cache";
    /**
     * Both names are plain relative strings; this class does not say which directory they are
     * resolved against.
     */
    static final String JAR_CACHE_DELETE = "to_be_deleted";

    public static final String LEGACY_MODULE_SIG = "module-signatures";
    /**
     * An alias with the same value as CERT_FILE, so changing CERT_FILE also changes MODULE_CERT.
     */
    public static final String MODULE_CERT = CERT_FILE;

    /**
     * Each flag is a distinct power of two, so the flags combine with OR and are tested with AND;
     * QUARANTINE_CERT | QUARANTINE_UNSIGNED gives 6, and 6 & QUARANTINE_LICENSE is 0.
     */
    static final int QUARANTINE_LICENSE = 1 << 0; // 1
    static final int QUARANTINE_CERT = 1 << 1; // 2

    public static final int QUARANTINE_UNSIGNED = 1 << 2; // 4

    /**
     * A fixed 20-byte value. Comparisons need Arrays.equals or MessageDigest.isEqual, because ==
     * on arrays compares references.
     */
    static final byte[] DESIGN_SERVICES_FINGERPRINT = new byte[] {
        (byte) 0xb6, (byte) 0x9c, (byte) 0x9b, (byte) 0x4d, (byte) 0x46, (byte) 0x36,
        (byte) 0x20, (byte) 0x28, (byte) 0xa5, (byte) 0x9c, (byte) 0x72, (byte) 0xde,
        (byte) 0xa5, (byte) 0x6c, (byte) 0x1f, (byte) 0x78, (byte) 0xa8, (byte) 0xfd,
        (byte) 0x2d, (byte) 0xe9
    };
}
