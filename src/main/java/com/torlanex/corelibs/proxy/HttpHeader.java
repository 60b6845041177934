/*
 * Immutable, serializable pair of a header name and value, printed in header-line form "name:
 * value".
 */
package com.torlanex.corelibs.proxy;

import java.io.Serializable;

/**
 * One HTTP header line: a name and its value.
 */
public class HttpHeader implements Serializable {
    /**
     * A fixed version id keeps serialized headers readable while the class's fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
