/*
 * Bridges Java callers to native proxy functions. Most methods are native declarations. The Java
 * ones convert raw results such as byte arrays, int codes and a -1 sentinel into KeyStore entries,
 * socket addresses, Integer and enums. testProxy gathers trusted root certificates through
 * getCertificates and passes them, with the config and socket protector, to testProxy0. It then
 * maps the returned code through TestProxyStatus. validateCertKeyPair maps its code to
 * CAValidationStatus by ordinal.
 */
package com.torlanex.corelibs.proxy;

import com.torlanex.corelibs.CoreLibs;

import com.torlanex.corelibs.network.OutboundProxyConfig;
import com.torlanex.commons.io.IoUtils;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyUtils {
    static {
        // Runs at class initialization, so it completes before any native method declared here can
        // be called.
        CoreLibs.load();
    }

    /**
     * Parsed by pemToX509 and appended in getCertificates; the header, footer and line breaks must
     * stay intact for the X.509 factory.
     */
    private static final String ISRG_Root_X1 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
            "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
            "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
            "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
            "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
            "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
            "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
            "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
            "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
            "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
            "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
            "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
            "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
            "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
            "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
            "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
            "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
            "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
            "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
            "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
            "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
            "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
            "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
            "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
            "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
            "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
            "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
            "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
            "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
            "-----END CERTIFICATE-----\n";
    private static final Logger LOG = LoggerFactory.getLogger(ProxyUtils.class);

    public static native byte[][] certKeyPairFromPEM(String pem);

    /**
     * Index 0 must hold an encoded X.509 certificate and index 1 a PKCS#8 RSA private key; a
     * shorter array throws an uncaught ArrayIndexOutOfBoundsException. A null pair or any parse
     * failure returns null after a warning.
     */
    public static KeyStore.PrivateKeyEntry certKeyPairToKeyStoreEntry(final byte[][] certKeyPair) {
        if (certKeyPair == null) {
            LOG.warn("Can't generate certificate");
            return null;
        }

        // Declared outside the try so finally can close it; it is still null if the factory lookup
        // throws.
        ByteArrayInputStream certStream = null;
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certStream = new ByteArrayInputStream(certKeyPair[0]);
            final Certificate cert = cf.generateCertificate(certStream);

            // Only RSA keys parse here; a PKCS#8 key of another algorithm ends in the
            // InvalidKeySpecException branch.
            final KeyFactory privateKeyFactory = KeyFactory.getInstance("RSA");
            final PKCS8EncodedKeySpec privKeyEncSpecs = new PKCS8EncodedKeySpec(certKeyPair[1]);
            final PrivateKey privateKey = privateKeyFactory.generatePrivate(privKeyEncSpecs);
            return new KeyStore.PrivateKeyEntry(privateKey, new Certificate[]{cert});
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOG.warn("Can't read generated cert-key pair", e);
            return null;
        } finally {
            IoUtils.closeQuietly(certStream);
        }
    }

    public static native String certKeyPairToPEM(byte[][] certKeyPair);

    public static native void flushReachabilityCache();

    public static native byte[][] generateCACertKeyPair(String subject);

    /**
     * Returns DER encodings of the device CA store's certificates plus the embedded root, minus
     * expired ones. Any exception makes the whole result null rather than a partial array.
     */
    static byte[][] getCertificates() {
        try {
            KeyStore trusted = KeyStore.getInstance("AndroidCAStore");
            if (trusted == null) {
                return null;
            }
            // A KeyStore must be loaded before aliases() works; a null stream and password load it
            // without reading input.
            trusted.load(null, null);

            List<X509Certificate> certificates = new ArrayList<>();
            for (Enumeration<String> enumeration = trusted.aliases(); enumeration.hasMoreElements(); ) {
                // Each entry is cast to X509Certificate, so a non-X.509 entry throws
                // ClassCastException and the method returns null.
                certificates.add((X509Certificate) trusted.getCertificate(enumeration.nextElement()));
            }

            // Added regardless of the store's contents, so it appears twice when the store already
            // holds it.
            certificates.add(pemToX509(ISRG_Root_X1));

            // Filter expired certificates
            List<byte[]> result = new ArrayList<>(certificates.size());
            Date now = new Date();
            for (X509Certificate cert : certificates) {
                // Only the end date is checked: a notAfter equal to or before now drops the
                // certificate, while one not yet valid is kept.
                if (cert.getNotAfter().after(now)) {
                    result.add(cert.getEncoded());
                }
            }

            return result.toArray(new byte[0][]);
        } catch (Exception e) {
            LOG.error(e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The native lookup signals no match with -1, which becomes null here. The address must be
     * resolved, because its raw IP bytes are passed on.
     */
    public static Integer getConnectionUIDBySourceAddress(final InetSocketAddress sourceAddress) {
        final int res = getConnectionUIDBySourceAddress0(sourceAddress.getAddress().getAddress(), sourceAddress.getPort());
        if (res != -1) {
            return res;
        } else
            return null;
    }

    private static native int getConnectionUIDBySourceAddress0(final byte[] address, final int port);

    public static native DefaultFilteringSettings getDefaultFilteringSettings();

    /**
     * Element 0 of the native result is the raw IP array and element 1 an int array with the port
     * at index 0. getByAddress throws UnknownHostException unless the IP array has 4 or 16 bytes.
     */
    public static InetSocketAddress getSocketLocalAddress(final int socketDescriptor) throws UnknownHostException {
        Object[] address = getSocketLocalAddress0(socketDescriptor);

        return new InetSocketAddress(InetAddress.getByAddress((byte[]) address[0]), ((int[]) address[1])[0]);
    }

    private static native Object[] getSocketLocalAddress0(int socketDescriptor);

    public static native boolean isRuleValid(final String ruleText);

    /**
     * Malformed text throws CertificateException, which getCertificates turns into a null result.
     */
    private static X509Certificate pemToX509(String certText) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certText.getBytes()));
    }

    public static native boolean setDnsServers(final String... addresses);

    public static native void setHtmlElementInHtmlElementRemovedEvent(final boolean isSet);

    /**
     * The device store is reread on every call, and a null certificate result is passed on
     * unchanged. An unlisted native code throws IllegalArgumentException from getByCode.
     */
    public static TestProxyStatus testProxy(final OutboundProxyConfig proxyConfig, final int timeoutMillis,
                                            ProxySocketProtector protector) {
        return TestProxyStatus.getByCode(testProxy0(proxyConfig, timeoutMillis, protector, getCertificates()));
    }

    private static native int testProxy0(OutboundProxyConfig proxyConfig, int timeoutMillis,
                                         ProxySocketProtector protector,
                                         byte[][] trustedRootCertificates);

    /**
     * The native code indexes the constants by ordinal: 0 gives OK and 2 gives INVALID_KEY. A code
     * outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static CAValidationStatus validateCertKeyPair(byte[] certPem, byte[] keyPem) {
        return CAValidationStatus.values()[validateCertKeyPair0(certPem, keyPem)];
    }

    public static native int validateCertKeyPair0(byte[] certPem, byte[] keyPem);

    public enum TestProxyStatus {
        SUCCESS(0),
        TCP_FAILED(1),
        UDP_FAILED(2);

        /**
         * Filled by the static block below, which runs after the constants and this field are
         * initialized.
         */
        private static final Map<Integer, TestProxyStatus> map = new HashMap<>();

        static {
            for (TestProxyStatus value : TestProxyStatus.values()) {
                map.put(value.getCode(), value);
            }
        }

        private final int code;

        TestProxyStatus(int status) {
            this.code = status;
        }

        /**
         * For example, 2 gives UDP_FAILED, while a code with no constant, such as 3, throws
         * IllegalArgumentException.
         */
        public static TestProxyStatus getByCode(int code) {
            TestProxyStatus status = map.get(code);
            if (status == null) {
                throw new IllegalArgumentException("Invalid test proxy status code " + code);
            }
            return status;
        }

        public final int getCode() {
            return this.code;
        }
    }

    /**
     * Constant order is the mapping used by validateCertKeyPair, so inserting or reordering
     * constants changes what each native code means.
     */
    public enum CAValidationStatus {
        OK,
        INVALID_CERT,
        INVALID_KEY,
        EXPIRED,
        KEY_DOES_NOT_MATCH_CERT
    }

    public interface ProxySocketProtector {
        boolean protect(int socket);
    }
}
