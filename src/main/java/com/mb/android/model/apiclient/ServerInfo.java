/*
 * Holds one saved server: its id and name, the signed-in user and token, up to three addresses,
 * and when and how it was last reached. Only the access time and the connection mode have setters.
 * Identity rests on the id and the three addresses alone.
 */
package com.mb.android.model.apiclient;

import java.util.Objects;

/**
 * One server of the credentials the page signs in with.
 */
public class ServerInfo {

    private String Name;
    private String Id;
    private String UserId;
    private String AccessToken;
    private String ManualAddress;
    private String LocalAddress;
    private String RemoteAddress;
    /**
     * Boxed, so it is null until set; the setter takes a primitive long, which is autoboxed.
     */
    private Long DateLastAccessed;
    private ConnectionMode LastConnectionMode;

    public String getName() {
        return Name;
    }

    public String getId() {
        return Id;
    }

    public String getUserId() {
        return UserId;
    }

    public String getAccessToken() {
        return AccessToken;
    }

    public String getManualAddress() {
        return ManualAddress;
    }

    public String getLocalAddress() {
        return LocalAddress;
    }

    public String getRemoteAddress() {
        return RemoteAddress;
    }

    public Long getDateLastAccessed() {
        return DateLastAccessed;
    }

    public void setDateLastAccessed(long value) {
        DateLastAccessed = value;
    }

    public ConnectionMode getLastConnectionMode() {
        return LastConnectionMode;
    }

    public void setLastConnectionMode(ConnectionMode value) {
        LastConnectionMode = value;
    }

    /**
     * The same server at the same addresses; a new token or access time keeps the entry equal, so
     * the client keeps the address it found.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ServerInfo other = (ServerInfo) obj;
        return Objects.equals(Id, other.Id) &&
                Objects.equals(ManualAddress, other.ManualAddress) &&
                Objects.equals(LocalAddress, other.LocalAddress) &&
                Objects.equals(RemoteAddress, other.RemoteAddress);
    }

    /**
     * Hashes exactly the four fields that equals compares, so equal entries land in the same hash
     * bucket. A field added to one of the two methods must be added to the other. Two entries that
     * differ only in AccessToken or Name hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Id, ManualAddress, LocalAddress, RemoteAddress);
    }
}
