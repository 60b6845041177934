package com.torlanex.android.model.settings.dto.converter;

import android.util.Pair;

import com.torlanex.android.dns.DnsProviderLookup;
import com.torlanex.android.model.dns.DnsProvider;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfo;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfoDeprecated;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfoDnsCryptV1;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfoDnsCryptV2;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfoDnsProxyV1;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Conversion class for {@link DnsInfo} DTO objects
 */
public final class DnsInfoConverter {

    /**
     * Returns the selected server (may be null) and the list. The active entry in the list reuses
     * the same selected instance. Only newly built servers take ids, counting up from 1000;
     * provider servers keep their own.
     */
    public static Pair<DnsServer, List<DnsServer>> convertToServers(DnsInfo activeServer, List<DnsInfo> dnsServers, DnsProviderLookup dnsProviderLookup) {

        List<DnsServer> servers = new ArrayList<>();

        DnsServer selectedServer = null;

        int serverId = 1000;

        if (activeServer != null) {

            if (activeServer.getProvider() != null) {
                // A known provider server takes precedence over the stored upstreams.
                selectedServer = findProviderServer(activeServer, dnsProviderLookup);
            }

            // Falls back to a custom server when the provider is unknown or has no server of the
            // same type.
            if (selectedServer == null && CollectionUtils.isNotEmpty(activeServer.getUpstreams())) {
                selectedServer = new DnsServer(activeServer.getUpstreams(), activeServer.getName(), serverId, 1000000, activeServer.getServerType());
                serverId++;
            }
        }

        if (CollectionUtils.isNotEmpty(dnsServers)) {

            for (DnsInfo dnsInfo : dnsServers) {

                // Relies on DnsInfo.equals. If no server was selected, the active entry is handled
                // like any other.
                if (dnsInfo.equals(activeServer) && selectedServer != null) {

                    servers.add(selectedServer);
                    continue;
                }

                // Entries without upstreams or with a blank name are dropped and use up no id.
                if (CollectionUtils.isEmpty(dnsInfo.getUpstreams()) || StringUtils.isBlank(dnsInfo.getName())) {
                    continue;
                }

                DnsServer dnsServer = new DnsServer(dnsInfo.getUpstreams(), dnsInfo.getName(), serverId, 1000000, dnsInfo.getServerType());
                servers.add(dnsServer);
                serverId++;
            }
        }

        return new Pair<>(selectedServer, servers);
    }

    /**
     * Find known DNS providers servers in older format.
     *
     * @return DNS server of provider.
     */
    private static DnsServer findProviderServer(DnsInfo activeServer, DnsProviderLookup dnsProviderLookup) {

        //noinspection serial
        Map<String, Integer> providerIds = new HashMap<String, Integer>() {{
            put("AdGuard DNS", 10001);
            put("AdGuard DNS Family Protection", 10005);
            put("Google DNS", 10009);
            put("Cloudflare DNS", 10012);
            put("Cisco OpenDNS", 10015);
            put("Cisco OpenDNS with Family Shield", 10017);
            put("Quad9", 10019);
        }};

        // An unknown provider name returns null, so the caller falls back to upstreams.
        Integer providerId = providerIds.get(activeServer.getProvider());
        if (providerId == null) {
            return null;
        }

        DnsProvider provider = dnsProviderLookup.getProvider(providerId);
        if (provider == null || provider.getServers() == null) {
            return null;
        }

        // The first provider server whose type matches the stored type wins.
        for (DnsServer dnsServer : provider.getServers()) {
            if (dnsServer.getType() == activeServer.getServerType()) {
                return dnsServer;
            }
        }

        return null;
    }

    /**
     * Builds newly formatted {@link DnsInfo} from obsolete {@link DnsInfoDnsCryptV1} DTO.
     *
     * @param dnsCryptV1 DnsCrypt v1 object.
     * @return Resolves {@link DnsInfo} object.
     */
    public static DnsInfo fromDnsCryptV1(DnsInfoDnsCryptV1 dnsCryptV1) {

        // Null entries and "system" ids, in any case, are not converted.
        if (isSystemOrNull(dnsCryptV1)) {
            return null;
        }

        if (CollectionUtils.isEmpty(dnsCryptV1.getAddress())) {
            // No address, skip this server.
            return null;
        }

        DnsInfo result = new DnsInfo();
        copyBaseFields(dnsCryptV1, result);

        List<String> upstreams = new ArrayList<>();

        if (dnsCryptV1.isEncrypted()) {

            // Only the first address goes into the stamp; any others are dropped.
            String sdnsStamp = buildSdnsStamp(dnsCryptV1.getAddress().get(0), dnsCryptV1.getDnsCryptPublicKey(), dnsCryptV1.getDnsCryptProviderName());
            // A stamp that cannot be built drops the whole server rather than falling back to
            // plain addresses.
            if (sdnsStamp == null) {

                return null;
            }

            upstreams.add(sdnsStamp);
            result.setServerType(DnsServerType.ENCRYPTED);

        } else {

            // Plain servers keep every address.
            upstreams.addAll(dnsCryptV1.getAddress());
            result.setServerType(DnsServerType.REGULAR);
        }

        result.setUpstreams(upstreams);

        return result;
    }

    /**
     * Builds newly formatted {@link DnsInfo} from obsolete {@link DnsInfoDnsCryptV2} DTO.
     *
     * @param dnsCryptV2 DnsCrypt v2 object.
     * @return Resolves {@link DnsInfo} object.
     */
    public static DnsInfo fromDnsCryptV2(DnsInfoDnsCryptV2 dnsCryptV2) {

        if (isSystemOrNull(dnsCryptV2)) {
            return null;
        }

        DnsInfo result = new DnsInfo();

        List<String> upstreams = new ArrayList<>();

        copyBaseFields(dnsCryptV2, result);

        if (dnsCryptV2.isEncrypted()) {

            if (dnsCryptV2.getSdns() != null) {
                upstreams.add(dnsCryptV2.getSdns());
            }
            result.setServerType(DnsServerType.ENCRYPTED);

        } else if (dnsCryptV2.getAddress() != null) {

            upstreams.addAll(dnsCryptV2.getAddress());
            result.setServerType(DnsServerType.REGULAR);
        }

        result.setUpstreams(upstreams);

        return result;
    }

    /**
     * Builds newly formatted {@link DnsInfo} from obsolete {@link DnsInfoDnsProxyV1} DTO.
     *
     * @param dnsProxyV1 DnsProxy object.
     * @return Resolves {@link DnsInfo} object.
     */
    public static DnsInfo fromDnsProxyV1(DnsInfoDnsProxyV1 dnsProxyV1) {

        if (isSystemOrNull(dnsProxyV1)) {
            return null;
        }

        DnsInfo result = new DnsInfo();

        // Fields are copied directly, so a null name stays null here, unlike in copyBaseFields.
        result.setId(dnsProxyV1.getId());
        result.setName(dnsProxyV1.getName());
        result.setProvider(dnsProxyV1.getProvider());
        result.setServerType(dnsProxyV1.getServerType());

        List<String> upstreams = new ArrayList<>();

        // Any type other than REGULAR is taken from the stored sdns stamp.
        if (dnsProxyV1.getServerType() == DnsServerType.REGULAR) {
            if (dnsProxyV1.getAddress() != null) {
                upstreams.addAll(dnsProxyV1.getAddress());
            }
        } else if (dnsProxyV1.getSdns() != null) {
            upstreams.add(dnsProxyV1.getSdns());
        }

        result.setUpstreams(upstreams);

        return result;
    }

    /**
     * Builds sdns from given parameters.
     *
     * @param address          Address.
     * @param dnsCryptKey      Public key.
     * @param dnsCryptProvider Provider name.
     * @return Sdns stamp for DNSCryptXY Server.
     */

    private static String buildSdnsStamp(String address, String dnsCryptKey, String dnsCryptProvider) {

        if (StringUtils.isBlank(address) || StringUtils.isBlank(dnsCryptKey) || StringUtils.isBlank(dnsCryptProvider)) {
            // No stamp could be created.
            return null;
        }

        // Colons are stripped so "AB:CD:..." keys are accepted. 64 hex chars make a 32-byte key.
        String sanitizedKey = dnsCryptKey.trim().replaceAll(":", "");

        if (!sanitizedKey.matches("[0-9a-fA-F]{64}")) {
            // No stamp could be created.
            return null;
        }

        String trimmedAddress = address.trim();

        String trimmedProvider = dnsCryptProvider.trim();

        byte[] pubKeyBytes = hexToBytes(sanitizedKey);
        // getBytes uses the platform default charset.
        byte[] addressBytes = trimmedAddress.getBytes();
        byte[] providerBytes = trimmedProvider.getBytes();

        // 1 byte for version, 8 bytes for props and 1 byte for each address, key and provider length
        int capacity = addressBytes.length + 10 + 1 + pubKeyBytes.length + 1 + providerBytes.length;

        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        // Only putLong is affected, and writing zero gives the same eight bytes in either order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // write version
        buffer.put((byte) 0x01);

        // write props (8 bytes)
        buffer.putLong(0L);

        // write addr len
        buffer.put((byte) addressBytes.length);

        // write address
        buffer.put(addressBytes);

        // write key len
        buffer.put((byte) pubKeyBytes.length);

        // write key
        buffer.put(pubKeyBytes);

        // write provider len
        buffer.put((byte) providerBytes.length);

        // write provider
        buffer.put(providerBytes);

        byte[] stamp = buffer.array();

        return "sdns://".concat(Base64.encodeBase64URLSafeString(stamp));
    }

    /**
     * Converts hex string to byte array, 2 chars from the {@code hexString} corresponds to 1 byte in the returning array.
     */
    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // Two chars form one byte, e.g. "a1" gives 0xA1. An odd trailing char is ignored.
            result[i] = (byte) (Character.digit(hexString.charAt(i * 2), 16) << 4
                    | Character.digit(hexString.charAt(i * 2 + 1), 16));
        }
        return result;
    }

    /**
     * Copies base fields from source to destination object.
     *
     * @param source      Source object.
     * @param destination Destination object.
     */
    private static void copyBaseFields(DnsInfoDeprecated source, DnsInfo destination) {

        destination.setId(source.getId());
        // Only null becomes "custom"; a blank name is kept.
        if (source.getName() != null) {
            destination.setName(source.getName());
        } else {

            destination.setName("custom");
        }
    }

    private static boolean isSystemOrNull(DnsInfoDeprecated dnsInfo) {
        return dnsInfo == null || StringUtils.equalsIgnoreCase(dnsInfo.getId(), "system");
    }
}
