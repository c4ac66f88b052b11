/*
 * Plays one track at a time, streamed or from a downloaded file, and steps through the activity's
 * playingList, keeping the seekbar and notification in step. startNextTrack chooses the source and
 * calls startPlay, which releases the old MediaPlayer, creates a new one and prepares it
 * asynchronously. When preparation finishes, playback starts and a thread copies the position into
 * the seekbar once a second; on completion, getNextTrack starts the following entry. The current
 * track is shared with the activity through playing_id, found by linear search in playingList.
 * Each new track replaces the mediaPlayer field, and listeners and the polling thread compare
 * against that field to tell they are stale.
 */
package com.weltalio.nickstery.weltalio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.weltalio.nickstery.weltalio.fragments.Tab1;
import com.weltalio.nickstery.weltalio.fragments.Tab2;
import com.weltalio.nickstery.weltalio.fragments.Tab3;

import java.io.File;
import java.io.IOException;

/**
 * The class-level onPrepared below is empty; startPlay installs its own listener instead.
 */
public class Player implements MediaPlayer.OnPreparedListener {
    /**
     * Replaced on every startPlay and null after a successful releaseMP; pausePlay, start and
     * seekTo assume it is non-null.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    MainActivity activity;
    Tab1 tab1;
    Tab2 tab2;
    Tab3 tab3;

    public Player(MainActivity activity, Tab1 tab1, Tab2 tab2, Tab3 tab3) {
        this.activity = activity;
        this.tab1 = tab1;
        this.tab2 = tab2;
        this.tab3 = tab3;
    }

    /**
     * The field becomes null only when release succeeds. A seekbar polling loop stops once the
     * field no longer holds its own player.
     */
    private void releaseMP() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*тут воспроизводится музыка*/
    public void startPlay(String DATA_HTTP, AudioListItem item) throws IOException {
        // Releasing first changes the field, so the old player's polling thread and any pending
        // onPrepared stop acting.
        releaseMP();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setDataSource(DATA_HTTP);
        // updateNotification is tried first; a fresh notification is built only if it throws and
        // the activity reports notificationSet.
        try{
            activity.n.updateNotification(item,0);
        }catch (Exception e){
            if(activity.notificationSet)
                activity.n.startNotification(item,0);
        }

        mediaPlayer.setOnPreparedListener (new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // если это уже не текущий плеер, ничего не делаем
                if (mp != Player.this.mediaPlayer)
                    return;
                // запускаем воспроизведение и выставляем длительность на seekbar
                Player.this.mediaPlayer.start();
                // The duration and the later positions are in milliseconds.
                activity.setSeekBar(Player.this.mediaPlayer.getDuration());

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls once a second. Errors from getCurrentPosition are swallowed so the
                        // loop keeps running until the field holds another player or null.
                        while (true) {
                            if (getMediaPlayer() == mp) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try{
                                    activity.changeSeekBar(getMediaPlayer().getCurrentPosition());

                                }catch (Exception e){
                                }

                            } else break;
                        }
                    }
                });
                t.start();
            }
        });
        // Completion chains playback: each finished track starts the next one in playingList,
        // wrapping at the end.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                getNextTrack();
            }
        });

        // If prepareAsync throws, the new player is released and the field becomes null, so no
        // playback starts.
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            releaseMP();
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Acts on the field directly and needs startPlay to have left a live player.
     */
    public void pausePlay() {
        mediaPlayer.pause();
    }

    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    public void seekTo(int mSec) {
        mediaPlayer.seekTo(mSec);
    }

    /**
     * Toggles play and pause for activity.getPlayingTrack(). While playing, it updates the
     * notification and rebuilds it with type 1, then pauses and sets the activity icon to 0.
     * Otherwise it sets the notification to type 0, resumes playback and sets the icon to 1.
     */
    public void changeAudioState() {
        if (mediaPlayer != null) {
            Log.i("PlayerTest", "MEDIAPLYES NOT NULL");
            if (mediaPlayer.isPlaying())
            {
                Log.i("PlayerTest", "PLAYING");
                activity.n.updateNotification(activity.getPlayingTrack(), 1);
                activity.n.startNotification(activity.getPlayingTrack(), 1);
                mediaPlayer.pause();
                activity.setImageToPlayPause(0);


            }
            else
            {
                Log.i("PlayerTest", "NOT PLAYING");
                // Any exception in this branch is swallowed; if updateNotification throws,
                // playback does not resume and the icon stays as it was.
                try{
                    activity.n.updateNotification(activity.getPlayingTrack(), 0);
                    mediaPlayer.start();
                    activity.setImageToPlayPause(1);

                }catch (Exception e){}

            }
        } else
        {
            Log.i("PlayerTest", "Mediaplyer NULL");
        }
    }
    /**
     * Same toggle for a given item, but the notification is updated after the player changes, and
     * a failed update on resume falls back to startNotification.
     */
    public void changeAudioState(AudioListItem item) {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                activity.setImageToPlayPause(0);
                activity.n.updateNotification(item, 1);

            }
            else
            {
                mediaPlayer.start();
                activity.setImageToPlayPause(1);

                try{
                    activity.n.updateNotification(item, 0);
                }catch (Exception e) {
                    activity.n.startNotification(item,0);
                }
            }
        }
    }

    /**
     * Finds playing_id by linear search and starts the entry after it; for example, with three
     * entries and the match at index 2, it plays index 0. If no entry matches, nothing happens.
     * playing_id is updated only after startNextTrack returns.
     */
    public void getNextTrack(){
        if(activity.playingList!=null) {
            String last_audio_id = activity.playing_id;
            int len = activity.playingList.size();
            for (int i = 0; i < len; i++) {
                if (activity.playingList.get(i).id.equals(last_audio_id)) {
                    if (activity.playingList.size() - 1 == i) {
                        startNextTrack(activity.playingList.get(0));
                        activity.playing_id = activity.playingList.get(0).id;
                    } else {
                        startNextTrack(activity.playingList.get(i + 1));
                        activity.playing_id = activity.playingList.get(i + 1).id;
                    }
                    break;

                }

            }
        }

    }

    /**
     * Mirrors getNextTrack: with three entries and the match at index 0, it plays index 2.
     */
    public void getPrevTrack(){
        if(activity.playingList!=null) {
            String last_audio_id = activity.playing_id;
            int len = activity.playingList.size();
            for (int i = 0; i < len; i++) {
                if (activity.playingList.get(i).id.equals(last_audio_id)) {
                    if (i == 0) {
                        startNextTrack(activity.playingList.get(len-1));
                        activity.playing_id = activity.playingList.get(len-1).id;
                    }
                    else {
                        startNextTrack(activity.playingList.get(i - 1));
                        activity.playing_id = activity.playingList.get(i - 1).id;
                    }
                    break;

                }

            }
        }

    }

    /**
     * The loop does not break, so each entry whose id equals playing_id toggles once; two matching
     * entries would toggle twice and leave the state as it was.
     */
    public void getCurrentTrack(){
        if(activity.playingList!=null) {
            String last_audio_id = activity.playing_id;
            int len = activity.playingList.size();
            for (int i = 0; i < len; i++) {
                if (activity.playingList.get(i).id.equals(last_audio_id)) {
                    changeAudioState(activity.playingList.get(i));

                }
            }
        }

    }

    /**
     * Shows the controller first, then asks dbHelper whether i.id was downloaded. A null id in the
     * result means it was not, so the remote url streams; otherwise the saved file plays. An
     * IOException from setting the data source is printed, and playback does not start.
     */
    public void startNextTrack(final AudioListItem i){
        try {
            activity.openController(i.author, i.lyrics_id, i.trackName, i.duration);
            if (activity.dbHelper.getDownloadedUrl(i.id).id == null)
            {
                startPlay(i.url, i);
            }
            else {

                File root = Environment.getExternalStorageDirectory();
                String DATA_SD = root.getAbsolutePath()+"/weltalio";
                // For example, id 42 plays from <external storage>/weltalio/42.mp3.
                DATA_SD = DATA_SD+"/"+i.id+".mp3";
                startPlay(DATA_SD, i);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
