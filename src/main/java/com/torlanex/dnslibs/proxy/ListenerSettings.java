/*
 * Holds one mutable DNS listener configuration: address, port, protocol, whether connections
 * persist, and an idle timeout. Each field starts with a default, so a newly built object is
 * usable without calling any setter. equals and hashCode both cover the same five fields, so two
 * settings with identical values compare equal and hash alike.
 */
package com.torlanex.dnslibs.proxy;

import java.util.Objects;

/**
 * A container for the DNS proxy listener configuration
 */
public class ListenerSettings {
    /**
     * Listener protocol
     */
    public enum Protocol {
        UDP,
        TCP
    }

    /**
     * The default "::" is the IPv6 unspecified address.
     */
    private String address = "::";
    private int port = 53;
    private Protocol protocol = Protocol.UDP;
    private boolean persistent = false;
    /**
     * 3 * 1000 gives 3000 milliseconds, a three-second default.
     */
    private long idleTimeoutMs = 3 * 1000;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListenerSettings that = (ListenerSettings) o;
        // Primitives and the enum are compared with ==, and the address with Objects.equals, so
        // two null addresses count as equal.
        return port == that.port &&
               persistent == that.persistent &&
               idleTimeoutMs == that.idleTimeoutMs &&
               Objects.equals(address, that.address) &&
               protocol == that.protocol;
    }

    /**
     * Inbound listener address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Idle timeout in milliseconds.
     */
    public long getIdleTimeoutMs() {
        return idleTimeoutMs;
    }

    /**
     * Inbound listener port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Listener protocol.
     */
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public int hashCode() {
        // Any change to a field after an instance is placed in a hash-based collection also
        // changes its hash.
        return Objects.hash(address, port, protocol, persistent, idleTimeoutMs);
    }

    /**
     * Whether connections to the listener are persistent.
     */
    public boolean isPersistent() {
        return persistent;
    }

    /**
     * @see #getAddress()
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @see #getIdleTimeoutMs()
     */
    public void setIdleTimeoutMs(long idleTimeoutMs) {
        this.idleTimeoutMs = idleTimeoutMs;
    }

    /**
     * @see #isPersistent()
     */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * @see #getPort()
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @see #getProtocol()
     */
    public void setProtocol(Protocol protocol) {
        // This is the only setter that rejects null, so getProtocol never returns null. A null
        // argument throws NullPointerException with the message "protocol" and keeps the previous
        // value.
        this.protocol = Objects.requireNonNull(protocol, "protocol");
    }
}
