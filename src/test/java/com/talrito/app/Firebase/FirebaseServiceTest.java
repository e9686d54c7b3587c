/*
 * Checks the messaging service by handing it intents through Start.deliver and then reading what
 * it left behind: posted notifications, sent broadcasts and "firebase_task" log lines. A local
 * HTTP server is started before each test and stopped after it, so the push path can be tried with
 * an image that downloads and with one that fails.
 */
package com.talrito.app.Firebase;

import static com.talrito.app.Start.broadcasts;
import static com.talrito.app.Start.deliver;
import static com.talrito.app.Start.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.sun.net.httpserver.HttpServer;
import com.talrito.app.MainActivity;
import com.talrito.app.Start;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    private HttpServer server;

    /** Serves the app icon at /icon.png and answers 500 to any other path. */
    @Before
    public void serveImages() throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 lets the system pick a free port, which the image test reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/icon.png");
            // A length of -1 tells HttpServer the 500 reply has no body, while the 200 reply
            // declares exactly png.length bytes.
            exchange.sendResponseHeaders(found ? 200 : 500, found ? png.length : -1);
            // Closing the body stream ends the exchange, including the 500 case where nothing is
            // written.
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) body.write(png);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, so the next test's server does not wait on this
        // one.
        server.stop(0);
    }

    /**
     * Matches by prefix, so assertions need only the fixed start of a message and not whatever
     * follows it.
     */
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("firebase_task").stream().anyMatch(item -> item.msg.startsWith(start));
    }

    @Test
    public void appStartsAndManifestRoutesMessagingEventToTheService() throws Exception {
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        // messagingService finds the class by querying the manifest for MESSAGING_EVENT, so this
        // checks the registration and not just the class.
        assertTrue(Start.messagingService() instanceof firebase_service);
    }

    @Test
    public void pushPostsBigTextNotificationOpeningMainActivityAndBroadcasts() throws Exception {
        // The image key is present but empty; the missing-key test shows that leaving it out
        // altogether is logged as a failure.
        deliver("mode=push", "title=Hello", "message=line1<br>line2", "image=");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("talrito", notification.getChannelId());
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("line1\nline2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // EXTRA_TEMPLATE holds the style's class name, which is how the test tells which style the
        // builder applied.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals(1, broadcasts().size());
        assertEquals(firebase_service.INTENT_FILTER, broadcasts().get(0).getAction());
        assertEquals("push", broadcasts().get(0).getStringExtra("mode"));
    }

    @Test
    public void pushWithServedImageGetsBigPictureAndWithFailingImageBigText() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        deliver("mode=push", "title=Hello", "message=text", "image=" + url + "/icon.png");
        Notification picture = notifications().get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));

        // The server answers 500 for this path, so the notification is expected to fall back to
        // big text.
        deliver("mode=push", "title=Hello", "message=text", "image=" + url + "/missing.png");
        // The first notification from this test is still in the shadow, so the check looks for any
        // match rather than the first entry.
        assertTrue(notifications().stream().anyMatch(notification ->
                Notification.BigTextStyle.class.getName().equals(notification.extras.getString(Notification.EXTRA_TEMPLATE))));
    }

    @Test
    public void cacheBroadcastsAndPostsNothing() throws Exception {
        deliver("mode=cache");

        assertTrue(notifications().isEmpty());
        assertEquals(1, broadcasts().size());
        assertEquals("cache", broadcasts().get(0).getStringExtra("mode"));
    }

    @Test
    public void missingModeOrImageLogsFailureAndDoesNothing() throws Exception {
        deliver("title=Hello", "message=text", "image=");
        assertTrue(logged("FIREBASE_TEST: "));
        // Clearing the log makes the next assertion prove that the second delivery logged its own
        // failure.
        ShadowLog.clear();
        deliver("mode=push", "title=Hello", "message=text");
        assertTrue(logged("FIREBASE_TEST: "));

        assertTrue(notifications().isEmpty());
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void unknownModeDoesNothing() throws Exception {
        deliver("mode=other", "title=Hello", "message=text", "image=");

        assertTrue(notifications().isEmpty());
        assertTrue(broadcasts().isEmpty());
        // An unrecognised mode differs from a missing key: nothing is posted or broadcast, and no
        // failure is logged.
        assertFalse(logged("FIREBASE_TEST: "));
    }

    @Test
    public void newTokenIsLogged() throws Exception {
        // deliver turns exactly two arguments starting with "token" into a new-token intent
        // instead of a data message.
        deliver("token", "abc123");

        assertTrue(logged("MY NEW TOKEN: abc123"));
    }
}
