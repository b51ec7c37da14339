/*
 * Holds a user id and an access token; equality and hashing compare both fields with null-safe
 * checks, so instances match only when both agree.
 */
package com.mb.android.model.apiclient;

import java.util.Objects;

public class AuthenticatedUserInfo {

    private String UserId;
    private String AccessToken;

    public String getAccessToken() {
        return AccessToken;
    }

    public String getUserId() {
        return UserId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The getClass comparison means an instance of a subclass is never equal to an instance of
        // this class.
        if (obj == null || getClass() != obj.getClass()) return false;
        AuthenticatedUserInfo other = (AuthenticatedUserInfo) obj;
        return Objects.equals(UserId, other.UserId) &&
                Objects.equals(AccessToken, other.AccessToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(UserId, AccessToken);
    }
}
