/*
 * Runs one test in three stages: the boolean checks of ValidationUtils on good and bad values, the
 * builder checks that collect messages per field, and decoding a database connection resource
 * through its JSON codec. A helper turns ValidationErrors into a map from field name to messages,
 * so each stage can assert on whole fields.
 */
package com.garvozo.ignition.gateway.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules that the gateway API's validators enforce on configuration: the checks of
 * {@link ValidationUtils} collected into {@link ValidationErrors}, and a resource type's validator
 * run by its codec when a configuration is decoded.
 */
class ValidationRulesTest {

    /**
     * Collectors.toMap throws IllegalStateException on a repeated key, so this relies on each
     * field having a single entry in the errors.
     */
    private static Map<String, List<String>> byField(ValidationErrors errors) {
        return errors.fieldMessages().stream()
            .collect(Collectors.toMap(ValidationErrors.FieldValidationErrors::fieldName,
                ValidationErrors.FieldValidationErrors::messages));
    }

    @Test
    @SuppressWarnings("unchecked")
    void validatorsAcceptGoodValuesAndReportEachBadField() throws Exception {
        // ports, addresses, host names, e-mail addresses and URLs
        assertTrue(ValidationUtils.isValidPort(1) && ValidationUtils.isValidPort(65535));
        // 0 and 65536 lie just outside the 1 to 65535 accepted above, so each bound is tested from
        // both sides.
        assertFalse(ValidationUtils.isValidPort(0) || ValidationUtils.isValidPort(65536));
        assertFalse(ValidationUtils.isValidPort("80a"));
        assertTrue(ValidationUtils.isValidInetAddress("203.0.113.24"));
        // 256 is above 255, the largest value an IPv4 octet can hold.
        assertFalse(ValidationUtils.isValidInetAddress("192.168.42.256"));
        assertTrue(ValidationUtils.isValidHostname("this.is.a.very.long.3label.domain.net"));
        assertFalse(ValidationUtils.isValidHostname("1234-asdf$@.asdf.93z"));
        assertTrue(ValidationUtils.isValidHostnameOrNull(null));
        assertTrue(ValidationUtils.isValidEmailAddress("ops@example.com"));
        assertFalse(ValidationUtils.isValidEmailAddress("ops@@example"));
        assertTrue(ValidationUtils.isValidURL("example.com:8088/main"));
        assertFalse(ValidationUtils.isValidURL("http://example.com:80x"));

        // the checks record one message per failing field, and nothing for passing ones
        ValidationErrors.Builder builder = ValidationErrors.newBuilder();
        // 70000 is above 65535, so "port" gets a message; the null backup port and the valid bind
        // address below add none.
        ValidationUtils.checkValidPort(builder, "port", 70000);
        ValidationUtils.checkValidPortOrNull(builder, "backupPort", null);
        ValidationUtils.checkValidHostname(builder, "host", "not a host");
        ValidationUtils.checkValidInetAddressOrNull(builder, "bindAddress", "10.0.0.1");
        // A single space counts as blank, so "name" is reported as required.
        builder.requireNotBlank("name", " ");
        ValidationErrors errors = builder.buildIfNotEmpty().orElseThrow();
        Map<String, List<String>> fields = byField(errors);
        // Only the three failing fields appear; backupPort and bindAddress passed and left no
        // entry.
        assertEquals(Set.of("port", "host", "name"), fields.keySet());
        assertEquals(List.of("'port' must be between 1 and 65535"), fields.get("port"));
        assertEquals(List.of("'name' is required."), fields.get("name"));
        // A builder with no errors gives an empty Optional instead of an empty ValidationErrors.
        assertTrue(ValidationErrors.newBuilder().buildIfNotEmpty().isEmpty());

        // a resource type's validator runs when its configuration is decoded
        JsonResourceCodec<DatabaseConnectionResource> codec =
            (JsonResourceCodec<DatabaseConnectionResource>) DatabaseConnectionResource.RESOURCE_TYPE_META.getCodec();
        DatabaseConnectionResource decoded = codec.decodeFromJson(new StringReader(
            "{\"driver\":\"MariaDB\",\"translator\":\"MYSQL\",\"connectURL\":\"jdbc:mariadb://localhost:3306/test\"}"));
        assertEquals("MariaDB", decoded.getDriver());
        // The JSON gives no pool size, so the 8 comes from the resource's default.
        assertEquals(8, decoded.getPoolMaxActive());

        // This JSON leaves out driver and has a blank connectURL, so decoding throws instead of
        // returning a resource.
        ValidationException rejected = assertThrows(ValidationException.class,
            () -> codec.decodeFromJson(new StringReader("{\"translator\":\"MYSQL\",\"connectURL\":\" \"}")));
        Map<String, List<String>> missing = byField(rejected.getValidationErrors());
        assertEquals(List.of("'connectURL' is required."), missing.get("connectURL"));
        assertEquals(List.of("'driver' is required."), missing.get("driver"));
        // The translator was given, so only the two bad fields are reported.
        assertFalse(missing.containsKey("translator"));
    }
}
