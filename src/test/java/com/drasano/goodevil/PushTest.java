/*
 * Exercises the push path end to end under Robolectric. A message is sent as an ordered broadcast
 * with the GCM receive action, the app's receiver turns it into a notification, and the test reads
 * what the notification manager shadow holds. It covers text messages, the error and deletion
 * types, a message with no body, and a picture fetched from a local HTTP server. It also covers
 * token refresh: the listener service starts the registration service, which stores the token in
 * DeviceUtil, marks it sent in the default preferences and broadcasts completion.
 */
package com.drasano.goodevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.drasano.goodevil.utils.DeviceUtil;
import com.drasano.goodevil.utils.notification.SWInstanceIDListenerService;
import com.drasano.goodevil.utils.notification.SWNotificationPreferences;
import com.drasano.goodevil.utils.notification.SWRegistrationIntentService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class PushTest extends AppHost
{
    private List<Notification> notifications()
    {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Delivers a push message as GCM does, in an ordered broadcast. */
    private List<Notification> push(Intent message)
    {
        // No receiver permission is required, and the receiver runs only when the main looper
        // idles, so the list returned afterwards includes its result.
        activity.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"), null);
        shadowOf(Looper.getMainLooper()).idle();
        return notifications();
    }

    @Test
    public void textMessageIsPostedUnderTheAppLabelAndOpensTheApp()
    {
        // The text travels in gcm.notification.body, and the title is still expected to be the app
        // label, Game.
        Notification posted = push(new Intent().putExtra("gcm.notification.body", "A new event has begun").putExtra("tag", "event")).get(0);
        assertEquals("Game", shadowOf(posted).getContentTitle());
        assertEquals("A new event has begun", shadowOf(posted).getContentText());
        // Tapping must launch AppActivity, which is read back from the pending intent through its
        // shadow.
        assertEquals(AppActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void errorsDeletionsAndEmptyMessagesPostNothing()
    {
        // A send_error or deleted_messages type posts nothing even when it has a body, and a
        // message with no body posts nothing either.
        assertTrue(push(new Intent().putExtra("message_type", "send_error").putExtra("gcm.notification.body", "x")).isEmpty());
        assertTrue(push(new Intent().putExtra("message_type", "deleted_messages").putExtra("gcm.notification.body", "x")).isEmpty());
        assertTrue(push(new Intent().putExtra("tag", "event")).isEmpty());
    }

    @Test
    public void pictureMessageShowsTheDownloadedImage() throws Exception
    {
        // Uses the launcher icon as a real PNG; the final check expects its width to be 48 pixels.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try
        {
            push(new Intent().putExtra("gcm.notification.body", "Sale!")
                    .putExtra("image_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png"));
            // The picture is downloaded asynchronously, so the notification may appear only after
            // push returns; the test waits for it before the server stops.
            await(() -> !notifications().isEmpty());
        }
        finally
        {
            server.stop(0);
        }
        Notification notification = notifications().get(0);
        // The downloaded image is expected under EXTRA_PICTURE, the key of a big-picture
        // notification.
        Bitmap picture = (Bitmap) notification.extras.get(Notification.EXTRA_PICTURE);
        assertEquals(48, picture.getWidth());
        assertEquals("Sale!", shadowOf(notification).getContentText());
    }

    @Test
    public void tokenRefreshRegistersAndHandsTheTokenToTheGame()
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared so that the next started service is the one the listener starts.
        app.clearStartedServices();
        // Starting the listener with the token-refresh action must start the registration service,
        // which the next lines check.
        Robolectric.buildService(SWInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        Intent registration = app.getNextStartedService();
        assertEquals(SWRegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        // Runs the registration intent's work synchronously on the test thread.
        Robolectric.buildIntentService(SWRegistrationIntentService.class, registration).create().handleIntent();
        String token = ((DeviceUtil) DeviceUtil.getInstance()).getGCMToken();
        assertFalse(token.isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SWNotificationPreferences.SENT_TOKEN_TO_SERVER, false));
        // The completion broadcast is expected to be the first broadcast sent in this test.
        assertEquals(SWNotificationPreferences.REGISTRATION_COMPLETE, app.getBroadcastIntents().get(0).getAction());

        ((DeviceUtil) DeviceUtil.getInstance()).setGCMToken("");
        // The token was emptied first, so this run must fetch it again; the same value comes back
        // because InstanceID keeps it in preferences under the sender and scope.
        Robolectric.buildIntentService(SWRegistrationIntentService.class, registration).create().handleIntent();
        assertEquals(token, ((DeviceUtil) DeviceUtil.getInstance()).getGCMToken());
    }
}
