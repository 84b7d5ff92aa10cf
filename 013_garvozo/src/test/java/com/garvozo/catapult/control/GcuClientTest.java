/*
 * Checks that a response which reaches the client's folder while no request is waiting is not
 * returned as the answer to a later request. The test writes a serialized GetContextStateResponse
 * to the folder's "response" file, waits until that file is emptied, and then expects a request
 * with a limit of 1 to return null.
 */
package com.garvozo.catapult.control;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.garvozo.catapult.requests.GetContextStateRequest;
import com.garvozo.catapult.responses.GetContextStateResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertNull;

class GcuClientTest {

    @TempDir
    Path dir;

    @Test
    void lateResponseIsNotHandedToTheNextRequest() throws Exception {
        GcuClient client = new GcuClient(dir.toString() + File.separator);
        try {
            // A response that arrives after its request has timed out
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new GetContextStateResponse("RUNNING", null));
            }
            Path response = dir.resolve("response");
            Files.write(response, bytes.toByteArray());
            // Polls every 100 ms, at most 100 times (about 10 seconds). The loop ends either way,
            // so the assertion still runs if the file is never emptied.
            for (int i = 0; i < 100 && Files.size(response) > 0; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);

            assertNull(client.sendRequest(new GetContextStateRequest("main"), 1));
        } finally {
            // Runs in finally, so the client is stopped even when the assertion fails.
            client.stop();
        }
    }
}
