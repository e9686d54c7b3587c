/*
 * The start: plays the host's part under Robolectric (standing in for Android; there is no Firebase
 * server). It hands the service what the command line gives, as the messaging library does, and
 * prints what the app did. Not a test: the test command leaves it alone. Run it as the README says.
 */
package com.talrito.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("talrito.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The service that the manifest registers for MESSAGING_EVENT, created as Android would. */
    public static FirebaseMessagingService messagingService() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
    }

    /** Hands the service "token <value>" as a new token, or key=value pairs as one data message. */
    public static void deliver(String... args) throws ClassNotFoundException {
        Intent intent;
        if (args.length == 2 && args[0].equals("token")) {
            intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", args[1]);
        } else {
            intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (String pair : args) {
                int split = pair.indexOf('=');
                intent.putExtra(pair.substring(0, split), pair.substring(split + 1));
            }
        }
        messagingService().handleIntent(intent);
    }

    /** The notifications the app posted, read from Robolectric's shadow. */
    public static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The broadcasts the app sent. */
    public static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void run() throws ClassNotFoundException {
        Robolectric.buildActivity(MainActivity.class).setup();
        deliver(System.getProperty("talrito.args").split("\n"));

        for (Notification notification : notifications()) {
            Bundle extras = notification.extras;
            System.out.println("notification channel=" + notification.getChannelId()
                    + " title=" + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " style=" + extras.getString(Notification.EXTRA_TEMPLATE)
                    + " picture=" + (extras.get(Notification.EXTRA_PICTURE) != null)
                    + " opens=" + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName()
                    + " text=" + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent broadcast : broadcasts()) {
            System.out.println("broadcast action=" + broadcast.getAction() + " mode=" + broadcast.getStringExtra("mode"));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("firebase_task")) {
            System.out.println("log firebase_task: " + item.msg);
        }
    }
}
