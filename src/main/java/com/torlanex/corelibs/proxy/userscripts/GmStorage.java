/*
 * Exposes a native store of byte-array values kept per userscript and key, loading the native
 * library once when the class initializes. getUserscripts and getValues turn raw native arrays
 * into Java collections and pass a null native result through as null.
 */
package com.torlanex.corelibs.proxy.userscripts;

import com.torlanex.corelibs.CoreLibs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements native storage operations for the Adguard engine.
 */
public class GmStorage {
    static {
        CoreLibs.load();
    }


    public static native boolean deleteValue(String userscript, String key);

    public static native boolean deleteValues(String userscript);

    private static native String[] getUserscripts0();

    public static List<String> getUserscripts() {
        String[] scriptNames = getUserscripts0();

        if (scriptNames != null) {
            // Copied into an ArrayList because Arrays.asList is fixed-size; callers can then add
            // or remove names.
            return new ArrayList<String>(Arrays.asList(scriptNames));
        }

        return null;
    }

    public static native byte[] getValue(String userscript, String key);

    private static native Object[] getValues0(String userscript);

    public static Map<String, byte[]> getValues(String userscript) {
        String[] keys;
        byte[][] values;

        Object[] data = getValues0(userscript);
        if (data == null) {
            return null;
        }

        // The native result pairs by index: keys at slot 0, values at slot 1.
        keys = (String[]) data[0];
        values = (byte[][]) data[1];

        Map<String, byte[]> result = new HashMap<String, byte[]>();

        for (int i = 0; i < keys.length; i++) {
            // A repeated key keeps its last value.
            result.put(keys[i], values[i]);
        }

        return result;
    }

    public static native boolean setValue(String userscript, String key, byte[] value);

}
