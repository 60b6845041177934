package com.torlanex.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlanex.android.R;
import com.torlanex.android.api.dto.AuthResponse;
import com.torlanex.android.api.dto.LicenseResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the licence server. Its address is a setting (the "base_url" of the "api"
 * preferences, by default R.string.license_server_url); requests are form posts answered with
 * JSON. Any failure counts as a refusal.
 */
public class ApiClient {

    private static final Logger LOG = LoggerFactory.getLogger(ApiClient.class);

    public static final String PREFERENCES_NAME = "api";
    public static final String KEY_BASE_URL = "base_url";
    private static final int TIMEOUT_MILLIS = 15000;

    private static volatile ApiClient instance;

    private final SharedPreferences preferences;
    private final String defaultBaseUrl;

    private ApiClient(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        defaultBaseUrl = context.getString(R.string.license_server_url);
    }

    /**
     * Creates the client of the application; AppComponents calls it.
     */
    public static ApiClient init(Context context) {
        instance = new ApiClient(context.getApplicationContext());
        return instance;
    }

    /**
     * @return the client created by {@link #init}
     */
    public static ApiClient getInstance() {
        ApiClient client = instance;
        if (client == null) {
            throw new IllegalStateException("ApiClient is created with the application's components");
        }
        return client;
    }

    /**
     * Asks the licence server for the licence of a key.
     *
     * @param appId the id of this installation
     * @param key   the licence key the user entered
     */
    public LicenseResponse requestLicense(String appId, String key) {
        JSONObject answer = post("license", "app_id", appId, "key", key);
        String status = answer == null ? "" : answer.optString("status");
        switch (status) {
            case "OK":
                return new LicenseResponse(answer.optString("license", null));
            case "LICENSES_MAXED_OUT":
                return LicenseResponse.LICENSES_MAXED_OUT;
            case "NO_LICENSES":
                return LicenseResponse.NO_LICENSES;
            default:
                LOG.info("The licence server refused the key: {}", answer);
                return LicenseResponse.ERROR;
        }
    }

    /**
     * Signs in to the licence server with account credentials.
     *
     * @return the answer with the access token, null when refused
     */
    public AuthResponse authorize(String username, String password, String twoFactorCode) {
        JSONObject answer = post("auth", "username", username, "password", password, "2fa_code", twoFactorCode);
        String token = answer == null ? null : answer.optString("access_token", null);
        return token == null ? null : new AuthResponse(token);
    }

    /**
     * Posts the form to the method of the licence server.
     *
     * @param fields names and values in turn; null values are left out
     * @return the JSON answer of a 200 response, null on any failure
     */
    private JSONObject post(String method, String... fields) {
        String url = preferences.getString(KEY_BASE_URL, defaultBaseUrl).replaceAll("/+$", "") + "/api/1.0/" + method;
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LOG.info("The licence server answered {} to {}", code, method);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException | RuntimeException e) {
            LOG.warn("No answer from the licence server at {}", url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
