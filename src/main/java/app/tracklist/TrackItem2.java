/*
 * Carries one track row's title and cover, plus its duration in milliseconds, artist name and
 * extra info text. The int constructor passes an index type on to CoverItem.
 */
package app.tracklist;

import android.graphics.drawable.Drawable;

public class TrackItem2 extends CoverItem {
    public long durationMs;

    public String artistName;
    public String extraInfo;

    public TrackItem2(String title, Drawable cover, long durationMs, String artistName,long id,String extraInfoName,String extraInfo) {
        super(title, cover);
        this.durationMs = durationMs;
        this.artistName = artistName;
        this.extraInfo = extraInfo;
    }

    public TrackItem2() {
    }

    public TrackItem2(int indexType) {
        super(indexType);
    }
}
