/*
 * Checks the Binder plumbing of MegazordListener in one process. asInterface returns the stub
 * itself, and calls made through Stub.Proxy reach the Recorder in order with their arguments. An
 * INTERFACE_TRANSACTION replies with the interface descriptor string.
 */
package com.torlanex.kit.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MegazordListenerTest {

    static class Recorder extends MegazordListener.Stub {
        final List<String> calls = new ArrayList<>();

        @Override
        public void reset() {
            calls.add("reset");
        }

        @Override
        public void setEnabled(boolean enabled) {
            calls.add("enabled " + enabled);
        }

        @Override
        public void setLevel(int level) {
            calls.add("level " + level);
        }

        @Override
        public void setMode(int mode) {
            calls.add("mode " + mode);
        }
    }

    @Test
    public void proxyCallsReachTheStubThroughTheBinder() throws Exception {
        Recorder stub = new Recorder();
        // asInterface on a local stub yields the same object, with no proxy in between.
        assertSame(stub, MegazordListener.Stub.asInterface(stub));

        // Wrapping the stub in a Proxy by hand makes each call go through transact and parcels,
        // which calling the stub directly would skip.
        MegazordListener proxy = new MegazordListener.Stub.Proxy(stub);
        proxy.setEnabled(true);
        proxy.setEnabled(false);
        proxy.setLevel(3);
        proxy.setMode(7);
        proxy.reset();
        assertEquals(List.of("enabled true", "enabled false", "level 3", "mode 7", "reset"), stub.calls);

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        // Rewind the reply so it is read from its start.
        reply.setDataPosition(0);
        assertEquals("com.torlanex.kit.integration.IMegazordListener", reply.readString());

    }
}
