package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped answer of the token endpoint, for both the password and the refresh grant.
 * expiresIn is in seconds.
 */
public class TokenModel {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    @Override
    public String toString() {
        return "TokenModel{" +
                "expiresIn=" + expiresIn +
                '}';
    }
}
