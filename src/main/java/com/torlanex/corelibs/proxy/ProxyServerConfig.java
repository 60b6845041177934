/*
 * Mutable settings holder that ProxyServer passes whole to native init0. ProxyServer also takes
 * the filter list out of its filtering part and flattens it separately. Besides filtering, it
 * holds a local API port, an application id and an outbound proxy config. The nested
 * HttpsFiltering holds certificate material, a cache setting, EV certificate switches, a two-value
 * mode with both lists, and TLS 1.3 and OCSP flags. Setters store arguments as given, without
 * checks or copies.
 */
package com.torlanex.corelibs.proxy;

import com.torlanex.corelibs.network.OutboundProxyConfig;

/**
 * Everything starts unset: objects are null, and the port is 0. Leaving filtering null makes
 * ProxyServer's constructor throw, because getFilters calls a method on it.
 */
public class ProxyServerConfig {

    private FilteringConfig filtering;
    /**
     * This is separate from the port argument of the ProxyServer constructor; both values reach
     * init0.
     */
    private int localApiServerPort;
    private HttpsFiltering https;
    private String applicationId;
    private OutboundProxyConfig outboundProxyConfig;

    public FilteringConfig getFilteringConfig() {
        return filtering;
    }

    public HttpsFiltering getHttpsFilteringConfig() {
        return https;
    }

    public int getLocalApiServerPort() {
        return localApiServerPort;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public OutboundProxyConfig getOutboundProxyConfig() {
        return outboundProxyConfig;
    }

    public void setFilteringConfig(FilteringConfig filtering) {
        this.filtering = filtering;
    }

    public void setHttpsFilteringConfig(HttpsFiltering https) {
        this.https = https;
    }

    public void setLocalApiServerPort(int localApiServerPort) {
        this.localApiServerPort = localApiServerPort;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setOutboundProxyConfig(OutboundProxyConfig outboundProxyConfig) {
        this.outboundProxyConfig = outboundProxyConfig;
    }

    /**
     * Only enableTLS13 has a non-default starting value; every other field starts as null or
     * false.
     */
    public static class HttpsFiltering {
        private byte[] rootCertificate;
        private byte[] rootCertificateKey;
        private String certificatesCache;
        private boolean filterEvCertificates;
        private String alwaysFilterEvDomainList;
        /**
         * mode may stay null, and whitelist and blacklist are both stored whatever mode is set.
         */
        private Mode mode;
        private String whitelist;
        private String blacklist;
        private boolean enableTLS13 = true; // TLS 1.3 is enabled by default
        /**
         * OCSP checking stays off until setOcspCheckEnable(true) is called.
         */
        private boolean ocspCheckEnabled = false;

        public byte[] getRootCertificate() {
            return rootCertificate;
        }

        public byte[] getRootCertificateKey() {
            return rootCertificateKey;
        }

        public String getCertificatesCache() {
            return certificatesCache;
        }

        public boolean isFilterEvCertificates() {
            return filterEvCertificates;
        }

        public String getAlwaysFilterEvDomainList() {
            return alwaysFilterEvDomainList;
        }

        public Mode getMode() {
            return mode;
        }

        public enum Mode {
            BLACKLIST,
            WHITELIST
        }

        public String getWhitelist() {
            return whitelist;
        }

        public String getBlacklist() {
            return blacklist;
        }

        public boolean isEnableTLS13() {
            return enableTLS13;
        }

        public boolean isOcspCheckEnable() {
            return ocspCheckEnabled;
        }

        /**
         * The array reference itself is kept, so later changes to the caller's array show through
         * here.
         */
        public void setRootCertificate(byte[] rootCertificate) {
            this.rootCertificate = rootCertificate;
        }

        public void setRootCertificateKey(byte[] rootCertificateKey) {
            this.rootCertificateKey = rootCertificateKey;
        }

        public void setCertificatesCache(String certificatesCache) {
            this.certificatesCache = certificatesCache;
        }

        public void setFilterEvCertificates(boolean filterEvCertificates) {
            this.filterEvCertificates = filterEvCertificates;
        }

        public void setAlwaysFilterEvDomainList(String alwaysFilterEvDomainList) {
            this.alwaysFilterEvDomainList = alwaysFilterEvDomainList;
        }

        public void setMode(Mode mode) {
            this.mode = mode;
        }

        public void setWhitelist(String whitelist) {
            this.whitelist = whitelist;
        }

        public void setBlacklist(String blacklist) {
            this.blacklist = blacklist;
        }

        public void setEnableTLS13(boolean enableTLS13) {
            this.enableTLS13 = enableTLS13;
        }

        public void setOcspCheckEnable(boolean ocspCheckEnable) {
            this.ocspCheckEnabled = ocspCheckEnable;
        }

        /**
         * The certificate and key arrays are printed only by length, for example byte[1024], never
         * by content. String fields are printed in full inside quotes, and null prints as null.
         */
        @Override
        public String toString() {
            return "HttpsFilteringConfig{" +
                "rootCertificate=" + (rootCertificate == null ? "null" : "byte[" + rootCertificate.length + "]") +
                ", rootCertificateKey=" + (rootCertificateKey == null ? "null" : "byte[" + rootCertificateKey.length + "]") +
                ", certificatesCache='" + certificatesCache + '\'' +
                ", filterEvCertificates=" + filterEvCertificates +
                ", alwaysFilterEvDomainList='" + alwaysFilterEvDomainList + '\'' +
                ", mode=" + mode +
                ", whitelist='" + whitelist + '\'' +
                ", blacklist='" + blacklist + '\'' +
                ", enableTLS13=" + enableTLS13 +
                ", ocspCheckEnabled=" + ocspCheckEnabled +
                '}';
        }
    }
}
