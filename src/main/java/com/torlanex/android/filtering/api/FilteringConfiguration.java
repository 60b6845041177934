package com.torlanex.android.filtering.api;

import com.torlanex.android.filtering.proxy.ProxySettings;

import java.io.Serializable;

import lombok.Data;

/**
 * A named outbound proxy entry: its proxy settings, or the Orbot integration.
 */
@Data
public class FilteringConfiguration implements Serializable {
    private String name;
    private ProxySettings settings;
    private boolean orbotIntegration;
}
