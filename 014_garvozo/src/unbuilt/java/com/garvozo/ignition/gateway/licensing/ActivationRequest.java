/*
 * Carries a CD key, a system ID, a reload flag and a map of system details, and converts them to
 * and from line-based text that is gzipped and then Base64-encoded. toBase64 writes the version,
 * the key, the system ID, a reload= line and one key=value line per detail, and the string
 * constructor reverses this through initFromReader. encrypt and decrypt return their input
 * unchanged here and are protected, so a subclass can alter the bytes between gzip and Base64. A
 * subclass has to override both, because encoding calls one and decoding calls the other.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.Base64;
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

/**
 * <p>Represents a request for activation information, persisted as gzipped text encoded in Base64.</p>
 *
 * <p>Version 3 added reloads</p>
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class ActivationRequest implements Serializable {

    /**
     * Written as the first line of the text; a request read from text takes the version found
     * there, so encoding it again keeps that version.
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

    public ActivationRequest(String base64) throws Exception {
        // decrypt runs before gunzip, the reverse of toBase64, where encrypt runs after gzip.
        byte[] decrypted = decrypt(Base64.decode(base64));

        BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(decrypted)), StandardCharsets.UTF_8));
        initFromReader(reader);
        IOUtils.closeQuietly(reader);
    }

    protected void initFromReader(BufferedReader reader) throws Exception {
        int version = Integer.parseInt(reader.readLine());

        CDKey cdKey = new CDKey(reader.readLine());
        String systemId = reader.readLine();

        // Versions below 3 have no reload line, so the next line is already the first detail and
        // reload stays false.
        if (version >= 3) {
            String reloadFlagLine = reader.readLine();
            // A line such as reload=true gives true; anything else Boolean.valueOf does not read
            // as true, including null at end of input, gives false.
            reload = Boolean.valueOf(StringUtils.removeStart(reloadFlagLine, "reload="));
        }

        Map<String, String> systemInfo = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            // split drops trailing empty strings, so "name=" gives one element and maps to an
            // empty value; a value containing "=" gives more than two parts, and that line is
            // skipped.
            String[] entry = line.split("=");
            if (entry != null && entry.length > 0) {
                switch(entry.length) {
                    case 1:
                        systemInfo.put(entry[0], "");
                        break;
                    case 2:
                        systemInfo.put(entry[0], entry[1]);
                        break;
                }
            }
        }

        // Version, key, system ID and details are assigned only after the whole stream is read, so
        // a parse failure leaves them untouched, though reload was already set above.
        this.version = version;
        this.cdKey = cdKey;
        this.systemId = systemId;
        this.systemDetails = systemInfo;
    }

    public CDKey getCdKey() {
        return cdKey;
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
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(baos), StandardCharsets.UTF_8));
            persistToWriter(pw);
            pw.close();

            // The bytes are taken only after pw.close, which finishes the gzip stream; reading
            // them earlier would give a truncated archive.
            return Base64.encodeBytes(encrypt(baos.toByteArray()));
        } catch (Exception ex) {
            // Any failure is rethrown unchecked, so callers of toBase64 need no throws clause.
            throw new RuntimeException(ex);
        }
    }

    protected void persistToWriter(PrintWriter writer) {
        writer.println(version);
        writer.println(cdKey.toString());
        writer.println(systemId);
        writer.println("reload="+reload);

        // Entries are written in the map's iteration order, and a null value prints as the text
        // null.
        for(String key : systemDetails.keySet()) {
            writer.println(String.format("%s=%s", key, systemDetails.get(key)));
        }
    }

    protected byte[] encrypt(byte[] input) {
        return input;
    }

    protected byte[] decrypt(byte[] input) {
        return input;
    }

    @Override
    public String toString(){
        return String.format("ActivationRequest(cdKey=\"%s\", systemId=\"%s\", reload=\"%s\",systemDetails=%s)",
                cdKey, systemId, reload, systemDetails);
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
		return (systemDetails != null ? systemDetails.equals(that.systemDetails) : that.systemDetails == null);
	}
	
	@Override
	public int hashCode() {
		int result = version;
		result = 31  * result + (cdKey != null ? cdKey.hashCode() : 0);
		result = 31 * result + (systemId != null ? systemId.hashCode() : 0);
		result = 31 * result + (systemDetails != null ? systemDetails.hashCode() : 0);
		result = 31 * result + (reload ? 1 : 0);
		return result;
	}
}
