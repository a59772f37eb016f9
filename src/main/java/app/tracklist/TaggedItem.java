/*
 * Adds one caller-supplied tag object to TrackItem2; the other constructors leave it null.
 */
package app.tracklist;

import android.graphics.drawable.Drawable;

public class TaggedItem extends TrackItem2 {
    public Object tag;

    public TaggedItem(String name, Drawable cover, long playCount, String description, long trackId,
                      String trackTitle, String artistName, Object tag) {
        super(name, cover, playCount, description, trackId, trackTitle, artistName);
        this.tag = tag;
    }

    public TaggedItem(int type) {
        super(type);
    }

    public TaggedItem() { }
}
