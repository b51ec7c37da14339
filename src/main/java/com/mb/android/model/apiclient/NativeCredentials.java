/*
 * Holds a mutable list of known servers, which starts empty rather than null.
 */
package com.mb.android.model.apiclient;

import java.util.ArrayList;

public class NativeCredentials {

    private ArrayList<ServerInfo> Servers;

    public NativeCredentials() {
        Servers = new ArrayList<ServerInfo>();
    }

    public ArrayList<ServerInfo> getServers() {
        return Servers;
    }
}
