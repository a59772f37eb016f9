package app.tracklist;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.List;

public class TrackItem3 extends CoverItem {
    public boolean selected;
    public String extraText;
    public String subtitle;

    public long playCount;
    public String description;
    public List<String> tags;
    public String userName;

    public int iconRes;

    /**
     * Held softly, so the second image, shown as the avatar, can be reclaimed under memory
     * pressure. getCover2 then returns null.
     */
    public SoftReference<Drawable> coverRef2;

    public Drawable getCover2() {
        if (coverRef2 == null) {
            return null;
        }
        return coverRef2.get();
    }

    /**
     * Null is ignored, so this never clears an image that is already set.
     */
    public void setCover2(Drawable cover) {
        if (cover != null) {
            coverRef2 = new SoftReference<Drawable>(cover);
        }
    }

    public TrackItem3(int type) {
        super(type);
    }

    public TrackItem3() {
    }
}
