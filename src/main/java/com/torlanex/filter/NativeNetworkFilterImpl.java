package com.torlanex.filter;

import com.torlanex.corelibs.CoreLibs;

/**
 * Wraps a native network filter that is addressed by a long handle. The constructor creates the
 * filter, addRule and findRule pass the handle to native methods while holding the object's lock,
 * and close frees the filter. A handle of zero marks the filter as closed, so calls made after
 * close throw IllegalStateException.
 */
public class NativeNetworkFilterImpl implements NetworkFilter {
	static {
		// Loads the native libraries once, when the class initializes, before any native method in
		// this class can run.
		CoreLibs.load();
	}

	private long handle;

	private void ensureOpen() {
		if (handle == 0) {
			throw new IllegalStateException("Network filter is already closed");
		}
	}

	@Override
	public final synchronized NativeFilterRule findRule(String ip, String hostname) {
		ensureOpen();
		// Only ip is checked, and hostname is passed to the native match as is, even when it is
		// null.
		if (ip == null) {
			throw new IllegalArgumentException("ipAddress");
		}
		return match(handle, ip, hostname);
	}

	public NativeNetworkFilterImpl() {
		handle = createNativeNetworkFilter();
	}

	private native long createNativeNetworkFilter();

	@Override
	public final boolean addRule(String serializedRule, int filterListId) {
		synchronized (this) {
			ensureOpen();
			if (serializedRule == null) {
				throw new IllegalArgumentException("ruleText");
			}
			return addRule(handle, serializedRule, filterListId);
		}
	}

	private native boolean addRule(long handle, String serializedRule, int filterListId);

	private native NativeFilterRule match(long handle, String ip, String hostname);

	@Override
	public void close() {
		synchronized (this) {
			long h = handle;
			// The handle is set to zero before free is called, inside the same lock, so other
			// threads see the filter as closed. A second close passes 0 to free.
			handle = 0;
			free(h);
		}
	}

    private static native void free(long handle);
}
