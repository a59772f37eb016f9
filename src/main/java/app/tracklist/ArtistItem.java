/*
 * Adds an album count and a genre to the cover item. The int constructor passes an index type on
 * to CoverItem for rows that are not artist content.
 */
package app.tracklist;

import android.graphics.drawable.Drawable;

public class ArtistItem extends CoverItem {

    public long albumCount;
    public String genre;

    public ArtistItem(String title, Drawable cover, long albumCount, String genre) {
        super(title, cover);
        this.albumCount = albumCount;
        this.genre = genre;
    }

    public ArtistItem() {
    }

    public ArtistItem(int indexType) {
        super(indexType);
    }
}
