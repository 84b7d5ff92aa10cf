/*
 * Fixed memory sizes in megabytes; getJVMString appends M, so MB512 yields 512M.
 */
package com.garvozo.ignition.gateway.model;

public enum RamOption {
    MB128(128), MB256(256), MB512(512), MB768(768), MB1024(1024), MB1536(1536), MB2048(2048);
    int mb;

    RamOption(int mb) {
        this.mb = mb;
    }

    public int getMegabytes() {
        return mb;
    }

    public String getJVMString() {
        return mb + "M";
    }
}
