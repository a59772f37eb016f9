/*
 * Loads the whole MPD playlist in pages of 100 starting from offset. Each non-empty page is
 * reported to the listeners, and the first empty page ends the load. A request during a load
 * either joins the current load or, by default, waits for a fresh reload that starts when the
 * current one ends. Listeners are copied and cleared before the completion or error callbacks, and
 * idle is already true by then, so a callback can start a new load. Paging and callbacks run
 * through the main looper's Handler.
 */
package com.minelix.ams501.util;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import android.os.Handler;
import android.os.Looper;

import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaylistLoader {

    public interface PlaylistListener {
        void onPartial(List<Song> partial);
        void onComplete(List<Song> full);
        void onError(int code, String msg);
    }

    /**
     * Replaced by a new list for each load and set to null on error.
     */
    public List<Song> songs;
    public List<PlaylistListener> listeners = new ArrayList<>();
    /**
     * Listeners waiting for the reload that reloadPending triggers. They are moved into listeners
     * when the next load starts.
     */
    public List<PlaylistListener> pendingListeners = new ArrayList<>();
    public int offset;
    /**
     * loading guards a single page request, while idle is false for the whole multi-page load.
     */
    public boolean loading;
    public boolean idle = true;
    public boolean reloadPending;
    public Handler handler = new Handler(Looper.getMainLooper());

    public void requestPlaylist(PlaylistListener listener) {
        requestPlaylistOrQueue(listener, false);
    }

    /**
     * While busy, queueOnBusy true adds the listener to the current load, which may already have
     * delivered some pages. false queues it for a full reload instead.
     */
    public void requestPlaylistOrQueue(PlaylistListener listener, boolean queueOnBusy) {
        if (!idle) {
            if (queueOnBusy) {
                if (listener != null) {
                    listeners.add(listener);
                }
            } else {
                // served by a fresh reload once the current one finishes
                if (listener != null) {
                    pendingListeners.add(listener);
                }
                reloadPending = true;
            }
            return;
        }

        listeners.addAll(pendingListeners);
        pendingListeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
        // Every load restarts from the first song, so queued listeners get a complete list.
        offset = 0;

        reloadPending = false;
        idle = false;
        songs = new ArrayList<>();

        fetchNextPage();
    }

    public void fetchNextPage() {
        if (loading) {
            AppLog.debug("MpdGetPlaylistManager", "stepGetPlaylistInfo is locked");
            return;
        }
        loading = true;
        HashMap<String, Object> params = new HashMap<>();
        // The window sent is start=offset and end=offset+100.
        params.put("start", offset);
        params.put("end", offset + 100);
        params.put("debug", false);

        MpdCommonRequest.getPlaylistInfo(params, new ResponseCallback<SongList>() {
            @Override
            public void onSuccess(SongList list) {
                loading = false;
                songs.addAll(list.list);
                // An empty page marks the end. For example, pages of 100, 100, 37 and then 0 songs
                // request from offsets 0, 100, 200 and 237.
                if (list.list.size() == 0) {
                    idle = true;
                    List<Song> full = songs;
                    // Copied and cleared before notifying, so that listeners added by a callback
                    // belong to the next load.
                    List<PlaylistListener> notified = new ArrayList<>(listeners);
                    listeners.clear();
                    for (PlaylistListener listener : notified) {
                        listener.onComplete(full);
                    }
                    if (reloadPending) {
                        reloadPending = false;
                        // Passing null starts the reload, which picks up the pendingListeners
                        // queued during this load.
                        requestPlaylist(null);
                    }
                } else {
                    for (PlaylistListener listener : listeners) {
                        // Listeners receive the same growing list, not a snapshot, so it keeps
                        // changing as later pages arrive.
                        listener.onPartial(songs);
                    }
                    offset += list.list.size();

                    // Posted instead of called directly, so the next page request starts from the
                    // main looper after this callback returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchNextPage();
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                AppLog.debug("MpdGetPlaylistManager", "onError errorCode=" + errorCode + ",message=" + message);
                loading = false;
                // Earlier pages are discarded. The error listeners get only the code and message.
                songs = null;
                idle = true;
                List<PlaylistListener> notified = new ArrayList<>(listeners);
                listeners.clear();
                for (PlaylistListener listener : notified) {
                    listener.onError(errorCode, message);
                }
                if (reloadPending) {
                    reloadPending = false;
                    requestPlaylist(null);
                }
            }
        });
    }
}
