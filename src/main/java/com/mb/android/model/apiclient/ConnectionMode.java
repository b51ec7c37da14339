/*
 * Lists the three ways a server can have been reached; ServerInfo keeps one as LastConnectionMode.
 */
package com.mb.android.model.apiclient;

public enum ConnectionMode {
    Local,
    Remote,
    Manual
}
