/*
 * Checks NetworkMonitor against a faked active network and a local HTTP server. The connectivity
 * shadow decides what hasConnectedInternet and hasConnectedWifi report. hasConnectedServer is true
 * only after startMonitoring is given a domain whose root path answers 200, and stopMonitoring
 * turns it false again.
 */
package com.drasano.goodevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drasano.goodevil.utils.networking.NetworkMonitor;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;

public class NetworkMonitorTest extends AppHost
{
    private NetworkMonitor monitor()
    {
        return (NetworkMonitor) NetworkMonitor.getInstance();
    }

    /**
     * Sets the active network to a connected one of the given type, or to none when type is null.
     */
    private void connect(Integer type)
    {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                (type == null) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void internetAndWifiFollowTheActiveNetwork()
    {
        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(monitor().hasConnectedInternet());
        assertTrue(monitor().hasConnectedWifi());

        connect(ConnectivityManager.TYPE_MOBILE);
        assertTrue(monitor().hasConnectedInternet());
        assertFalse(monitor().hasConnectedWifi());

        // With no active network at all, both checks turn false.
        connect(null);
        assertFalse(monitor().hasConnectedInternet());
        assertFalse(monitor().hasConnectedWifi());
    }

    @Test
    public void serverIsReachedOnlyWhileMonitoredAndAnswering200() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the root path answers 200; any other path, such as /gone, gets 404 with no body
            // (length −1).
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        try
        {
            connect(ConnectivityManager.TYPE_WIFI);
            // The domain is given as host and port, with no scheme.
            String domain = "127.0.0.1:" + server.getAddress().getPort();
            assertFalse(monitor().isMonitoring());
            // Before startMonitoring the server counts as unreached, even with Wi-Fi up.
            assertFalse(monitor().hasConnectedServer());

            monitor().startMonitoring(domain);
            assertTrue(monitor().isMonitoring());
            // Checked straight after startMonitoring, with no wait in between.
            assertTrue(monitor().hasConnectedServer());

            // A second startMonitoring replaces the domain, and the 404 from /gone makes the
            // server count as unreached.
            monitor().startMonitoring(domain + "/gone");
            assertFalse(monitor().hasConnectedServer());

            monitor().stopMonitoring();
            assertFalse(monitor().isMonitoring());
            // Stopping clears the server state as well as the monitoring flag.
            assertFalse(monitor().hasConnectedServer());
        }
        finally
        {
            // Runs in finally with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
