/*
 * Packs a licence activation request (licence key, system id, reload flag and a map of system
 * details) to and from a single Base64 string, and also renders it as JSON. A request is built
 * either from its parts or from such a string. The string path runs Base64 → decrypt → gunzip →
 * UTF-8 lines → initFromReader. toBase64 runs the same steps in reverse through persistToWriter
 * and encrypt. Those two methods share one line format, so any change to one must be mirrored in
 * the other.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.licensing.CDKey;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ActivationRequest implements Serializable {

    /**
     * Starts at 3 for requests built from parts; a request parsed from a string takes the version
     * number from the string's first line instead.
     */
    protected int version = 3;

    protected CDKey cdKey;

    protected String systemId;

    protected Map<String, String> systemDetails;

    protected boolean reload = false;

    public ActivationRequest(CDKey cdKey, String systemId, Map<String, String> systemDetails) {
        this.cdKey = cdKey;
        this.systemId = systemId;
        this.systemDetails = systemDetails;
    }

    /**
     * Throws whatever the decoding, gunzip or parsing raises, for example NumberFormatException
     * when the first line is not an integer.
     */
    public ActivationRequest(String base64) throws Exception {
        byte[] decrypted = decrypt(Base64.decode(base64));
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(decrypted)),
                StandardCharsets.UTF_8
            )
        );
        initFromReader(reader);
        IOUtils.closeQuietly(reader);
    }

    /**
     * Expects lines in this order: version, key, system id, then a "reload=" line only from
     * version 3 on, then one key=value line per detail until the end of the stream.
     */
    protected void initFromReader(BufferedReader reader) throws Exception {
        int version = Integer.parseInt(reader.readLine());
        CDKey cdKey = new CDKey(reader.readLine());
        String systemId = reader.readLine();

        if (version >= 3) {
            String reloadFlagLine = reader.readLine();
            // Boolean.valueOf gives true only for "true" in any case, so "reload=TRUE" is true
            // while a missing line (null) or "reload=yes" is false.
            reload = Boolean.valueOf(StringUtils.removeStart(reloadFlagLine, "reload="));
        }

        Map<String, String> systemInfo = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {

            // String.split drops trailing empty parts. So "os=" gives ["os"] and is stored with an
            // empty value, and an empty line gives [""] and is stored under an empty key.
            // "url=a=b" gives three parts and hits the default branch, so that entry is dropped.
            String[] entry = line.split("=");
            if (entry != null && entry.length > 0) {
                switch (entry.length) {
                    case 1 -> systemInfo.put(entry[0], "");
                    case 2 -> systemInfo.put(entry[0], entry[1]);
                    default -> {
                    /* do nothing */}
                }
            }
        }

        // Fields are assigned only after the whole stream has been read, so an exception part-way
        // through leaves this object's earlier values in place.
        this.version = version;
        this.cdKey = cdKey;
        this.systemId = systemId;
        this.systemDetails = systemInfo;
    }

    public CDKey getCdKey() {
        return cdKey;
    }

    @Override
    public String toString() {
        return String.format(
            "ActivationRequest(cdKey=\"%s\", systemId=\"%s\", reload=\"%s\"," +
                "systemDetails=%s)",
            cdKey, systemId, reload, systemDetails
        );
    }

    public String systemId() {
        return systemId;
    }

    public Map<String, String> getSystemInfo() {
        return systemDetails;
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public String toBase64() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(new GZIPOutputStream(baos), StandardCharsets.UTF_8)
            );
            persistToWriter(pw);
            // Closing flushes the writer and writes the GZIP trailer; reading baos before this
            // would give an incomplete stream.
            pw.close();

            return Base64.encodeBytes(encrypt(baos.toByteArray()));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The licence key is not included; each system detail becomes a top-level property beside
     * version, systemId and reload.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("version", version);
        json.addProperty("systemId", systemId);
        json.addProperty("reload", reload);

        for (Map.Entry<String, String> entry : systemDetails.entrySet()) {
            json.addProperty(entry.getKey(), entry.getValue());
        }

        return json;
    }

    /**
     * Writes the layout that initFromReader reads back, always including the reload line. Details
     * come out in the map's own iteration order, which for a HashMap is unspecified.
     */
    protected void persistToWriter(PrintWriter writer) {
        writer.println(version);
        writer.println(cdKey);
        writer.println(systemId);
        writer.println("reload=" + reload);

        for (String key : systemDetails.keySet()) {
            writer.println(String.format("%s=%s", key, systemDetails.get(key)));
        }
    }

    /**
     * Both hooks return their input unchanged here; being protected, they can be overridden, and
     * the Base64 constructor and toBase64 route all bytes through them.
     */
    protected byte[] encrypt(byte[] input) {
        return input;
    }

    protected byte[] decrypt(byte[] input) {
        return input;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ActivationRequest that = (ActivationRequest) o;

        if (version != that.version)
            return false;
        if (reload != that.reload)
            return false;
        if (cdKey != null ? !cdKey.equals(that.cdKey) : that.cdKey != null)
            return false;
        if (systemId != null ? !systemId.equals(that.systemId) : that.systemId != null)
            return false;
        return systemDetails != null ? systemDetails.equals(that.systemDetails) :
            that.systemDetails == null;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields that equals compares, so equal requests get equal hash codes.
        int result = version;
        result = 31 * result + (cdKey != null ? cdKey.hashCode() : 0);
        result = 31 * result + (systemId != null ? systemId.hashCode() : 0);
        result = 31 * result + (systemDetails != null ? systemDetails.hashCode() : 0);
        result = 31 * result + (reload ? 1 : 0);
        return result;
    }
}
