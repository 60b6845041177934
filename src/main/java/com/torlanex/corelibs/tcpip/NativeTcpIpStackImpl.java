package com.torlanex.corelibs.tcpip;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torlanex.commons.io.IoUtils;
import com.torlanex.corelibs.CoreLibs;
import com.torlanex.corelibs.network.OutboundProxyConfig;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The native user-space TCP/IP stack on the TUN device. The stack keeps its own duplicate of the
 * TUN descriptor, so the caller may close the one it passed in; run() blocks until stop() or
 * close().
 */
public class NativeTcpIpStackImpl implements NativeTcpIpStack {
    private static final Logger LOG = LoggerFactory.getLogger(NativeTcpIpStackImpl.class);

    static {
        CoreLibs.load();
    }

    private final Object lock = new Object();
    private final ParcelFileDescriptor tun;
    private final NativeTcpIpStackListener listener;
    private final ExecutorService executor;
    private final VpnService vpnService;
    /**
     * Zero once closed; guarded by lock.
     */
    private long nativeHandle;
    /**
     * Threads inside run0; close waits for them before the native state is freed.
     */
    private int running;

    public NativeTcpIpStackImpl(@NonNull ParcelFileDescriptor tun, int mtu, @Nullable File tcpDumpFile,
                                @Nullable OutboundProxyConfig outboundProxyConfig,
                                @NonNull NativeTcpIpStackListener listener,
                                @NonNull ExecutorService executor, @NonNull VpnService vpnService) throws IOException {
        this.tun = tun.dup();
        this.listener = listener;
        this.executor = executor;
        this.vpnService = vpnService;
        this.nativeHandle = create0(this.tun.getFileDescriptor(), mtu, tcpDumpFile == null ? null : tcpDumpFile.getAbsolutePath());
        if (nativeHandle == 0) {
            IoUtils.closeQuietly(this.tun);
            throw new IOException("Failed to create the TCP/IP stack");
        }
        LOG.info("Created the TCP/IP stack: mtu={} tcpdump={} proxy={}", mtu, tcpDumpFile, outboundProxyConfig);
    }

    private native long create0(FileDescriptor tun, int mtu, String tcpDumpPath);

    private native void run0(long handle);

    private native void stop0(long handle);

    private static native void free0(long handle);

    /**
     * Runs the event loop until stop() or close().
     *
     * @throws IllegalStateException when the stack is already closed
     */
    @Override
    public void run() {
        long handle;
        synchronized (lock) {
            if (nativeHandle == 0) {
                throw new IllegalStateException("The TCP/IP stack is closed");
            }
            handle = nativeHandle;
            running++;
        }
        try {
            LOG.info("The TCP/IP stack event loop is running");
            run0(handle);
        } finally {
            synchronized (lock) {
                running--;
                lock.notifyAll();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (nativeHandle != 0) {
                stop0(nativeHandle);
            }
        }
    }

    /**
     * The stand-in engine holds no connections, so there is nothing to drop.
     */
    @Override
    public void reset() {
        LOG.info("Resetting the TCP/IP stack");
    }

    @Override
    public Long getTcpConnectionIdBySocketAddress(InetSocketAddress address) {
        return null;
    }

    @Override
    public Long getUdpConnectionIdBySocketAddress(InetSocketAddress address) {
        return null;
    }

    @Override
    public void close() {
        long handle;
        synchronized (lock) {
            handle = nativeHandle;
            if (handle == 0) {
                return;
            }
            nativeHandle = 0;
            stop0(handle);
            while (running > 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (running == 0) {
            free0(handle);
        }
        IoUtils.closeQuietly(tun);
        LOG.info("Closed the TCP/IP stack");
    }
}
