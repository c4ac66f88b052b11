/*
 * Shows a custom media notification for the current track and turns its button taps into player
 * actions. startNotification works on a new thread: it takes cover art embedded in the track and
 * fills a RemoteViews layout. It then attaches one broadcast PendingIntent per button, each aimed
 * at a nested static receiver, stores the notification, manager and views, and posts under id 1.
 * Each nested receiver only re-sends an action string, and the four receivers the constructor
 * registers on the activity turn those strings into player calls. updateNotification later edits
 * the stored views and reposts under the same id, and does nothing until rw has been stored.
 */
package com.weltalio.nickstery.weltalio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class Notification {
    MainActivity activity;
    /**
     * Static so killNotification can cancel without an instance; it holds the manager saved by the
     * latest startNotification and is null before that.
     */
    static NotificationManager nm;
    /**
     * n and rw are the notification and views from the last startNotification; updateNotification
     * mutates rw in place and reposts n.
     */
    android.app.Notification n;
    RemoteViews rw;

    public Notification(final MainActivity activity, BroadcastReceiver broadcastReceiver, BroadcastReceiver prevReceiver,
                        BroadcastReceiver playReceiver, BroadcastReceiver nextReceiver, AudioListItem current_audio_list_item) {
        this.activity = activity;

        // Stops the current MediaPlayer, removes every notification the app posted through the
        // static manager, and hides the in-app controller; nm must already have been set by
        // startNotification.
        BroadcastReceiver closeF = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.player.mediaPlayer.stop();
                nm.cancelAll();
                activity.hideController();

            }
        };
        // Advances to the next track, wrapping to the first.
        BroadcastReceiver nextF = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.player.getNextTrack();
            }
        };

        // Toggles play or pause through getCurrentTrack only once playback is past 20 ms.
        BroadcastReceiver playF = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(activity.player.mediaPlayer.getCurrentPosition()>20){
                    activity.player.getCurrentTrack();
                }
            }
        };

        // Steps back one track, wrapping to the last.
        BroadcastReceiver prevF = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.player.getPrevTrack();
            }
        };

        // These action strings must match the ones the nested receivers send; the receivers reach
        // the player through the captured activity.
        activity.registerReceiver(closeF, new IntentFilter("CLOSE_NOTIFICATION"));
        activity.registerReceiver(nextF, new IntentFilter("NEXT_NOTIFICATION"));
        activity.registerReceiver(playF, new IntentFilter("PLAY_NOTIFICATION"));
        activity.registerReceiver(prevF, new IntentFilter("PREV_NOTIFICATION"));
    }

    /**
     * type 1 shows the play button and hides pause, and Player passes it when pausing; any other
     * value shows pause. Everything runs on a new thread because reading a remote data source
     * blocks, so the notification appears some time after this returns.
     */
    public void startNotification(final AudioListItem item, int type) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap icon = getBitmapFromURL("");

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                // On ICE_CREAM_SANDWICH and later, the overload taking a header map is used, here
                // with an empty map. Any failure while reading leaves icon unchanged, so the
                // notification still posts.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        mmr.setDataSource(item.url, new HashMap<String, String>());
                    else
                        mmr.setDataSource(item.url);
                    byte[] data = mmr.getEmbeddedPicture();
                    if (data != null)
                    {
                        icon = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }

                } catch (Exception e) {
                }
                // Release has its own try so it runs whether or not reading the picture succeeded.
                try {
                    mmr.release();
                } catch (Exception e) {
                }

                String ns = Context.NOTIFICATION_SERVICE;
                // This local nm shadows the static field; setNm below copies it there.
                NotificationManager nm = (NotificationManager) activity.getSystemService(ns);

                int icon2 = R.mipmap.ic_launcher;
                CharSequence tickerText = null;
                long when = System.currentTimeMillis();

                // Built with the legacy constructor: the launcher mipmap as small icon, no ticker
                // text, and the current time as timestamp.
                android.app.Notification notification = new android.app.Notification(icon2, tickerText, when);

                final RemoteViews contentView = new RemoteViews(activity.getPackageName(), R.layout.mynotification);

                //CONTENT
                final Intent notificationIntent = activity.getActivity().getIntent();
                // CLEAR_TOP with SINGLE_TOP makes a tap on the body bring the existing activity
                // forward instead of stacking a new copy; FLAG_UPDATE_CURRENT refreshes the extras
                // of a matching PendingIntent already held.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				final PendingIntent pendingNotificationIntent = PendingIntent.getActivity( activity.getActivity(),0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                contentView.setTextViewText(R.id.author, item.author);
                contentView.setTextViewText(R.id.trackName, item.trackName);
                contentView.setImageViewBitmap(R.id.notifiation_image, icon);
                // Example: Player passes 1 when pausing, so play shows; it passes 0 on resume, so
                // pause shows.
                if (type == 1) {
                    contentView.setViewVisibility(R.id.play, View.VISIBLE);
                    contentView.setViewVisibility(R.id.pause, View.INVISIBLE);
                } else {
                    contentView.setViewVisibility(R.id.pause, View.VISIBLE);
                    contentView.setViewVisibility(R.id.play, View.INVISIBLE);
                }
                notification.contentView = contentView;
                notification.contentIntent = pendingNotificationIntent;
                // FLAG_NO_CLEAR keeps the notification when the user clears all; the close button
                // path removes it with cancelAll.
                notification.flags |= android.app.Notification.FLAG_NO_CLEAR;


                //FOR CLOSE
                Intent switchIntent = new Intent(activity, closeButton.class);
                // All four PendingIntents use request code 0, but their intents name different
                // receiver classes, so each button gets its own PendingIntent rather than one
                // shared.
                PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(activity, 0,
                        switchIntent, 0);
                contentView.setOnClickPendingIntent(R.id.closeOnFlash, pendingSwitchIntent);

                //FOR PREV
                Intent switchIntent1 = new Intent(activity, prevButton.class);
                PendingIntent pendingSwitchIntent1 = PendingIntent.getBroadcast(activity, 0,
                        switchIntent1, 0);
                contentView.setOnClickPendingIntent(R.id.prev, pendingSwitchIntent1);

                //FOR PLAY
                Intent switchIntent2 = new Intent(activity, playButton.class);
                PendingIntent pendingSwitchIntent2 = PendingIntent.getBroadcast(activity, 0,
                        switchIntent2, 0);
                // Play and pause share one intent because only one of them is visible; playF
                // decides which way to toggle.
                contentView.setOnClickPendingIntent(R.id.pause, pendingSwitchIntent2);
                contentView.setOnClickPendingIntent(R.id.play, pendingSwitchIntent2);

                // Stored before the next button is wired, which still reaches the posted views
                // because notification.contentView is this same RemoteViews object.
                setNotification(notification);

                //FOR NEXT
                Intent switchIntent3 = new Intent(activity, nextButton.class);
                PendingIntent pendingSwitchIntent3 = PendingIntent.getBroadcast(activity, 0,
                        switchIntent3, 0);
                contentView.setOnClickPendingIntent(R.id.next, pendingSwitchIntent3);

                setNm(nm);
                // The views are stored last: updateNotification acts once rw is set, and then
                // needs n and nm.
                setRw(contentView);
                // updateNotification also uses id 1, so reposting replaces this notification
                // instead of adding another.
                nm.notify(1, notification);

            }

        });
        t.start();

    }

    public void setNm(NotificationManager nm) {
        this.nm = nm;
    }

    public void setNotification(android.app.Notification n) {
        this.n = n;
    }

    public void setRw(RemoteViews rw) {
        this.rw = rw;
    }

    /**
     * Edits the views stored by the last startNotification and reposts them with n under id 1,
     * using the same type rule for play and pause. If rw has not been stored yet, nothing happens.
     * The cover comes from getBitmapFromURL, not from the track's embedded picture.
     */
    public void updateNotification(AudioListItem item, int type) {
        if (rw != null) {
            rw.setTextViewText(R.id.author, item.author);
            rw.setTextViewText(R.id.trackName, item.trackName);

            Bitmap icon = getBitmapFromURL("");
            rw.setImageViewBitmap(R.id.notifiation_image, icon);
            if (type == 1) {
                rw.setViewVisibility(R.id.play, View.VISIBLE);
                rw.setViewVisibility(R.id.pause, View.INVISIBLE);
            } else {
                rw.setViewVisibility(R.id.pause, View.VISIBLE);
                rw.setViewVisibility(R.id.play, View.INVISIBLE);
            }

            n.contentView = rw;
            nm.notify(1, n);


        }
    }

    /**
     * Opens an HTTP connection to strURL and decodes the response body as a bitmap. Returns null
     * when the URL is malformed or the connection or read fails, since MalformedURLException is an
     * IOException. Also returns null when BitmapFactory cannot decode the data.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }

    /**
     * Each nested receiver is the explicit target of one button's PendingIntent and only re-sends
     * that button's action as a broadcast, which the matching receiver registered in the
     * constructor handles. This one sends CLOSE_NOTIFICATION to closeF.
     */
    public static class closeButton extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent("CLOSE_NOTIFICATION"));
        }
    }

    /**
     * Relays PREV_NOTIFICATION to prevF.
     */
    public static class prevButton extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent("PREV_NOTIFICATION"));
        }
    }

    /**
     * Relays PLAY_NOTIFICATION to playF, for both the play and the pause button.
     */
    public static class playButton extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent("PLAY_NOTIFICATION"));
        }
    }

    /**
     * Relays NEXT_NOTIFICATION to nextF.
     */
    public static class nextButton extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent("NEXT_NOTIFICATION"));
        }
    }

    /**
     * Shows a short label for indexes 0 to 3, in the order close, prev, play, next; any other
     * value shows nothing.
     */
    public void showToast(int i) {
        switch (i) {
            case 0:
                Toast.makeText(activity.getBaseContext(), "CLOSE", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(activity.getBaseContext(), "PREV", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(activity.getBaseContext(), "PLAY", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(activity.getBaseContext(), "NEXT", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Cancels every notification through the static manager, so startNotification must have run at
     * least once; before that, nm is null.
     */
    public static void killNotification(){
        nm.cancelAll();
    }

}
