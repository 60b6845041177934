/*
 * Wraps a native proxy engine behind a handle, nativePtr, that the constructor creates and close()
 * releases. Every call that passes the handle takes nativePtrLock, and each one either skips or
 * throws once the handle is zero. Filter lists from the config are flattened into parallel arrays
 * both at creation and in reconfigFiltering. onNewConnection asks the listener about a connection
 * on the current thread and reports the answer through completeOnNewConnectionWithInfo, while
 * Callbacks hands other events to the listener on a supplied executor. A static flag lets only one
 * instance be started at a time until close() clears it.
 */
package com.torlanex.corelibs.proxy;

import com.torlanex.corelibs.CoreLibs;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import com.torlanex.corelibs.network.Protocol;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProxyServer implements Closeable {
    static {
        // Runs once when the class initializes, so it comes before any constructor or native call
        // on an instance.
        CoreLibs.load();
    }

    private static final Logger LOG = LoggerFactory.getLogger(ProxyServer.class);

    /**
     * Shared by every instance: start() sets it and returns ERROR if it was already set, and
     * close() clears it.
     */
    private static final AtomicBoolean isActive = new AtomicBoolean(false);

    /**
     * Guards nativePtr, so close() cannot zero the handle while another thread is inside a locked
     * native call.
     */
    private final Object nativePtrLock = new Object();
    /**
     * Zero means there is no instance: creation failed, in which case the constructor throws, or
     * close() has already run.
     */
    private long nativePtr;

    /**
     * Receives the whole config, the filter arrays built by getFilters (null when there is no
     * list) and the CA store, which may be null. A zero result becomes an IOException in the
     * constructor.
     */
    private native long init0(int localApiServerPort,
                              ProxyServerConfig serverConfig,
                              Object[] blockListsObjArr,
                              byte[][] caStore);

    /**
     * The returned int is mapped through StartStatus.getByCode.
     */
    private native int start(long nativePtr);

    private native void prepareForReconfig(long nativePtr);

    private native void reconfigFiltering(long nativePtr, FilteringConfig filteringConfig,
                                          Object[] blockListsObjArr,
                                          byte[][] caStoreArr);

    private native void close(long nativePtr);

    /**
     * If this call throws inside onNewConnection's try block, the catch reports the same
     * connection again with allowed set to false.
     */
    private static native void completeOnNewConnectionWithInfo(
            long nativePtr, boolean allowed,
            int sourceSocket, byte[] targetAddr, int targetPort,
            byte[] origAddr, int origPort,
            int uid, String applicationName, int filteringAction,
            boolean forceDirectConnection
    );

    private native int[] getRuntimeProperties(long nativePtr);

    /**
     * Builds four parallel arrays that share one index: ids, contents, trusted flags and
     * strict-blocked flags. For two filters with ids 3 and 8, element 0 of every array describes
     * filter 3 and element 1 describes filter 8. A null list returns null, and an empty list gives
     * four empty arrays.
     */
    private static Object[] getFilters(FilteringConfig filteringConfig) {
        if (filteringConfig.getFilters() == null) {
            return null;
        }
        var blacklistsConfigs = filteringConfig.getFilters();
        var blacklistIds = new int[blacklistsConfigs.size()];
        var blacklistsContents = new String[blacklistsConfigs.size()];
        var blacklistTrusted = new boolean[blacklistsConfigs.size()];
        var blacklistStrictBlocked = new boolean[blacklistsConfigs.size()];
        // j advances once per filter, so all four arrays stay aligned in the collection's
        // iteration order.
        var j = 0;
        for (var blacklistConfig : blacklistsConfigs) {
            blacklistIds[j] = blacklistConfig.getListId();
            blacklistsContents[j] = blacklistConfig.getContent();
            blacklistTrusted[j] = blacklistConfig.getTrusted();
            blacklistStrictBlocked[j] = blacklistConfig.getStrictBlocked();
            j++;
        }

        return new Object[]{blacklistIds, blacklistsContents, blacklistTrusted, blacklistStrictBlocked};
    }

    /**
     * Only start() assigns this. initServerFd reads it, so start() must have parsed an address
     * before initServerFd runs.
     */
    private InetSocketAddress listenAddress;

    /**
     * onNewConnection calls this object's listener directly on the calling thread, without going
     * through the executor.
     */
    private final Callbacks callbacks;

    private final Context androidContext;

    public Context getAndroidContext() {
        return androidContext;
    }

    /**
     * The FilteringConfig must be non-null, because getFilters calls getFilters() on it.
     */
    private long init(int localApiServerPort, ProxyServerConfig serverConfig, byte[][] caStore) {
        return init0(localApiServerPort, serverConfig, getFilters(serverConfig.getFilteringConfig()), caStore);
    }

    public ProxyServer(
            Context androidContext,
            int localApiServerPort,
            ProxyServerConfig serverConfig,
            ProxyServerListener eventsListener,
            ExecutorService listenerExecutor
    ) throws IOException {
        var caStore = ProxyUtils.getCertificates();
        // A missing CA store is only logged; creation goes on and init0 receives null.
        if (caStore == null) {
            LOG.error("Failed to read CA store");
        }
        this.androidContext = androidContext;
        this.callbacks = new Callbacks(listenerExecutor, eventsListener);
        nativePtr = init(localApiServerPort, serverConfig, caStore);
        // Throwing here leaves the caller with no object to close.
        if (nativePtr == 0) {
            throw new IOException("Failed to create server instance");
        }
    }

    @Override
    public void close() {
        // Clears the shared flag even if this instance never started, which lets any instance
        // start again.
        isActive.getAndSet(false);
        synchronized (nativePtrLock) {
            // After the first call the handle is zero, so later close() calls do nothing.
            if (nativePtr != 0) {
                close(nativePtr);
                nativePtr = 0;
            }
        }
    }

    /**
     * Maps the integer from native start to a Java value: codes 0, 1 and 2 give OK, ERROR and
     * INVALID_CA_CERT_OR_KEY.
     */
    public enum StartStatus {
        OK(0),
        ERROR(1),
        INVALID_CA_CERT_OR_KEY(2);

        /**
         * For example, 2 returns INVALID_CA_CERT_OR_KEY. A code with no entry, such as 3, throws
         * IllegalArgumentException, and that exception propagates out of start().
         */
        static StartStatus getByCode(int code) {
            var res = map.get(code);
            if (res == null) {
                throw new IllegalArgumentException("Invalid start status code " + code);
            }
            return res;
        }

        /**
         * This must be declared above the static block. Enum static fields initialize in source
         * order after the constants, so the map exists by the time the block fills it.
         */
        private static final Map<Integer, StartStatus> map = new HashMap<>();

        static {
            for (StartStatus status : StartStatus.values()) {
                map.put(status.code, status);
            }
        }

        StartStatus(int code) {
            this.code = code;
        }

        private final int code;
    }

    public StartStatus start(
            byte[] address,
            int port
    ) {
        // The flag is set before the address is checked. An invalid address returns ERROR and
        // clears the flag again, so a later start can still run.
        var thisWasActive = isActive.getAndSet(true);
        // A repeated start returns ERROR and leaves the flag set, so the running instance stays
        // marked active.
        if (thisWasActive) {
            LOG.error("Already started");
            return StartStatus.ERROR;
        }

        try {
            // getByAddress accepts only 4- or 16-byte arrays; any other length throws
            // UnknownHostException.
            listenAddress = new InetSocketAddress(InetAddress.getByAddress(address), port);
        } catch (UnknownHostException e) {
            LOG.error("Invalid listen address: " + e);
            isActive.set(false);
            return StartStatus.ERROR;
        }

        // If the handle is already zero, for example after close(), the result stays ERROR and the
        // flag stays set.
        int result = StartStatus.ERROR.code;
        synchronized (nativePtrLock) {
            if (nativePtr != 0) {
                result = start(nativePtr);
            }
        }
        return StartStatus.getByCode(result);
    }

    /**
     * Subclass hook called before binding. Returning false makes initServerFd log an error and
     * return false.
     */
    protected abstract boolean prepareServerFd(int fd);

    protected abstract boolean protectSocket(int fd);

    /**
     * A negative port means the port given to start(). After start(addr, 8080), initServerFd(fd,
     * -1) binds to 8080, while initServerFd(fd, 9000) binds to 9000. The IP always comes from
     * listenAddress.
     */
    protected boolean initServerFd(int fd, int port) {
        // fromFd duplicates the descriptor. try-with-resources closes only the duplicate, so the
        // caller's fd stays open.
        try (var serverFd = ParcelFileDescriptor.fromFd(fd)) {
            var prepareError = !prepareServerFd(serverFd.getFd());
            // Turning the hook's false into an IOException lets one catch block log and return
            // false for every failure.
            if (prepareError) throw new IOException("Error preparing server fd");

            var portToListen = port < 0 ? listenAddress.getPort() : port;
            Os.bind(serverFd.getFileDescriptor(), listenAddress.getAddress(), portToListen);
            return true;
        } catch (IOException | ErrnoException e) {
            LOG.error("Error configuring server fd", e);
            return false;
        }
    }

    /**
     * The filter arrays and the CA store are built outside the lock. They are sent only if the
     * handle is still live, so after close() nothing happens. A null CA store is logged and passed
     * along.
     */
    public void reconfigFiltering(FilteringConfig filteringConfig) {
        var blackListArr = getFilters(filteringConfig);
        var caStore = ProxyUtils.getCertificates();
        if (caStore == null) {
            LOG.error("Failed to read CA store");
        }
        synchronized (nativePtrLock) {
            if (nativePtr != 0) {
                reconfigFiltering(nativePtr, filteringConfig, blackListArr, caStore);
            }
        }
    }

    public void prepareForReconfig() {
        synchronized (nativePtrLock) {
            if (nativePtr != 0) {
                prepareForReconfig(nativePtr);
            }
        }
    }

    /**
     * Unlike the other wrappers, a zero handle throws here instead of being skipped. Element 0
     * becomes the proxy listen port and element 1 the local API port, so the array must hold at
     * least two values.
     */
    public ProxyServerProperties getRuntimeProperties() {
        int[] res;
        synchronized (nativePtrLock) {
            if (nativePtr == 0) {
                throw new IllegalStateException("Failed to get runtime properties: proxy server is not running");
            }
            res = getRuntimeProperties(nativePtr);
        }
        return new ProxyServerProperties(res[0], res[1]);
    }

    /**
     * Hands listener events to listenerExecutor. Only onCertificate waits for a result. When the
     * listener is null, every event does nothing.
     */
    static class Callbacks {
        private final ExecutorService listenerExecutor;
        private final ProxyServerListener listener;

        Callbacks(ExecutorService listenerExecutor, ProxyServerListener listener) {
            this.listenerExecutor = listenerExecutor;
            this.listener = listener;
        }

        void onBeforeRequest(BeforeRequestEvent event) {
            listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onBeforeRequest(event);
                        }
                    } catch (Throwable e) {
                        // Only this handler logs the listener's exception and drops it. The others
                        // rethrow it wrapped in a RuntimeException on the executor thread, and the
                        // executor decides what happens to it.
                        LOG.warn("Uncaught exception in onBeforeRequest handler", e);
                    }
                }
            });
        }

        @SuppressWarnings("unused")
        public void onRequestProcessed(RequestProcessedEvent event) {
            listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onRequestProcessed(event);
                        }
                    } catch (Throwable e) {
                        throw new RuntimeException("Uncaught exception in onRequestProcessed handler", e);
                    }
                }
            });
        }

        @SuppressWarnings("unused")
        public void onConnectionClosed(ConnectionClosedEvent event) {
            listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onConnectionClosed(event);
                        }
                    } catch (Throwable e) {
                        throw new RuntimeException("Uncaught exception in onConnectionClosed handler", e);
                    }
                }
            });
        }

        @SuppressWarnings("unused")
        public void onBrowserApiRequest(BrowserApiRequestEvent event) {
            listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onBrowserApiRequest(event);
                        }
                    } catch (Throwable e) {
                        throw new RuntimeException("Uncaught exception in onBrowserApiRequest handler", e);
                    }
                }
            });
        }

        /**
         * Blocks the calling thread until the listener decides. A null listener or answer, interruption, or
         * a listener exception all yield ADD_EXCEPTION. The return value is the action's code.
         */
        @SuppressWarnings("unused")
        public int onCertificate(CertificateEvent event) {
            var res = listenerExecutor.submit(new Callable<CertificateEvent.Action>() {
                @Override
                public CertificateEvent.Action call() {
                    try {
                        if (listener != null) {
                            return listener.onCertificate(event);
                        } else {
                            return CertificateEvent.Action.ADD_EXCEPTION;
                        }
                    } catch (Throwable e) {
                        // The wrapped exception comes back from get() as an ExecutionException.
                        throw new RuntimeException("Uncaught exception in onEvCertificate handler", e);
                    }
                }
            });
            CertificateEvent.Action action;
            try {
                // get() has no timeout, so a listener that never returns blocks this caller
                // forever.
                action = res.get();
            } catch (InterruptedException | ExecutionException e) {
                action = CertificateEvent.Action.ADD_EXCEPTION;
            }
            if (action == null) {
                action = CertificateEvent.Action.ADD_EXCEPTION;
            }
            return action.getCode();
        }

        @SuppressWarnings("unused")
        public void onCookieModified(CookieModifiedEvent event) {
            listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onCookieModified(event);
                        }
                    } catch (Throwable e) {
                        throw new RuntimeException("Uncaught exception in onCookieModified handler", e);
                    }
                }
            });
        }

        @SuppressWarnings("unused")
        public void onHtmlElementRemoved(HtmlElementRemovedEvent event) {
            listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onHtmlElementRemoved(event);
                        }
                    } catch (Throwable e) {
                        throw new RuntimeException("Uncaught exception in onHtmlElementRemoved handler", e);
                    }
                }
            });
        }
    }

    /**
     * A negative sourceSocket marks UDP. Otherwise the connection is TCP and its source is the
     * socket's local address. If the listener gives a destination, its raw bytes and port are sent
     * as the rerouted target. With no destination, TCP is accepted with a null target and port 0,
     * while UDP is rejected. Any exception is turned into a rejection, including one from a null
     * listener, a null ConnectionInfo or a null filter action.
     */
    @SuppressWarnings("unused")
    private void onNewConnection(
            long connId,
            int sourceSocket,
            byte[] addr,
            int port
    ) {
        boolean allowed = true;
        InetSocketAddress sourceAddr = null;
        InetSocketAddress targetAddr = null;
        InetSocketAddress origAddr = null;
        Protocol protocol = sourceSocket < 0 ? Protocol.UDP : Protocol.TCP;
        byte[] reroutedAddress = null;
        int reroutedPort = 0;
        try {
            targetAddr = new InetSocketAddress(InetAddress.getByAddress(addr), port);
            if (sourceSocket < 0) {
                // UDP has no socket to query, so the source becomes the wildcard address with port
                // 0.
                sourceAddr = new InetSocketAddress(0);
            } else {
                sourceAddr = ProxyUtils.getSocketLocalAddress(sourceSocket);
            }

            // The answer is needed before native code is told, which is why this call does not go
            // through the executor.
            var connInfo = callbacks.listener.onNewConnection(protocol, targetAddr, sourceAddr, connId);

            if (connInfo.getDstAddress() != null) {
                // If the destination is unresolved, getAddress() returns null and the next call
                // throws, which sends the connection to rejection.
                reroutedAddress = connInfo.getDstAddress().getAddress().getAddress();
                reroutedPort = connInfo.getDstAddress().getPort();
                // origAddr is used only by the debug log below.
                origAddr = new InetSocketAddress(InetAddress.getByAddress(reroutedAddress), reroutedPort);
                LOG.debug("New {} proxy connection {}<->{}", protocol, targetAddr, origAddr);
            } else {
                if (protocol == Protocol.TCP) {
                    LOG.debug("New proxy connection from {} (HTTP proxy mode)", targetAddr);
                } else {
                    // This throw sends a UDP connection with no destination to the rejection path
                    // below.
                    throw new IllegalStateException("Original destination is unknown");
                }
            }

            // Notify the native layer that connection is allowed
            allowed = true;
            synchronized (nativePtrLock) {
                if (nativePtr != 0) {
                    // The source sent here comes from ConnectionInfo, not from sourceAddr above.
                    // In HTTP proxy mode the rerouted address is still null and the port is still
                    // 0.
                    completeOnNewConnectionWithInfo(
                            nativePtr, allowed,
                            sourceSocket,
                            connInfo.getSrcAddress().getAddress().getAddress(), connInfo.getSrcAddress().getPort(),
                            reroutedAddress, reroutedPort,
                            connInfo.getUid(), connInfo.getAppName(),
                            connInfo.getFilterAction().getCode(),
                            connInfo.isForceDirectConnection()
                    );
                }
            }
            // Returning skips the rejection call below.
            return;
        } catch (Throwable e) {
            LOG.error("Failed to get remote host: ", e);
            allowed = false;
        }

        synchronized (nativePtrLock) {
            if (nativePtr != 0) {
                // A rejection carries no address, uid or app name. If the handle has been zeroed
                // in the meantime, nothing is reported.
                completeOnNewConnectionWithInfo(
                        nativePtr, allowed,
                        sourceSocket,
                        null, 0,
                        null, 0, 0, null, 0, false
                );
            }
        }
    }
}
