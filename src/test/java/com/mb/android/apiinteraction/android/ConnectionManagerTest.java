/*
 * Checks how the app's ConnectionManager turns the page's credentials JSON into ApiClient
 * instances and how each client finds a reachable address. Credentials are built for one server,
 * s1, with manual, local and remote addresses, where loopback ports 9 and 10 are addresses that do
 * not answer. Setting new credentials keeps the same client for the same server id and keeps the
 * resolved address when only the token changes. It clears the address when the addresses change
 * and drops the client when the server leaves the list.
 */
package com.mb.android.apiinteraction.android;

import static com.mb.android.apiinteraction.StandInServer.ADDRESS;
import static com.mb.android.apiinteraction.StandInServer.app;
import static com.mb.android.apiinteraction.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mb.android.AppTestRunner;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.users.UserDto;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class ConnectionManagerTest {

    /**
     * Empty strings mark addresses the server has not got.
     */
    private static String credentials(String manual, String local, String remote, String token) {
        return String.format("{\"Servers\":[{\"Id\":\"s1\",\"Name\":\"Home\",\"UserId\":\"user1\",\"AccessToken\":\"%s\","
                + "\"ManualAddress\":\"%s\",\"LocalAddress\":\"%s\",\"RemoteAddress\":\"%s\"}]}", token, manual, local, remote);
    }

    /** Resolves the client's address; completes with the mode, or exceptionally when none is reachable. */
    private static ConnectionMode connect(ApiClient client) throws Exception {
        // The future takes whichever callback comes first; an ExecutionException from get signals
        // onServerConnectionFailed.
        CompletableFuture<ConnectionMode> mode = new CompletableFuture<>();
        client.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {
                mode.complete(connectionMode);
            }

            @Override
            protected void onServerConnectionFailed(ServerInfo server) {
                mode.completeExceptionally(new IllegalStateException("unreachable"));
            }
        });
        // A twenty-second limit turns a callback that never comes into a TimeoutException instead
        // of a hung test.
        return mode.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void pageCredentialsGiveAClientThatFindsTheReachableAddress() throws Exception {
        ConnectionManager manager = app().getConnectionManager();
        // Only the local address answers, so the mode reported is Local and ADDRESS becomes the
        // client's address.
        manager.setCredentials(credentials("http://127.0.0.1:9", ADDRESS, "http://127.0.0.1:10", "token-user1"));

        ApiClient client = manager.getApiClient("s1");
        assertEquals(ConnectionMode.Local, connect(client));
        assertEquals(ADDRESS, client.getServerAddress());
        // The client that just connected is remembered as the last one used.
        assertSame(client, manager.getLastUsedApiClient());

        // A restart reads the saved credentials.
        assertEquals("Home", new ConnectionManager(app(), AppLogger.getLogger(app())).getApiClient("s1").getServerName());
    }

    @Test
    public void newTokenKeepsTheAddressAndNewAddressesSearchAgain() throws Exception {
        ConnectionManager manager = app().getConnectionManager();
        manager.setCredentials(credentials("", ADDRESS, "", "a"));
        ApiClient client = manager.getApiClient("s1");
        connect(client);

        manager.setCredentials(credentials("", ADDRESS, "", "b"));
        // Same server id, so the existing client is kept and only its token changes.
        assertSame(client, manager.getApiClient("s1"));
        assertEquals("b", client.getAccessToken());
        assertEquals(ADDRESS, client.getServerAddress());

        // None of the new addresses answers, so the search that the app starts for them finds nothing
        manager.setCredentials(credentials("http://127.0.0.1:9", "http://127.0.0.1:10", "", "b"));
        assertNull(client.getServerAddress());

        // An empty server list removes s1, so no client is found for it.
        manager.setCredentials("{\"Servers\":[]}");
        assertNull(manager.getApiClient("s1"));
    }

    @Test
    public void unreachableServerIsReportedAndRequestsFail() throws Exception {
        ConnectionManager manager = app().getConnectionManager();
        manager.setCredentials(credentials("http://127.0.0.1:9", "http://127.0.0.1:10", "", "a"));
        ApiClient client = manager.getApiClient("s1");

        try {
            connect(client);
            throw new AssertionError("connected");
        } catch (ExecutionException expected) {
            // A failed search leaves the address null.
            assertNull(client.getServerAddress());
        }
        try {
            // With no address, the request fails through onError with an IllegalStateException,
            // which await's future wraps in an ExecutionException.
            UserDto user = await(r -> client.getUser("user1", r));
            throw new AssertionError("answered");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }
}
