package com.torlanex.dnslibs.proxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A DNS stamp ("sdns://..."): the upstream's protocol, address and the fields that protocol
 * carries (https://dnscrypt.info/stamps-specifications).
 */
public class DnsStamp {
    /**
     * Stamp protocols; the ordinal is the stamp's first byte.
     */
    public enum ProtoType {
        /**
         * Order matters: parse indexes values() by the first byte and toString writes ordinal(),
         * so reordering or inserting constants changes how stamps are read and written.
         */
        PLAIN, DNSCRYPT, DOH, TLS, DOQ
    }

    private static final String PREFIX = "sdns://";

    private ProtoType proto;
    /**
     * Kept as read and written back unchanged; no getter exposes or interprets it.
     */
    private long properties;
    private String serverAddr;
    private byte[] serverPublicKey;
    private String providerName;
    private String path;
    private final List<byte[]> hashes = new ArrayList<>();
    private final List<byte[]> bootstrap = new ArrayList<>();

    /**
     * Parses a stamp.
     *
     * @throws IllegalArgumentException on text that is not a stamp of a known protocol
     */
    public static DnsStamp parse(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not a DNS stamp: " + text);
        }
        try {
            // Bad base64 and buffer underflow from a truncated record are runtime exceptions, so
            // the catch below rethrows them as IllegalArgumentException naming the text.
            ByteBuffer in = ByteBuffer.wrap(Base64.getUrlDecoder().decode(text.substring(PREFIX.length())));
            DnsStamp stamp = new DnsStamp();
            // A first byte outside 0..4, including negative ones because get() is signed, fails
            // the array index and is reported as an invalid stamp.
            stamp.proto = ProtoType.values()[in.get()];
            stamp.properties = in.order(ByteOrder.LITTLE_ENDIAN).getLong();
            stamp.serverAddr = readString(in);
            switch (stamp.proto) {
                case DNSCRYPT:
                    stamp.serverPublicKey = readBytes(in);
                    stamp.providerName = readString(in);
                    break;
                case DOH:
                case TLS:
                case DOQ:
                    readSet(in, stamp.hashes);
                    stamp.providerName = readString(in);
                    if (stamp.proto == ProtoType.DOH) {
                        stamp.path = readString(in);
                    }
                    // Bootstrap addresses are optional and are read only when bytes remain after
                    // the host name and path.
                    if (in.hasRemaining()) {
                        readSet(in, stamp.bootstrap);
                    }
                    break;
                default:
                    break;
            }
            // PLAIN stamps carry nothing after the server address, so any byte left there is
            // rejected too.
            if (in.hasRemaining()) {
                throw new IllegalArgumentException("Trailing bytes");
            }
            return stamp;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid DNS stamp: " + text, e);
        }
    }

    private static byte[] readBytes(ByteBuffer in) {
        // Masking with 0xff reads the length as 0..255 instead of a signed byte; for example, 0xC8
        // gives 200, not -56.
        byte[] bytes = new byte[in.get() & 0xff];
        in.get(bytes);
        return bytes;
    }

    private static String readString(ByteBuffer in) {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /**
     * Reads a set of length-prefixed items where the 0x80 bit of a length says more follow.
     */
    private static void readSet(ByteBuffer in, List<byte[]> into) {
        int length;
        do {
            // Example: the lengths 0x83 and then 0x02 read a 3-byte item, see the continuation
            // bit, then read a 2-byte item and stop.
            length = in.get() & 0xff;
            byte[] item = new byte[length & 0x7f];
            in.get(item);
            if (item.length > 0) {
                into.add(item);
            }
        } while ((length & 0x80) != 0);
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        // A null string is written as an empty one, which is a single zero length byte.
        writeBytes(out, (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    private static void writeSet(ByteArrayOutputStream out, List<byte[]> items) {
        // An empty list is still written as one zero length, which readSet reads as an empty item
        // and drops.
        if (items.isEmpty()) {
            out.write(0);
        }
        for (int i = 0; i < items.size(); i++) {
            byte[] item = items.get(i);
            // Every item except the last gets the 0x80 bit, so the reader keeps going.
            out.write(item.length | (i < items.size() - 1 ? 0x80 : 0));
            out.write(item, 0, item.length);
        }
    }

    public ProtoType getProto() {
        return proto;
    }

    /**
     * Server address, "ip" or "ip:port"; may be empty for DoH/DoT/DoQ.
     */
    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    /**
     * DNSCrypt provider name, or the host name of DoH/DoT/DoQ.
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * DoH path, e.g. "/dns-query".
     */
    public String getPath() {
        return path;
    }

    /**
     * The stamp text, "sdns://" and the URL-safe base64 of its bytes.
     */
    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(proto.ordinal());
        byte[] props = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(properties).array();
        out.write(props, 0, props.length);
        writeString(out, serverAddr);
        if (proto == ProtoType.DNSCRYPT) {
            writeBytes(out, serverPublicKey);
            writeString(out, providerName);
        } else if (proto != ProtoType.PLAIN) {
            writeSet(out, hashes);
            writeString(out, providerName);
            if (proto == ProtoType.DOH) {
                writeString(out, path);
            }
            // Bootstrap is written only when present, matching parse, which reads it only when
            // bytes remain.
            if (!bootstrap.isEmpty()) {
                writeSet(out, bootstrap);
            }
        }
        // Omits padding; the URL decoder in parse accepts both padded and unpadded text.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }
}
