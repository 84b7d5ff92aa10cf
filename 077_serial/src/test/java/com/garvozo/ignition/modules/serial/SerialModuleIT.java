package com.garvozo.ignition.modules.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.gateway.TestGateway;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * The module file that {@code mvn package} builds runs in a gateway whose module configuration
 * (data/modules.json) lists it: a fresh install leaves the serial module ids out (they are among the
 * gateway's removed modules), so it runs only where an install already has it. Failsafe starts the
 * gateway with -Dignition.allowunsignedmodules=true, since the .modl is not signed.
 */
class SerialModuleIT {

    private static final String ID = "com.garvozo.serial-support-gateway";

    @Test
    void gatewayRunsTheModuleAndOffersItToDesigners() throws Exception {
        try (TestGateway gateway = TestGateway.start(install -> {
            Path modl = install.resolve("user-lib/modules/serial.modl").toAbsolutePath();
            try {
                // The relative path requires the module's folder as working directory and a
                // packaged module file.
                Files.copy(Path.of("target/serial.modl"), modl);
                // Backslashes are doubled so that a Windows path stays a valid JSON string.
                Files.writeString(install.resolve("data/modules.json"), "{\"%s\":{\"filename\":\"%s\",\"onStartup\":\"enabled\"}}"
                    .formatted(ID, modl.toString().replace("\\", "\\\\")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        })) {
            // the operator accepts the unsigned module's certificate in the commissioning modules step
            assertEquals(201, gateway.postStep("{\"id\":\"modules\",\"data\":{\"acceptedLicenses\":[],\"acceptedCertificates\":[\"%s\"]}}".formatted(ID)));
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState(ID), "module listed as running");

            // the designer launch manifest lists the module's jar, which holds the designer hook
            String manifest = gateway.get("/system/launchmf/D").body();
            // (?s) lets .* cross line breaks. The module's first element must be a jar whose name
            // contains "serial".
            assertTrue(manifest.matches("(?s).*<module name=\"com\\.garvozo\\.serial-support-gateway\"[^>]*>\\s*<jar name=\"[^\"]*serial[^\"]*\".*"), manifest);
        }
    }
}
