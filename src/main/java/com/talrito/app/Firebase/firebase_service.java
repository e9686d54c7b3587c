/*
 * Handles incoming Firebase Cloud Messaging data messages by reading a "mode" field from the
 * payload. In "push" mode, onMessageReceived hands the title, message and image to
 * FirebaseBroadcast, which builds a tap intent for MainActivity, posts a notification through
 * BuildNotification and then sends a local broadcast. In "cache" mode only the broadcast is sent.
 * Both broadcasts use the INTENT_FILTER action and carry the mode as an extra, so a receiver must
 * listen for that action to react. New registration tokens are only logged.
 */
package com.talrito.app.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrito.app.MainActivity;
import com.talrito.app.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class firebase_service extends FirebaseMessagingService {

    private static final String TAG = "firebase_task";

    /**
     * Action string for both the push and cache broadcasts, so receivers can tell them apart only
     * by the "mode" extra.
     */
    public static final String INTENT_FILTER = "INTENT_FILTER";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.i(TAG,"MY NEW TOKEN: " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try{
            // The data map is wrapped under "data" and read back at once, so mJSONObject holds the
            // same keys as the map.
            JSONObject json = new JSONObject();
            Map<String,String> data = remoteMessage.getData();
            json.put("data",new JSONObject(data));
            JSONObject mJSONObject = json.getJSONObject("data");

            Log.d(TAG, remoteMessage.getFrom() +": "+json);

            // getString throws JSONException when a key is absent, so a message without mode (or,
            // in push mode, without title, message or image) reaches the catch block with no
            // notification and no broadcast.
            String mMode = mJSONObject.getString("mode");

            // Any mode other than "push" or "cache" is ignored silently.
            if(mMode.equals("push")) {
                String mTitle = mJSONObject.getString("title");
                String mMessage = mJSONObject.getString("message");
                // The image key must exist even when no picture is wanted; an empty value skips
                // the download in BuildNotification.
                String mImage = mJSONObject.getString("image");

                Intent mFirebaseBroadcast = new Intent(INTENT_FILTER);
                mFirebaseBroadcast.putExtra("mode", "push");

                FirebaseBroadcast(mTitle,mMessage,mImage,mFirebaseBroadcast);
            }
            else if(mMode.equals("cache")) {
                Intent mFirebaseBroadcast = new Intent(INTENT_FILTER);
                mFirebaseBroadcast.putExtra("mode", "cache");
                sendBroadcast(mFirebaseBroadcast);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
            Log.i(TAG,"FIREBASE_TEST: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    public void FirebaseBroadcast(String mTitle,String mMessage,String mImage,Intent mIntent) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code is the current time cut to an int, so each call gets its own
        // PendingIntent instead of reusing an earlier one; FLAG_IMMUTABLE meets the
        // mutability-flag rule of newer Android releases.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        BuildNotification(mTitle,mMessage,mImage,pendingIntent);
        // BuildNotification catches its own exceptions, so this broadcast is sent even when
        // posting the notification fails.
        sendBroadcast(mIntent);
    }


    private void BuildNotification(String mTitle,String mMessage,String mLargeImage,PendingIntent pendingIntent){
            try{
                Bitmap bitmapForNotificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
                // The channel id "talrito" must match the channel created below, or the
                // notification is not shown on Android O and later.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"talrito")
                .setContentTitle(mTitle)
                .setContentText(mMessage.replace("<br>","\n"))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setContentInfo(mTitle)
                .setLargeIcon(bitmapForNotificationIcon)
                .setColor(Color.RED)
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mMessage.replace("<br>","\n")));

                // An image URL in the payload replaces the text style with a picture style
                try{
                    // A download or decode failure inside this block falls to the inner catch,
                    // leaving the BigTextStyle set above in place.
                    if(mLargeImage.length() > 0){
                        URL url = new URL(mLargeImage);
                        URLConnection connection = url.openConnection();
                        // The image is fetched over the network on the thread running this method,
                        // before the notification is posted.
                        InputStream myInput = connection.getInputStream();
                        Bitmap myBitmap = BitmapFactory.decodeStream(myInput);
                        myInput.close();

                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(myBitmap)
                                .setSummaryText(mMessage.replace("<br>","\n"))
                        );
                    }
                }
                catch (Exception e){
                    Log.e(TAG,""+e.getMessage());
                }

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Channels exist only from Android O; calling createNotificationChannel again with
                // the same id is allowed, so this runs on every message.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("talrito","talrito_app", NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("channel description");
                    channel.setShowBadge(true);
                    channel.canShowBadge();
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                    mNotificationManager.createNotificationChannel(channel);
                }

                // A time-based id gives each message its own notification rather than replacing
                // the previous one.
                mNotificationManager.notify((int)System.currentTimeMillis(), notificationBuilder.build());
            }
            catch (Exception e){
                Log.i(TAG,"FIREBASE_TEST: " + e.getMessage());
            }
        }
}
