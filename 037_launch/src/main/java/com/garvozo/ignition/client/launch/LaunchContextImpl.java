/*
 * Holds the state of one launch behind the LaunchContext interface: the launch spec, the cache
 * folders, gateway addresses, manifests and a shared attribute map. The constructor builds a log
 * that keeps every line in memory and also echoes it to standard output, creates the resources
 * subfolder, and seeds the address list from the spec. loadAddressesFromCache can later replace
 * that list from a per-spec cache file, and updateGatewayAddressListCache writes that file.
 * Project cache files resolve against the gateway cache folder, so setGwCacheDir must be called
 * before any of them is requested.
 */
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.common.util.CRC32OutputStream;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class LaunchContextImpl implements LaunchContext {

    ResourceBundle bundle;
    List<GatewayAddress> gatewayAddresses;
    GatewayAddress gatewayAddress;
    LaunchManifest launchManifest;
    LaunchManifest downloadRequiredManifest;
    File tranDBLocation;
    LaunchSpec spec;
    File cacheDir;
    File resourceDir;
    /**
     * Stays null until setGwCacheDir is called; every project cache file path is built under it.
     */
    File gwCacheDir;
    /**
     * In-memory copy of everything written through log; getLogContents returns its text.
     */
    StringWriter logSource;
    PrintWriter log;

    LaunchParent parent;
    Map<String, Object> attributes;

    public LaunchContextImpl(ResourceBundle bundle, LaunchSpec spec, File cacheDir, LaunchParent parent,
                             Map<String, Object> attributes) throws LaunchException {
        // The resources folder and the address cache file are both derived from cacheDir, so a
        // null value is rejected up front.
        if (cacheDir == null) {
            throw new IllegalArgumentException("Cache directory must not be null.");
        }
        this.bundle = bundle;
        this.spec = spec;
        this.cacheDir = cacheDir;
        this.resourceDir = BootstrapUtilities.subfile(cacheDir, "resources");
        this.parent = parent;
        this.attributes = attributes;

        logSource = new StringWriter();
        // Each of the three write forms first passes the text to the StringWriter and then copies
        // it to System.out, so the stored log and the console show the same text.
        Writer sysoutWriter = new FilterWriter(logSource) {
            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                super.write(cbuf, off, len);
                System.out.append(new String(cbuf, off, len));
            }

            @Override
            public void write(int c) throws IOException {
                super.write(c);
                System.out.write(c);
            }

            @Override
            public void write(String str, int off, int len) throws IOException {
                super.write(str, off, len);
                System.out.append(str, off, len);
            }
        };
        log = new PrintWriter(sysoutWriter);
        log("Starting Bootstrap Loader v%s", "3.0");

        // mkdir creates only the last folder level, so the cache directory itself must already
        // exist or this fails with LaunchException.
        if (!resourceDir.exists()) {
            if (!resourceDir.mkdir()) {
                log("Unable to create cach/resources directory.");
                throw new LaunchException("Unable to create cache/resources/ folder.");
            }
        }
        // The spec's addresses are the starting list; loadAddressesFromCache may replace them
        // later.
        setGatewayAddresses(spec.getAddresses());

    }


    @Override
    public String getScopeCode() {
        return spec.getScope();
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    @Override
    public File getCacheDir() {
        return cacheDir;
    }

    @Override
    public File getResourceDir() {
        return resourceDir;
    }

    @Override
    public void log(String message, Object... args) {
        // The message is a format string, so a literal percent sign in it must be written as %%;
        // println then ends the entry.
        log.printf(message, args);
        log.println();
    }

    @Override
    public PrintWriter getLog() {
        return log;
    }

    public String getLogContents() {
        return logSource.toString();
    }

    @Override
    public File getTranslationDBLocation() {
        return tranDBLocation;
    }

    public void setTranDBLocation(File tranDBLocation) {
        this.tranDBLocation = tranDBLocation;
    }

    @Override
    public LaunchManifest getLaunchManifest() {
        return launchManifest;
    }

    public void setLaunchManifest(LaunchManifest launchManifest) {
        this.launchManifest = launchManifest;
    }

    public LaunchManifest getDownloadRequiredManifest() {
        return downloadRequiredManifest;
    }

    public void setDownloadRequiredManifest(LaunchManifest downloadRequiredManifest) {
        this.downloadRequiredManifest = downloadRequiredManifest;
    }

    @Override
    public File getGwCacheDir() {
        return gwCacheDir;
    }

    public void setGwCacheDir(File gwCacheDir) {
        this.gwCacheDir = gwCacheDir;
    }


    @Override
    public String getMainClass() {
        return spec.getMainClass();
    }

    @Override
    public List<GatewayAddress> getGatewayAddresses() {
        return gatewayAddresses;
    }

    /**
     * Keeps the given list reference as is.
     */
    public void setGatewayAddresses(List<GatewayAddress> gatewayAddresses) {
        this.gatewayAddresses = gatewayAddresses;
    }

    /**
     * Loads the cached list of known gateway addresses and, if it is not older than the launch spec,
     * replaces the current address list with it.
     */
    void loadAddressesFromCache() {
        if (cacheDir == null) {
            return;
        }
        List<GatewayAddress> cachedAddrs = new ArrayList<>();
        File addrFile = getCachedAddressFile();
        if (addrFile.exists() && addrFile.isFile() && addrFile.canRead()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(addrFile), "UTF-8"))) {
                // The file's first line is a millisecond timestamp and each later line holds one
                // address in parseable form; an empty file leaves the list unchanged.
                String tsStr = reader.readLine();
                if (tsStr == null) {
                    return;
                }
                // A non-numeric first line throws NumberFormatException, which the outer catch
                // logs. For example, a file stamped 1000 with a spec timestamp of 2000 is ignored,
                // while a stamp of 2000 or later is read.
                long ts = Long.parseLong(tsStr);
                // if the spec time stamp is later than the timestamp of our addresses, no point in reading them in.
                if (ts < spec.getTimestamp()) {
                    return;
                }
                for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                    // Blank lines are skipped, and a line that GatewayAddress.parse rejects is
                    // dropped without stopping the rest.
                    if (!"".equals(s.trim())) {
                        try {
                            cachedAddrs.add(GatewayAddress.parse(s));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
                // If no line parsed, the current list stays in place.
                if (!cachedAddrs.isEmpty()) {
                    setGatewayAddresses(cachedAddrs);
                }
            } catch (Exception ex) {
                log.println("Failed to read cached addresses: " + ex.toString());
            }
        }
    }

    @Override
    public void updateGatewayAddressListCache(List<GatewayAddress> addrs) {
        File cacheFile = getCachedAddressFile();
        // Overwrites any earlier cache file for this spec with the same layout
        // loadAddressesFromCache reads.
        try (PrintWriter writer = new PrintWriter(cacheFile, "UTF-8")) {
            // Stamping with the current time makes the file win over the spec until a spec with a
            // later timestamp arrives.
            writer.println(Long.toString(System.currentTimeMillis()));
            for (GatewayAddress addr : addrs) {
                writer.println(addr.toParseableString());
            }
        } catch (Exception ex) {
            // A write failure is only logged; the launch goes on without an updated cache.
            log.println("Failed to update cached addresses: " + ex.toString());
        }
    }

    /**
     * Returns the address list cache file, named by scope, project and a hash of the spec's addresses.
     */
    private File getCachedAddressFile() {
        String proj = spec.getProjectName();
        if (proj == null) {
            proj = "designer$";
        }
        // The hash comes from the spec's addresses, not the current list, so the file name stays
        // stable after the list is replaced. A hashCode of 255 gives "FF", and -255 gives "-FF".
        String addressHash = Integer.toString(spec.getAddresses().hashCode(), 16).toUpperCase();
        // For example, scope "C", project "X" and hash "FF" give the file "CX_FF.txt".
        return BootstrapUtilities.subfile(cacheDir, spec.getScope() + proj + "_" + addressHash + ".txt");
    }

    @Override
    public GatewayAddress getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(GatewayAddress gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
    }

    @Override
    public String getProjectName() {
        return spec.getProjectName();
    }

    @Override
    public String getPlatformEdition() {
        return spec.getPlatformEdition();
    }

    @Override
    public List<String> getEdgeFlags() {
        return spec.getEdgeFlags();
    }

    @Override
    public File getProjectCacheFile() {
        return getCacheFile(getProjectName() + ".proj");
    }

    @Override
    public File getProjectCacheChkFile() {
        return getCacheFile(getProjectName() + ".proj.chk");
    }

    public File getProjectCacheSignatureFile() {
        return getCacheFile(getProjectName() + ".proj.sig");
    }

    private File getCacheFile(String filename) {
        // The scope code is put before the given name, and the path is built under the gateway
        // cache folder.
        return BootstrapUtilities.subfile(getGwCacheDir(), getScopeCode() + filename);
    }

    @Override
    public void updateProjectCache(WritableProject project) throws IOException {
        File cacheFile = getProjectCacheFile();
        File chkFile = getProjectCacheChkFile();
        writeToProjectCache(project, cacheFile, chkFile);
    }

    private void writeToProjectCache(WritableProject project, File cacheFile, File chkFile) throws IOException {
        log("Writing project to cache file %s", cacheFile);
        // Both files are wrapped so that a CRC can be read from the bytes written to each.
        CRC32OutputStream fos = new CRC32OutputStream(new FileOutputStream(cacheFile));
        CRC32OutputStream chkCrc = new CRC32OutputStream(new FileOutputStream(chkFile));
        try (DataOutputStream chkOut = new DataOutputStream(chkCrc)) {
            project.write(fos);
            fos.flush();
            // The check file gets the project file's CRC as one long, then a second long taken
            // from its own stream's CRC after the first one has been flushed.
            chkOut.writeLong(fos.getChecksum());
            chkOut.flush();
            chkOut.writeLong(chkCrc.getChecksum());
        } finally {
            // The project stream is closed here; the try-with-resources closes chkOut and, through
            // it, chkCrc.
            fos.close();
        }
    }

    // ##################################### LaunchParent Additions ####################################

    @Override
    public LaunchParent getParent() {
        return parent;
    }

    @Override
    public byte[] getUserObject() {
        return spec.getUserObject();
    }

    // ############################ ====== ATTRIBUTES HOLDER ======== ###############################

    @Override
    public <T> T getAttribute(String key) {
        // Uses a null default, so both a missing key and a key mapped to null give null.
        return (T) getAttribute(key, null);
    }

    @Override
    public <T> T getAttribute(String key, T defaultValue) {
        // The cast is unchecked, so a value of the wrong type only fails with ClassCastException
        // where the caller assigns it.
        T obj = (T) attributes.get(key);
        if (obj == null) {
            return defaultValue;
        }
        return obj;
    }

    @Override
    public void setAttribute(String key, Object value) {
        // Writes straight into the map passed to the constructor, so anyone holding that map sees
        // the change.
        attributes.put(key, value);
    }

    @Override
    public Map<String, Object> getAttributes() {
        // Returns the live map, so changes made through it affect getAttribute.
        return attributes;
    }

}
