package com.torlanex.corelibs.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents structured HTTP headers information
 */
public class HttpHeaders {
    private final String authority;
    /**
     * The reference is final, but the list contents still grow through putHeader or getHeaders.
     */
    private final List<HttpHeader> headers;
    private final String method;
    private final String path;
    private final String scheme;
    /**
     * Stored without a range check. Any int the caller passes is kept.
     */
    private final int status;
    private final String statusString;

    /**
     * Class constructor
     *
     * @param method HTTP method
     * @param scheme request scheme (http or https)
     * @param authority request domain
     * @param path request path
     * @param status response status code
     * @param statusString response status text
     */
    public HttpHeaders(String method, String scheme, String authority, String path, int status, String statusString) {
        this.method = method;
        this.scheme = scheme;
        this.authority = authority;
        this.path = path;
        this.status = status;
        this.statusString = statusString;
        // Every instance starts with an empty header list. Headers come only from later additions.
        this.headers = new ArrayList<>();
    }

    /**
     * Method for getting the domain name of the request.
     * @return String containing the domain name
     */
    public String getAuthority() {
        return authority;
    }

    /**
     * getter for list of a headers
     * @return List
     */
    public List<HttpHeader> getHeaders() {
        // Returns the live list, not a copy, so changes through it alter this object. ArrayList is
        // not synchronized, so concurrent additions need outside locking.
        return headers;
    }

    /**
     * Method for getting the name of the method,
     * by which the request was sent, e.g. GET, POST or PUT.
     * @return String, containing the method name
     */
    public String getMethod() {
        return method;
    }

    /**
     * Method for getting the path to the requested resource.
     * @return String, containing the request path
     */
    public String getPath() {
        return path;
    }


    /**
     * Method for getting resource's access scheme (http or https).
     * @return String containing the scheme of accessing to the resource
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Method for getting the response status code.
     * @return Int32 with status code
     */
    public int getStatus() {
        return status;
    }

    /**
     * Method for getting the status text returned from the server.
     * @return String, containing status
     */
    public String getStatusString() {
        return statusString;
    }

    /**
     * add new header to list
     * @param header HttpHeader for adding
     */
    public void putHeader(HttpHeader header) {
        // Appends in call order. Duplicate names and null entries are both accepted.
        headers.add(header);
    }

}
