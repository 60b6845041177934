/*
 * Records a certificate event: the session id, the event type decoded from an integer code, and
 * the domain. Type and Action each map integer codes to constants through a static table, filled
 * once when the enum class initializes.
 */
package com.torlanex.corelibs.proxy;

import java.util.HashMap;
import java.util.Map;

public class CertificateEvent {
    public enum Type {
        EV_CERT(0),
        UNKNOWN_CA(1);

        private final int code;

        private static Map<Integer, Type> lookup = new HashMap<Integer, Type>();

        static {
            for (Type type : Type.values()) {
                lookup.put(type.getCode(), type);
            }
        }

        Type(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        /**
         * An unknown code returns null rather than throwing; for example, getByCode(5) is null.
         */
        public static Type getByCode(int code) {
            return lookup.get(code);
        }
    }


    public enum Action {
        ADD_EXCEPTION(0),
        IGNORE(1);

        private final int code;

        private static Map<Integer, Action> lookup = new HashMap<Integer, Action>();

        static {
            for (Action action : Action.values()) {
                lookup.put(action.getCode(), action);
            }
        }

        Action(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        public static Action getByCode(int code) {
            return lookup.get(code);
        }
    }

    /**
     * The public type field ends up null when the code matches no Type, so readers must check it
     * before use.
     */
    CertificateEvent(long sessionId, int type, String domain) {
        this.sessionId = sessionId;
        this.type = Type.getByCode(type);
        this.domain = domain;
    }

    public long sessionId;
    public Type type;
    public String domain;

}
