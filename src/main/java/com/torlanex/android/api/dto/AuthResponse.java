package com.torlanex.android.api.dto;

/**
 * The licence server's answer to account credentials.
 */
public final class AuthResponse {

    private final String accessToken;

    public AuthResponse(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * @return the token that stands for the account in a licence request
     */
    public String getAccessToken() {
        return accessToken;
    }
}
