/*
 * Holds one track's metadata and turns the user's choice of download quality into a queued
 * download. showDownloadTypeDialog builds a ChooseDownloadTypeDialog and routes the normal choice
 * to downloadNormal and the high-quality choice to a HiFi song-detail lookup, which may place a
 * paid download order first. High quality is enabled only when the HiFi account is logged in with
 * state 6 and the song detail has arrived. Both download paths check
 * DownloadedFileManager.removeExisting and then DownloadSongManager.isDuplicate, and enqueue only
 * when neither returns true. setFragmentManager has to be called before the dialog is shown.
 */
package com.minelix.ams501.util;

import com.minelix.ams501.R;
import com.minelix.ams501.fragment.ChooseDownloadTypeDialog;
import com.minelix.ams501.hifi.data.ResultCode;
import com.minelix.ams501.hifi.data.SongDetail;
import com.minelix.dms500.AppContext;

import java.util.HashMap;

import com.minelix.library.util.DialogDismissListener;
import app.hifi.api.ResultCallback;
import app.hifi.api.HifiApi;

public class DownloadRequest {
    public String file;
    public String artist;
    public String album;
    public String title;
    public String coverUri;
    public int type;
    public long contentId;

    public androidx.fragment.app.FragmentManager fragmentManager;
    /**
     * Non-null while a dialog exists. The dismiss listener sets it back to null, so the next call
     * builds and shows a fresh dialog, while a call made while one is open reuses it without
     * showing it again.
     */
    public ChooseDownloadTypeDialog downloadTypeDialog;

    /**
     * The two managers are read from the AppContext singleton once, in the constructor.
     */
    public AppContext appContext;
    public DownloadedFileManager downloadedFileManager;
    public DownloadSongManager downloadSongManager;

    public DownloadRequest(String file, String artist, String album, String title, String coverUri, int type, long contentId) {

        this.file = file;
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.coverUri = coverUri;
        this.type = type;
        this.contentId = contentId;
        this.appContext = AppContext.getInstance();
        this.downloadedFileManager = this.appContext.mDownloadedFileManager;
        this.downloadSongManager = this.appContext.mDownloadSongManager;
    }

    public long getContentId() {
        return contentId;
    }

    public int getType() {
        return type;
    }

    /**
     * 显示下载类型选择对话框
     */
    public void showDownloadTypeDialog() {
        if (downloadTypeDialog == null) {
            downloadTypeDialog = new ChooseDownloadTypeDialog();
            downloadTypeDialog.setDismissListener(new DialogDismissListener() {

                @Override
                public void onDismiss() {
                    downloadTypeDialog = null;
                }
            });
            downloadTypeDialog
                    .setOnChooseListener(new ChooseDownloadTypeDialog.OnChooseListener() {

                        @Override
                        public void onChooseHighQuality() {
                            // The song detail is fetched again here to read the price. If this
                            // lookup fails, nothing happens and the user gets no message.
                            appContext.getHifiSongDetail(contentId,
                                    new ResultCallback<SongDetail>() {
                                        @Override
                                        public void onError(int ret_code, String ret_msg) {
                                            // 获取hifi歌曲详情失败
                                        }

                                        @Override
                                        public void onSuccess(SongDetail data) {
                                            // A price above 0 needs a download order before
                                            // downloading; a free song goes straight to
                                            // downloadHighQuality.
                                            if (data.getPrice() > 0) {
                                                // parameters stays empty; the filters carry the
                                                // order type, this track's content id and the HiFi
                                                // account number.
                                                HashMap<String, Object> parameters = new HashMap<>();
                                                HashMap<String, Object> filters = new HashMap<>();
                                                // 生成订单
                                                filters.put("ordertype", 5);
                                                filters.put("contentid", contentId);
                                                filters.put("username", appContext.mHifiAccountNo);
                                                HifiApi.newDownloadOrder(parameters, filters, new ResultCallback<ResultCode>() {
                                                    @Override
                                                    public void onError(int ret_code, String ret_msg) {
                                                        appContext.toast(appContext.getString(R.string.can_not_buy_songs), ret_code, ret_msg);
                                                    }

                                                    @Override
                                                    public void onSuccess(ResultCode data) {
                                                        // 是否成功
                                                        if (data.isSuccess()) {
                                                            downloadHighQuality();
                                                        } else
                                                            if (data.isMoneyInsufficent())
                                                                appContext.toast(appContext.getString(R.string.insufficient_balance) + ":" + data.toString());
                                                            else
                                                                appContext.toast(appContext.getString(R.string.can_not_buy_songs) + "," + data.toString());
                                                    }
                                                });


                                            } else {
                                                downloadHighQuality();
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onChooseNormal() {
                            downloadNormal();
                        }
                    });
            downloadTypeDialog.showDialog(fragmentManager);
        }

        // High quality starts disabled and is enabled, with the price shown, only after the detail
        // arrives. The null check matters because the dialog may be dismissed before the reply.
        if(appContext.mHifiAccountState.isLoggedIn() && appContext.mHifiAccountState.getState() == 6)
        {
            downloadTypeDialog.setHighQualityEnabled(false);
            appContext.getHifiSongDetail(contentId, new ResultCallback<SongDetail>() {
                @Override
                public void onError(int i, String s) {
                    // 获取hifi歌曲详情失败
                }

                @Override
                public void onSuccess(SongDetail songDetail) {
                    if(downloadTypeDialog != null) {
                        downloadTypeDialog.setPrice(songDetail.getPrice());
                        downloadTypeDialog.setHighQualityEnabled(true);
                    }
                }
            });
        }
        else
        {
            downloadTypeDialog.setHighQualityEnabled(false);
        }
    }

    public void setFragmentManager(androidx.fragment.app.FragmentManager fragmentManager)
    {
        this.fragmentManager = fragmentManager;
    }

    /**
     * removeExisting returning true counts as already downloaded. The queue entry carries the same
     * "highQuality" label through setLocalCoverPath, and a duplicate entry is reported instead of
     * being queued twice.
     */
    public void downloadHighQuality() {
        DownloadedFile check = new DownloadedFile(
                file, artist, album, title, coverUri, null, type, contentId);
        check.setQuality("highQuality");
        if (downloadedFileManager.removeExisting(check)) {
            appContext.toast(appContext.getString(R.string.already_download));
            return;
        }
        DownloadSongInfo info = new DownloadSongInfo(
                file, artist, album, title, coverUri, type, contentId);
        info.setLocalCoverPath("highQuality");
        if (downloadSongManager.isDuplicate(info)) {
            appContext.toast(appContext.getString(R.string.alreadyin_download_queue));
            return;
        }
        downloadSongManager.enqueue(info);
    }

    /**
     * Only type 4 gets the "normal" quality label, on both the file check and the queue entry.
     * Other types leave the label unset.
     */
    public void downloadNormal() {
        // 检查是否已经下载过
        DownloadedFile check = new DownloadedFile(
                file, artist, album, title, coverUri, null, type, contentId);
        if (type == 4) {
            check.setQuality("normal");
        }
        if (downloadedFileManager.removeExisting(check)) {
            appContext.toast(appContext.getString(R.string.already_download));
            return;
        }

        DownloadSongInfo info = new DownloadSongInfo(
                file, artist, album, title, coverUri, type, contentId);
        if (type == 4) {
            info.setLocalCoverPath("normal");
        }
        // 检查是否在下载队列
        if (downloadSongManager.isDuplicate(info)) {
            appContext.toast(appContext.getString(R.string.alreadyin_download_queue));
            return;
        }
        downloadSongManager.enqueue(info);
    }
}
