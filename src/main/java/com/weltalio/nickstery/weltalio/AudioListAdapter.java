/*
 * Binds AudioListItem entries to list rows and wires each row to playback, download, delete and
 * favorite actions. Row views are recycled: a TaskHolder stored as the view's tag caches the child
 * views, and every bind resets the texts, the icon visibility and all listeners for the current
 * item. The adapter reads and writes state held on parentActivity (favorite_ids, downloaded_ids,
 * playing_id, playingList, player, dbHelper and requests), so those lists and the database have to
 * stay in step. Download, delete and unfavorite work runs on new threads and posts icon changes
 * back through runOnUiThread, while marking a favorite runs on the calling thread.
 */
package com.weltalio.nickstery.weltalio;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;

public class AudioListAdapter extends ArrayAdapter<AudioListItem> {
    /**
     * Cast to Activity when inflating a row, so it must be an Activity instance or getView throws
     * ClassCastException.
     */
    Context context;
    int layoutResourceId;
    /**
     * Same list handed to ArrayAdapter; getView indexes it by position, and a row click publishes
     * it as parentActivity.playingList.
     */
    ArrayList<AudioListItem> data = null;
    MainActivity parentActivity;
    View activity;
    /**
     * Last view inflated by getView; getView itself works on its own row parameter, which hides
     * this field.
     */
    View row;
    /**
     * Chooses the playback source on a row click: 3 always plays the local file, 2 falls back to
     * requests.startFavoriteMusic, and any other value falls back to the item's url.
     */
    int type = 0;

    public AudioListAdapter(Context context, int layoutResourceId, ArrayList<AudioListItem> data, View activity, MainActivity parentActivity, int type) {
        super(context, layoutResourceId, data);
        this.activity = activity;
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.parentActivity = parentActivity;
        this.type = type;
    }

    /**
     * Fills a row for data.get(position); row is the recycled view or null, and the returned view
     * is the one the list displays.
     */
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        ButterKnife.inject(this, row);

        TaskHolder holder = null;
        // Only a freshly inflated view pays for the findViewById lookups; its holder is kept in
        // the tag so later binds of the same view skip them.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new TaskHolder();

            holder.author = (TextView)row.findViewById(R.id.trackAuthor);
            holder.trackName = (TextView)row.findViewById(R.id.trackName);
            holder.duration = (TextView)row.findViewById(R.id.duration);
            holder.kbs = (TextView)row.findViewById(R.id.kbs);
            holder.image = (ImageView)row.findViewById(R.id.imageView2);
            holder.lyrics_id = (TextView)row.findViewById(R.id.lyr_id);

            // Looks up the same imageView2 as image, so both fields name one view and that view is
            // the download icon.
            holder.download = (ImageView)row.findViewById(R.id.imageView2);
            holder.delete = (ImageView)row.findViewById(R.id.deleteAudio);
            holder.favorite = (ImageView)row.findViewById(R.id.favoriteImg);
            holder.favoriteOr = (ImageView)row.findViewById(R.id.favoriteImgOr);
            holder.id = (TextView)row.findViewById(R.id.audio_id);

            row.setTag(holder);
            this.row = row;
        }
        else
        {
            // A recycled view must carry a TaskHolder tag, which only views inflated in the branch
            // above have.
            holder = (TaskHolder)row.getTag();
        }

        Log.i("MYTEST", data.get(position).id + " " + String.valueOf(data.size()));
        // Final so the listeners created below capture the item bound at this moment.
        final AudioListItem mPlayListItem = data.get(position);

        holder.author.setText(mPlayListItem.author);
        holder.trackName.setText(mPlayListItem.trackName);
        holder.duration.setText(mPlayListItem.duration);
        holder.kbs.setText(mPlayListItem.kbs);
        holder.lyrics_id.setText(mPlayListItem.lyrics_id);
        holder.id.setText(mPlayListItem.id);

        final String author = mPlayListItem.author;
        final String url = mPlayListItem.url;
        final String id = mPlayListItem.id;

        Log.i("SHOW_POS", String.valueOf(position));

        // Membership is tested on the id text just set, and both branches set both star views, so
        // a recycled row never keeps the previous item's state.
        if (parentActivity.favorite_ids.contains(holder.id.getText().toString())) {
            Log.i("ENTER_CHECK", "ENTERED - " + holder.id.getText().toString() + " ========== " + parentActivity.favorite_ids.toString());
            holder.favoriteOr.setVisibility(View.VISIBLE);
            holder.favorite.setVisibility(View.INVISIBLE);
        } else {
            holder.favoriteOr.setVisibility(View.INVISIBLE);
            holder.favorite.setVisibility(View.VISIBLE);
        }
        // Same rule for the download and delete icons, driven by downloaded_ids.
        if (parentActivity.downloaded_ids.contains(holder.id.getText().toString())) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.download.setVisibility(View.INVISIBLE);
        } else {
            holder.delete.setVisibility(View.INVISIBLE);
            holder.download.setVisibility(View.VISIBLE);
        }

        Log.i("TESTSHIT", "Oh... shit" +mPlayListItem.id);
        // Listeners are replaced on every bind, so a recycled row acts on its current item, not
        // the one it first showed.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TestSMTH", v.toString());
                // Whatever list this adapter shows becomes the activity's playing list before
                // anything starts.
                parentActivity.playingList = data;
                // Clicking the track already recorded in playing_id passes it to
                // player.changeAudioState instead of opening the controller and starting it again.
                if(parentActivity.playing_id != null && parentActivity.playing_id.equals(mPlayListItem.id)) {
                    Log.i("TEACKTEST", "ENTERED");
                    parentActivity.player.changeAudioState(mPlayListItem);
                } else {
                    // playing_id is updated before playback starts, so a second click on this row
                    // takes the branch above.
                    parentActivity.playing_id = mPlayListItem.id;
                    parentActivity.openController(author, mPlayListItem.lyrics_id, mPlayListItem.trackName, mPlayListItem.duration);
                    // The notification is built off the UI thread, and only while parentActivity.n
                    // is still null.
                    if (parentActivity.n == null) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                parentActivity.setNotification(mPlayListItem, 0);
                            }
                        });
                        t.start();
                    }
                    // The local path is external storage + "/weltalio/" + id + ".mp3", so id "42"
                    // gives ".../weltalio/42.mp3". The download and delete handlers build the same
                    // path.
                    if (type == 3) {
                        // Type 3 plays the local file straight away without asking the database
                        // whether a download is recorded.
                        File root = Environment.getExternalStorageDirectory();
                        String ROOT = root.getAbsolutePath() + "/weltalio";
                        String DATA_SD = ROOT + "/" + mPlayListItem.id + ".mp3";
                        parentActivity.playMusic(DATA_SD, mPlayListItem);
                    } else if (type == 2) {
                        Log.i("FAVORITE", "CHECK!");
                        // getDownloadedUrl returns an AudioListItem with a null id when no row of
                        // this id has DOWNLOADED set, so a non-null id means a local copy is
                        // recorded.
                        if (parentActivity.dbHelper.getDownloadedUrl(mPlayListItem.id).id != null) {
                            Log.i("FAVORITE", "DOWNLOADED!");
                            File root = Environment.getExternalStorageDirectory();
                            String ROOT = root.getAbsolutePath() + "/weltalio";
                            String DATA_SD = ROOT + "/" + mPlayListItem.id + ".mp3";
                            parentActivity.playMusic(DATA_SD, mPlayListItem);
                        } else {
                            Log.i("FAVORITE", "URLed!");
                            // Favorites with no recorded download are started by id through
                            // requests, not from the stored url.
                            parentActivity.requests.startFavoriteMusic(mPlayListItem.id);
                        }
                    } else {
                        if (parentActivity.dbHelper.getDownloadedUrl(mPlayListItem.id).id != null) {
                            Log.i("FAVORITE", "DOWNLOADED!");
                            File root = Environment.getExternalStorageDirectory();
                            String ROOT = root.getAbsolutePath() + "/weltalio";
                            String DATA_SD = ROOT + "/" + mPlayListItem.id + ".mp3";
                            parentActivity.playMusic(DATA_SD, mPlayListItem);
                        } else {
                            // No recorded download: stream from the item's url.
                            parentActivity.playMusic(url, mPlayListItem);
                        }

                    }
                }
            }
        });

        // Final copy of the holder for the anonymous classes; because row views are recycled, it
        // may show another track by the time they run.
        final TaskHolder finalHolder = holder;
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is hidden through the UI thread as soon as the worker starts; the
                // download itself then runs on the worker.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A row reused for another track meanwhile keeps that track's icons.
                                if (finalHolder.id.getText().toString().equals(id))
                                    finalHolder.download.setVisibility(View.INVISIBLE);
                            }
                        });
                        File root = Environment.getExternalStorageDirectory();
                        String ROOT = root.getAbsolutePath() + "/weltalio";
                        // This local path, not the remote url, is what insertTrack stores in the
                        // URL column for a download.
                        String DATA_SD = ROOT+"/" + mPlayListItem.id +  ".mp3";
                        try {
                            // If DownloadFromUrl throws, the insert, the id lists, the tab refresh
                            // and the delete icon below are all skipped and only the toast runs.
                            parentActivity.DownloadFromUrl(url, id);
                            // Adds a new row with FAVORITE "0" and DOWNLOADED "1" even if the
                            // track already has a favorite row; DataBase lookups match any row
                            // with the id.
                            parentActivity.dbHelper.insertTrack(mPlayListItem.id, mPlayListItem.author, mPlayListItem.trackName, mPlayListItem.duration, mPlayListItem.lyrics_id, "0", "", DATA_SD, "1");
                            parentActivity.downloaded_ids.add(id);
                            parentActivity.downloaded_ids.add(mPlayListItem.id);
                            parentActivity.refreshTabs();
                            // The delete icon appears only after success, and only while the row
                            // still shows this track. After a failure both icons stay hidden until
                            // the row is bound again.
                            parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalHolder.id.getText().toString().equals(id))
                                        finalHolder.delete.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Exception e) {
                            // Toasts must be shown from the UI thread
                            parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "Возникла ошибка, возможно, недостаточно памяти на устройстве.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // File removal and the list and database updates run on a worker; the icons are
                // switched back on the UI thread at the end.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File root = Environment.getExternalStorageDirectory();
                        String ROOT = root.getAbsolutePath() + "/weltalio";
                        String DATA_SD = ROOT + "/" + mPlayListItem.id + ".mp3";

                        File file = new File(DATA_SD);
                        // The file is removed first, using the same id-based path that playback
                        // builds.
                        file.delete();

                        // Walk backwards so removals don't shift unchecked entries
                        int len = parentActivity.downloaded_ids.size();
                        for (int i = len - 1; i >= 0; i--) {
                            if (parentActivity.downloaded_ids.get(i).equals(mPlayListItem.id)) {
                                parentActivity.downloaded_ids.remove(i);
                            }
                        }

                        // deleteTrack keeps a favorited track's rows with DOWNLOADED cleared and
                        // deletes all rows of any other track.
                        parentActivity.dbHelper.deleteTrack(mPlayListItem.id);
                        parentActivity.refreshTabs();

                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // These writes go to the holder captured at bind time, without the
                                // id check the download handler makes.
                                finalHolder.download.setVisibility(View.VISIBLE);
                                finalHolder.delete.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
                t.start();
            }
        });
        holder.favoriteOr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The database is updated first, then every copy of the id is dropped from
                        // favorite_ids.
                        parentActivity.dbHelper.unFavoriteTrack(mPlayListItem.id);
                        Log.i("FAVORIIDS", parentActivity.favorite_ids.toString());
                        // Walk backwards so removals don't shift unchecked entries
                        int len = parentActivity.favorite_ids.size();
                        for (int i = len - 1; i >= 0; i--) {
                            Log.i("FAVORIIDS", i + "  " + len + "   " + parentActivity.favorite_ids.toString());
                            if (parentActivity.favorite_ids.get(i).equals(mPlayListItem.id)) {
                                parentActivity.favorite_ids.remove(i);
                            }
                        }

                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finalHolder.favorite.setVisibility(View.VISIBLE);
                                finalHolder.favoriteOr.setVisibility(View.INVISIBLE);
                            }
                        });

                        parentActivity.refreshTabs();

                    }
                });
                t.start();
            }
        });
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the calling thread, unlike the other icon handlers, and adds a row with
                // FAVORITE "1", DOWNLOADED "0" and the remote url even when a download row for the
                // id exists.
                parentActivity.favorite_ids.add(id);
                parentActivity.dbHelper.insertTrack(mPlayListItem.id, mPlayListItem.author,mPlayListItem.trackName, mPlayListItem.duration, mPlayListItem.lyrics_id, "1", "", mPlayListItem.url, "0");
                parentActivity.favorite_ids.add(mPlayListItem.id);

                parentActivity.refreshTabs();

                // Called from the UI thread here, so runOnUiThread runs the runnable at once.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalHolder.favorite.setVisibility(View.INVISIBLE);
                        finalHolder.favoriteOr.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        return row;
    }


    /**
     * Holds one row's child views so that rebinding a recycled row needs no findViewById; stored
     * as the row view's tag.
     */
    static class TaskHolder
    {
        TextView author;
        TextView trackName;
        TextView duration;
        TextView kbs;
        ImageView image;
        ImageView download;
        ImageView delete;
        ImageView favorite;
        ImageView favoriteOr;
        TextView id;
        TextView lyrics_id;
        ProgressBar pb;
    }
}
