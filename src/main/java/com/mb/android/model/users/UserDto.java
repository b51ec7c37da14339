package com.mb.android.model.users;

public class UserDto {

    /// <summary>
    /// Gets or sets the policy.
    /// </summary>
    /// <value>The policy.</value>
    private UserPolicy Policy = new UserPolicy();

    public final UserPolicy getPolicy() {
        return Policy;
    }

    public final void setPolicy(UserPolicy value) {
        Policy = value;
    }

}
