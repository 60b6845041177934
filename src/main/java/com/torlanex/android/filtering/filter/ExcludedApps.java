package com.torlanex.android.filtering.filter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Apps whose traffic does not go through the VPN at all, by package name (with their uid, -1 when
 * unknown).
 */
public class ExcludedApps implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Map<String, Integer> uidsByPackage = new HashMap<>();
}
