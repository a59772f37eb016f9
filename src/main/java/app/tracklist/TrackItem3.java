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
     * pressure. getAvatar then returns null.
     */
    public SoftReference<Drawable> avatarRef;

    public Drawable getAvatar() {
        if (avatarRef == null) {
            return null;
        }
        return avatarRef.get();
    }

    /**
     * Null is ignored, so this never clears an image that is already set.
     */
    public void setAvatar(Drawable avatar) {
        if (avatar != null) {
            avatarRef = new SoftReference<Drawable>(avatar);
        }
    }

    public TrackItem3(int type) {
        super(type);
    }

    public TrackItem3() {
    }
}
