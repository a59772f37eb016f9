/*
 * Persists favorite tracks as a single Gson JSON string under the key Favorite, in the store named
 * by getConfigName. init runs in the constructor before any read or write. loadFavorites never
 * returns null.
 */
package com.minelix.ams501.util;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import com.minelix.library.util.ConfigStore;

public class FavoriteConfig extends ConfigStore {

    public Gson gson;

    @Override
    public String getConfigName() {
        return "favorite";
    }

    public FavoriteConfig(Context context) {
        super();
        init(context);
        gson = new Gson();
    }

    public FavoriteTrackList loadFavorites() {
        FavoriteTrackList favoriteTrackList = null;
        try {
            String resourceStr = getString("Favorite", "");
            favoriteTrackList = gson.fromJson(resourceStr, FavoriteTrackList.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // An empty stored value, which Gson parses to null, and a parse failure both yield a new
        // list wrapping an empty ArrayList.
        if(favoriteTrackList == null)
        {
        	favoriteTrackList = new FavoriteTrackList();
        	favoriteTrackList.setFavorites(new ArrayList<FavoriteTrack>());
        }
        return favoriteTrackList;
    }

    public void saveFavorites(FavoriteTrackList favoriteTrackList)
    {
        String resourceStr = gson.toJson(favoriteTrackList);
        putString("Favorite", resourceStr);
    }
}
