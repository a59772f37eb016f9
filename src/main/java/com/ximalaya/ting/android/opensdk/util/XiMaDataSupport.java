/*
 * Runs LitePal database work for the SDK's model objects through MyAsyncTask. Each public method
 * builds a task whose doInBackground does the query, delete, update or save, and whose
 * onPostExecute hands the result to an optional IDbDataCallBack. Most calls delegate to
 * DataSupport's static helpers. findAllDownloadDataFast instead queries the track table directly
 * with SQLiteDatabase and rebuilds each Track, with its announcer and album, from the announcer
 * and subordinatedalbum tables. save works on the instance itself, and updateAll can also run
 * synchronously on the caller. The class declares no fields of its own.
 */
package com.ximalaya.ting.android.opensdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.LinkedList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * Extends DataSupport, so model classes that inherit from it get these callback-based variants
 * next to LitePal's own persistence methods. Every public method is synchronized on the instance,
 * but the lock covers only the method body; for the task-based paths that body just builds and
 * starts the task.
 */
public class XiMaDataSupport extends DataSupport {

    /**
     * Deletes the rows of modelClass that match conditions and reports the deleted-row count.
     * Following LitePal's convention, conditions[0] is the WHERE clause with ? placeholders and
     * the later elements fill them.
     */
    public synchronized <T> void deleteAll(final IDbDataCallBack<Integer> callback,
            final Class<?> modelClass, final String... conditions) {
        // The Void parameters carry nothing; modelClass and conditions reach doInBackground as
        // captured final locals.
        new MyAsyncTask<Void, Void, Integer>() {
            @Override
            public Integer doInBackground(Void... params) {
                return DataSupport.deleteAll(modelClass, conditions);
            }

            @Override
            public void onPostExecute(Integer result) {
                // A null callback is allowed: the deletion still runs and its count is dropped.
                if (callback != null) {
                    callback.onResult(result);
                }
            }

        }.myexec(new Void[0]);
    }

    /**
     * Loads the rows of modelClass with the given ids; isEager asks LitePal to also load
     * associated models. The generic T ties the callback's list type to modelClass.
     */
    public synchronized <T> void findAll(final IDbDataCallBack<List<T>> callback,
              final Class<T> modelClass, final boolean isEager,
                final long... ids) {
        new MyAsyncTask<Void, Void, List<T>>() {

            @Override
            public List<T> doInBackground(Void... params) {
                return DataSupport.findAll(modelClass, isEager, ids);
            }

            @Override
            public void onPostExecute(List<T> result) {
                // A null callback discards the loaded list.
                if (callback == null) {
                    return;
                }

                callback.onResult(result);
            }
        }.myexec(new Void[0]);
    }

    /**
     * @Description 找出所有已下载的数据作为一个list返回
     */
    public synchronized void findAllDownloadDataFast(
            final IDbDataCallBack<List<Track>> callback, final long uid,
            final boolean isFirst, final Context context) {
        // The task returns one of three things. It returns an empty list when no database is
        // available. It returns null for a non-first call without a uid, or for a null cursor.
        // Otherwise it returns one Track per selected track row in ascending id order. The
        // callback receives whichever of these comes back.
        new MyAsyncTask<Void, Void, List<Track>>() {

            @Override
            public List<Track> doInBackground(Void... params) {
                // Filled row by row, so an exception mid-loop is caught below and the tracks read
                // up to that point are still returned.
                List<Track> trackList = new LinkedList<Track>();
                try {
                    SQLiteDatabase db = Connector.getDatabase();
                    if (db == null) {
                        return trackList;
                    }
                    Cursor cursor = null;
                    String selection = "";
                    String[] selectionArgs = null;
                    // isFirst with uid 0 reads only rows whose uid is "0". isFirst with any other
                    // uid keeps the empty selection, which adds no WHERE clause, so every track
                    // row is read. A later call with uid 42 reads rows whose uid is "42". A later
                    // call with uid 0 stops with null.
                    if (isFirst) {
                        if (uid == 0) {
                            selection = "uid = ?";
                            selectionArgs = new String[] { "0" };
                        }
                    } else {
                        if (uid != 0) {
                            selection = "uid = ?";
                            selectionArgs = new String[] { uid + "" };
                        } else {
                            return null;
                        }
                    }

                    // A null column list selects every column, and the "id" order argument sorts
                    // the rows by ascending id.
                    cursor = db.query("track", null, selection, selectionArgs,
                            null, null, "id");
                    if (cursor == null) {
                        return null;
                    }

                    // Declared outside the loop so the finally block can close the per-track
                    // cursor if a read throws between its query and its close.
                    Cursor cursor2 = null;
                    try {
                    // getColumnIndex returns -1 for a missing column; the unguarded reads below
                    // expect each of these columns to exist in the track table.
                    while (cursor.moveToNext()) {
                        Track track = new Track();
                        track.setPlaySize32(cursor.getInt(cursor
                                .getColumnIndex("playsize32")));
                        track.setScheduleId(cursor.getLong(cursor
                                .getColumnIndex("scheduleid")));
                        track.setDownloadSize(cursor.getLong(cursor
                                .getColumnIndex("downloadsize")));
                        track.setDownloadUrl(cursor.getString(cursor
                                .getColumnIndex("downloadurl")));
                        track.setCoverUrlLarge(cursor.getString(cursor
                                .getColumnIndex("coverurllarge")));
                        track.setCoverUrlMiddle(cursor.getString(cursor
                                .getColumnIndex("coverurlmiddle")));
                        track.setPlayUrl32(cursor.getString(cursor
                                .getColumnIndex("playurl32")));
                        track.setEndTime(cursor.getString(cursor
                                .getColumnIndex("endtime")));
                        track.setDownloadedSaveFilePath(cursor.getString(cursor
                                .getColumnIndex("downloadedsavefilepath")));
                        track.setRadioRate24AacUrl(cursor.getString(cursor
                                .getColumnIndex("radiorate24aacurl")));
                        track.setDownloadStatus(cursor.getInt(cursor
                                .getColumnIndex("downloadstatus")));
                        track.setStartTime(cursor.getString(cursor
                                .getColumnIndex("starttime")));
                        track.setRadioId(cursor.getInt(cursor
                                .getColumnIndex("radioid")));
                        track.setTrackIntro(cursor.getString(cursor
                                .getColumnIndex("trackintro")));
                        track.setPlayUrl64(cursor.getString(cursor
                                .getColumnIndex("playurl64")));
                        track.setDownloadCount(cursor.getInt(cursor
                                .getColumnIndex("downloadcount")));
                        track.setPlayUrl64M4a(cursor.getString(cursor
                                .getColumnIndex("playurl64m4a")));
                        track.setOrderNum(cursor.getInt(cursor
                                .getColumnIndex("ordernum")));
                        track.setPlaySize64(cursor.getInt(cursor
                                .getColumnIndex("playsize64")));
                        track.setLastPlayedMills(cursor.getInt(cursor
                                .getColumnIndex("lastplayedmills")));
                        // Flags stored as integers become true only for exactly 1, so 0, 2 or any
                        // other value reads as false.
                        track.setAutoPaused(cursor.getInt(cursor
                                .getColumnIndex("isautopaused")) == 1);
                        track.setPlayCount(cursor.getInt(cursor
                                .getColumnIndex("playcount")));
                        track.setLike(cursor.getInt(cursor
                                .getColumnIndex("islike")) == 1);
                        track.setRadioName(cursor.getString(cursor
                                .getColumnIndex("radioname")));
                        track.setTrackStatus(cursor.getInt(cursor
                                .getColumnIndex("trackstatus")));
                        track.setSequenceId(cursor.getString(cursor
                                .getColumnIndex("sequenceid")));
                        track.setRadioRate64TsUrl(cursor.getString(cursor
                                .getColumnIndex("radiorate64tsurl")));
                        track.setTrackTitle(cursor.getString(cursor
                                .getColumnIndex("tracktitle")));
                        track.setCoverUrlSmall(cursor.getString(cursor
                                .getColumnIndex("coverurlsmall")));
                        track.setTimeline(cursor.getLong(cursor
                                .getColumnIndex("timeline")));
                        track.setRadioRate64AacUrl(cursor.getString(cursor
                                .getColumnIndex("radiorate64aacurl")));
                        track.setRadioRate24TsUrl(cursor.getString(cursor
                                .getColumnIndex("radiorate24tsurl")));
                        track.setTrackTags(cursor.getString(cursor
                                .getColumnIndex("tracktags")));
                        track.setPlaySource(cursor.getInt(cursor
                                .getColumnIndex("playsource")));
                        track.setKind(cursor.getString(cursor
                                .getColumnIndex("kind")));
                        track.setProgramId(cursor.getInt(cursor
                                .getColumnIndex("programid")));
                        track.setCreatedAt(cursor.getLong(cursor
                                .getColumnIndex("createdat")));
                        track.setDownloadTime(cursor.getLong(cursor
                                .getColumnIndex("downloadtime")));
                        track.setPlaySize64m4a(cursor.getString(cursor
                                .getColumnIndex("playsize64m4a")));
                        track.setDownloadedSize(cursor.getInt(cursor
                                .getColumnIndex("downloadedsize")));
                        track.setDataId(cursor.getLong(cursor
                                .getColumnIndex("dataid")));
                        track.setInsertSequence(cursor.getInt(cursor
                                .getColumnIndex("insertsequence")));
                        track.setCommentCount(cursor.getInt(cursor
                                .getColumnIndex("commentcount")));
                        track.setUpdatedAt(cursor.getLong(cursor
                                .getColumnIndex("updatedat")));
                        track.setDuration(cursor.getInt(cursor
                                .getColumnIndex("duration")));
                        track.setPlayUrl24M4a(cursor.getString(cursor
                                .getColumnIndex("playurl24m4a")));
                        track.setSource(cursor.getInt(cursor
                                .getColumnIndex("source")));
                        track.setFavoriteCount(cursor.getInt(cursor
                                .getColumnIndex("favoritecount")));
                        track.setPlaySize24M4a(cursor.getString(cursor
                                .getColumnIndex("playsize24m4a")));
                        track.setUid(cursor.getLong(cursor
                                .getColumnIndex("uid")));
                        track.setPrice(cursor.getDouble(cursor
                                .getColumnIndex("price")));
                        track.setDiscountedPrice(cursor.getDouble(cursor
                                .getColumnIndex("discountedprice")));
                        track.setFree(cursor.getInt(cursor
                                .getColumnIndex("free")) == 1);
                        track.setAuthorized(cursor.getInt(cursor
                                .getColumnIndex("authorized")) == 1);
                        track.setPaid(cursor.getInt(cursor
                                .getColumnIndex("ispaid")) == 1);
                        
                        track.setBlockIndex(cursor.getInt(cursor.getColumnIndex("blockindex")));
                        track.setBlockNum(cursor.getInt(cursor.getColumnIndex("blocknum")));
                        track.setProtocolVersion(cursor.getInt(cursor.getColumnIndex("protocolversion")));
                        
                        track.setChargeFileSize(cursor.getInt(cursor.getColumnIndex("chargefilesize")));
                        
                        // From here on, a column is read only when getColumnIndex finds it;
                        // otherwise the setter is skipped, so tables without these columns still
                        // load. A stored downloadcreated of 0 falls back to createdAt: 0 with
                        // createdAt 1500 gives 1500.
                        if (cursor.getColumnIndex("downloadcreated") >= 0) {
                            track.setDownloadCreated(cursor.getLong(cursor.getColumnIndex("downloadcreated")));
                            if (track.getDownloadCreated() == 0) {
                                track.setDownloadCreated(track.getCreatedAt());
                            }
                        }
                        
                        if (cursor.getColumnIndex("playpathhq") >= 0) {
                            track.setPlayPathHq(cursor.getString(cursor.getColumnIndex("playpathhq")));
                        }
                        if (cursor.getColumnIndex("orderpositon") >= 0) {
                            track.setOrderPositon(cursor.getInt(cursor.getColumnIndex("orderpositon")));
                        }

                        // This id links the track row to its announcer and subordinatedalbum rows
                        // through their track_id column. It is read as an int and joined into the
                        // SQL text.
                        int trackId = cursor.getInt(cursor.getColumnIndex("id"));
                        cursor2 = db
                                .rawQuery(
                                        "select * from announcer where track_id = "
                                                + trackId, null);
                        // If several announcer rows share the track_id, each replaces the previous
                        // one on the track, so the last row read wins; with no rows, setAnnouncer
                        // is never called.
                        while (cursor2.moveToNext()) {
                            Announcer announcer = new Announcer();
                            announcer
                                    .setFollowingCount(cursor2.getInt(cursor2
                                            .getColumnIndex("followingcount")));
                            announcer.setVsignature(cursor2.getString(cursor2
                                    .getColumnIndex("vsignature")));
                            announcer
                                    .setReleasedTrackCount(cursor2.getInt(cursor2
                                            .getColumnIndex("releasedtrackcount")));
                            announcer.setvCategoryId(cursor2.getLong(cursor2
                                    .getColumnIndex("vcategoryid")));
                            announcer.setNickname(cursor2.getString(cursor2
                                    .getColumnIndex("nickname")));
                            announcer
                                    .setAnnouncerPosition(cursor2.getString(cursor2
                                            .getColumnIndex("announcerposition")));
                            announcer.setVerified(cursor2.getInt(cursor2
                                    .getColumnIndex("verified")) == 1);
                            announcer.setVdesc(cursor2.getString(cursor2
                                    .getColumnIndex("vdesc")));
                            announcer
                                    .setReleasedAlbumCount(cursor2.getLong(cursor2
                                            .getColumnIndex("releasedalbumcount")));
                            announcer.setAvatarUrl(cursor2.getString(cursor2
                                    .getColumnIndex("avatarurl")));
                            announcer
                                    .setFollowerCount(cursor2.getLong(cursor2
                                            .getColumnIndex("followercount")));
                            announcer.setKind(cursor2.getString(cursor2
                                    .getColumnIndex("kind")));
                            announcer
                                    .setAnnouncerId(cursor2.getLong(cursor2
                                            .getColumnIndex("announcerid")));
                            track.setAnnouncer(announcer);
                        }
                        // Closed before cursor2 is reassigned to the album query, so the announcer
                        // cursor does not stay open.
                        cursor2.close();
                        cursor2 = db
                                .rawQuery(
                                        "select * from subordinatedalbum where track_id = "
                                                + trackId, null);
                        // The same rule as for announcers: the last matching album row wins, and
                        // with none the album is left unset.
                        while (cursor2.moveToNext()) {
                            SubordinatedAlbum subordinatedAlbum = new SubordinatedAlbum();
                            subordinatedAlbum
                                    .setUptoDateTime(cursor2.getLong(cursor2
                                            .getColumnIndex("uptodatetime")));
                            subordinatedAlbum
                                    .setCoverUrlLarge(cursor2.getString(cursor2
                                            .getColumnIndex("coverurllarge")));
                            subordinatedAlbum
                                    .setCoverUrlMiddle(cursor2.getString(cursor2
                                            .getColumnIndex("coverurlmiddle")));
                            subordinatedAlbum.setAlbumTitle(cursor2
                                    .getString(cursor2
                                            .getColumnIndex("albumtitle")));
                            subordinatedAlbum
                                    .setCoverUrlSmall(cursor2.getString(cursor2
                                            .getColumnIndex("coverurlsmall")));
                            subordinatedAlbum.setAlbumId(cursor2.getLong(cursor2
                                    .getColumnIndex("albumid")));
                            track.setAlbum(subordinatedAlbum);
                        }
                        cursor2.close();
                        trackList.add(track);
                    }
                    } finally {
                        // Runs whether the loop finishes or throws, so both cursors are closed.
                        if (cursor2 != null) {
                            cursor2.close();
                        }
                        cursor.close();
                    }

                } catch (Exception e) {
                    // Failures, including any thrown by the closes in the finally block, are only
                    // printed. The method still returns trackList with whatever was added before
                    // the failure.
                    e.printStackTrace();
                }

                return trackList;
            }

            @Override
            public void onPostExecute(List<Track> result) {
                if (callback == null) {
                    return;
                }

                callback.onResult(result);
            }
        }.myexec(new Void[0]);
    }

    /**
     * Saves this object through LitePal's instance save and passes its boolean result to the
     * callback, or drops it when the callback is null.
     */
    public synchronized void save(final IDbDataCallBack<Boolean> callback) {
        new MyAsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                // The qualified call targets the enclosing model instance rather than the
                // anonymous task object.
                return XiMaDataSupport.this.save();
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (callback == null) {
                    return;
                }

                callback.onResult(result);
            }

        }.myexec(new Void[0]);
    }

    /**
     * Delegates with sync false, so this overload always takes the task-based path.
     */
    public synchronized void updateAll(IDbDataCallBack<Integer> callback,
            Class<?> modelClass, ContentValues values, String... conditions) {
        updateAll(false, callback, modelClass, values, conditions);
    }

    /**
     * Updates the rows of modelClass that match conditions with values and reports the changed-row
     * count. With sync true, the update and the callback both run on the calling thread before
     * this method returns, while the instance lock is held. Otherwise the same work goes through
     * MyAsyncTask, and the callback fires from onPostExecute.
     */
    public synchronized void updateAll(final boolean sync,
            final IDbDataCallBack<Integer> callback,
            final Class<?> modelClass, final ContentValues values,
            final String... conditions) {
        if (sync) {
            int result = DataSupport.updateAll(modelClass, values,
                    conditions);

            if (callback != null) {
                // The callback runs inside this synchronized method, so if it calls this object's
                // synchronized methods it re-enters the same lock, which Java allows.
                callback.onResult(result);
            }
        } else {
            new MyAsyncTask<Void, Void, Integer>() {
                @Override
                public Integer doInBackground(Void... params) {
                    return DataSupport.updateAll(modelClass, values,
                            conditions);
                }

                @Override
                public void onPostExecute(Integer result) {
                    // A null callback is allowed; the update still runs and its count is dropped.
                    if (callback == null) {
                        return;
                    }

                    callback.onResult(result);
                }

            }.myexec(new Void[0]);
        }
    }

}
