package com.torlanex.android.model.enums;

import androidx.annotation.StringRes;

import com.torlanex.android.R;

/**
 * Result of a licence activation. A result may carry the message that tells the user about it.
 */
public enum ActivationResult {
    SUCCESS(0),
    /** The key was refused, or the licence server could not be reached. */
    ERROR(R.string.activation_error_message),
    LICENSES_MAXED_OUT(0),
    NO_LICENSES(0),
    /** The account needs a second authentication step. */
    TWO_FA(0);

    @StringRes
    private final int messageId;

    ActivationResult(@StringRes int messageId) {
        this.messageId = messageId;
    }

    public boolean hasMessageId() {
        return messageId != 0;
    }

    @StringRes
    public int getMessageId() {
        return messageId;
    }
}
