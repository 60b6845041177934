/*
 * Holds one DNS server's settings in mutable fields, filled either by the five-argument
 * constructor or by setters after the no-argument one. getNextAvailableCustomId hands out ids for
 * user-added servers by counting up from 1000 and checking each candidate against an existing list
 * with containsId. Equality and hashing use the id, provider id, type, name and upstreams, and
 * leave features out.
 */
package com.torlanex.android.model.dns;

import java.util.List;
import java.util.Objects;

/**
 * A DNS server: its upstreams, name, id, the id of its provider and its protocol.
 * Plain accessors (no Lombok): Kotlin code reads and writes its properties.
 */
public class DnsServer {

    /** Ids of custom (user-added) servers start here. */
    private static final int FIRST_CUSTOM_ID = 1000;

    private List<String> upstreams;
    private String name;
    private int id;
    private int providerId;
    private DnsServerType type;
    private List<String> features;

    /**
     * Leaves every field null or zero until setters fill it; the other constructor also leaves
     * features null.
     */
    public DnsServer() {
    }

    public DnsServer(List<String> upstreams, String name, int id, int providerId, DnsServerType type) {
        this.upstreams = upstreams;
        this.name = name;
        this.id = id;
        this.providerId = providerId;
        this.type = type;
    }

    /**
     * @return the lowest custom server id (from 1000) that no server of the list has
     */
    public static int getNextAvailableCustomId(List<DnsServer> servers) {
        int id = FIRST_CUSTOM_ID;
        // Tries one id at a time, so gaps are reused: ids 1000 and 1002 give 1001, while ids 1000
        // and 1001 give 1002.
        while (containsId(servers, id)) {
            id++;
        }
        return id;
    }

    private static boolean containsId(List<DnsServer> servers, int id) {
        // A null list holds no ids, so a null or empty list yields 1000.
        if (servers != null) {
            for (DnsServer server : servers) {
                if (server.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<String> getUpstreams() {
        return upstreams;
    }

    public void setUpstreams(List<String> upstreams) {
        this.upstreams = upstreams;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public DnsServerType getType() {
        return type;
    }

    public void setType(DnsServerType type) {
        this.type = type;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DnsServer)) {
            return false;
        }
        DnsServer other = (DnsServer) o;
        // Two servers that differ only in their features compare equal.
        return id == other.id && providerId == other.providerId && type == other.type
                && Objects.equals(name, other.name) && Objects.equals(upstreams, other.upstreams);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal servers always get the same hash.
        return Objects.hash(id, providerId, name, type, upstreams);
    }

    @Override
    public String toString() {
        return "DnsServer{id=" + id + ", providerId=" + providerId + ", name=" + name + ", type=" + type + ", upstreams=" + upstreams + "}";
    }
}
