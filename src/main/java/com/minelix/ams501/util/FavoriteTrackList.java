/*
 * Wraps a list of favorite tracks for serialization and prints each entry on its own line, showing
 * only the brackets when the list is null.
 */
package com.minelix.ams501.util;

import java.io.Serializable;
import java.util.List;

public class FavoriteTrackList implements Serializable {
	private List<FavoriteTrack> favorites;

	public List<FavoriteTrack> getFavorites() {
		return favorites;
	}

	public void setFavorites(List<FavoriteTrack> favorites) {
		this.favorites = favorites;
	}

	@Override
	public String toString() {
		String str = "FavoriteTrackList[\n";
		if(this.favorites != null) for(FavoriteTrack f : this.favorites) {
			str += f + "\n";
		}
		str += "]\n";
		return str;
	}
}
