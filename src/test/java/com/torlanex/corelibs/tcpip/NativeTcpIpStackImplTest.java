/*
 * Checks the run/close lifecycle of NativeTcpIpStackImpl on a tunnel from a Robolectric
 * VpnService. The stack is built on a tun descriptor that the test closes at once, then run on its
 * own thread, and it must still be running after 300 ms. close must then end run within 5 s, a
 * second close must be harmless, and run on a closed stack throws IllegalStateException.
 */
package com.torlanex.corelibs.tcpip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTcpIpStackImplTest {

    @Test
    public void runBlocksUntilCloseAndNotAfter() throws Exception {
        VpnService service = Robolectric.setupService(VpnService.class);
        ParcelFileDescriptor tun = service.new Builder().addAddress("172.18.0.1", 32).addRoute("0.0.0.0", 0)
                .setMtu(1500).establish();
        // Dynamic proxy whose every method returns null, so no listener logic is involved.
        NativeTcpIpStackListener listener = (NativeTcpIpStackListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{NativeTcpIpStackListener.class}, (p, m, a) -> null);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        NativeTcpIpStackImpl stack = new NativeTcpIpStackImpl(tun, 1500, null, null, listener, executor, service);
        // The caller closes its descriptor right away, as LocalVpnService does; the stack keeps its own.
        tun.close();

        Thread loop = new Thread(stack);
        loop.start();
        // join(300) only waits. Because the thread is still alive afterwards, run is shown to
        // block instead of returning.
        loop.join(300);
        assertTrue(loop.isAlive());

        stack.close();
        loop.join(5000);
        assertFalse(loop.isAlive());
        stack.close();
        try {
            stack.run();
            fail("a closed stack ran");
        } catch (IllegalStateException expected) {
            // closed
        }
        executor.shutdownNow();
    }
}
