package com.torlanex.android.model.dns;

import java.util.List;

/**
 * A DNS provider of the catalogue: its servers (one per protocol) and the one picked for it.
 * Providers are equal when their ids are.
 */
public class DnsProvider {

    private final int providerId;
    private final String name;
    private final String description;
    private final List<DnsServer> servers;
    private DnsServer selectedServer;

    public DnsProvider(int providerId, String name, String description, List<DnsServer> servers, DnsServer selectedServer) {
        this.providerId = providerId;
        this.name = name;
        this.description = description;
        this.servers = servers;
        this.selectedServer = selectedServer;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the provider's servers; empty for the system default
     */
    public List<DnsServer> getServers() {
        return servers;
    }

    /**
     * @return the server used when the provider is chosen; null for the system default
     */
    public DnsServer getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedServer(DnsServer selectedServer) {
        this.selectedServer = selectedServer;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DnsProvider && ((DnsProvider) o).providerId == providerId;
    }

    @Override
    public int hashCode() {
        return providerId;
    }

    @Override
    public String toString() {
        return "DnsProvider{id=" + providerId + ", name=" + name + "}";
    }
}
