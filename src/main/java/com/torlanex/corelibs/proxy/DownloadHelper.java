/*
 * Single-method interface, usable as a lambda, taking a URL and an output stream.
 */
package com.torlanex.corelibs.proxy;

import java.io.IOException;
import java.io.OutputStream;

@FunctionalInterface
public interface DownloadHelper {
     void download(final String url, final OutputStream dest) throws IOException;
}
