/*
 * Records a cookie change within a session: the request it belongs to, whether a filter rule or
 * stealth mode caused it, the rules applied, and the header before and after. The source arrives
 * as an integer code and is decoded in the constructor.
 */
package com.torlanex.corelibs.proxy;

import com.torlanex.filter.NativeFilterRule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CookieModifiedEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CookieModifySource {
        RULE(0),
        STEALTHMODE(1);

        private static final Map<Integer, CookieModifySource> map = new HashMap<>();
        static {
            for(CookieModifySource cms : values()) {
                map.put(cms.getCode(), cms);
            }
        }

        CookieModifySource(int code) {
            this.code = code;
        }

        private final int code;

        /**
         * Unlike CertificateEvent.Type.getByCode, an unknown code throws IllegalArgumentException
         * instead of returning null.
         */
        public static CookieModifySource getByCode(int rawValue) {
            CookieModifySource value = map.get(rawValue);
            if(value == null) {
                throw new IllegalArgumentException("Invalid cookie modify source code " + rawValue);
            }
            return value;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * bridgeSessionId is stored as requestId. A bad sourceCode makes construction fail with
     * IllegalArgumentException, so no event is ever built with a null source. The rules array and
     * both headers are kept by reference, not copied.
     */
    CookieModifiedEvent(
            long sessionId,
            long bridgeSessionId,
            int sourceCode,
            NativeFilterRule[] appliedRules,
            HttpHeader original,
            HttpHeader modified) {
        this.sessionId = sessionId;
        this.requestId = bridgeSessionId;
        this.source = CookieModifySource.getByCode(sourceCode);
        this.appliedRules = appliedRules;
        this.original = original;
        this.modified = modified;
    }

    // Session id
    public long sessionId;
    // Request id
    public long requestId;
    // Source of cookie change
    public CookieModifySource source;
    // List of applied filter rules
    public NativeFilterRule[] appliedRules;
    // Original headers
    public HttpHeader original;
    // Modified headers
    public HttpHeader modified;
}
