package com.mb.android.model.users;

public class UserPolicy {
    public final boolean getAllowCameraUpload() {
        return AllowCameraUpload;
    }

    public final void setAllowCameraUpload(boolean value) {
        AllowCameraUpload = value;
    }

    /// <summary>
    /// Gets or sets a value indicating whether [enable camera upload].
    /// </summary>
    /// <value><c>true</c> if [enable camera upload]; otherwise, <c>false</c>.</value>
    private boolean AllowCameraUpload;

    public UserPolicy() {
        AllowCameraUpload = true;
    }
}
