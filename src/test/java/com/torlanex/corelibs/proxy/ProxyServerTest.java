/*
 * Checks that only one ProxyServer can run at a time and that closing it lets another start.
 * newServer gives each server a default filtering config and overrides both descriptor hooks to
 * report success, so start does not depend on real sockets. The test takes one server through
 * start, reconfiguration, a repeated close and use after close, while a second server tries to
 * start before and after.
 */
package com.torlanex.corelibs.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.Executors;

import org.junit.Test;

public class ProxyServerTest {

    private static ProxyServer newServer(int apiPort) throws Exception {
        ProxyServerConfig config = new ProxyServerConfig();
        config.setFilteringConfig(new FilteringConfig());
        // Null arguments and a single-thread executor are enough for these calls. Both fd hooks
        // answer true, so neither can make start fail.
        return new ProxyServer(null, apiPort, config, null, Executors.newSingleThreadExecutor()) {
            @Override
            protected boolean prepareServerFd(int fd) {
                return true;
            }

            @Override
            protected boolean protectSocket(int fd) {
                return true;
            }
        };
    }

    @Test
    public void onlyOneServerRunsAndCloseReleasesIt() throws Exception {
        ProxyServer first = newServer(8123);
        ProxyServer second = newServer(8124);
        assertEquals(8123, first.getRuntimeProperties().getLocalApiServerPort());
        assertEquals(ProxyServer.StartStatus.OK, first.start(new byte[]{127, 0, 0, 1}, 0));
        // The second server is refused with ERROR while the first is still running.
        assertEquals(ProxyServer.StartStatus.ERROR, second.start(new byte[]{127, 0, 0, 1}, 0));
        first.prepareForReconfig();
        first.reconfigFiltering(new FilteringConfig());
        first.close();
        // A second close must be harmless, and reconfigFiltering after close must not throw. Among
        // these calls only getRuntimeProperties throws on a closed server, and then the second
        // server can start.
        first.close();
        first.reconfigFiltering(new FilteringConfig());
        assertThrows(IllegalStateException.class, first::getRuntimeProperties);
        assertEquals(ProxyServer.StartStatus.OK, second.start(new byte[]{127, 0, 0, 1}, 0));
        second.close();
    }
}
