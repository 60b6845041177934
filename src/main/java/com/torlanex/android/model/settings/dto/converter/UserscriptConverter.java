package com.torlanex.android.model.settings.dto.converter;

import androidx.annotation.Nullable;

import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.android.model.settings.dto.deprecated.userscript.DeprecatedUserscriptWrapper;
import com.torlanex.kit.json.JsonHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts userscripts of old backups to {@link Userscript}.
 */
public final class UserscriptConverter {

    private static final Logger LOG = LoggerFactory.getLogger(UserscriptConverter.class);

    private UserscriptConverter() {
    }

    /**
     * @return the userscript with its meta object written as meta JSON; null when the old entry
     * has no source or its meta has no name (the key a userscript is stored under)
     */
    @Nullable
    public static Userscript convert(@Nullable DeprecatedUserscriptWrapper wrapper) {
        if (wrapper == null || StringUtils.isEmpty(wrapper.getSource()) || wrapper.getMeta() == null
                || !(wrapper.getMeta().get("name") instanceof String)) {
            LOG.warn("Userscript without source or name is not imported: {}", wrapper);
            return null;
        }
        return new Userscript(wrapper.getUrl(), wrapper.getSource(), JsonHelper.toJson(wrapper.getMeta()), wrapper.isEnabled());
    }
}
