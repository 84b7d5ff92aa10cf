/*
 * Drives the key tool end to end through picocli. Each test runs root and kek subcommands with a
 * password source, then checks exit codes, the key files written to a temporary folder and the
 * JSON that is printed. runWithInput swaps System.in and System.out for in-memory streams around
 * one execute call and stores the captured text in out and err, so every assertion after a run
 * reads those two fields. The helper methods chain these runs into the common set-up and read-back
 * steps.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Runs the key tool's root command as its main method does, on key files in a temporary folder.
 */
class IgnitionSecretsKeytoolTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so every test starts
     * without key files.
     */
    @TempDir
    Path dir;

    String root;
    String kek;

    /** What the last run printed on standard output and standard error. */
    String out;
    String err;

    @BeforeEach
    void setUp() {
        // Only the paths are chosen here; the files are created by each test's generate runs.
        root = dir.resolve("root.json").toString();
        kek = dir.resolve("kek.json").toString();
    }

    int runWithInput(String stdin, String... args) {
        StringWriter outWriter = new StringWriter();
        StringWriter errWriter = new StringWriter();
        // This captures anything the command writes to System.out directly, not through its
        // configured writer; out later joins both.
        ByteArrayOutputStream systemOut = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        InputStream oldIn = System.in;
        System.setOut(new PrintStream(systemOut, true, StandardCharsets.UTF_8));
        // Standard input is replaced before execute because the input context wraps System.in only
        // on first use. A "-p stdin" run therefore reads its password from this text.
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        try {
            // execute returns an exit code instead of throwing. It is 0 on success, 1 when the
            // command throws (for example, a wrong password) and 2 for an argument error such as
            // an existing output file.
            return new CommandLine(IgnitionSecretsKeytool.class)
                .setOut(new PrintWriter(outWriter, true))
                .setErr(new PrintWriter(errWriter, true))
                .execute(args);
        } finally {
            // The streams are restored in finally so that a failing run does not leave later tests
            // on the in-memory streams.
            System.setOut(oldOut);
            System.setIn(oldIn);
            // The writer's text comes first, then whatever went to System.out.
            out = outWriter + systemOut.toString(StandardCharsets.UTF_8);
            err = errWriter.toString();
        }
    }

    int run(String... args) {
        return runWithInput("", args);
    }

    /** Generates a root key under the password and a key encryption key set under that root key. */
    void generateKeys(String password) {
        // err is the assertion message, so a failed set-up shows the command's own error.
        assertEquals(0, run("root", "generate", "-p", "pass:" + password, "-r", root), err);
        // kek generate reads the root file that the previous run just wrote, so these two runs
        // must stay in this order.
        assertEquals(0, run("kek", "generate", "-p", "pass:" + password, "-r", root, "-k", kek), err);
    }

    /** The IDs of the decrypted key set, in order (the last one is the primary key). */
    List<String> listKeyIds(String... passwordArgs) {
        // Extra arguments are appended, so a caller may pass none and rely on the default password
        // source.
        List<String> args = new ArrayList<>(List.of("kek", "list", "-r", root, "-k", kek));
        args.addAll(List.of(passwordArgs));
        assertEquals(0, run(args.toArray(String[]::new)), err);
        // out is parsed as a whole, so the list run must print nothing but the one JSON document.
        JsonArray keys = JsonParser.parseString(out).getAsJsonObject().getAsJsonArray("keys");
        List<String> ids = new ArrayList<>();
        for (JsonElement key : keys) {
            JsonObject jwk = key.getAsJsonObject();
            // "oct" is the JWK type for a symmetric key. Checking for "k" confirms the keys are
            // listed decrypted, not just by ID.
            assertEquals("oct", jwk.get("kty").getAsString());
            assertTrue(jwk.has("k"), "secret key is listed");
            ids.add(jwk.get("kid").getAsString());
        }
        return ids;
    }

    @Test
    void rootGenerateWritesRootKeyEncryptedUnderPassword() throws Exception {
        assertEquals(0, run("root", "generate", "-p", "pass:pw1", "-r", root), err);
        JsonObject jwe = JsonParser.parseString(Files.readString(Path.of(root))).getAsJsonObject();
        // The protected header is base64url-encoded JSON. PBES2-HS512+A256KW is the JWE algorithm
        // that derives the wrapping key from a password.
        String header = new String(Base64.getUrlDecoder().decode(jwe.get("protected").getAsString()),
            StandardCharsets.UTF_8);
        assertTrue(header.contains("PBES2-HS512+A256KW"), header);
        assertTrue(jwe.has("ciphertext") && jwe.has("encrypted_key"));

        String before = Files.readString(Path.of(root));
        assertEquals(0, run("root", "generate", "-p", "pass:pw1", "-r", root, "-f"), err);
        // Regenerating with -f must rewrite the file; the assertion expects the new content to
        // differ from the old.
        assertNotEquals(before, Files.readString(Path.of(root)));
    }

    @Test
    void kekGenerateAndListShowTheNewKeySet() {
        generateKeys("pw1");
        List<String> ids = listKeyIds("-p", "pass:pw1");
        // A freshly generated key set holds exactly one key.
        assertEquals(1, ids.size());
    }

    @Test
    void kekRotatePrimaryAndRemoveChangeTheKeySet() {
        generateKeys("pw1");
        String first = listKeyIds("-p", "pass:pw1").get(0);

        assertEquals(0, run("kek", "rotate", "-p", "pass:pw1", "-r", root, "-k", kek), err);
        List<String> rotated = listKeyIds("-p", "pass:pw1");
        assertEquals(2, rotated.size());
        // Rotation appends a key: the old key stays first, and the new key becomes the last,
        // primary entry.
        assertEquals(first, rotated.get(0));
        String second = rotated.get(1);

        assertEquals(0, run("kek", "primary", "-p", "pass:pw1", "-r", root, "-k", kek, "-i", first), err);
        // Making the first key primary moves it to the end of the listed order.
        assertEquals(List.of(second, first), listKeyIds("-p", "pass:pw1"));

        assertEquals(0, run("kek", "remove", "-p", "pass:pw1", "-r", root, "-k", kek, "-i", second), err);
        assertEquals(List.of(first), listKeyIds("-p", "pass:pw1"));

        // Removing an ID that is already gone fails with exit code 1 and leaves the set unchanged.
        assertEquals(1, run("kek", "remove", "-p", "pass:pw1", "-r", root, "-k", kek, "-i", second));
        assertTrue(err.contains("not found"), err);
        assertEquals(List.of(first), listKeyIds("-p", "pass:pw1"));
    }

    @Test
    void rootRotateKeepsTheKeySetUnderANewRootKey() throws Exception {
        generateKeys("pw1");
        List<String> ids = listKeyIds("-p", "pass:pw1");
        String oldRoot = Files.readString(Path.of(root));
        String oldKek = Files.readString(Path.of(kek));

        assertEquals(0, run("root", "rotate", "-p", "pass:pw1", "-r", root, "-k", kek), err);
        assertNotEquals(oldRoot, Files.readString(Path.of(root)));
        // Rotation rewrites both files, re-encrypting the key set under the new root key, while
        // the key IDs stay the same.
        assertNotEquals(oldKek, Files.readString(Path.of(kek)));
        assertEquals(ids, listKeyIds("-p", "pass:pw1"));

        // --pwd:in opens the old root key and --pwd:out protects the new one, so afterwards only
        // pw2 opens the set.
        assertEquals(0, run("root", "rotate", "--pwd:in", "pass:pw1", "--pwd:out", "pass:pw2", "-r", root, "-k", kek), err);
        assertEquals(ids, listKeyIds("-p", "pass:pw2"));
    }

    @Test
    void passwordIsReadFromFileAndStandardInput() throws Exception {
        generateKeys("pw1");
        Path passwordFile = dir.resolve("password.txt");
        // The trailing newline ends the line and is not part of the password.
        Files.writeString(passwordFile, "pw1\n");
        assertEquals(1, listKeyIds("-p", "file:" + passwordFile).size());

        assertEquals(0, runWithInput("pw1\n", "kek", "list", "-r", root, "-k", kek, "-p", "stdin"), err);
        assertTrue(out.contains("\"keys\""), out);
    }

    @Test
    void passwordIsReadFromTheEnvironment() {
        // The build sets IGNITION_ROOT_KEY_PASSWORD for the tests.
        String password = System.getenv("IGNITION_ROOT_KEY_PASSWORD");
        // assumeTrue skips the test instead of failing it when the variable is absent.
        assumeTrue(password != null, "IGNITION_ROOT_KEY_PASSWORD is not set");
        generateKeys(password);
        assertEquals(1, listKeyIds("-p", "env:IGNITION_ROOT_KEY_PASSWORD").size());
        // The list run succeeds even without any -p, so the environment variable is the default
        // password source.
        assertEquals(1, listKeyIds().size());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        generateKeys("pw1");
        String oldRoot = Files.readString(Path.of(root));

        assertEquals(1, run("kek", "list", "-p", "pass:wrong", "-r", root, "-k", kek));
        assertTrue(err.contains("JoseException") || err.contains("IntegrityException"), err);
        // A blank out shows that nothing was printed after decryption was refused.
        assertTrue(out.isBlank(), out);

        assertEquals(1, run("root", "rotate", "-p", "pass:wrong", "-r", root, "-k", kek));
        // A refused rotate must leave the root file exactly as it was.
        assertEquals(oldRoot, Files.readString(Path.of(root)));
    }

    @Test
    void existingFileIsNotOverwrittenWithoutForce() throws Exception {
        generateKeys("pw1");
        String oldRoot = Files.readString(Path.of(root));
        String oldKek = Files.readString(Path.of(kek));

        // The exit code 2 means the output argument rejected the existing file before anything was
        // written.
        assertEquals(2, run("root", "generate", "-p", "pass:pw2", "-r", root));
        assertTrue(err.contains("already exists"), err);
        assertEquals(oldRoot, Files.readString(Path.of(root)));

        // The kek file is refused in the same way, because only the root file counts as an input
        // that may be replaced.
        assertEquals(2, run("kek", "generate", "-p", "pass:pw1", "-r", root, "-k", kek));
        assertEquals(oldKek, Files.readString(Path.of(kek)));
    }
}
