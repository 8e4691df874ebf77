/*
 * Mutable record of one naming server: its id, its address and the milliseconds its last master
 * connect took; toString gives, for example, "A/addr/0" before any connect.
 */
package com.draledor.adf.grid.connector2.impl;

public class NamingInfo {
    public String namingAddr;
    public String namingId;
    public long latency;

    public NamingInfo() {
    }

    public NamingInfo(String namingId, String namingAddr) {
        this.namingAddr = namingAddr;
        this.namingId = namingId;
    }

    @Override
    public String toString() {
        return namingId + '/' + namingAddr + '/' + latency;
    }
}
