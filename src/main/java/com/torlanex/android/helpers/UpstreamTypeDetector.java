package com.torlanex.android.helpers;

import androidx.annotation.Nullable;

import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.dnslibs.proxy.DnsStamp;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tells the protocol of DNS upstreams ("8.8.8.8", "https://...", "tls://...", "quic://...",
 * "sdns://...") and reads and builds DNS stamps.
 */
public final class UpstreamTypeDetector {

    private static final Logger LOG = LoggerFactory.getLogger(UpstreamTypeDetector.class);

    /** An IPv4 address with an optional port. */
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?");
    /** An IPv6 address, bare or in brackets with a port. */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:]*:[0-9a-fA-F:.]*|\\[[0-9a-fA-F:.]*:[0-9a-fA-F:.]*](:\\d{1,5})?");
    /** A host name with an optional port and path. */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*(:\\d{1,5})?(/\\S*)?");

    private UpstreamTypeDetector() {
    }

    /**
     * @return the protocol all the upstreams share, or null when the list is empty, an upstream
     * is not valid or the upstreams are of different protocols
     */
    @Nullable
    public static DnsServerType detectType(@Nullable List<String> upstreams) {
        if (upstreams == null || upstreams.isEmpty()) {
            return null;
        }
        DnsServerType type = null;
        for (String upstream : upstreams) {
            DnsServerType upstreamType = detectOne(StringUtils.trim(upstream));
            if (upstreamType == null || type != null && type != upstreamType) {
                LOG.debug("Upstream {} is invalid or of another type than {}", upstream, type);
                return null;
            }
            type = upstreamType;
        }
        return type;
    }

    @Nullable
    private static DnsServerType detectOne(@Nullable String upstream) {
        if (StringUtils.isEmpty(upstream)) {
            return null;
        }
        if (upstream.startsWith("sdns://")) {
            DnsStamp stamp = parseStamp(upstream);
            if (stamp == null) {
                return null;
            }
            switch (stamp.getProto()) {
                case DNSCRYPT:
                    return DnsServerType.ENCRYPTED;
                case DOH:
                    return DnsServerType.DOH;
                case TLS:
                    return DnsServerType.DOT;
                case DOQ:
                    return DnsServerType.DOQ;
                default:
                    return DnsServerType.REGULAR;
            }
        }
        String[] schemeAndRest = upstream.split("://", 2);
        if (schemeAndRest.length == 1) {
            return isAddress(upstream) ? DnsServerType.REGULAR : null;
        }
        String rest = schemeAndRest[1];
        switch (schemeAndRest[0].toLowerCase()) {
            case "udp":
            case "tcp":
                return isAddress(rest) ? DnsServerType.REGULAR : null;
            case "https":
                return isAddress(rest) || HOST.matcher(rest).matches() ? DnsServerType.DOH : null;
            case "tls":
                return isAddress(rest) || HOST.matcher(rest).matches() ? DnsServerType.DOT : null;
            case "quic":
                return isAddress(rest) || HOST.matcher(rest).matches() ? DnsServerType.DOQ : null;
            default:
                return null;
        }
    }

    private static boolean isAddress(String text) {
        return IPV4.matcher(text).matches() || IPV6.matcher(text).matches();
    }

    /**
     * @return the stamp, or null when the text is not a valid DNS stamp
     */
    @Nullable
    public static DnsStamp parseStamp(@Nullable String stamp) {
        try {
            return DnsStamp.parse(stamp);
        } catch (IllegalArgumentException e) {
            LOG.debug("Not a valid DNS stamp: {}", stamp);
            return null;
        }
    }

    /**
     * Builds the DNSCrypt stamp of an old-format DNSCrypt server entry: its first "address", its
     * "dnsCryptPublicKey" (hex, colons allowed) and its "dnsCryptProviderName".
     *
     * @return the "sdns://" text, or null when a field is missing or the key is not hex
     */
    @Nullable
    public static String createDnsCryptStamp(@Nullable Map<String, Object> legacyDnsInfo) {
        Object addresses = MapUtils.getObject(legacyDnsInfo, "address");
        String address = addresses instanceof List && !((List<?>) addresses).isEmpty() ? String.valueOf(((List<?>) addresses).get(0)) : null;
        String publicKey = StringUtils.remove(MapUtils.getString(legacyDnsInfo, "dnsCryptPublicKey"), ':');
        String providerName = MapUtils.getString(legacyDnsInfo, "dnsCryptProviderName");
        if (StringUtils.isAnyBlank(address, publicKey, providerName) || publicKey.length() % 2 != 0 || !publicKey.matches("[0-9a-fA-F]+")) {
            LOG.warn("Cannot build a DNSCrypt stamp of {}", legacyDnsInfo);
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DnsStamp.ProtoType.DNSCRYPT.ordinal());
        // Properties: 8 bytes, none set
        out.write(new byte[8], 0, 8);
        writeBytes(out, address.getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[publicKey.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(publicKey.substring(2 * i, 2 * i + 2), 16);
        }
        writeBytes(out, key);
        writeBytes(out, providerName.getBytes(StandardCharsets.UTF_8));
        return "sdns://" + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
