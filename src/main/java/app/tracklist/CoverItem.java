/*
 * Row model that keeps its cover drawable behind a SoftReference, so getCover returns null if no
 * cover was set or the garbage collector has cleared it.
 */
package app.tracklist;

import android.graphics.drawable.Drawable;

import com.minelix.ams501.adapter.ListItemType;

import java.lang.ref.SoftReference;

public class CoverItem extends ListItem {
	public boolean checked;
	public SoftReference<Drawable> coverRef;
	public int count;
	public CoverItem(int count) {
		super(ListItemType.BOTTOM);
		this.count = count;
	}
	
	public CoverItem() {
		super(ListItemType.TOP);
	}
	
	public CoverItem(String title, Drawable cover) {
		super(title);
		checked = false;
		this.setCover(cover);
	}
	
	public Drawable getCover() {
		if (null == coverRef) {
			return null;
		}
		return coverRef.get();
	}

	/**
	 * A null drawable keeps any earlier cover.
	 */
	public void setCover(Drawable drawable) {
		if (drawable != null) {
			coverRef = new SoftReference<Drawable>(drawable);
		}	
	}	
}
