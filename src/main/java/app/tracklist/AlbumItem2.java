/*
 * Holds one album entry: a title and cover plus album id, song count, description, source icon
 * resource and display mode. The search result adapter reads songCount, coverResId and displayMode
 * to build each content row.
 */
package app.tracklist;

import android.graphics.drawable.Drawable;

public class AlbumItem2 extends CoverItem {

    public long albumId;
    public long songCount;
    public String description;
    public int displayMode;
    public int coverResId;

    public AlbumItem2(String title, Drawable cover, long albumId, long songCount, String artistName, String description,int coverResId,int displayMode) {
        super(title, cover);
        this.albumId = albumId;
        this.songCount = songCount;
        this.description = description;
        this.displayMode = displayMode;
        this.coverResId = coverResId;
    }


    public AlbumItem2() {
    }


}
