package com.torlanex.android.filtering.api;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An installed userscript (extension): its text, the meta JSON read from its header, where it
 * came from, whether the user has it on and when it was last installed.
 */
public class Userscript {

    /** Where the script was loaded from: a web address, a content or file URI, or a path. */
    private String url;
    private String source;
    /**
     * The meta JSON of the header, as the native parser gives it. Named for JSON binding, as the
     * ignored getMeta() would otherwise hide it.
     */
    @JsonProperty
    private String meta;
    private boolean enabled;
    /** Epoch milliseconds of the last install; 0 when unknown. */
    private long lastUpdateTime;

    @JsonIgnore
    private transient UserscriptMeta parsedMeta;

    /**
     * For JSON binding.
     */
    public Userscript() {
    }

    /**
     * A script without a known install time.
     */
    public Userscript(String url, String source, String meta, boolean enabled) {
        this(url, source, meta, enabled, 0);
    }

    public Userscript(String url, String source, String meta, boolean enabled, long lastUpdateTime) {
        this.url = url;
        this.source = source;
        this.meta = meta;
        this.enabled = enabled;
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getUrl() {
        return url;
    }

    public String getSource() {
        return source;
    }

    /**
     * @return the meta JSON the script's header was read into
     */
    @JsonIgnore
    public String getMetaJson() {
        return meta;
    }

    /**
     * @return the header read from the meta JSON; null when the JSON cannot be read
     */
    @JsonIgnore
    public UserscriptMeta getMeta() {
        if (parsedMeta == null) {
            parsedMeta = UserscriptMeta.fromJson(meta);
        }
        return parsedMeta;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
}
