/*
 * Robolectric shadow that records each VpnService.Builder setting for tests, each setter returning
 * the real builder so calls chain; establish() returns a pipe end and marks this builder as last
 * established, which reset clears.
 */
package com.torlanex.stubs;

import android.app.PendingIntent;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the VPN device behind {@link VpnService.Builder} under Robolectric: the builder
 * records what it is given (the real one fails on the host, where InetAddress.parseNumericAddress
 * is missing), and establish() hands back one end of a pipe as the TUN descriptor. Tests read
 * the last established configuration through {@link #getLastEstablished()}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> disallowedApplications = new ArrayList<>();
    private final List<String> allowedApplications = new ArrayList<>();
    private final List<Integer> allowedFamilies = new ArrayList<>();
    private String session;
    private int mtu;
    private boolean blocking;
    private boolean metered = true;
    private Network[] underlyingNetworks;
    private PendingIntent configureIntent;
    private ParcelFileDescriptor tunPeer;

    /**
     * The builder whose establish() ran last, or null.
     */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    @Resetter
    public static void reset() {
        lastEstablished = null;
    }

    /**
     * Records any address and prefix unchecked, unlike Android, which throws
     * IllegalArgumentException on a bad one.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return addDnsServer(address.getHostAddress());
    }

    /**
     * Android throws for an unknown package or after addAllowedApplication; this stub records it
     * unchecked.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return realBuilder;
    }

    /**
     * Any int is kept; Android accepts only AF_INET and AF_INET6.
     */
    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        allowedFamilies.add(family);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        this.metered = metered;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        this.underlyingNetworks = networks;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        this.configureIntent = intent;
        return realBuilder;
    }

    /**
     * Returns the read end of a fresh pipe as the TUN interface; the write end stays with this
     * builder.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Never null here, unlike Android, which returns null when the app is unprepared or
        // revoked.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        tunPeer = pipe[1];
        lastEstablished = this;
        return pipe[0];
    }

    public List<String> getAddresses() {
        return Collections.unmodifiableList(addresses);
    }

    public List<String> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    public List<String> getDnsServers() {
        return Collections.unmodifiableList(dnsServers);
    }

    public List<String> getDisallowedApplications() {
        return Collections.unmodifiableList(disallowedApplications);
    }

    public List<String> getAllowedApplications() {
        return Collections.unmodifiableList(allowedApplications);
    }

    public List<Integer> getAllowedFamilies() {
        return Collections.unmodifiableList(allowedFamilies);
    }

    public String getSession() {
        return session;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public boolean isMetered() {
        return metered;
    }

    public Network[] getUnderlyingNetworks() {
        return underlyingNetworks;
    }

    public PendingIntent getConfigureIntent() {
        return configureIntent;
    }

    /**
     * The other end of the pipe handed out as the TUN interface.
     */
    public ParcelFileDescriptor getTunPeer() {
        return tunPeer;
    }
}
