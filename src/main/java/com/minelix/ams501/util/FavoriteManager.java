/*
 * Holds the favorite tracks in memory, loaded once from FavoriteConfig, and tells registered
 * listeners when the set changes. Source-type-4 tracks are identified by a nonzero net song id.
 * All other tracks are identified by play URL, filtered on both sides before comparing.
 * addFavorite and removeFavorite change only memory and skip the caller-supplied excludeListener.
 * saveFavorites writes the list, and DownloadedFileManager.saveToConfig calls it.
 */
package com.minelix.ams501.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.minelix.dms500phone.upnp.utils.StringUtils;

public class FavoriteManager {
    public FavoriteTrackList favoriteList;
    public FavoriteConfig favoriteConfig;
    public FavoriteManager(Context context) {
        super();

        favoriteConfig = new FavoriteConfig(context);
        favoriteList = favoriteConfig.loadFavorites();
    }

    /**
     * Ignores source-type-4 tracks without an id and other tracks without a URL. Duplicates are
     * skipped, so listeners hear only of real additions.
     */
    public void addFavorite(FavoriteTrack favoriteTrack, FavoriteChangeListener excludeListener) {
        if (favoriteTrack == null || favoriteList == null || favoriteList.getFavorites() == null) {
            return;
        }
        if (favoriteTrack.getSourceType() == 4) {
            if ((favoriteTrack.getNetSongId() != 0)) {//有id优先用id判断
            } else {
                return;
            }
        } else {
            if (favoriteTrack.getPlayUrl() == null) {
                return;
            }
        }
        if (!containsFavorite(favoriteTrack)) {
            favoriteList.getFavorites().add(favoriteTrack);
            notifyListeners(excludeListener);
        }
    }

    /**
     * The id match ignores quality. Both the query URL and every stored URL are filtered, so
     * entries stored unfiltered still match.
     */
    public boolean containsFavorite(FavoriteTrack downloadedFile) {
        if (downloadedFile == null || favoriteList == null || favoriteList.getFavorites() == null) {
            return false;
        }
        if (downloadedFile.getSourceType() == 4) {
            if ((downloadedFile.getNetSongId() != 0)) {//有id优先用id判断
            } else {
                return false;
            }
        } else {
            if (downloadedFile.getPlayUrl() == null) {
                return false;
            }
        }
        if (downloadedFile.getSourceType() == 4) {
            if ((downloadedFile.getNetSongId() != 0)) {//有id优先用id判断
            } else {
                return false;
            }
            for (FavoriteTrack file : favoriteList.getFavorites()) {
                if (downloadedFile.getNetSongId() == file.getNetSongId()) {
                    return true;
                }
            }
        } else {
            if (downloadedFile.getPlayUrl() == null) {
                return false;
            }
            String playUrl = StringUtils.filterUrl(downloadedFile.getPlayUrl());

            for (FavoriteTrack file : favoriteList.getFavorites()) {
                String filePlayUrl = StringUtils.filterUrl(file.getPlayUrl());
                if (StringUtils.isEqual(playUrl, filePlayUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first match. A track failing the id or URL rule leaves toRemove null, and
     * nobody is notified.
     */
    public void removeFavorite(FavoriteTrack downloadedFile, FavoriteChangeListener excludeListener) {
        if (downloadedFile == null || favoriteList == null || favoriteList.getFavorites() == null) {
            return;
        }
        FavoriteTrack toRemove = null;
        if (downloadedFile.getSourceType() == 4) {
            if ((downloadedFile.getNetSongId() != 0)) {//有id优先用id判断
                for (FavoriteTrack track : favoriteList.getFavorites()) {
                    if (track.getNetSongId() == downloadedFile.getNetSongId()) {
                        toRemove = track;
                        break;
                    }
                }
            }
        } else {
            if (downloadedFile.getPlayUrl() != null) {
                String playUrl = StringUtils.filterUrl(downloadedFile.getPlayUrl());
                for (FavoriteTrack track : favoriteList.getFavorites()) {
                    String filePlayUrl = StringUtils.filterUrl(track.getPlayUrl());
                    if (StringUtils.isEqual(playUrl, filePlayUrl)) {
                        toRemove = track;
                        break;
                    }
                }
            }
        }
        if (toRemove != null) {
            favoriteList.getFavorites().remove(toRemove);
            notifyListeners(excludeListener);
        }
    }

    /**
     * Returns null when no list is loaded.
     */
    public List<FavoriteTrack> getFavorites() {
        if (favoriteList == null || favoriteList.getFavorites() == null) {
            return null;
        }
        return favoriteList.getFavorites();
    }

    public void saveFavorites() {
        if (favoriteList == null || favoriteList.getFavorites() == null) {
            return;
        }
        if (favoriteConfig != null) {
            favoriteConfig.saveFavorites(favoriteList);
        }
    }

    /**
     * Listeners must not add or remove listeners inside onFavoritesChanged, because
     * notifyListeners iterates this list with a for-each and the change would throw
     * ConcurrentModificationException.
     */
    public ArrayList<FavoriteChangeListener> listeners = new ArrayList<>();

    public void addListener(FavoriteChangeListener listener) {
        listeners.add(listener);
        AppLog.debug("FavoriteManager", String.format("addOnFavoriteChangeListener size=%d", listeners.size()));
    }


    public void removeListener(FavoriteChangeListener listener) {
        listeners.remove(listener);
        AppLog.debug("FavoriteManager", String.format("removeOnFavoriteChangeListener size=%d", listeners.size()));
    }

    public interface FavoriteChangeListener {
        void onFavoritesChanged();
    }

    public void notifyListeners(FavoriteChangeListener excludeListener) {
        for (FavoriteChangeListener listener : listeners) {
            // Compared by identity, so a caller can pass its own listener to avoid reacting to its
            // own change; null notifies every listener.
            if (excludeListener != listener) {
                listener.onFavoritesChanged();
            }
        }
    }
}
