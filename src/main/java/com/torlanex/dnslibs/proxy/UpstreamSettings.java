/*
 * Describes one upstream DNS server: its address, bootstrap server list, raw IP bytes, per-query
 * timeout, numeric id and outbound interface name. The full constructor sends every argument
 * through the setters, so the bootstrap list gets the same copy-or-clear handling as a later
 * setBootstrap call. outboundInterfaceName is set only by its own setter. equals and hashCode use
 * all six fields and compare serverIp by its contents, not by identity.
 */
package com.torlanex.dnslibs.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A container for DNS-server options
 */
public class UpstreamSettings {
    private String address;
    /**
     * Starts as an empty list, and setBootstrap never stores null, so equals can call
     * bootstrap.equals without a null check.
     */
    private List<String> bootstrap = new ArrayList<>();

    /**
     * Server IP address.
     */
    private byte[] serverIp;
    /**
     * Timeout of a single DNS query in milliseconds
     */
    private long timeoutMs;

    /**
     * Upstream ID
     */
    private int id;

    private String outboundInterfaceName;

    /**
     * Leaves address, serverIp and outboundInterfaceName null, and timeoutMs and id zero.
     */
    public UpstreamSettings() {}

    public UpstreamSettings(String address,
                            List<String> bootstrap,
                            long timeoutMs,
                            byte[] serverIp,
                            int id) {
        setAddress(address);
        setBootstrap(bootstrap);
        setTimeoutMs(timeoutMs);
        setServerIp(serverIp);
        setId(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpstreamSettings that = (UpstreamSettings) o;
        // Arrays.equals compares serverIp byte by byte, so two instances holding different arrays
        // with the same bytes are equal, and two null arrays are also equal.
        return timeoutMs == that.timeoutMs &&
               id == that.id &&
               Objects.equals(address, that.address) &&
               bootstrap.equals(that.bootstrap) &&
               Arrays.equals(serverIp, that.serverIp) &&
               Objects.equals(outboundInterfaceName, that.outboundInterfaceName);
    }

    /**
     * Server address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * A list of bootstrap servers
     */
    public List<String> getBootstrap() {
        // Returns the internal list itself, so edits made through it change this object's state
        // and its hash code.
        return bootstrap;
    }

    /**
     * @see #setId(int)
     */
    public int getId() {
        return id;
    }

    /**
     * Outbound interface name.
     */
    public String getOutboundInterfaceName() {
        return outboundInterfaceName;
    }

    /**
     * @see #setServerIp(byte[])
     */
    public byte[] getServerIp() {
        // setServerIp stores the caller's array as is, and this returns that same array, so writes
        // to it change this object.
        return serverIp;
    }

    /**
     * Timeout of a single DNS query in milliseconds
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    @Override
    public int hashCode() {
        // Objects.hash would hash an array by identity, so serverIp is hashed separately with
        // Arrays.hashCode and combined with 31 *, which keeps the hash consistent with the content
        // comparison in equals.
        return 31 * Objects.hash(timeoutMs, id, address, bootstrap, outboundInterfaceName) + Arrays.hashCode(serverIp);
    }

    /**
     * @see #getAddress()
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @see #getBootstrap()
     */
    public void setBootstrap(List<String> servers) {
        // A null argument empties the current list in place rather than storing null, so a list
        // returned earlier by getBootstrap is emptied too.
        if (servers == null) {
            bootstrap.clear();
        }
        else {
            // A non-null argument is copied into a fresh list, so later changes to the caller's
            // list do not reach this object, and a list returned earlier is detached.
            bootstrap = new ArrayList<>(servers);
        }
    }

    /**
     * Upstream ID
     * @see #getId()
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @see #getOutboundInterfaceName()
     */
    public void setOutboundInterfaceName(String outboundInterfaceName) {
        this.outboundInterfaceName = outboundInterfaceName;
    }

    /**
     * @see #getServerIp()
     */
    public void setServerIp(byte[] serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * @see #getTimeoutMs()
     */
    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
